/*
 * Iterates over a grid of table parts, olapTable[y][x], each a list of rows of cells, in display
 * order: within a row of parts it emits row 0 of every part from left to right, then row 1, and so
 * on, then moves to the next row of parts. A slot is emitted only when its cell carries that
 * slot's own row and column indexes, so a cell placed in several slots comes out once.
 * getCurrentCell advances the cursor fields and marks each returned cell with its row-header,
 * grid-position and last-row flags, while next looks one cell ahead to set the row-end flag. The
 * constructor prefetches the first cell, so hasNext is valid at once.
 */
package quararix.olap.query.client;

import java.util.Iterator;
import java.util.List;

/**
 * 迭代过程遵循从行至列至左顶至右底，哪个在前面先迭代哪个。
 */
public class OlapTableIterator implements Iterator<OlapTableCell> {

	private int tableY;
	private int tableX;
	private int partRow;
	private int partCol;
	private boolean rowHeader;

	private OlapTableCell next;
	private List<List<OlapTableCell>>[][] olapTable;

	public OlapTableIterator(List<List<OlapTableCell>>[][] olapTable) {
		this.olapTable = olapTable;
		this.reset();
		next = getCurrentCell();
	}

	public List<List<OlapTableCell>>[][] getOlapTable() {
		return olapTable;
	}

	public boolean hasNext() {
		return next != null;
	}

	public OlapTableCell next() {
		OlapTableCell ret = next;
		this.inc();
		next = getCurrentCell();
		if (next != null) {
			if (next.isRowHeader()) {
				ret.setRowEnd(true);
			}
		} else {
			ret.setRowEnd(true);
		}
		return ret;
	}

	public void remove() {
	}

	private synchronized void inc() {
		partCol++;
	}

	private synchronized OlapTableCell getCurrentCell() {

		if (tableY >= olapTable.length) {
			return null;
		}
		// End of a row of parts: restart at the left part one row lower, and mark the next
		// returned cell as a row header.
		if (tableX >= olapTable[tableY].length) {
			tableX = 0;
			partRow++;
			partCol = 0;
			rowHeader = true;
			return getCurrentCell();
		}

		List<List<OlapTableCell>> olapTablePart = olapTable[tableY][tableX];
		if (partRow >= olapTablePart.size()) {
			tableY++;
			tableX = 0;
			partRow = 0;
			partCol = 0;
			rowHeader = true;
			return getCurrentCell();
		}
		if (partCol >= olapTablePart.get(partRow).size()) {
			tableX++;
			partCol = 0;
			return getCurrentCell();
		}

		OlapTableCell olapTableCell = olapTablePart.get(partRow).get(partCol);
		// A slot whose cell has other indexes holds a cell that belongs to another slot, so it is
		// skipped.
		if (partRow == olapTableCell.getRowIndex() && partCol == olapTableCell.getColIndex()) {
			if (rowHeader) {
				olapTableCell.setRowHeader(true);
				rowHeader = false;
			}
			olapTableCell.setTableXIndex(tableX);
			olapTableCell.setTableYIndex(tableY);
			if (tableY == olapTable.length - 1) {
				if (olapTableCell.getRowIndex() + olapTableCell.getRowSpan() == olapTablePart.size()) {
					olapTableCell.setLastRowCell(true);
				}
			}
			return olapTableCell;
		}
		partCol++;
		return getCurrentCell();
	}
	
	private synchronized void reset() {
		this.tableY= 0;
		this.tableX = 0;
		this.partRow = 0;
		this.partCol = 0;
		this.rowHeader = true;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < olapTable.length; i++) {
			for (int j = 0; j < olapTable[i].length; j++) {
				print(sb, olapTable[i][j]);
			}
		}
		return sb.toString();
	}

	public void print(StringBuilder sb, List<List<OlapTableCell>> tablePart) {
		sb.append("=================================\n");
		for (int i = 0; i < tablePart.size(); i++) {
			for (int j = 0; j < tablePart.get(i).size(); j++) {
				sb.append(tablePart.get(i).get(j).getTextContent()+"\t");
			}
			sb.append("\n");
		}
	}
}
