package quararix.freequery.expression;

import java.util.List;

/**
 * Several values of one parameter, given as one comma-separated text.
 */
public class MultiValue extends ParamValue {
	private final List<String> values;

	public MultiValue(List<String> values) {
		this.values = values;
	}

	@Override
	public String getValue() {
		return values == null ? null : String.join(",", values);
	}
}
