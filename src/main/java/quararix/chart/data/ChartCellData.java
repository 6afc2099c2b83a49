package quararix.chart.data;

/**
 * One cell of chart data: the raw value and the text shown for it.
 */
public class ChartCellData {
	private String value;
	/**
	 * The text shown for the value, which may differ from the raw value.
	 */
	private String displayValue;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}
}
