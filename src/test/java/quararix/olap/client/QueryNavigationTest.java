/*
 * Each test opens a new query on the shared program and drives it through the client service. Two
 * helpers wrap the query id into the parameter array and take the html table or the whole answer.
 * Cells are checked both as formatted text in the html, such as >2,629.00<, and as raw numbers in
 * executeQuery's cells. Several tests also step through the query's history with goBackward and
 * goForward.
 */
package quararix.olap.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import quararix.framework.RunningProgram;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;

/**
 * Navigation and layout jobs on an open query, through /vision/RMIServlet. Amounts by region,
 * summed over stubs/data/sales.xml: East 2629 (Shanghai 1450, Hangzhou 1179), North 2083, South 788.
 */
public class QueryNavigationTest {

	private static final String CLIENT = "quararix.olap.client.OlapQueryClientService";

	/**
	 * Rows are the members of the Area level (East, North, South), one Amount column.
	 */
	private static final String AREAS = "SELECT {[Measures].[Amount]} ON COLUMNS, {[Region].[Area].Members} ON ROWS FROM [Sales]";

	private final RunningProgram program;

	public QueryNavigationTest() throws Exception {
		program = RunningProgram.get();
	}

	/**
	 * args is pasted after the quoted id, so it must start with a comma when not empty: id q1 with
	 * args ",2" gives ["q1",2], and args "" gives ["q1"].
	 */
	private JSONObject call(String method, String id, String args) throws Exception {
		return program.call(CLIENT, method, "[\"" + id + "\"" + args + "]");
	}

	private String html(String method, String id, String args) throws Exception {
		return call(method, id, args).getJSONObject("result").getString("html");
	}

	@Test
	public void applyMdxWithLevelMembers() throws Exception {
		String id = program.newQuery();
		String html = html("applyMdx", id, ",\"" + AREAS + "\"");
		assertTrue(html, html.contains(">2,629.00<") && html.contains(">2,083.00<") && html.contains(">788.00<"));
		String state = call("getCurrentQueryState", id, "").toString();
		// The state keeps the rows as the level's Members expression. getMdx gives the MDX with
		// line breaks, which become spaces to match AREAS.
		assertTrue(state, state.contains("\"mdx\":\"[Region].[Area].Members\""));
		assertEquals(AREAS, call("getMdx", id, "").getString("result").replace("\n", " "));
	}

	/**
	 * The timeout fails the test instead of letting it hang if paging through the rows never ends.
	 */
	@Test(timeout = 60000)
	public void pagingCutsUserMdxRows() throws Exception {
		String id = program.newQuery();
		call("applyMdx", id, ",\"" + AREAS + "\"");
		program.call("quararix.olap.OlapQueryService", "setPaging", "[\"" + id + "\",1]");
		call("setPageRows", id, ",2");
		// The paging parameters come back as strings: paging on, two rows a page.
		assertEquals("[\"true\",\"2\"]", call("getPagingParam", id, "").getJSONArray("result").toString());
		// The MDX as the user wrote it is paged too: two rows a page.
		assertEquals(2, call("refreshData", id, "").getJSONObject("result").getInt("rowCount"));
		// The CSV export pages through every row and stops at the empty page.
		String csv = program.get("vision/OlapExportServlet?type=CSV&clientId=" + id);
		assertTrue(csv, csv.contains("\"East\",2,629.00") && csv.contains("\"South\",788.00"));
		// Three areas at two rows a page give pages {East, North} and {South}, so page 2 holds one
		// row, South's 788.
		JSONObject page = call("directToPage", id, ",2").getJSONObject("result");
		assertEquals(1, page.getInt("rowCount"));
		assertTrue(page.getString("html"), page.getString("html").contains(">788.00<"));
	}

	@Test
	public void drillAndHistory() throws Exception {
		String id = program.newQuery();
		// Two MDX edits are two steps: going back from the drill shows the second.
		call("applyMdx", id, ",\"SELECT {[Measures].[Amount]} ON COLUMNS, [Product].Children ON ROWS FROM [Sales]\"");
		call("applyMdx", id, ",\"" + AREAS + "\"");
		// Drilling East puts its cities Shanghai 1450 and Hangzhou 1179 in the rows, and the other
		// areas, South 788 among them, drop out.
		String html = html("drillDown", id, ",\"[Region].[East]\"");
		assertTrue(html, html.contains(">1,450.00<") && html.contains(">1,179.00<") && !html.contains(">788.00<"));
		assertTrue(call("canGoBackward", id, "").getBoolean("result"));
		assertTrue(html("goBackward", id, "").contains(">788.00<"));
		assertTrue(call("canGoForward", id, "").getBoolean("result"));
		assertTrue(html("goForward", id, "").contains(">1,450.00<"));
		// Drilling up from a city goes back to the Area level, so East's total and South are shown
		// again.
		html = html("drillUp", id, ",\"[Region].[East].[Shanghai]\"");
		assertTrue(html, html.contains(">2,629.00<") && html.contains(">788.00<"));
		// Edits that differ only in WHERE are steps too: 2024 East 1500, 2025 East 1129.
		call("applyMdx", id, ",\"" + AREAS + "\"");
		call("applyMdx", id, ",\"" + AREAS + " WHERE ([Time].[2024])\"");
		// Three steps in a row: AREAS (East 2629), WHERE 2024 (East 1500), WHERE 2025 (East 1129).
		// Going back twice walks 1129, 1500, 2629, and forward returns to 1500.
		assertTrue(html("applyMdx", id, ",\"" + AREAS + " WHERE ([Time].[2025])\"").contains(">1,129.00<"));
		assertTrue(html("goBackward", id, "").contains(">1,500.00<"));
		assertTrue(html("goBackward", id, "").contains(">2,629.00<"));
		assertTrue(html("goForward", id, "").contains(">1,500.00<"));
	}

	@Test
	public void layoutOnAxesAndDice() throws Exception {
		String id = program.newQuery();
		// The arguments are axis, dimension name, hierarchy name and the member list; axis 0 is
		// columns, 1 is rows.
		call("placeMembersOnAxis", id, ",0,\"Measures\",\"[Measures]\",[\"[Measures].[Amount]\"]");
		call("placeMembersOnAxis", id, ",1,\"Region\",\"[Region]\",[\"[Region].[East]\",\"[Region].[North]\",\"[Region].[South]\"]");
		// The dice filters the whole query to Drinks while the rows keep all three areas, as the
		// state check shows.
		String state = call("placeMembersOnDice", id, ",\"Product\",\"[Product]\",[\"[Product].[Drinks]\"]").toString();
		assertTrue(state, state.contains("\"dice\":{\"hierarchys\":[{") && state.contains("[Region].[South]"));
		// Drinks only: East 1821, North 834, South 300.
		String cells = program.call("quararix.olap.OlapQueryService", "executeQuery", "[\"" + id + "\"]").toString();
		assertTrue(cells, cells.contains("\"value\":1821") && cells.contains("\"value\":834") && cells.contains("\"value\":300"));
		call("removeMembersFromDice", id, ",[\"[Product].[Drinks]\"]");
		// Expanding East adds its cities under it. East's own total stays 2629 and Shanghai's 1450
		// appears; collapsing hides the cities again.
		String html = html("expandPosition", id, ",[\"[Region].[East]\"]");
		assertTrue(html, html.contains(">2,629.00<") && html.contains(">1,450.00<"));
		html = html("collapsePosition", id, ",[\"[Region].[East]\"]");
		assertTrue(html, html.contains(">2,629.00<") && !html.contains(">1,450.00<"));
		// The first exchange swaps the axes, so the MDX starts with the Region set. The second
		// swaps them back before the sort.
		program.call("quararix.olap.OlapQueryService", "exchangeExpressions", "[\"" + id + "\"]");
		assertTrue(call("getMdx", id, "").getString("result").startsWith("SELECT Subset(Hierarchize(Distinct({[Region].[East]"));
		program.call("quararix.olap.OlapQueryService", "exchangeExpressions", "[\"" + id + "\"]");
		// Rows in ascending Amount, by the Amount column (axis 0 holds the sort position).
		html = html("sort", id, ",true,0,1,[\"[Measures].[Amount]\"]");
		// Ascending order is checked by position in the html: 788 before 2083 before 2629.
		assertTrue(html, html.indexOf(">788.00<") < html.indexOf(">2,083.00<") && html.indexOf(">2,083.00<") < html.indexOf(">2,629.00<"));
		// Removing every Region member from axis 1 leaves no Region hierarchy in the state at all.
		state = call("removeMembersFromAxis", id, ",1,\"Region\",\"[Region]\",[\"[Region].[East]\",\"[Region].[North]\",\"[Region].[South]\"]").toString();
		assertTrue(state, !state.contains("[Region]"));
	}

	@Test
	public void memberListsAndMdxChecks() throws Exception {
		String id = program.newQuery();
		String region = ",\"APHIER.demo.Sales.[Region]\",";
		// The arguments are hierarchy id, parent or level, start 0 and count 10. The regex checks
		// that Shanghai comes before Hangzhou.
		assertTrue(call("getChildren", id, region + "\"[Region].[East]\",0,10").getJSONArray("result").toString()
				.matches(".*\\[Region\\]\\.\\[East\\]\\.\\[Shanghai\\].*\\[Hangzhou\\].*"));
		// Three areas at the Area level, five cities at the City level, and two measures, Amount
		// and Quantity.
		assertEquals(3, call("getHierarchyRootMembers", id, region + "\"[Region].[Area]\",0,10").getJSONArray("result").length());
		assertEquals(5, call("getLevelMembers", id, region + "\"[Region].[City]\",0,10").getJSONArray("result").length());
		assertEquals(2, program.call(CLIENT, "getMeasureMembers", "[\"APHIER.demo.Sales.[Measures]\",0,10]").getJSONArray("result").length());
		assertTrue(program.call(CLIENT, "parseMDX", "[\"SELECT {[Measures].[Amount]} ON COLUMNS FROM [Sales]\"]").getBoolean("result"));
		// The missing closing brace makes the MDX invalid. answer is used instead of call because
		// this call fails, and its error code is checked.
		assertEquals("PARSE_MDX_ERROR", program.answer(CLIENT, "parseMDX", "[\"SELECT {[Measures].[Amount] ON COLUMNS FROM [Sales]\"]")
				.getString("errorCode"));
	}

	@Test
	public void expandReorderAndMove() throws Exception {
		String id = program.newQuery();
		call("placeMembersOnAxis", id, ",0,\"Measures\",\"[Measures]\",[\"[Measures].[Amount]\",\"[Measures].[Quantity]\"]");
		call("placeMembersOnAxis", id, ",1,\"Region\",\"[Region]\",[\"[Region].[East]\",\"[Region].[North]\",\"[Region].[South]\"]");
		// North's cities show 885 and 1,198, which add up to North's 2083.
		String html = html("expandMember", id, ",\"[Region].[North]\"");
		assertTrue(html, html.contains(">885.00<") && html.contains(">1,198.00<"));
		// collapseOrExpandMember toggles: the first call expands North again, the second collapses
		// it.
		assertTrue(!html("collapseMember", id, ",\"[Region].[North]\"").contains(">885.00<"));
		assertTrue(html("collapseOrExpandMember", id, ",\"[Region].[North]\"").contains(">885.00<"));
		assertTrue(!html("collapseOrExpandMember", id, ",\"[Region].[North]\"").contains(">885.00<"));
		// Drilling North down to the City level leaves only North's cities, so East's city 1450
		// and East's 2629 are gone. goBackward then returns to the three areas.
		html = html("drillLevel", id, ",\"[Region].[North]\",\"[Region].[City]\",true");
		assertTrue(html, html.contains(">885.00<") && !html.contains(">1,450.00<") && !html.contains(">2,629.00<"));
		html("goBackward", id, "");
		// Region names descending: South, North, East.
		html = html("sortByHierarchy", id, ",true,0,2,\"[Region]\"");
		assertTrue(html, html.indexOf(">South<") < html.indexOf(">North<") && html.indexOf(">North<") < html.indexOf(">East<"));
		html("sortByHierarchy", id, ",false,0,2,\"[Region]\"");
		// Passing only Amount moves it behind Quantity in the measures order.
		String state = call("changeMembersOrder", id, ",0,\"Measures\",\"[Measures]\",[\"[Measures].[Amount]\"]").toString();
		assertTrue(state, state.indexOf("[Measures].[Quantity]") < state.indexOf("[Measures].[Amount]"));
		// One hierarchy with a single selection. resetMembersOnAxis makes South the only row
		// member.
		String south = "{\"name\":\"[Region]\",\"dimensionName\":\"Region\",\"selections\":[{\"mdx\":\"[Region].[South]\"}]}";
		call("resetMembersOnAxis", id, ",1,[" + south + "]");
		String measures = "{\"name\":\"[Measures]\",\"dimensionName\":\"Measures\",\"selections\":[{\"mdx\":\"[Measures].[Amount]\"}]}";
		call("placeMembersOnAxis", id, ",1,\"Product\",\"[Product]\",[\"[Product].[Drinks]\"]");
		// Moving South from axis 1 to axis 0 with the list [Amount, South] puts a CrossJoin of
		// Amount and South on columns, and Drinks stays on rows.
		call("moveMembers", id, ",1," + south + ",0,[" + measures + "," + south + "]");
		// ",\n" is replaced before "\n" so that a comma at a line end becomes the single space the
		// expected text has before ON ROWS.
		assertEquals("SELECT Subset(Hierarchize(Distinct(CrossJoin({[Measures].[Amount]}, {[Region].[South]}))), 0, 100) ON COLUMNS "
				+ "Subset(Hierarchize(Distinct({[Product].[Drinks]})), 0, 1000) ON ROWS FROM [Sales]",
				call("getMdx", id, "").getString("result").replace(",\n", " ").replace("\n", " "));
		// Replacing Region by Time 2024 swaps the South set inside the CrossJoin for
		// {[Time].[2024]}.
		program.call("quararix.olap.OlapQueryService", "replaceExpressions", "[\"" + id + "\",\"[Region]\",\"[Time]\",[\"[Time].[2024]\"]]");
		assertTrue(call("getMdx", id, "").getString("result").contains("CrossJoin({[Measures].[Amount]}, {[Time].[2024]})"));
	}

	@Test
	public void measureHierarchies() throws Exception {
		// The cube id is also a catalog node, and the loop finds its MEASURES folder by type. If
		// there were more than one such folder, the last would win; with none, folder stays null.
		JSONArray folders = program.call("quararix.catalogtree.CatalogTreeModule", "getChildElements",
				"[\"" + RunningProgram.CUBE_ID + "\"]").getJSONArray("result");
		String folder = null;
		for (int i = 0; i < folders.length(); i++)
			if ("MEASURES".equals(folders.getJSONObject(i).getString("type")))
				folder = folders.getJSONObject(i).getString("id");
		String hiers = program.call(CLIENT, "getMeasureHierarchies", "[\"" + folder + "\"]").getJSONArray("result").toString();
		assertTrue(hiers, hiers.contains("\"id\":\"APHIER.demo.Sales.[Measures]\""));
	}
}
