package quararix.freequery.metadata;

import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.SQLPart;

/**
 * A calculated field of a business view used in an expression: it stands for its own expression.
 */
public class BusinessViewCalcFieldBO implements IExpressionItem {
	private final Expression expression;

	public BusinessViewCalcFieldBO(Expression expression) {
		this.expression = expression;
	}

	public Expression getExpression() {
		return expression;
	}

	/**
	 * The calculated field's SQL is its whole parsed expression, put in where the field is used.
	 */
	public SQLPart getSQLPart() {
		return new SQLPart(expression.getParsedValue());
	}
}
