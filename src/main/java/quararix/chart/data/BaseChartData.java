package quararix.chart.data;

import java.util.ArrayList;
import java.util.List;

/**
 * The data a chart is drawn from: the fields, and rows of cells in field order.
 */
public class BaseChartData {
	/**
	 * The order of the fields is the order of the cells in every row of data.
	 */
	private List<ChartDataField> fields = new ArrayList<ChartDataField>();
	/**
	 * Each inner list is one row, with one cell per field.
	 */
	private List<List<ChartCellData>> data = new ArrayList<List<ChartCellData>>();

	public List<ChartDataField> getFields() {
		return fields;
	}

	public void setFields(List<ChartDataField> fields) {
		this.fields = fields;
	}

	public List<List<ChartCellData>> getData() {
		return data;
	}

	public void setData(List<List<ChartCellData>> data) {
		this.data = data;
	}
}
