/*
 * Tests the OLAP dataset workflow through the same module calls the browser client makes via
 * RunningProgram. saveDataset builds and saves a dataset, and the tests then reopen it, read the
 * Java query define it feeds, and check the sums from the sales facts. The repository lives on
 * across tests in the same RunningProgram, so each test saves under its own name. Some tests also
 * save reports and parameters and read them back through DecisionPanelModule, and one builds Java
 * query data objects in-process.
 */
package quararix.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

import quararix.framework.RunningProgram;
import quararix.freequery.expression.Expression;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQuery;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.usermanager.UserManagerModule;

/**
 * OLAP datasets and the Java queries they feed, through the calls the client makes.
 */
public class DatasetTest {
	private static final String CLIENT = "quararix.olap.client.OlapQueryClientService";
	private static final String SERVICE = "quararix.olap.OlapQueryService";
	/**
	 * Amount by the children of Region. The fact sums are East 2629, North 2083 and South 788.
	 */
	private static final String MDX = "SELECT {[Measures].[Amount]} ON COLUMNS, [Region].Children ON ROWS FROM [Sales]";

	private final RunningProgram p;

	public DatasetTest() throws Exception {
		p = RunningProgram.get();
	}

	/**
	 * Quotes each value as a JSON string and joins them with commas, without brackets. Callers add
	 * the brackets and any non-string arguments. Only double quotes are escaped, so q("a","b\"c")
	 * gives "a","b\"c". With no values, substring(1) throws.
	 */
	private static String q(String... values) {
		StringBuilder b = new StringBuilder();
		for (String v : values)
			b.append(",\"").append(v.replace("\"", "\\\"")).append('"');
		return b.substring(1);
	}

	/** Runs the query and asserts the Amount of East, North, South from the fact rows. */
	private void assertRegionAmounts(String queryClientId) throws Exception {
		// Matches the whole answer text, so the three sums may sit in any cells or order.
		String cells = p.call(SERVICE, "executeQuery", "[" + q(queryClientId) + "]").toString();
		assertTrue(cells, cells.contains("\"value\":2629") && cells.contains("\"value\":2083") && cells.contains("\"value\":788"));
	}

	/** Creates a dataset on the cube with the MDX, open mode "table", the MDX mode as given, and saves it; gives its id. */
	private String saveDataset(String name, boolean mdxMode) throws Exception {
		return saveDataset(name, mdxMode, MDX);
	}

	private String saveDataset(String name, boolean mdxMode, String mdx) throws Exception {
		// createDataset returns two client ids, one for the dataset and one for its OLAP query.
		// Later calls need each one in different places.
		JSONObject bean = p.call(CLIENT, "createDataset", "[" + q(RunningProgram.CUBE_ID) + "]").getJSONObject("result");
		String datasetClient = bean.getString("datasetClientId");
		String queryClient = bean.getJSONObject("olapQueryBean").getString("clientId");
		p.call(CLIENT, "applyMdx", "[" + q(queryClient, mdx) + "]");
		// The open mode "table" is stored with the dataset and read back by
		// getOpenModeFromDataset.
		p.call(SERVICE, "setOpenMode", "[" + q(queryClient, "table") + "]");
		if (mdxMode)
			p.call(SERVICE, "setUseMDXQuery", "[" + q(datasetClient) + ",true]");
		// The save takes the two client ids, folder DATASOURCES, the name in two positions, an
		// empty string, the cube id and an empty JSON array. Its result is the new dataset id.
		return p.call(CLIENT, "saveOlapDataset", "[" + q(datasetClient, queryClient, "DATASOURCES", name, name, "",
				RunningProgram.CUBE_ID) + ",[]]").getString("result");
	}

	/** The Java query define the saved dataset feeds. */
	private JSONObject javaQueryDefine(String datasetClientId, String datasetId) throws Exception {
		// configs is itself a JSON string inside the result, so it is parsed again to read
		// javaDefineId.
		String configs = p.call(SERVICE, "getOlapDatasetById", "[" + q(datasetClientId, datasetId) + "]")
				.getJSONObject("result").getString("configs");
		return p.call("quararix.freequery.client.datasource.DataSourceService", "getJavaQueryDefine",
				"[" + q(JSONObject.fromString(configs).getString("javaDefineId")) + "]").getJSONObject("result");
	}

	@Test
	public void savedDatasetOpensAndUpdatesItsFixedGridJavaQuery() throws Exception {
		String id = saveDataset("sales_by_area", false);
		assertEquals("table", p.call(CLIENT, "getOpenModeFromDataset", "[" + q(id) + "]").getString("result"));
		// Opening gives fresh client ids, distinct from those used when saving.
		JSONObject opened = p.call(CLIENT, "openOlapDataset", "[" + q(id) + "]").getJSONObject("result");
		String datasetClient = opened.getString("datasetClientId");
		String queryClient = opened.getJSONObject("olapQueryBean").getString("clientId");
		assertRegionAmounts(queryClient);
		JSONObject define = javaQueryDefine(datasetClient, id);
		assertEquals("quararix.olap.meta.OlapDatasetWithFixedGrid", define.getString("className"));
		// A fixed-grid dataset exposes the Amount measure as a DOUBLE field without a queryDefine.
		assertTrue(define.toString(), define.toString().contains("\"dataType\":\"DOUBLE\",\"queryDefine\":null,\"name\":\"Amount\""));
		// the dataset now shows Quantity: the update stores the query and reads the Java query's fields again
		p.call(CLIENT, "applyMdx", "[" + q(queryClient, MDX.replace("Amount", "Quantity")) + "]");
		// Updating returns the same id, so the dataset is changed in place rather than copied.
		assertEquals(id, p.call(CLIENT, "updateOlapDataset", "[" + q(queryClient, datasetClient, RunningProgram.CUBE_ID)
				+ ",[]]").getString("result"));
		assertTrue(javaQueryDefine(datasetClient, id).toString().contains("\"name\":\"Quantity\""));
		String reopened = p.call(CLIENT, "openOlapDataset", "[" + q(id) + "]").getJSONObject("result")
				.getJSONObject("olapQueryBean").getString("clientId");
		String cells = p.call(SERVICE, "executeQuery", "[" + q(reopened) + "]").toString();
		// Quantity sums over the facts: East 189, North 165, South 64.
		assertTrue(cells, cells.contains("\"value\":189") && cells.contains("\"value\":165") && cells.contains("\"value\":64"));
	}

	/** The rows the saved dataset's Java query answers through the data source service: a row's texts and numbers, rows ending in '|'. */
	private String javaQueryRows(String datasetId) throws Exception {
		// The dataset is opened only to obtain the dataset client id that javaQueryDefine needs.
		String datasetClient = p.call(CLIENT, "openOlapDataset", "[" + q(datasetId) + "]").getJSONObject("result").getString("datasetClientId");
		JSONArray data = p.call("quararix.freequery.client.datasource.DataSourceService", "getJavaQueryGridData", "["
				+ q(javaQueryDefine(datasetClient, datasetId).getString("id")) + ",0,10]").getJSONObject("result").getJSONArray("data");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < data.length(); i++) {
			for (int j = 0; j < data.getJSONArray(i).length(); j++) {
				JSONObject cell = data.getJSONArray(i).getJSONObject(j);
				// STRING cells contribute stringValue and all others doubleValue, each followed by
				// a space; for example, East and 189 give "East 189 |".
				b.append(cell.get("STRING".equals(cell.getString("type")) ? "stringValue" : "doubleValue")).append(' ');
			}
			b.append('|');
		}
		return b.toString();
	}

	@Test
	public void savedDatasetsAnswerTheirRows() throws Exception {
		String both = MDX.replace("{[Measures].[Amount]}", "{[Measures].[Amount], [Measures].[Quantity]}");
		// In grid mode, each row repeats the row header levels "All Regions" and the area, then an
		// empty text cell, then Amount and Quantity.
		assertEquals("All Regions East  2629 189 |All Regions North  2083 165 |All Regions South  788 64 |",
				javaQueryRows(saveDataset("rows_grid", false, both)));
		// In MDX mode, a row holds just the member name and the measure.
		assertEquals("East 189 |North 165 |South 64 |", javaQueryRows(saveDataset("rows_mdx", true, MDX.replace("Amount", "Quantity"))));
		// With no rows axis, the grid collapses to one row of totals: 2629+2083+788 = 5500 and
		// 189+165+64 = 418.
		assertEquals("5500 418 |", javaQueryRows(saveDataset("columns_grid", false, both.replace(", [Region].Children ON ROWS", ""))));
	}

	@Test
	public void calcFieldFillsEveryRowAndSorts() throws Exception {
		String id = saveDataset("calc_grid", false), datasetClient = p.call(CLIENT, "openOlapDataset", "[" + q(id) + "]")
				.getJSONObject("result").getString("datasetClientId");
		// The define is loaded directly through JavaQuery, outside the servlet, for use with
		// in-process data objects.
		JavaQueryDefine define = new JavaQuery(javaQueryDefine(datasetClient, id).getString("id")).getDefine();
		UserManagerModule.getInstance().login("admin", "admin"); // as the data source service's caller, in this thread
		// The define's own class and both Java query data classes are each fed the same stored
		// configs.
		for (String className : new String[] { define.getClassName(), "quararix.olap.meta.OlapQueryDataWithFixedGrid",
				"quararix.olap.meta.OlapQueryDataWithMDX" }) {
			IJavaQueryData data = JavaQuery.newJavaQueryData(className);
			data.loadConfigs(define.getConfigs());
			// Each object runs loadConfigs, then init, then the calc field and ordering, then
			// getGridData, and close only after the grid is read.
			data.init();
			((IJavaQueryData.ICalculateFieldSupport) data).addCalcField("Parent", new Expression("^C_Region^.parent", null));
			((IJavaQueryData.IOrderSupport) data).setOrderBy(Collections.singletonMap("Parent", "ASC"));
			GridData grid = data.getGridData(0, 10);
			data.close();
			// The calculated field is appended as the last header.
			int last = grid.getStringHeaders().size() - 1;
			assertEquals("Parent", grid.getStringHeaders().get(last));
			// All three areas remain after sorting on equal keys, and each has the parent All
			// Regions.
			assertEquals(3, grid.getData().size());
			for (List<CellData> row : grid.getData())
				assertEquals(className, "All Regions", row.get(last).getStringValue());
		}
	}

	@Test
	public void mdxModeDatasetFeedsMdxJavaQuery() throws Exception {
		String id = saveDataset("sales_mdx", true);
		JSONObject opened = p.call(CLIENT, "openOlapDataset", "[" + q(id) + "]").getJSONObject("result");
		// The MDX-mode flag survives the save and comes back in the opened query's setting.
		assertTrue(opened.getJSONObject("olapQueryBean").getJSONObject("setting").getBoolean("useMDXQuery"));
		String datasetClient = opened.getString("datasetClientId");
		// The define is checked after an update, which sets its class to the MDX Java query.
		p.call(CLIENT, "updateOlapDataset", "[" + q(opened.getJSONObject("olapQueryBean").getString("clientId"), datasetClient,
				RunningProgram.CUBE_ID) + ",[]]");
		JSONObject define = javaQueryDefine(datasetClient, id);
		assertEquals("quararix.olap.meta.OlapQueryDataWithMDX", define.getString("className"));
		assertTrue(define.toString(), define.toString().contains("\"dataType\":\"DOUBLE\",\"queryDefine\":null,\"name\":\"Amount\""));
	}

	@Test
	public void datasetByReportRunsTheReport() throws Exception {
		String query = p.newQuery();
		p.call(CLIENT, "applyMdx", "[" + q(query, MDX) + "]");
		String reportId = p.call(CLIENT, "saveOlapReport", "[" + q(query, "DATASOURCES", "areas", "areas", "") + "]")
				.getString("result");
		// Creating a dataset from a saved report gives a query whose cells match the report's MDX.
		JSONObject bean = p.call(CLIENT, "createDatasetByReport", "[" + q(reportId) + "]").getJSONObject("result");
		assertTrue(bean.getString("datasetClientId").length() > 0);
		assertRegionAmounts(bean.getJSONObject("olapQueryBean").getString("clientId"));
	}

	@Test
	public void decisionPanelGetsOlapParameter() throws Exception {
		// The parameter named area is afterwards addressed by the id APPARAM.demo.Sales.area.
		p.call(CLIENT, "createOlapParameter", "[" + q("DATASOURCES", RunningProgram.CUBE_ID) + ",{\"name\":\"area\",\"alias\":\"Area\"}]");
		JSONObject page = p.call("quararix.decisionpanel.DecisionPanelModule", "getPageParameter",
				"[" + q("OLAP", "APPARAM.demo.Sales.area") + "]").getJSONObject("result");
		assertEquals("Area", page.getString("alias"));
		assertEquals(RunningProgram.CUBE_ID, page.getJSONObject("cube").getString("id"));
	}

	@Test
	public void decisionPanelGetsSavedReportsParameters() throws Exception {
		String dp = "quararix.decisionpanel.DecisionPanelModule", query = p.newQuery();
		// a parameter on each axis, through a named set: name, alias, hierarchy, default member, standby members
		String[][] params = { { "dpProd", "Product", "[Product]", "Drinks", "Drinks Food" }, { "dpArea", "Area", "[Region]", "North", "East North South" } };
		for (int i = 0; i < params.length; i++) {
			String[] a = params[i];
			// defaultValue holds a list of [unique name, caption] pairs as a JSON string; for
			// dpArea, that is [["[Region].[North]","North"]]. standbyValue holds the MDX that
			// lists the hierarchy's children.
			String param = "{\"name\":" + q(a[0]) + ",\"alias\":" + q(a[1]) + ",\"type\":\"Member\",\"defaultType\":\"CONSTLIST\",\"defaultValue\":"
					+ q("[[\"" + a[2] + ".[" + a[3] + "]\",\"" + a[3] + "\"]]") + ",\"standbyType\":\"MDX\",\"standbyValue\":"
					+ q("{\"value\":\"SELECT " + a[2] + ".Children ON COLUMNS FROM [Sales]\"}") + ",\"componentDefine\":"
					+ q("{\"hierarchy\":\"{id:'APHIER.demo.Sales." + a[2] + "'}\"}") + "}";
			p.call(CLIENT, "createOlapParameter", "[" + q("DATASOURCES", RunningProgram.CUBE_ID) + "," + param + "]");
			p.call(CLIENT, "addNamedSet", "[" + q(query) + ",{\"name\":\"S" + i + "\",\"alias\":\"S" + i + "\",\"hierarchyName\":\"" + a[2]
					+ "\",\"mdxDefine\":\"{^O_APPARAM.demo.Sales." + a[0] + "^}\",\"type\":\"LOCAL\"}]");
			// Set S0 goes on axis 0 (Product, columns) and S1 on axis 1 (Region, rows).
			p.call(CLIENT, "placeMembersOnAxis", "[" + q(query) + "," + i + "," + q(a[2], a[2]) + ",[\"[S" + i + "]\"]]");
		}
		String report = p.call(CLIENT, "saveOlapReport", "[" + q(query, "DATASOURCES", "dp", "dp", "") + "]").getString("result");
		String list = p.call(dp, "getParamsByReportId", "[" + q("OLAP", report) + "]").toString();
		assertTrue(list, list.contains("\"id\":\"APPARAM.demo.Sales.dpProd\"") && list.contains("\"id\":\"APPARAM.demo.Sales.dpArea\""));
		for (String[] a : params) {
			// The decision panel calls take the type OLAP, the page id page1, the report id and
			// the parameter id.
			String id = "APPARAM.demo.Sales." + a[0], onPage = "[" + q("OLAP", "page1", report, id) + "]";
			JSONObject pageParam = p.call(dp, "getPageParameter", "[" + q("OLAP", report, id) + "]").getJSONObject("result");
			assertEquals(a[1] + " " + report, pageParam.getString("alias") + " " + pageParam.getString("reportId"));
			// The default value comes back as the single [unique name, caption] pair.
			assertEquals("[\"" + a[2] + ".[" + a[3] + "]\",\"" + a[3] + "\"]", p.call(dp, "getParamDefaultValue", onPage).getString("result"));
			String standby = p.call(dp, "getParamStandbyValue", onPage).getString("result");
			// The standby list must hold a pair for each member in the last column, such as Drinks
			// and Food.
			for (String member : a[4].split(" "))
				assertTrue(standby, standby.contains("[\"" + a[2] + ".[" + member + "]\",\"" + member + "\""));
			assertEquals("[]", p.call(dp, "getRelatedOutputParameterIdList", onPage).getString("result"));
		}
	}

	@Test
	public void resourceTreeStartsWithTheCube() throws Exception {
		// The method name is spelled as the service declares it. The tree starts at the cube and
		// lists the template, function, user property and parameter nodes.
		String tree = p.call(CLIENT, "getResourcTreeElements", "[" + q(RunningProgram.CUBE_ID) + "]").toString();
		assertTrue(tree, tree.contains("\"id\":\"APCUBE.demo.Sales\"") && tree.contains("\"id\":\"MDXTEMPLATES\"")
				&& tree.contains("\"id\":\"FUNCTIONS\"") && tree.contains("\"id\":\"USER_PROPERTIES\"") && tree.contains("\"id\":\"PARAMS\""));
	}
}
