package quararix.olap.client;

import java.util.List;

/**
 * What the client gets after running or changing a report: the grid HTML, its row count and the
 * options of the report's charts.
 */
public class OlapTableBean {
	private String html;
	/**
	 * A plain bean for the client: fields start as null and 0, and nothing here keeps rowCount in
	 * step with html.
	 */
	private int rowCount;
	private List<String> chartOptionsList;

	public String getHtml() {
		return html;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}

	public List<String> getChartOptionsList() {
		return chartOptionsList;
	}

	public void setChartOptionsList(List<String> chartOptionsList) {
		this.chartOptionsList = chartOptionsList;
	}
}
