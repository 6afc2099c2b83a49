package quararix.freequery.querydata;

import quararix.util.ValueType;

/**
 * One cell of a query result: a string or a double value with its type, an optional display text
 * and a null flag. Two cells are equal when type, value and null flag are equal, so rows made of
 * cells can be grouped.
 */
public class CellData {
	/**
	 * A new cell is a string cell until a double value is set.
	 */
	private ValueType type = ValueType.STRING;
	private String stringValue;
	private double doubleValue;
	private String displayValue;
	private boolean isNull;

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		// Each setter also sets the type but keeps the other value, and equals compares both
		// values.
		this.type = ValueType.STRING;
		this.stringValue = stringValue;
	}

	public double getDoubleValue() {
		return doubleValue;
	}

	public void setDoubleValue(double doubleValue) {
		this.type = ValueType.DOUBLE;
		this.doubleValue = doubleValue;
	}

	/**
	 * A number becomes a double value, anything else its text.
	 */
	public void setValue(Object value) {
		// Any Number becomes a double, so 3L is stored as 3.0 and longs beyond 2^53 lose
		// precision. A null value gives a null string and leaves the null flag as it is.
		if (value instanceof Number)
			setDoubleValue(((Number) value).doubleValue());
		else
			setStringValue(value == null ? null : value.toString());
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	public boolean isNull() {
		return isNull;
	}

	public void setNull(boolean isNull) {
		this.isNull = isNull;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CellData))
			return false;
		CellData c = (CellData) obj;
		// displayValue is left out, so cells that display differently still group together.
		// Double.compare treats NaN as equal to itself and 0.0 as different from -0.0, matching
		// hashCode.
		return type == c.type && isNull == c.isNull && Double.compare(doubleValue, c.doubleValue) == 0
				&& (stringValue == null ? c.stringValue == null : stringValue.equals(c.stringValue));
	}

	@Override
	public int hashCode() {
		return (type == null ? 0 : type.hashCode()) * 31 + Double.valueOf(doubleValue).hashCode() * 17
				+ (stringValue == null ? 0 : stringValue.hashCode()) + (isNull ? 1 : 0);
	}

	@Override
	public String toString() {
		// Display text wins over the value. A string cell with no text gives null.
		if (displayValue != null)
			return displayValue;
		return type == ValueType.DOUBLE ? String.valueOf(doubleValue) : stringValue;
	}
}
