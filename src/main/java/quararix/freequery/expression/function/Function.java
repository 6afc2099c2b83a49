package quararix.freequery.expression.function;

import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.SQLPart;

/**
 * Base of the expression functions: the arguments arrive as text in apParams, checkParams
 * validates their count, execute computes the result. As an expression item a function gives its
 * result; in MDX it gives getMDXValue.
 */
public abstract class Function implements IExpressionItem {
	protected String[] apParams = new String[0];
	protected SQLPart result;

	public void initApParamCount(int count) {
		apParams = new String[count];
	}

	public void initApParam(int index, String value) {
		apParams[index] = value;
	}

	public abstract boolean checkParams();

	public abstract void execute();

	public SQLPart getResult() {
		return result;
	}

	public String getMDXValue() {
		execute();
		return result == null ? null : result.getSqlStr();
	}

	public SQLPart getSQLPart() {
		execute();
		return result;
	}
}
