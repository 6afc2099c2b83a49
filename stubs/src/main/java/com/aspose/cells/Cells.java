// Stand-in for the few members of the spreadsheet library (com.aspose.cells) that OlapReportPDFExporter
// calls: it reads the first sheet of an .xls workbook with the bundled POI and writes it as a PDF table with iText.
package com.aspose.cells;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/** The cells of a sheet. */
public class Cells {
	private final HSSFSheet sheet;

	Cells(HSSFSheet sheet) {
		this.sheet = sheet;
	}

	/** The used columns. */
	public Columns getColumns() {
		int max = 0;
		for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
			HSSFRow row = sheet.getRow(r);
			if (row != null)
				max = Math.max(max, row.getLastCellNum() + 1);
		}
		return new Columns(max);
	}

	/**
	 * The width of a column in characters (POI gives 1/256 characters for a set width and whole
	 * characters for the sheet's default width).
	 */
	public double getColumnWidth(int column) {
		int w = sheet.getColumnWidth((short) column);
		return w < 256 ? w : w / 256.0;
	}

	List<String[]> rows(int cols) {
		List<String[]> rows = new ArrayList<String[]>();
		for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
			HSSFRow row = sheet.getRow(r);
			String[] texts = new String[cols];
			for (int c = 0; c < cols; c++) {
				HSSFCell cell = row == null ? null : row.getCell((short) c);
				texts[c] = text(cell);
			}
			rows.add(texts);
		}
		return rows;
	}

	private static String text(HSSFCell cell) {
		if (cell == null)
			return "";
		switch (cell.getCellType()) {
		case HSSFCell.CELL_TYPE_NUMERIC:
			double d = cell.getNumericCellValue();
			return d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
		case HSSFCell.CELL_TYPE_STRING:
			return cell.getRichStringCellValue().getString();
		case HSSFCell.CELL_TYPE_BOOLEAN:
			return Boolean.toString(cell.getBooleanCellValue());
		// Formula and error cells give empty text in this stub; Aspose.Cells gives their value as
		// text.
		default:
			return "";
		}
	}

	/** The column count of the sheet. */
	public static class Columns {
		private final int count;

		Columns(int count) {
			this.count = count;
		}

		public int getCount() {
			return count;
		}
	}
}
