package quararix.freequery.expression;

/**
 * A string value.
 */
public class StrValue extends ParamValue {
	private final String value;

	public StrValue(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
