package quararix.freequery.querydata;

import java.util.List;

/**
 * A page of query result rows with the field names heading the columns and the count of rows
 * the whole result has.
 */
public class GridData {
	/**
	 * One header per column, in the order of the cells in each row.
	 */
	private List<String> stringHeaders;
	private List<List<CellData>> data;
	/**
	 * Stays -1 until setTotalRowsCount is called, for example by a data class that reports its
	 * total.
	 */
	private int totalRowsCount = -1;

	public List<String> getStringHeaders() {
		return stringHeaders;
	}

	public void setStringHeaders(List<String> stringHeaders) {
		this.stringHeaders = stringHeaders;
	}

	public List<List<CellData>> getData() {
		return data;
	}

	public void setData(List<List<CellData>> data) {
		this.data = data;
	}

	public int getTotalRowsCount() {
		return totalRowsCount;
	}

	public void setTotalRowsCount(int totalRowsCount) {
		this.totalRowsCount = totalRowsCount;
	}
}
