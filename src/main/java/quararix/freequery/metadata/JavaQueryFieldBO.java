package quararix.freequery.metadata;

import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.SQLPart;

/**
 * A field of a Java query used in an expression; it stands for the field's name.
 */
public class JavaQueryFieldBO implements IExpressionItem {
	private final String name;

	public JavaQueryFieldBO(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The bare field name goes into the SQL, with no prefix or quoting.
	 */
	public SQLPart getSQLPart() {
		return new SQLPart(name);
	}
}
