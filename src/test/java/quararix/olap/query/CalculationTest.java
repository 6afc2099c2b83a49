/*
 * Exercises calculations on one open query per test. The constructor opens the query, and every
 * private helper passes its id as the first argument, so members, filters, subtotals, functions
 * and warnings added within a test build on each other. Tests place members with place, byArea and
 * byQuarter and change the query through the client service C. They then read the result through
 * cells, or through the HTML that some calls return, and assert on sums and ratios of the class
 * comment's figures. Global custom members and named sets are created in the cube's catalog
 * folders through the metadata service, then pulled into the query with reload or update calls.
 */
package quararix.olap.query;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import quararix.framework.RunningProgram;

/**
 * Calculations on an open query through /vision/RMIServlet: custom members, named sets, filters,
 * grid filters, hidden settings, subtotals, extend functions and warnings. Numbers are sums over
 * the fact rows of stubs/data/sales.xml: Amount by area East 2629, North 2083, South 788 (Quantity
 * 189, 165, 64); by quarter 2024 Q1 326, Q2 559, Q3 907, Q4 1065, 2025 Q1 551.
 */
public class CalculationTest {
	/**
	 * C edits the open query; S executes it and returns its cells.
	 */
	private static final String C = "quararix.olap.client.OlapQueryClientService", S = "quararix.olap.OlapQueryService";

	private final RunningProgram p;

	private final String id;

	/**
	 * JUnit creates a new instance for each test method, so each test starts with its own fresh
	 * query.
	 */
	public CalculationTest() throws Exception {
		p = RunningProgram.get();
		id = p.newQuery();
	}

	private String call(String cls, String method, String args) throws Exception {
		// Builds the JSON argument list with the query id first and any further arguments after a
		// comma, then returns the "result" part as text, whether it is an object, an array or a
		// string.
		return p.call(cls, method, "[\"" + id + "\"" + (args.isEmpty() ? "" : "," + args) + "]").get("result").toString();
	}

	private String place(int axis, String hier, String members) throws Exception {
		// Axis 0 is columns and 1 is rows; the hierarchy name is passed twice, and members is the
		// inside of a JSON array of quoted unique names.
		return call(C, "placeMembersOnAxis", axis + ",\"" + hier + "\",\"" + hier + "\",[" + members + "]");
	}

	private String cells() throws Exception {
		// Cuts everything from "axes" to the end of the line and drops empty row or column
		// positions. Assertions then match only cell values, with neighbouring cells adjacent in
		// the text.
		return call(S, "executeQuery", "").replaceAll("\"axes\".*|\"(rows|columns)Position\":\\{\"members\":null\\},", "");
	}

	/**
	 * Rows come in the order East, North, South, which the index-based scripts below rely on.
	 */
	private void byArea(String measures) throws Exception {
		place(0, "[Measures]", measures);
		place(1, "[Region]", "\"[Region].[East]\",\"[Region].[North]\",\"[Region].[South]\"");
	}

	private void byQuarter() throws Exception {
		place(0, "[Measures]", "\"[Measures].[Amount]\"");
		// Five quarters in time order; 2025 Q1 directly follows 2024 Q4, which the previous-period
		// check relies on.
		place(1, "[Time]", "\"[Time].[2024].[Q1]\",\"[Time].[2024].[Q2]\",\"[Time].[2024].[Q3]\",\"[Time].[2024].[Q4]\",\"[Time].[2025].[Q1]\"");
	}

	private String function(String name, String member) throws Exception {
		// Uses name as both the name and the function name; the time settings fix [Time].[Year] as
		// level and 2024 Q1 as time member.
		return call(C, "addExtendFunction", "\"{'name':'" + name + "','functionName':'" + name
				+ "','hierarchyName':'[Measures]','memberName':'" + member
				+ "','timeHierarchyName':'[Time]','timeLevelName':'[Time].[Year]','timeMemberName':'[Time].[2024].[Q1]'}\"");
	}

	@Test
	public void customMember() throws Exception {
		// AvgPrice divides Amount by Quantity per row: East 2629 / 189 = 13.91, South 788 / 64 =
		// 12.31.
		String cm = call(C, "addCustomMember", "{\"name\":\"AvgPrice\",\"alias\":\"Avg Price\",\"hierarchyName\":\"[Measures]\","
				+ "\"mdxDefine\":\"[Measures].[Amount]/[Measures].[Quantity]\",\"type\":\"LOCAL\"}");
		byArea("\"[Measures].[Amount]\",\"[Measures].[AvgPrice]\"");
		String cells = cells();
		assertTrue(cells, cells.contains("\"formattedValue\":\"13.91\"") && cells.contains("\"formattedValue\":\"12.31\""));
		assertTrue(call(C, "getUsedCustomMembers", "").contains(cm));
		// A second member named AvgPrice is rejected; answer is used so the error code can be read
		// instead of a result.
		assertEquals("DUPLICATE_FOLDER", p.answer(C, "addCustomMember", "[\"" + id + "\",{\"name\":\"AvgPrice\",\"alias\":\"Other\","
				+ "\"hierarchyName\":\"[Measures]\",\"mdxDefine\":\"1\"}]").getString("errorCode"));
		call(C, "removeCustomMember", "\"" + cm + "\"");
		assertEquals("[]", call(C, "getCustomMembers", ""));
	}

	@Test
	public void globalCustomMember() throws Exception {
		// Finds the cube's folder for global custom members, where the member is then created.
		String folder = p.call("quararix.catalogtree.CatalogTreeModule", "getChildElementByType",
				"[\"" + RunningProgram.CUBE_ID + "\",\"CUBECUSTOMMEMBERS\"]").getJSONObject("result").getString("id");
		// The template leaves its object open, so either a closing brace or an id field can be
		// appended. %d sets the multiplier: 2 gives East 2629 × 2 = 5258, and 3 gives 7887.
		String member = "{\"name\":\"Double\",\"alias\":\"Double\",\"cubeId\":\"" + RunningProgram.CUBE_ID
				+ "\",\"hierarchyName\":\"[Measures]\",\"mdxDefine\":\"[Measures].[Amount]*%d\",\"type\":\"GLOBAL\"";
		String cm = p.call("quararix.olap.OlapMetadataService", "createCubeCustomMember", "[\"" + folder + "\","
				+ String.format(member, 2) + "}]").getString("result");
		// The new global member must be loaded into this query before it can be placed; after an
		// update, updateGlobalCustomMember refreshes its define.
		call(C, "reloadGlobalCustomMember", "");
		byArea("\"[Measures].[Double]\"");
		assertTrue(cells().contains("\"value\":5258"));
		p.call("quararix.olap.OlapMetadataService", "updateCubeCustomMember", "[" + String.format(member, 3) + ",\"id\":\"" + cm + "\"}]");
		call(C, "updateGlobalCustomMember", "\"" + cm + "\"");
		assertTrue(cells().contains("\"value\":7887"));
	}

	@Test
	public void memberPropertyAndAttributeFilter() throws Exception {
		place(0, "[Measures]", "\"[Measures].[Amount]\"");
		place(1, "[Region]", "\"[Region].[East].[Shanghai]\",\"[Region].[North].[Beijing]\"");
		// Shows the Code property of the City level; with nothing hidden, clearHiddenSettings
		// returns the rendered table, which carries Beijing's code BJ.
		call(C, "setMemPropSettings", "[{\"hierId\":\"APHIER.demo.Sales.[Region]\",\"levelName\":\"[Region].[City]\",\"propName\":\"Code\"}]");
		assertTrue(call(C, "clearHiddenSettings", "").contains("Code:BJ"));
		// The attribute filter on Code equal to SH keeps Shanghai (1450) and drops Beijing (885).
		call(C, "addFilter", "{\"name\":\"a\",\"alias\":\"a\",\"filterType\":\"ATTRIBUTE\",\"operatorType\":\"EQUAL\",\"hierarchy\":"
				+ "\"APHIER.demo.Sales.[Region]\",\"level\":\"[Region].[City]\",\"propertyName\":\"Code\",\"define1\":\"SH\"}");
		String cells = cells();
		assertTrue(cells, cells.contains("\"value\":1450") && !cells.contains("\"value\":885"));
	}

	@Test
	public void namedSet() throws Exception {
		String set = call(C, "addNamedSet", "{\"name\":\"Big\",\"alias\":\"Big\",\"hierarchyName\":\"[Region]\",\"mdxDefine\":\"{[Region].[East],[Region].[North]}\"}");
		assertTrue(call(C, "getNamedSetsWithHierarchy", "\"APHIER.demo.Sales.[Region]\"").contains(set));
		// a set used only by a custom member's define goes with it from the query
		String used = call(C, "addNamedSet", "{\"name\":\"Used\",\"alias\":\"Used\",\"hierarchyName\":\"[Region]\",\"mdxDefine\":\"{[Region].[East]}\"}");
		// ^N_<id>^ refers to the named set by its id inside the define.
		String cm = call(C, "addCustomMember", "{\"name\":\"Cnt\",\"alias\":\"Cnt\",\"hierarchyName\":\"[Measures]\",\"mdxDefine\":\"Count(^N_" + used + "^)\"}");
		place(0, "[Measures]", "\"[Measures].[Cnt]\"");
		call(C, "removeCustomMember", "\"" + cm + "\"");
		// Once the custom member that used it is gone, removing Used leaves no trace of it in the
		// query's MDX.
		call(C, "removeNamedSet", "\"" + used + "\"");
		assertTrue(call(C, "getMdx", ""), !call(C, "getMdx", "").contains("[Used]"));
		String folder = p.call("quararix.catalogtree.CatalogTreeModule", "getChildElementByType",
				"[\"" + RunningProgram.CUBE_ID + "\",\"CUBENAMEDSETS\"]").getJSONObject("result").getString("id");
		String global = "{\"name\":\"Two\",\"alias\":\"Two\",\"cubeId\":\"" + RunningProgram.CUBE_ID
				+ "\",\"hierarchyName\":\"[Region]\",\"type\":\"GLOBAL\",\"mdxDefine\":\"%s\"";
		// Global set Two holds East and South, so the rows show 788 but not North's 2083.
		String ns = p.call("quararix.olap.OlapMetadataService", "createCubeNamedSet", "[\"" + folder + "\","
				+ String.format(global, "{[Region].[East],[Region].[South]}") + "}]").getString("result");
		call(C, "reloadGlobalNamedSet", "");
		place(0, "[Measures]", "\"[Measures].[Amount]\"");
		place(1, "[Region]", "\"[Two]\"");
		String cells = cells();
		assertTrue(cells, cells.contains("\"value\":788") && !cells.contains("\"value\":2083"));
		// Redefining Two as North and pushing the update into the query switches the row to 2083.
		p.call("quararix.olap.OlapMetadataService", "updateCubeNamedSet", "[" + String.format(global, "{[Region].[North]}") + ",\"id\":\"" + ns + "\"}]");
		call(C, "updateGlobalNamedSet", "\"" + ns + "\"");
		assertTrue(cells().contains("\"value\":2083"));
		// Adds Big (East, North) to the rows beside Two; removing Big takes away East's 2629,
		// while North stays through Two.
		place(1, "[Region]", "\"[Big]\"");
		call(C, "removeNamedSet", "\"" + set + "\"");
		cells = cells(); // [Two] stays: North
		assertTrue(cells, cells.contains("\"value\":2083") && !cells.contains("\"value\":2629"));
	}

	@Test
	public void cubeItemsInTypedMdx() throws Exception {
		// cube closes the alias string and opens a cubeId field, so alias "Price" + cube becomes
		// "alias":"Price","cubeId":"<cube id>".
		String meta = "quararix.olap.OlapMetadataService", tree = "quararix.catalogtree.CatalogTreeModule", cube = "\",\"cubeId\":\"" + RunningProgram.CUBE_ID;
		String cm = p.call(meta, "createCubeCustomMember", "[\"" + p.call(tree, "getChildElementByType", "[\"" + RunningProgram.CUBE_ID + "\",\"CUBECUSTOMMEMBERS\"]")
				.getJSONObject("result").getString("id") + "\",{\"name\":\"Price\",\"alias\":\"Price" + cube + "\",\"hierarchyName\":\"[Measures]\","
				+ "\"mdxDefine\":\"[Measures].[Amount]/[Measures].[Quantity]\",\"type\":\"GLOBAL\"}]").getString("result");
		String ns = p.call(meta, "createCubeNamedSet", "[\"" + p.call(tree, "getChildElementByType", "[\"" + RunningProgram.CUBE_ID + "\",\"CUBENAMEDSETS\"]")
				.getJSONObject("result").getString("id") + "\",{\"name\":\"BigTwo\",\"alias\":\"BigTwo" + cube + "\",\"hierarchyName\":\"[Region]\","
				+ "\"mdxDefine\":\"{[Region].[East],[Region].[North]}\",\"type\":\"GLOBAL\"}]").getString("result");
		// In typed MDX, ^C_<id>^ and ^N_<id>^ stand for the global member and set. Price gives
		// East 13.91 and North 2083 / 165 = 12.62, and South's 788 is outside BigTwo.
		String table = p.call(C, "applyParameterableMdx", "[\"" + p.newQuery() + "\",\"SELECT {[Measures].[Amount], ^C_" + cm + "^} ON COLUMNS, ^N_" + ns
				+ "^ ON ROWS FROM [Sales]\"]").toString();
		assertTrue(table, table.contains(">13.91<") && table.contains(">12.62<") && !table.contains(">788.00<"));
	}

	@Test
	public void filter() throws Exception {
		byArea("\"[Measures].[Amount]\"");
		// Keeps areas whose Amount exceeds 1000, which are East and North but not South's 788.
		call(C, "addFilter", "{\"name\":\"f\",\"alias\":\"f\",\"filterType\":\"MEASUREVALUE\",\"operatorType\":\"GREATERTHAN\","
				+ "\"hierarchy\":\"APHIER.demo.Sales.[Region]\",\"measureName\":\"[Measures].[Amount]\",\"define1\":\"1000\"}");
		String cells = cells();
		assertTrue(cells, cells.contains("\"value\":2083") && !cells.contains("\"value\":788"));
		// Takes the filter's id from the filter list; the greedy pattern keeps the last id in the
		// text, which here belongs to the only filter.
		String filterId = call(C, "getFilters", "").replaceAll(".*\"id\":\"([^\"]*)\".*", "$1");
		// Turning the filter into the manual condition Amount < 1000 flips the result to South
		// alone.
		call(C, "updateFilter", "{\"id\":\"" + filterId + "\",\"name\":\"f\",\"alias\":\"f\",\"filterType\":\"MANUAL\","
				+ "\"hierarchy\":\"APHIER.demo.Sales.[Region]\",\"define1\":\"[Measures].[Amount] < 1000\",\"enable\":true}");
		cells = cells();
		assertTrue(cells, cells.contains("\"value\":788") && !cells.contains("\"value\":2083"));
		// Once disabled, the filter no longer applies, so East's 2629 returns.
		call(C, "setFilterEnable", "\"" + filterId + "\",false");
		assertTrue(cells().contains("\"value\":2629"));
	}

	@Test
	public void filterKeepsSubtotalAndFunctionMembers() throws Exception {
		byArea("\"[Measures].[Amount]\"");
		// The SUM subtotal on Region is added before a filter that keeps areas below 2500, which
		// drops East (2629).
		call(C, "addCalculateMembers", "{\"name\":\"Sum\",\"hierUniqueName\":\"[Region]\",\"calculateType\":\"SUM\"}");
		call(C, "addFilter", "{\"name\":\"f\",\"alias\":\"f\",\"filterType\":\"MEASUREVALUE\",\"operatorType\":\"LESSTHAN\","
				+ "\"hierarchy\":\"APHIER.demo.Sales.[Region]\",\"measureName\":\"[Measures].[Amount]\",\"define1\":\"2500\"}");
		// the member lists of the query page what passes the filter: the first child and member of the area level is North
		String hier = "\"APHIER.demo.Sales.[Region]\",";
		// With the arguments 0 and 1, the first member returned is North, because East fails the
		// filter.
		assertTrue(call(C, "getChildren", hier + "\"[Region].[All Regions]\",0,1").contains("\"[Region].[North]\""));
		assertTrue(call(C, "getLevelMembers", hier + "\"[Region].[Area]\",0,1").contains("\"[Region].[North]\""));
		function("Proportion", "[Measures].[Amount]");
		// North and South pass the filter; the subtotal (2871) does not, but is kept and shows no proportion
		String cells = cells();
		assertTrue(cells, cells.contains("\"value\":2083},{\"formattedValue\":\"72.55%\"")
				&& cells.contains("\"value\":2871},{\"formattedValue\":\"\",\"value\":null}") && !cells.contains("\"value\":2629"));
		// a top 2 leaves the subtotal out of the ranking: East and North
		String filterId = call(C, "getFilters", "").replaceAll(".*\"id\":\"([^\"]*)\".*", "$1");
		// TOPN 2 ranks only the areas, giving East and North, and the subtotal becomes 2629 + 2083
		// = 4712.
		call(C, "updateFilter", "{\"id\":\"" + filterId + "\",\"name\":\"f\",\"alias\":\"f\",\"filterType\":\"MEASUREVALUE\",\"operatorType\":\"TOPN\","
				+ "\"hierarchy\":\"APHIER.demo.Sales.[Region]\",\"measureName\":\"[Measures].[Amount]\",\"define1\":\"2\",\"enable\":true}");
		cells = cells();
		assertTrue(cells, cells.contains("\"value\":2083") && cells.contains("\"value\":4712"));
	}

	@Test
	public void rankAndProportion() throws Exception {
		byArea("\"[Measures].[Amount]\"");
		// Each function adds its own column after Amount, in the order added, so the assertions
		// read value, then rank, then proportion.
		function("Rank", "[Measures].[Amount]");
		function("Proportion", "[Measures].[Amount]");
		// East: rank 1, 2629 / 5500; South: rank 3, 788 / 5500
		String cells = cells();
		assertTrue(cells, cells.contains("{\"formattedValue\":\"1\",\"value\":1},{\"formattedValue\":\"47.80%\"")
				&& cells.contains("{\"formattedValue\":\"3\",\"value\":3},{\"formattedValue\":\"14.33%\""));
	}

	@Test
	public void periodFunctions() throws Exception {
		byQuarter();
		function("PrevValue", "[Measures].[Amount]");
		function("ChainCompare", "[Measures].[Amount]");
		// 2024 Q2: previous 326, 559 / 326; 2025 Q1 follows 2024 Q4: 1065, 551 / 1065
		String cells = cells();
		// 559 / 326 = 171.47% and 551 / 1065 = 51.74%.
		assertTrue(cells, cells.contains("\"value\":559},{\"formattedValue\":\"326\",\"value\":326},{\"formattedValue\":\"171.47%\"")
				&& cells.contains("\"value\":551},{\"formattedValue\":\"1,065\",\"value\":1065},{\"formattedValue\":\"51.74%\""));
		// Removing by the [Measures] hierarchy clears both functions at once.
		call(C, "removeExtendFunctionByHierarchy", "\"[Measures]\"");
		assertEquals("[]", call(C, "getAllExtendFunction", ""));
	}

	@Test
	public void yearAgoAndFixedBase() throws Exception {
		place(0, "[Measures]", "\"[Measures].[Amount]\"");
		place(1, "[Time]", "\"[Time].[2024].[Q1]\",\"[Time].[2025].[Q1]\"");
		function("CorrespondingPeriodValue", "[Measures].[Amount]");
		function("PeriodValueGrowthRate", "[Measures].[Amount]");
		function("Kibbee", "[Measures].[Amount]");
		// 2025 Q1: a year before 326, (551 - 326) / 326; against 2024 Q1 551 / 326
		String cells = cells();
		// The growth is 225 / 326 = 69.02%; the third function gives 551 / 326 = 1.69, shown as
		// 169.02%.
		assertTrue(cells, cells.contains("\"value\":551},{\"formattedValue\":\"326\",\"value\":326},{\"formattedValue\":\"69.02%\"")
				&& cells.contains("{\"formattedValue\":\"169.02%\",\"value\":1.69"));
	}

	@Test
	public void subtotalGridFilterAndHiddenRow() throws Exception {
		byQuarter();
		// The SUM over the five quarters is 326 + 559 + 907 + 1065 + 551 = 3408; AVG with DOUBLE
		// and format 0.000 gives 3408 / 5 = 681.600.
		call(C, "addCalculateMembers", "{\"name\":\"Sum\",\"hierUniqueName\":\"[Time]\",\"calculateType\":\"SUM\"}");
		call(C, "addCalculateMembers", "{\"name\":\"Avg\",\"hierUniqueName\":\"[Time]\",\"calculateType\":\"AVG\",\"dataType\":\"DOUBLE\",\"formatType\":\"0.000\"}");
		String cells = cells(); // the formatted AVG after a plain SUM keeps its format
		assertTrue(cells, cells.contains("\"value\":3408") && cells.contains("\"formattedValue\":\"681.600\""));
		// Subtotals are cleared so that the hidden row and grid filter below act on the quarters
		// alone.
		call(C, "clearSubtotalInfos", "");
		// addHiddenSetting returns the table HTML; hiding 2024 Q2 removes its 559.00, and clearing
		// the hidden settings brings it back.
		assertTrue(call(C, "addHiddenSetting", "{\"axis\":\"ROW\",\"memberPath\":[\"[Time].[2024].[Q2]\"]}").indexOf(">559.00<") < 0);
		assertTrue(call(C, "clearHiddenSettings", "").contains(">559.00<"));
		// The grid filter on the Amount column keeps rows above 500, so 2024 Q1 (326) goes and
		// 2025 Q1 (551) stays.
		call(C, "addGridFilter", "[\"[Measures].[Amount]\"],{\"memberPath\":[\"[Measures].[Amount]\"],\"operator1\":\"GREATERTHAN\",\"value1\":\"500\"}");
		cells = cells();
		assertTrue(cells, cells.contains("\"value\":551") && !cells.contains("\"value\":326"));
	}

	@Test
	public void removedSubtotalTakesItsGridFilter() throws Exception {
		place(0, "[Product]", "\"[Product].[Drinks]\",\"[Product].[Food]\"");
		place(1, "[Region]", "\"[Region].[East]\",\"[Region].[North]\",\"[Region].[South]\"");
		call(C, "addCalculateMembers", "{\"name\":\"T\",\"hierUniqueName\":\"[Product]\",\"calculateType\":\"SUM\"}");
		// Unique name of the first SUM subtotal on Product; the grid filter below is bound to it.
		String total = "\"[Product].[QUARARIX_Subtotal_SUM_0]\"";
		// Only rows whose Product total exceeds 1000 remain, which hides South (788).
		call(C, "addGridFilter", "[" + total + "],{\"memberPath\":[" + total + "],\"operator1\":\"GREATERTHAN\",\"value1\":\"1000\"}");
		assertTrue(cells().indexOf("\"value\":788") < 0);
		// Deleting the subtotal also removes its grid filter, leaving the filter list empty.
		call(C, "delCalculateMembersByName", "\"ProductT\"");
		assertEquals("[]", call(C, "getGridFilter", ""));
		// a new total gets the same member name, and no filter left behind hides South
		call(C, "addCalculateMembers", "{\"name\":\"U\",\"hierUniqueName\":\"[Product]\",\"calculateType\":\"SUM\"}");
		String cells = cells();
		// South returns with Drinks 300, Food 488 and the new total 788.
		assertTrue(cells, cells.contains("\"value\":300},{\"formattedValue\":\"488.00\",\"value\":488},{\"formattedValue\":\"788.00\",\"value\":788}"));
	}

	@Test
	public void warningRule() throws Exception {
		// the first style created gets number 1
		p.call("quararix.freequery.client.warningstyle.WarningStyleService", "createWarningStyle", "[{\"name\":\"red\",\"alias\":\"red\","
				+ "\"type\":\"COLOR\",\"fontColor\":\"red\",\"backgroundColor\":\"white\"}]");
		byArea("\"[Measures].[Amount]\"");
		// The rule applies to North only and colours values above 1000 with style 1, so East's
		// 2629 stays plain. applyTo and valueSettings are JSON strings nested in JSON, hence the
		// escaped quotes.
		call(C, "createWarning", "{\"name\":\"r\",\"alias\":\"r\",\"applyTo\":\"[\\\"[Region].[North]\\\"]\",\"valueSettings\":"
				+ "\"[{\\\"operator\\\":\\\"GREATERTHAN\\\",\\\"value1\\\":\\\"1000\\\",\\\"styleNo\\\":\\\"1\\\"}]\"}");
		String cells = cells();
		assertTrue(cells, cells.contains("color:red;background-color:white\\\">2,083.00<\\/span>") && cells.contains("\"2,629.00\""));
	}

	@Test
	public void renderTableMacroWithJavaList() throws Exception {
		byArea("\"[Measures].[Amount]\"");
		String report = call(C, "saveOlapReport", "\"DATASOURCES\",\"marked\",\"marked\",\"\"");
		// The server-side onRenderTable macro on the saved report copies the cells into a
		// java.util.ArrayList and prefixes cell 1, North's Amount, with an asterisk; refreshData
		// returns the HTML with that change.
		p.call("quararix.macro.MacroService", "createMacroModule", "[\"" + report + "\",\"mark\",\"ServerSide\",\"olapTable\",\"onRenderTable\",null,"
				+ "\"function onRenderTable(result) { var cells = new java.util.ArrayList(result.getCells()); var c = cells.get(1); c.setFormattedValue('*' + c.getText()); }\",false]");
		String html = call(C, "refreshData", "");
		assertTrue(html, html.contains(">*2,083.00<") && html.contains(">788.00<"));
	}

	@Test
	public void warningScript() throws Exception {
		byArea("\"[Measures].[Amount]\"");
		// The script prefixes cell 2, South's Amount, with '!'.
		call(C, "createWarning", "{\"name\":\"w\",\"alias\":\"w\",\"applyTo\":\"[]\",\"valueSettings\":\"[]\",\"advancedScript\":"
				+ "\"function onWarning(result) { var c = result.getCells().get(2); c.setFormattedValue('!' + c.getText()); }\"}");
		assertTrue(cells().contains("\"formattedValue\":\"!788.00\""));
		// Saving stores the rule with the cell-2 script, which reloadWarnings later restores.
		call(C, "saveOlapReport", "\"DATASOURCES\",\"warned\",\"warned\",\"\"");
		String w = call(C, "getWarnings", "").replaceAll(".*\"id\":\"([^\"]*)\".*", "$1");
		// Switching the script to cell 1 marks North instead and leaves South plain.
		call(C, "updateWarning", "{\"id\":\"" + w + "\",\"name\":\"w\",\"alias\":\"w\",\"applyTo\":\"[]\",\"valueSettings\":\"[]\",\"advancedScript\":"
				+ "\"function onWarning(result) { var c = result.getCells().get(1); c.setFormattedValue('!' + c.getText()); }\"}");
		String cells = cells();
		assertTrue(cells, cells.contains("\"formattedValue\":\"!2,083.00\"") && cells.contains("\"formattedValue\":\"788.00\""));
		call(C, "reloadWarnings", ""); // back to the saved rule
		assertTrue(cells().contains("\"formattedValue\":\"!788.00\""));
		call(C, "removeWarning", "\"" + w + "\"");
		assertEquals("[]", call(C, "getWarnings", ""));
	}

	@Test
	public void warningScriptGivesTheTableHtml() throws Exception {
		// setTableHTML replaces the whole rendered table, so applyMdx and applyParameterableMdx
		// both return exactly this HTML.
		call(C, "createWarning", "{\"name\":\"h\",\"alias\":\"h\",\"applyTo\":\"[]\",\"valueSettings\":\"[]\",\"advancedScript\":"
				+ "\"function onWarning(result) { result.setTableHTML('<b>own</b>'); }\"}");
		String mdx = "\"SELECT {[Measures].[Amount]} ON COLUMNS, [Region].Children ON ROWS FROM [Sales]\"";
		assertEquals("<b>own</b>", p.call(C, "applyMdx", "[\"" + id + "\"," + mdx + "]").getJSONObject("result").getString("html"));
		assertEquals("<b>own</b>", p.call(C, "applyParameterableMdx", "[\"" + id + "\"," + mdx + "]").getJSONObject("result").getString("html"));
	}
}
