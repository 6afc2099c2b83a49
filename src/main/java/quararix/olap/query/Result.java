/*
 * Wraps a JPivot OLAP result, converting its axes into Axis objects and its flat cell list into
 * Cell objects that each carry their column and row position. Cells are laid out in row-major
 * order, with axis 0 as columns and axis 1 as rows. getCellPosition does this index arithmetic,
 * and because it is static it can be called with any axis array.
 */
package quararix.olap.query;

import java.util.ArrayList;
import java.util.List;

import quararix.util.JSONFields;

@JSONFields(fields = { "cells", "axes" })
public class Result extends AbstractResult implements IResult {
	

	private final com.tonbeller.jpivot.olap.model.Result jpivotResult;
	private List<ICell> cells = new ArrayList<ICell>();
	private IAxis[] axes;
	
	/**
	 * table的html缓存
	 */
	private String tableHTML;
	
	public Result(com.tonbeller.jpivot.olap.model.Result jpivotResult) {
		this.jpivotResult = jpivotResult;
		// Axes must be built before the cells, because createCell looks up positions in this.axes.
		com.tonbeller.jpivot.olap.model.Axis[] jpivotAxes = jpivotResult.getAxes();
		axes = new IAxis[jpivotAxes.length];
		for(int i=0, len=axes.length; i<len; ++i){
			axes[i] = new Axis(jpivotAxes[i]);
		}
		int len = jpivotResult.getCells().size();
		for (int i = 0; i < len; ++i) {
			com.tonbeller.jpivot.olap.model.Cell jpivotCell = (com.tonbeller.jpivot.olap.model.Cell) jpivotResult.getCells().get(i);
			ICell cell = createCell(jpivotCell, i);
			cells.add(cell);
		}
		// rowCount is inherited and is set from getRowSize only once all cells exist.
		rowCount = getRowSize();
	}

	@Override
	public List<ICell> getCells() {
		return cells;
	}

	@Override
	public IAxis[] getAxes() {
		return axes;
	}

	@Override
	public void setAxes(IAxis[] allAxis){
		this.axes = allAxis;
	}

	// Relies on getCellPosition's order: element 0 is the column position and element 1 is the row
	// position.
	private ICell createCell(com.tonbeller.jpivot.olap.model.Cell jpivotCell, int cellIndex){
		IPosition[] cellPosition = getCellPosition(axes, cellIndex);
		return new Cell(jpivotCell, cellPosition[0], cellPosition[1]);
	}
	
	/**
	 * 返回表示一个cell的两个position 
	 * @param axes
	 * @param cellIndex
	 * @return posArray[0]:cols posArray[1]: rows
	 */
	public static IPosition[] getCellPosition(IAxis[] axes, int cellIndex) {
		// With 3 column positions, cellIndex 7 gives colIndex 7 % 3 = 1 and rowIndex 7 / 3 = 2.
		// With no axes every cell counts as one column, and with an empty column axis colIndex
		// becomes -1; in both cases the column position is null.
		int colCount;
		if (axes.length == 0) {
			colCount = 1;
		} else {
			colCount = axes[0].getPositions().size();
		}
		int colIndex, rowIndex;
		if (colCount == 0) {
			colIndex = -1;
			rowIndex = cellIndex;
		} else {
			colIndex = cellIndex % colCount;
			rowIndex = cellIndex / colCount;
		}

		IPosition colsPosition = null, rowsPosition = null;

		// A missing axis, or an index outside an axis's positions, leaves that position null
		// instead of throwing.
		if (axes.length > 0 && 0 <= colIndex
				&& colIndex < axes[0].getPositions().size()) {
			colsPosition = (IPosition) axes[0].getPositions().get(colIndex);
		}

		if (axes.length > 1 && 0 <= rowIndex
				&& rowIndex < axes[1].getPositions().size()) {
			rowsPosition = (IPosition) axes[1].getPositions().get(rowIndex);
		}

		return new IPosition[] { colsPosition, rowsPosition };
	}
	
	public com.tonbeller.jpivot.olap.model.Result getJpivotResult() {
		return jpivotResult;
	}

	public String getTableHTML() {
		return tableHTML;
	}

	public void setTableHTML(String tableHTML) {
		this.tableHTML = tableHTML;
	}
	
	
}
