package quararix.olap.webservice;

import java.util.List;

/**
 * An analysis report's result as the web service returns it: the cells row by row (null where a
 * cell has no value) and the grid's size.
 */
public class AnalysisReportData {
	/**
	 * Serialized by field, so renaming a field changes the element name clients see.
	 */
	private List<AnalysisReportCell> cells;
	private int columnSize;
	private int rowSize;
	/**
	 * rowSize and rowCount mirror getRowSize and getRowCount of the result; they are separate
	 * values.
	 */
	private int rowCount;

	public List<AnalysisReportCell> getCells() {
		return cells;
	}

	public void setCells(List<AnalysisReportCell> cells) {
		this.cells = cells;
	}

	public int getColumnSize() {
		return columnSize;
	}

	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	public int getRowSize() {
		return rowSize;
	}

	public void setRowSize(int rowSize) {
		this.rowSize = rowSize;
	}

	public int getRowCount() {
		return rowCount;
	}

	public void setRowCount(int rowCount) {
		this.rowCount = rowCount;
	}
}
