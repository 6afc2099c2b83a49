package quararix.freequery.expression;

/**
 * Plain text of an expression, taken as it is.
 */
public class TextExpressionItem implements IExpressionItem {
	private final String text;

	public TextExpressionItem(String text) {
		this.text = text;
	}

	public SQLPart getSQLPart() {
		return new SQLPart(text);
	}
}
