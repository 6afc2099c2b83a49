package quararix.olap.query;

public interface ICell extends IRenderableText {

	Object getValue();

	void setValue(Object value);

	Object getFormattedValue();

	/**
	 * The generated warning script writes HTML markup here and never touches the value.
	 */
	void setFormattedValue(Object formattedValue);

	/**
	 * "DOUBLE", "LONG" or "STRING", null when there is no value.
	 */
	String getValueType();

	Double getDouble();

	Long getLong();

	IPosition getColumnsPosition();

	IPosition getRowsPosition();
}
