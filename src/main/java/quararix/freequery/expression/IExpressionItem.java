package quararix.freequery.expression;

/**
 * One item of a parsed expression: plain text, a field, a function call.
 */
public interface IExpressionItem {
	SQLPart getSQLPart();
}
