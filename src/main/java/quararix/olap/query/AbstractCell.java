/*
 * Shared state for result cells: a raw value, its formatted form, and the column and row positions
 * the cell sits at.
 */
package quararix.olap.query;

public abstract class AbstractCell extends AbstractRenderableText implements
		ICell {
	protected Object value;
	protected Object formattedValue;

	protected IPosition columnsPosition;
	protected IPosition rowsPosition;

	@Override
	public Object getFormattedValue() {
		return formattedValue;
	}

	@Override
	public void setFormattedValue(Object formattedValue) {
		this.formattedValue = formattedValue;
	}

	@Override
	public IPosition getColumnsPosition() {
		return columnsPosition;
	}

	@Override
	public IPosition getRowsPosition() {
		return rowsPosition;
	}

	/**
	 * The getter casts the raw value directly, so it throws ClassCastException when the value is a
	 * String or a Long; getLong below does the same for a non-Long value.
	 */
	@Override
	public Double getDouble() {
		return (Double) value;
	}

	@Override
	public Long getLong() {
		return (Long) value;
	}

	@Override
	public Object getValue() {
		return value;
	}

	/**
	 * Maps the runtime class of the value to "DOUBLE", "LONG" or "STRING" and returns null for a
	 * null value. Any other type, such as Integer, throws a RuntimeException.
	 */
	@Override
	public String getValueType() {
		if (value == null)
		{
			return null;
		}
		if (value instanceof Double)
		{
			return "DOUBLE";
		}
		else if (value instanceof Long)
		{
			return "LONG";
		}
		else if (value instanceof String) {
			return "STRING";
		}
		throw new RuntimeException("TODO:add errorcode:unknown type:" + value.getClass());
	}

	@Override
	public void setValue(Object newValue) {
		this.value = newValue;
	}

}
