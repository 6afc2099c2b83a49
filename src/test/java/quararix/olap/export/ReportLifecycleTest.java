/*
 * Drives saved reports end to end against a running program. Each test builds a query through the
 * client service with query and stores it with save, then reopens, updates, overwrites, deletes or
 * runs the report, checking cells against the sums in the class comment. Calls go through
 * RunningProgram.call, whose JSON reply is read under "result"; program.answer is used where a
 * call is expected to fail, and only its "succeeded" flag is read. webServiceExecutesSavedReport
 * reaches the same report over SOAP through soap, which posts to services/AnalysisReportService in
 * the same session.
 */
package quararix.olap.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import quararix.framework.RunningProgram;

/**
 * Report lifecycle through the client's calls, and the SOAP web service on a saved report.
 * Numbers summed over stubs/data/sales.xml: Amount East 2629, North 2083, South 788; Quantity
 * East 189, North 165, South 64.
 */
public class ReportLifecycleTest {

	/**
	 * Client-side service that holds query state such as dirtiness, saving and closing; SERVICE
	 * executes queries and reads their definitions.
	 */
	static final String CLIENT = "quararix.olap.client.OlapQueryClientService";

	static final String SERVICE = "quararix.olap.OlapQueryService";

	/**
	 * Opens a new query and places the measure against the region children, so "Amount" yields
	 * 2629/2083/788 and "Quantity" 189/165/64; the returned client id names the query in later
	 * calls.
	 */
	static String query(RunningProgram program, String measure) throws Exception {
		String clientId = program.newQuery();
		program.call(CLIENT, "applyMdx", "[\"" + clientId + "\",\"SELECT {[Measures].[" + measure
				+ "]} ON COLUMNS, [Region].Children ON ROWS FROM [Sales]\"]");
		return clientId;
	}

	/**
	 * Saves under DEFAULT_TREENODE with name and alias both set to name and an empty last
	 * argument, and returns the new report id; each call makes a separate report, which
	 * saveAsAndOverwrite relies on.
	 */
	static String save(RunningProgram program, String clientId, String name) throws Exception {
		return program.call(CLIENT, "saveOlapReport", "[\"" + clientId + "\",\"DEFAULT_TREENODE\",\"" + name + "\",\"" + name
				+ "\",\"\"]").getString("result");
	}

	@Test
	public void saveOpenUpdateClose() throws Exception {
		RunningProgram program = RunningProgram.get();
		String clientId = query(program, "Amount");
		String reportId = save(program, clientId, "lifecycle");
		// A freshly saved query is clean; changing its MDX marks it dirty until updateOlapReport
		// writes it back.
		assertFalse(program.call(CLIENT, "isOlapQueryDirty", "[\"" + clientId + "\"]").getBoolean("result"));
		program.call(CLIENT, "applyMdx", "[\"" + clientId
				+ "\",\"SELECT {[Measures].[Quantity]} ON COLUMNS, [Region].Children ON ROWS FROM [Sales]\"]");
		assertTrue(program.call(CLIENT, "isOlapQueryDirty", "[\"" + clientId + "\"]").getBoolean("result"));
		program.call(CLIENT, "updateOlapReport", "[\"" + clientId + "\"]");
		assertFalse(program.call(CLIENT, "isOlapQueryDirty", "[\"" + clientId + "\"]").getBoolean("result"));
		// After close the query id no longer exists, so getMdx is read through answer and must
		// report failure.
		program.call(CLIENT, "close", "[\"" + clientId + "\"]");
		assertFalse(program.answer(SERVICE, "getMdx", "[\"" + clientId + "\"]").getBoolean("succeeded"));
		// Reopening gives a new client id, and the Quantity values 189, 165 and 64 show that the
		// update stored the second MDX rather than the saved Amount one.
		String opened = program.call(CLIENT, "openOlapReport", "[\"" + reportId + "\"]").getJSONObject("result")
				.getString("clientId");
		String cells = program.call(SERVICE, "executeQuery", "[\"" + opened + "\"]").getJSONObject("result")
				.getJSONArray("cells").toString();
		assertTrue(cells, cells.contains("\"value\":189") && cells.contains("\"value\":165") && cells.contains("\"value\":64"));
	}

	@Test
	public void defaultFontSettingsReachSavedReports() throws Exception {
		RunningProgram program = RunningProgram.get();
		String clientId = query(program, "Amount");
		// Turns the system default off before saving, so the later "true" can only come from
		// applyDefaultFontSettingsToAllReports rewriting the stored report.
		program.call(SERVICE, "setTableDefine", "[\"" + clientId + "\",{\"useSystemDefaultValue\":\"false\"}]");
		String reportId = save(program, clientId, "own fonts");
		program.call(CLIENT, "applyDefaultFontSettingsToAllReports", "[]");
		String opened = program.call(CLIENT, "openOlapReport", "[\"" + reportId + "\"]").getJSONObject("result").getString("clientId");
		assertEquals("true", program.call(SERVICE, "getTableDefine", "[\"" + opened + "\"]").getJSONObject("result")
				.getString("useSystemDefaultValue"));
	}

	/**
	 * Opens a saved report as a new query and returns its executed cells as JSON text for contains
	 * checks.
	 */
	static String openedCells(RunningProgram program, String reportId) throws Exception {
		String opened = program.call(CLIENT, "openOlapReport", "[\"" + reportId + "\"]").getJSONObject("result")
				.getString("clientId");
		return program.call(SERVICE, "executeQuery", "[\"" + opened + "\"]").getJSONObject("result").getJSONArray("cells")
				.toString();
	}

	@Test
	public void saveAsAndOverwrite() throws Exception {
		RunningProgram program = RunningProgram.get();
		String clientId = query(program, "Amount");
		String first = save(program, clientId, "first");
		program.call(CLIENT, "applyMdx", "[\"" + clientId
				+ "\",\"SELECT {[Measures].[Quantity]} ON COLUMNS, [Region].Children ON ROWS FROM [Sales]\"]");
		// Saving the same client query under a second name leaves first on Amount (East 2629) and
		// makes copy hold Quantity (East 189).
		String copy = save(program, clientId, "copy");
		assertTrue(openedCells(program, first).contains("\"value\":2629"));
		assertTrue(openedCells(program, copy).contains("\"value\":189"));
		// Overwrites copy from a fresh Amount query; afterwards North shows 2083 and the Quantity
		// value 165 is gone.
		program.call(CLIENT, "overwriteOlapReport", "[\"" + query(program, "Amount") + "\",\"" + copy + "\",\"\"]");
		String cells = openedCells(program, copy);
		assertTrue(cells, cells.contains("\"value\":2083") && !cells.contains("\"value\":165"));
	}

	@Test
	public void deletedReportTakesItsCharts() throws Exception {
		RunningProgram program = RunningProgram.get();
		String clientId = query(program, "Amount");
		program.call(CLIENT, "createChart", "[\"" + clientId + "\",\"column\",\"{}\"," + ExportTest.extension("rowallselected") + "]");
		String reportId = save(program, clientId, "charted");
		String charts = "quararix.chart.ChartService";
		// The chart created before saving belongs to the report, so its id list has one entry
		// before deletion and none after.
		assertEquals(1, program.call(charts, "getChartIdList", "[\"" + reportId + "\"]").getJSONArray("result").length());
		program.call(SERVICE, "deleteOlapReport", "[\"" + reportId + "\"]");
		assertEquals(0, program.call(charts, "getChartIdList", "[\"" + reportId + "\"]").getJSONArray("result").length());
	}

	@Test
	public void webServiceExecutesSavedReport() throws Exception {
		RunningProgram program = RunningProgram.get();
		String reportId = save(program, query(program, "Amount"), "ws");
		// The reply wraps the new query id in a return element; (?s) lets the pattern span line
		// breaks, so the whole reply is replaced by that id.
		String queryId = soap(program, "openOlapReport", reportId).replaceAll("(?s).*<return>([^<]*)</return>.*", "$1");
		String data = soap(program, "executeQueryWS", queryId);
		assertTrue(data, data.contains("<caption>East</caption>") && data.contains("<doubleValue>2629.0</doubleValue>")
				&& data.contains("<doubleValue>2083.0</doubleValue>") && data.contains("<doubleValue>788.0</doubleValue>"));
		soap(program, "closeQuery", queryId);
		assertFalse(program.answer(SERVICE, "getMdx", "[\"" + queryId + "\"]").getBoolean("succeeded"));
	}

	/**
	 * A SOAP 1.1 call of the web service (its arguments arg0, arg1, ...) in the signed-in session (the session
	 * cookie goes along).
	 */
	public static String soap(RunningProgram program, String operation, String... args) throws Exception {
		// Each argument becomes an element named arg0, arg1 and so on, in order, inside the
		// operation element.
		String arg = "";
		for (int i = 0; i < args.length; i++)
			arg += "<arg" + i + ">" + args[i] + "</arg" + i + ">";
		HttpURLConnection c = (HttpURLConnection) new URL(program.url("services/AnalysisReportService")).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
		// SOAP 1.1 expects a SOAPAction header; an empty quoted value is sent.
		c.setRequestProperty("SOAPAction", "\"\"");
		try (OutputStream out = c.getOutputStream()) {
			out.write(("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><w:" + operation
					+ " xmlns:w=\"http://webservice.olap.quararix/\">" + arg + "</w:" + operation
					+ "></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		// Checks the status before reading, so a failed call shows up as a status mismatch.
		assertEquals(200, c.getResponseCode());
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
