package quararix.freequery.metadata;

/**
 * A query given as SQL text, with ^P_id^ where a parameter's value goes.
 */
public class TextQuery extends AbstractQuery {
	/**
	 * Parameter markers stay in the text. For example, ^P_p1^ marks parameter p1.
	 */
	private final String sql;

	public TextQuery(String sql) {
		this.sql = sql;
	}

	public String getSql() {
		return sql;
	}
}
