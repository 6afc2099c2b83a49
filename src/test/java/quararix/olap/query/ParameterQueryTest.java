/*
 * Creates OLAP parameters on the running program and applies MDX that holds
 * ^O_APPARAM.demo.Sales.<name>^ markers. Each test checks the returned table text for formatted
 * cells such as >1,821.00<. The Member parameter "prod", made once before all tests, defaults to
 * Drinks. The MemberSet "areas" defaults to East and South. One test also saves the report and,
 * over SOAP, reopens it, sets prod to Food and reads the data. The purview filter and the demo
 * login change shared server state, so they are undone in a finally block.
 */
package quararix.olap.query;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import quararix.framework.RunningProgram;
import quararix.olap.export.ReportLifecycleTest;

/**
 * OLAP parameters in slicers and on axes, through /vision/RMIServlet (and a saved report over
 * SOAP) on stubs/data/sales.xml. Amount: Drinks East 1821, North 834, South 300; Food North 1249.
 */
public class ParameterQueryTest {

	/**
	 * The service that receives every RMI call in these tests.
	 */
	private static final String CLIENT = "quararix.olap.client.OlapQueryClientService";

	@BeforeClass
	public static void createParameter() throws Exception {
		// The default value is a JSON list of [member, caption] pairs, nested as a string inside
		// the call's JSON, hence the triple escaping. The standby value is an MDX query that lists
		// the Product members.
		RunningProgram.get().call(CLIENT, "createOlapParameter", "[\"DATASOURCES\",\"" + RunningProgram.CUBE_ID + "\",{\"name\":\"prod\","
				+ "\"type\":\"Member\",\"defaultType\":\"CONSTLIST\",\"defaultValue\":\"[[\\\"[Product].[Drinks]\\\",\\\"Drinks\\\"]]\","
				+ "\"standbyType\":\"MDX\",\"standbyValue\":\"{\\\"value\\\":\\\"SELECT [Product].Children ON COLUMNS FROM [Sales]\\\"}\","
				+ "\"componentDefine\":\"{\\\"hierarchy\\\":\\\"{id:'APHIER.demo.Sales.[Product]'}\\\"}\"}]");
	}

	/**
	 * The query id and the MDX are placed into the JSON array unescaped, so the MDX must contain
	 * no double quote or backslash. The result is the whole JSON answer as text.
	 */
	private static String apply(String query, String mdx) throws Exception {
		return RunningProgram.get().call(CLIENT, "applyParameterableMdx", "[\"" + query + "\",\"" + mdx + "\"]").toString();
	}

	@Test
	public void parameterInSlicerWithPurviewFilter() throws Exception {
		RunningProgram program = RunningProgram.get();
		String meta = "quararix.olap.OlapMetadataService", product = "APHIER.demo.Sales.[Product]";
		// Restricts the Product hierarchy to Drinks for role USERS. The query below runs after
		// logging in as demo.
		program.call(meta, "createPurviewFilter", "[\"" + product + "\",[{\"type\":\"COMMON\",\"role\":{\"id\":\"USERS\"},"
				+ "\"members\":[{\"name\":\"[Product].[Drinks]\",\"alias\":\"Drinks\"}]}]]");
		program.call("quararix.usermanager.UserManagerModule", "login", "[\"demo\",\"demo\"]");
		try {
			String table = apply(program.newQuery(), "SELECT {[Measures].[Amount]} ON COLUMNS, [Region].Children ON ROWS FROM [Sales] "
					+ "WHERE (^O_APPARAM.demo.Sales.prod^)");
			// These are the Drinks amounts for East (1821) and South (300).
			assertTrue(table, table.contains(">1,821.00<") && table.contains(">300.00<"));
		} finally {
			// Logs back in as admin and clears the Product filters so the later tests see all
			// members.
			program.call("quararix.usermanager.UserManagerModule", "login", "[\"admin\",\"admin\"]");
			program.call(meta, "clearFiltersByHierarchyId", "[\"" + product + "\"]");
		}
	}

	@Test
	public void memberSetDefaultOnAxis() throws Exception {
		RunningProgram.get().call(CLIENT, "createOlapParameter", "[\"DATASOURCES\",\"" + RunningProgram.CUBE_ID + "\",{\"name\":\"areas\",\"type\":\"MemberSet\","
				+ "\"defaultType\":\"CONSTLIST\",\"defaultValue\":\"[[\\\"[Region].[East]\\\",\\\"East\\\"],[\\\"[Region].[South]\\\",\\\"South\\\"]]\","
				+ "\"standbyType\":\"MDX\",\"standbyValue\":\"{\\\"value\\\":\\\"SELECT [Region].Children ON COLUMNS FROM [Sales]\\\"}\","
				+ "\"componentDefine\":\"{\\\"hierarchy\\\":\\\"{id:'APHIER.demo.Sales.[Region]'}\\\"}\"}]");
		String table = apply(RunningProgram.get().newQuery(), "SELECT {[Measures].[Amount]} ON COLUMNS, {^O_APPARAM.demo.Sales.areas^} ON ROWS FROM [Sales]");
		// The default set gives the East total 2629 and the South total 788. North, at 2083, must
		// not appear.
		assertTrue(table, table.contains(">2,629.00<") && table.contains(">788.00<") && !table.contains(">2,083.00<"));
	}

	@Test
	public void savedReportKeepsParameter() throws Exception {
		RunningProgram program = RunningProgram.get();
		String query = program.newQuery();
		apply(query, "SELECT {[Measures].[Amount]} ON COLUMNS, [Region].Children ON ROWS FROM [Sales] WHERE (^O_APPARAM.demo.Sales.prod^)");
		// The arguments are the query id, the folder id, the name and alias "withParam", and an
		// empty description. The result is the new report id.
		String report = program.call(CLIENT, "saveOlapReport", "[\"" + query + "\",\"DATASOURCES\",\"withParam\",\"withParam\",\"\"]").getString("result");
		// Over SOAP the reopened report takes another value for its parameter: Food.
		String opened = ReportLifecycleTest.soap(program, "openOlapReport", report).replaceAll("(?s).*<return>([^<]*)</return>.*", "$1");
		ReportLifecycleTest.soap(program, "setParamValue", opened, "APPARAM.demo.Sales.prod", "[Product].[Food]", "Food");
		String data = ReportLifecycleTest.soap(program, "executeQueryWS", opened);
		// Food amounts are the region totals minus Drinks. East is 2629 - 1821 = 808, North is
		// 2083 - 834 = 1249, and South is 788 - 300 = 488.
		assertTrue(data, data.contains("<doubleValue>808.0</doubleValue>") && data.contains("<doubleValue>1249.0</doubleValue>")
				&& data.contains("<doubleValue>488.0</doubleValue>"));
	}

	@Test
	public void parameterOnAxis() throws Exception {
		String table = apply(RunningProgram.get().newQuery(), "SELECT {[Measures].[Amount]} ON COLUMNS, {^O_APPARAM.demo.Sales.prod^} ON ROWS "
				+ "FROM [Sales] WHERE ([Region].[North])");
		// With the Drinks default on rows and North as slicer, only 834 shows. Food North (1249)
		// must not appear.
		assertTrue(table, table.contains(">834.00<") && !table.contains(">1,249.00<"));
	}
}
