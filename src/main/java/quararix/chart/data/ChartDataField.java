/*
 * Holds one column's id, alias and display format; the format is given when the column is built
 * and can be replaced later, while id and alias stay null until set.
 */
package quararix.chart.data;

/**
 * A column of chart data.
 */
public class ChartDataField {
	private String id;
	private String alias;
	private DataFormat dataFormat;

	public ChartDataField(DataFormat dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public DataFormat getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(DataFormat dataFormat) {
		this.dataFormat = dataFormat;
	}
}
