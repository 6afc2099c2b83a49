package quararix.freequery.expression;

/**
 * A date value, in the text the parameter gives it.
 */
public class DateValue extends ParamValue {
	private final String value;

	public DateValue(String value) {
		this.value = value;
	}

	@Override
	public String getValue() {
		return value;
	}
}
