/*
 * Tests the export servlet against the sales sample. Each test builds a query on the running
 * program, either through ReportLifecycleTest.query or through newQuery followed by applyMdx, and
 * keeps the returned client id. It then fetches an export for that id through export or text and
 * checks the content for the totals East 2629, North 2083 and South 788, or for their sum 5500.
 * The chart test also creates and updates charts through RMI calls. It downloads chart pictures,
 * then saves, reopens and edits the report, so those calls must run in that order on one client
 * id.
 */
package quararix.olap.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import quararix.framework.RunningProgram;
import quararix.poi301.hssf.usermodel.HSSFCell;
import quararix.poi301.hssf.usermodel.HSSFRow;
import quararix.poi301.hssf.usermodel.HSSFSheet;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;

/**
 * Exports of Amount by area (East 2629, North 2083, South 788 in stubs/data/sales.xml) through
 * /vision/OlapExportServlet, written to a session file and downloaded through the redirect.
 */
public class ExportTest {

	/**
	 * Appends clientId and the query string to the servlet URL without encoding, so callers pass
	 * values that are already URL-encoded, such as %09 for a tab. openStream follows the HTTP
	 * redirect to the session file, and try-with-resources closes the stream after every byte is
	 * read.
	 */
	static byte[] export(RunningProgram program, String clientId, String query) throws Exception {
		try (InputStream in = new URL(program.url("vision/OlapExportServlet?clientId=" + clientId + "&" + query)).openStream()) {
			return in.readAllBytes();
		}
	}

	/**
	 * Decodes the body as UTF-8. This suits the text formats only; binary exports such as EXCEL,
	 * PDF and the pictures go through export.
	 */
	static String text(RunningProgram program, String clientId, String query) throws Exception {
		return new String(export(program, clientId, query), StandardCharsets.UTF_8);
	}

	@Test
	public void csvAndTxt() throws Exception {
		RunningProgram program = RunningProgram.get();
		String clientId = ReportLifecycleTest.query(program, "Amount");
		// valueType=value writes raw doubles such as 2629.0, and no line break follows the last
		// row. Replacing the platform line separator with CRLF lets one expected string serve on
		// any system.
		assertEquals("\"Region\",\"Amount\"\r\n\"East\",2629.0\r\n\"North\",2083.0\r\n\"South\",788.0",
				text(program, clientId, "type=CSV&valueType=value").replace(System.lineSeparator(), "\r\n"));
		// loaclCall=true streams the file in the answer instead of the session file's download.
		String txt = text(program, clientId, "type=TXT&delimiter=%09&valueType=displayValue&loaclCall=true");
		// With displayValue the cells hold formatted text such as "2,629.00", and the tab
		// delimiter arrives as %09.
		assertTrue(txt, txt.contains("\"East\"\t\"2,629.00\"") && txt.contains("\"South\"\t\"788.00\""));
		// a quote in a text is doubled
		program.call(ReportLifecycleTest.CLIENT, "applyMdx", "[\"" + clientId + "\",\"WITH MEMBER [Measures].[Say \\\"Hi\\\"] AS "
				+ "[Measures].[Amount] SELECT {[Measures].[Say \\\"Hi\\\"]} ON COLUMNS, [Region].Children ON ROWS FROM [Sales]\"]");
		// The new measure is named Say "Hi". Its CSV header must come out as "Say ""Hi""", with
		// each inner quote doubled, while the East value keeps 2629.0.
		String csv = text(program, clientId, "type=CSV&valueType=value");
		assertTrue(csv, csv.startsWith("\"Region\",\"Say \"\"Hi\"\"\"") && csv.contains("\"East\",2629.0"));
	}

	/** Paged as by default: a query with no rows axis has one row, and its export ends after it. */
	@Test(timeout = 60000)
	public void csvWithNoRowsAxis() throws Exception {
		// The timeout makes the test fail instead of hang if the export keeps paging past its
		// single row.
		RunningProgram program = RunningProgram.get();
		String clientId = program.newQuery();
		program.call(ReportLifecycleTest.CLIENT, "applyMdx", "[\"" + clientId
				+ "\",\"SELECT {[Measures].[Amount],[Measures].[Quantity]} ON COLUMNS FROM [Sales]\"]");
		// With no rows axis, Amount sums all regions (2629 + 2083 + 788 = 5500) and shows as
		// 5,500.00.
		String csv = text(program, clientId, "type=CSV");
		// Splitting with limit -1 keeps trailing empty pieces, so length - 1 counts every match,
		// even one at the very end. For example, "x5,500.00" splits into two pieces, giving 1. A
		// count of 2 would mean the row was written twice.
		assertEquals(csv, 1, csv.split("5,500.00", -1).length - 1);
		assertEquals(csv, 1, csv.split("418", -1).length - 1);
	}

	@Test
	public void excelWordHtmlMht() throws Exception {
		RunningProgram program = RunningProgram.get();
		String clientId = ReportLifecycleTest.query(program, "Amount");
		// The EXCEL export is read back with the HSSF workbook from the quararix.poi301 package,
		// and only the first sheet is checked.
		HSSFWorkbook workbook = new HSSFWorkbook(new ByteArrayInputStream(export(program, clientId, "type=EXCEL")));
		List<String> cells = new ArrayList<String>();
		HSSFSheet sheet = workbook.getSheetAt(0);
		for (int r = sheet.getFirstRowNum(); r <= sheet.getLastRowNum(); r++) {
			HSSFRow row = sheet.getRow(r);
			// Missing rows come back null and are skipped. getLastCellNum is treated as inclusive,
			// hence the <= bound.
			for (short c = 0; row != null && c <= row.getLastCellNum(); c++) {
				HSSFCell cell = row.getCell(c);
				// Numeric cells become their double text, such as "2629.0", and other cells their
				// string text. Null cells are skipped, so gaps leave no entry in the list.
				if (cell != null)
					cells.add(cell.getCellType() == HSSFCell.CELL_TYPE_NUMERIC ? String.valueOf(cell.getNumericCellValue())
							: cell.getRichStringCellValue().getString());
			}
		}
		// List.toString joins entries with ", ", so a row reads "East, 2629.0" when numeric or
		// "East, 2,629.00" when formatted. The optional comma in the pattern accepts both forms.
		assertTrue(cells.toString(), cells.toString().matches(".*East, 2,?629.*North, 2,?083.*South, 788.*"));
		// The WORD export is RTF text, which opens with {\rtf.
		String rtf = text(program, clientId, "type=WORD");
		assertTrue(rtf, rtf.startsWith("{\\rtf") && rtf.contains("2,629.00") && rtf.contains("788.00"));
		String html = text(program, clientId, "type=HTML");
		assertTrue(html, html.contains("East") && html.contains("2,083.00"));
		// The MHT export is a multipart/related document that also carries the grid stylesheet.
		String mht = text(program, clientId, "type=MHT");
		assertTrue(mht, mht.contains("multipart/related") && mht.contains("2,083.00") && mht.contains("css/querygrid.css"));
		// Extracts the text of page 1 with the PDF parser. The (?s) flag lets .* cross the line
		// breaks between cells.
		String pdf = new PdfTextExtractor(new PdfReader(export(program, clientId, "type=PDF"))).getTextFromPage(1);
		assertTrue(pdf, pdf.matches("(?s).*East.*2,629.00.*North.*2,083.00.*South.*788.00.*"));
	}

	/**
	 * The chart's OLAP extension as a JSON string parameter: series from all positions of an axis,
	 * no subtotals.
	 */
	static String extension(String renderType) {
		// Quotes twice. The inner object becomes a JSON string inside the outer object, and the
		// outer object is then quoted again, so the whole definition travels as one string element
		// of the call's JSON array.
		return quote("{\"olapChartExtendDefine\":" + quote("{\"RenderType\":\"" + renderType + "\",\"DrawSubTotal\":\"N\"}") + "}");
	}

	/**
	 * Backslashes are doubled before quotes are escaped. Reversing the order would double the
	 * backslashes just added. For example, a"b becomes "a\"b".
	 */
	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	@Test
	public void chartDataAndPictures() throws Exception {
		RunningProgram program = RunningProgram.get();
		String clientId = ReportLifecycleTest.query(program, "Amount");
		// The arguments are the client id, the chart type, empty options and the extension. With
		// rowallselected, one series carries the three region values, and the regions are the
		// categories.
		String chart = program.call(ReportLifecycleTest.CLIENT, "createChart",
				"[\"" + clientId + "\",\"column\",\"{}\"," + extension("rowallselected") + "]")
				.getJSONArray("result").toString();
		assertTrue(chart, chart.contains("[2629,2083,788]") && chart.contains("\"East\",\"North\",\"South\""));
		// The new chart's id is the id of the first chart definition listed for this client.
		String chartId = program.call(ReportLifecycleTest.SERVICE, "getCharts", "[\"" + clientId + "\"]").getJSONArray("result")
				.getJSONObject(0).getJSONObject("chartDefine").getString("id");
		// The chart switches to a line type with columnallselected. Each region becomes its own
		// series, so North has the single value 2083.
		chart = program.call(ReportLifecycleTest.CLIENT, "updateChart", "[\"" + clientId + "\",\"" + chartId
				+ "\",\"line\",\"{}\"," + extension("columnallselected") + "]").getString("result");
		assertTrue(chart, chart.contains("\"data\":[2083],\"name\":\"North\"") && chart.contains("\"type\":\"line\""));
		// by rows with no rows axis: one row of the measures
		String measures = program.newQuery();
		program.call(ReportLifecycleTest.CLIENT, "applyMdx", "[\"" + measures
				+ "\",\"SELECT {[Measures].[Amount],[Measures].[Quantity]} ON COLUMNS FROM [Sales]\"]");
		// A query with only measures on columns has one row. Charting by rows gives one series per
		// measure with one value each: Amount 5500 and Quantity 418.
		chart = program.call(ReportLifecycleTest.CLIENT, "createChart", "[\"" + measures + "\",\"column\",\"{}\","
				+ extension("rowallselected") + "]").getJSONArray("result").toString();
		assertTrue(chart, chart.contains("\"data\":[5500],\"name\":\"Amount\"") && chart.contains("\"data\":[418],\"name\":\"Quantity\""));
		// openConnection is used instead of export so the response headers can be read.
		// chartIndex=0 selects the first chart of this client.
		URLConnection download = new URL(program.url("vision/OlapExportServlet?clientId=" + clientId + "&type=PNG&chartIndex=0")).openConnection();
		byte[] png = download.getInputStream().readAllBytes();
		// Bytes 1 to 3 of a PNG file are the letters P, N and G, and the first eight bytes are the
		// signature.
		assertTrue(png.length > 8 && png[1] == 'P' && png[2] == 'N' && png[3] == 'G');
		assertTrue(download.getHeaderField("Content-Disposition"), "image/png".equals(download.getContentType())
				&& download.getHeaderField("Content-Disposition").endsWith(".png"));
		byte[] jpeg = export(program, clientId, "type=JPEG&chartIndex=0");
		// A JPEG file starts with the bytes FF D8.
		assertTrue(jpeg.length > 2 && jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
		// Saved with the report: the reopened report's chart gets the numbers once its table runs.
		String reportId = ReportLifecycleTest.save(program, clientId, "chart");
		// Opening a saved report yields a new client id, which the following calls use.
		String opened = program.call(ReportLifecycleTest.CLIENT, "openOlapReport", "[\"" + reportId + "\"]")
				.getJSONObject("result").getString("clientId");
		// refreshData runs the table, so the reopened chart's options hold the numbers again.
		chart = program.call(ReportLifecycleTest.CLIENT, "refreshData", "[\"" + opened + "\"]").getJSONObject("result")
				.getJSONArray("chartOptionsList").toString();
		assertTrue(chart, chart.contains("\"data\":[2083],\"name\":\"North\""));
		chartId = program.call(ReportLifecycleTest.SERVICE, "getCharts", "[\"" + opened + "\"]").getJSONArray("result")
				.getJSONObject(0).getJSONObject("chartDefine").getString("id");
		// The chart is removed, the report is saved with updateOlapReport, and reopening it must
		// list no charts.
		program.call(ReportLifecycleTest.CLIENT, "removeChart", "[\"" + opened + "\",\"" + chartId + "\"]");
		program.call(ReportLifecycleTest.CLIENT, "updateOlapReport", "[\"" + opened + "\"]");
		assertEquals(0, program.call(ReportLifecycleTest.CLIENT, "openOlapReport", "[\"" + reportId + "\"]")
				.getJSONObject("result").getJSONArray("charts").length());
	}
}
