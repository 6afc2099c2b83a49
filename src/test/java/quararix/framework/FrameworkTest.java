package quararix.framework;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import quararix.net.sf.json.JSONObject;

/**
 * The README's example session, run in-process through /vision/RMIServlet against the OLAP server
 * stand-in and an in-memory repository.
 */
public class FrameworkTest {

	@Test
	public void exampleSession() throws Exception {
		RunningProgram program = RunningProgram.get();
		String clientId = program.newQuery();
		JSONObject table = program.call("quararix.olap.client.OlapQueryClientService", "applyMdx", "[\"" + clientId
				+ "\",\"SELECT {[Measures].[Amount]} ON COLUMNS, [Region].Children ON ROWS FROM [Sales]\"]");
		assertTrue(table.toString(), table.getJSONObject("result").getString("html").contains(">2,629.00</td>"));
		// Amount by area, summed over stubs/data/sales.xml: East 2629, North 2083, South 788.
		String cells = program.call("quararix.olap.OlapQueryService", "executeQuery", "[\"" + clientId + "\"]")
				.getJSONObject("result").getJSONArray("cells").toString();
		assertTrue(cells, cells.contains("\"value\":2629") && cells.contains("\"value\":2083") && cells.contains("\"value\":788"));
		program.call("quararix.olap.OlapQueryService", "setPaging", "[\"" + clientId + "\",0]");
		String csv = program.get("vision/OlapExportServlet?type=CSV&clientId=" + clientId);
		assertTrue(csv, csv.contains("\"North\",2,083.00"));
		assertTrue(program.get("services/AnalysisReportService?wsdl").contains("executeQueryWS"));
		// a class that is no module is not called
		assertFalse(program.answer("quararix.util.CommonUtil", "getUserLocale", "[null]").getBoolean("succeeded"));
	}
}
