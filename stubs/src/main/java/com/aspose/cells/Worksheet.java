// Stand-in for the few members of the spreadsheet library (com.aspose.cells) that OlapReportPDFExporter
// calls: it reads the first sheet of an .xls workbook with the bundled POI and writes it as a PDF table with iText.
package com.aspose.cells;

import org.apache.poi.hssf.usermodel.HSSFSheet;

public class Worksheet {
	private final Cells cells;
	private final PageSetup pageSetup = new PageSetup();

	Worksheet(HSSFSheet sheet) {
		cells = new Cells(sheet);
	}

	public Cells getCells() {
		return cells;
	}

	public PageSetup getPageSetup() {
		return pageSetup;
	}
}
