package quararix.freequery.expression;

/**
 * A number value.
 */
public class NumValue extends ParamValue {
	private final Double value;

	public NumValue(Double value) {
		this.value = value;
	}

	@Override
	public Double getValue() {
		return value;
	}
}
