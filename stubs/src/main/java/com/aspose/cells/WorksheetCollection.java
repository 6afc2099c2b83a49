// Stand-in for the few members of the spreadsheet library (com.aspose.cells) that OlapReportPDFExporter
// calls: it reads the first sheet of an .xls workbook with the bundled POI and writes it as a PDF table with iText.
package com.aspose.cells;

import java.util.ArrayList;

public class WorksheetCollection extends ArrayList<Worksheet> {
}
