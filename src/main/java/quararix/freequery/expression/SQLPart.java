package quararix.freequery.expression;

/**
 * The text an expression item stands for once evaluated.
 */
public class SQLPart {
	private final String sqlStr;

	public SQLPart(String sqlStr) {
		this.sqlStr = sqlStr;
	}

	public String getSqlStr() {
		return sqlStr;
	}
}
