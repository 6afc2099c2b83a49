package quararix.chart.data;

import java.text.DecimalFormat;

import quararix.util.ValueType;

/**
 * How the values of a chart field are shown: numbers are multiplied by the scale, written with
 * the pattern and followed by the suffix.
 */
public class DataFormat {
	private ValueType valueType;
	private String pattern;
	/**
	 * 1 leaves numbers unscaled. With scale 100, suffix "%" and no pattern, "0.1234" gives
	 * "12.34%".
	 */
	private int scale = 1;
	private String suffix;

	public DataFormat(ValueType valueType) {
		this.valueType = valueType;
	}

	public ValueType getValueType() {
		return valueType;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public String getSuffix() {
		return suffix;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	/**
	 * The text of a value; a value that is not a number, or a field that is not numeric, is
	 * returned as it is.
	 */
	public String format(String value) {
		// Text fields skip parsing, so digit-only text is never reformatted.
		if (value == null || valueType == ValueType.STRING || valueType == ValueType.ASCII) {
			return value;
		}
		try {
			double d = Double.parseDouble(value) * scale;
			// Without a pattern, "0.##" keeps at most two decimals and drops trailing zeros: 3.0
			// gives "3".
			String text = pattern == null ? new DecimalFormat("0.##").format(d) : new DecimalFormat(pattern).format(d);
			return suffix == null ? text : text + suffix;
		} catch (NumberFormatException e) {
			return value;
		}
	}
}
