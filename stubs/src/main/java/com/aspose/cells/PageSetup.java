// Stand-in for the few members of the spreadsheet library (com.aspose.cells) that OlapReportPDFExporter
// calls: it reads the first sheet of an .xls workbook with the bundled POI and writes it as a PDF table with iText.
package com.aspose.cells;

import com.lowagie.text.PageSize;
import com.lowagie.text.Rectangle;

/** Paper sizes: 8 A3, 66 A2, 57 A1; any other code A4. */
public class PageSetup {
	private int paperSize;

	public void setPaperSize(int paperSize) {
		this.paperSize = paperSize;
	}

	Rectangle getPageSize() {
		// This stub maps only three paper codes and gives A4 for any other; Aspose.Cells has many
		// more paper sizes.
		switch (paperSize) {
		case 8:
			return PageSize.A3;
		case 66:
			return PageSize.A2;
		case 57:
			return PageSize.A1;
		default:
			return PageSize.A4;
		}
	}
}
