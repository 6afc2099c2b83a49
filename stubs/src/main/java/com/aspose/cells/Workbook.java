// Stand-in for the few members of the spreadsheet library (com.aspose.cells) that OlapReportPDFExporter
// calls: it reads the first sheet of an .xls workbook with the bundled POI and writes it as a PDF table with iText.
package com.aspose.cells;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

import com.lowagie.text.Document;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

public class Workbook {
	/** The format code of PDF for save. */
	public static final int PDF = 13;
	private final WorksheetCollection worksheets = new WorksheetCollection();

	public Workbook(InputStream in) throws Exception {
		HSSFWorkbook wb = new HSSFWorkbook(in);
		for (int i = 0; i < wb.getNumberOfSheets(); i++)
			worksheets.add(new Worksheet(wb.getSheetAt(i)));
	}

	public WorksheetCollection getWorksheets() {
		return worksheets;
	}

	/** Writes the first sheet as a PDF table (format 13 is the only one). */
	public void save(OutputStream out, int format) throws Exception {
		// Aspose.Cells saves many formats and all sheets; this stub throws for any format but PDF
		// and writes only sheet 0.
		if (format != PDF)
			throw new IllegalArgumentException("Only PDF (13) can be saved, not " + format);
		Worksheet sheet = worksheets.get(0);
		Rectangle size = sheet.getPageSetup().getPageSize();
		Document doc = new Document(size, 20, 20, 20, 20);
		PdfWriter.getInstance(doc, out);
		doc.open();
		int cols = Math.max(1, sheet.getCells().getColumns().getCount());
		PdfPTable table = new PdfPTable(cols);
		table.setWidthPercentage(100);
		float[] widths = new float[cols];
		for (int c = 0; c < cols; c++)
			widths[c] = (float) Math.max(1, sheet.getCells().getColumnWidth(c));
		table.setWidths(widths);
		for (String[] row : sheet.getCells().rows(cols))
			for (String text : row)
				table.addCell(new Phrase(text));
		doc.add(table);
		doc.close();
	}
}
