package quararix.freequery.expression;

/**
 * An OLAP member, by its unique name.
 */
public class MemberValue extends ParamValue {
	private final String value;

	public MemberValue(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
