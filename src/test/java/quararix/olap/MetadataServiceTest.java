/*
 * Tests OlapMetadataService jobs, member browsing, formatters, purview filters, parameters and
 * catalog copies through the same module calls the client makes. The tests share one
 * RunningProgram with its repository and logged-in user. Tests that change cube formatters,
 * filters or the user restore them in finally blocks, so the other tests keep seeing admin's
 * unfiltered data. The figures come from the sales facts: Amount East 2629, North 2083, South 788.
 */
package quararix.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import quararix.framework.RunningProgram;

/**
 * OlapMetadataService jobs through /vision/RMIServlet on the Sales cube of stubs/data/sales.xml.
 */
public class MetadataServiceTest {

	private static final String META = "quararix.olap.OlapMetadataService";

	/**
	 * Hierarchy ids are "APHIER." followed by the cube part and the hierarchy's unique name.
	 */
	private static final String REGION = "APHIER.demo.Sales.[Region]";

	/**
	 * The arguments are the hierarchy id, the parent member All Regions, start 0 and count 10.
	 */
	private static final String CHILDREN = "[\"" + REGION + "\",\"[Region].[All Regions]\",0,10]";

	/**
	 * The cells of a new query of Amount by the areas, placed as the client places them.
	 */
	private static String amountByArea(RunningProgram program) throws Exception {
		// The query is built by placing members on axes, not by typed MDX, so filters apply to
		// that path as well.
		String query = program.newQuery(), client = "quararix.olap.client.OlapQueryClientService";
		program.call(client, "placeMembersOnAxis", "[\"" + query + "\",0,\"[Measures]\",\"[Measures]\",[\"[Measures].[Amount]\"]]");
		program.call(client, "placeMembersOnAxis", "[\"" + query + "\",1,\"[Region]\",\"[Region]\",[\"[Region].[All Regions].Children\"]]");
		return program.call("quararix.olap.OlapQueryService", "executeQuery", "[\"" + query + "\"]").toString();
	}

	private String call(String method, String params) throws Exception {
		// Returns the result's text form: a JSON string without quotes, JSON null as "null", and
		// an empty array as "[]".
		return RunningProgram.get().call(META, method, params).get("result").toString();
	}

	@Test
	public void hierarchiesOfCube() throws Exception {
		String hierarchies = call("getAllHierarchy", "[\"" + RunningProgram.CUBE_ID + "\"]");
		assertTrue(hierarchies, hierarchies.contains("\"id\":\"" + REGION + "\"")
				&& hierarchies.contains("\"dimension\":{\"dimType\":\"STANDARD\",\"name\":\"[Region]\""));
	}

	@Test
	public void searchChildrenByMeasure() throws Exception {
		// Amount over the facts: East 2629, Shanghai 1450, Hangzhou 1179.
		String members = call("searchMemberChildren", "[\"" + REGION + "\",\"[Region].[East]\",{\"filterType\":\"MEASUREVALUE\","
				+ "\"operatorType\":\"GREATERTHAN\",\"measureName\":\"[Measures].[Amount]\",\"define1\":\"1200\"},0,10]");
		assertTrue(members, members.contains("[Region].[East].[Shanghai]") && !members.contains("Hangzhou"));
		// East itself passes too and comes first: the page from 1 holds Shanghai alone
		members = call("searchMemberChildren", "[\"" + REGION + "\",\"[Region].[East]\",{\"filterType\":\"MEASUREVALUE\","
				+ "\"operatorType\":\"GREATERTHAN\",\"measureName\":\"[Measures].[Amount]\",\"define1\":\"1200\"},1,10]");
		assertTrue(members, members.contains("[Region].[East].[Shanghai]") && !members.contains("\"[Region].[East]\""));
	}

	@Test
	public void formatterInQueryAndTemplateSavedTwice() throws Exception {
		RunningProgram program = RunningProgram.get();
		String formatter = "[{\"cube\":\"" + RunningProgram.CUBE_ID + "\",\"hierarchy\":\"APHIER.demo.Sales.[Measures]\",\"memberFormatters\":"
				+ "[{\"memberName\":\"[Measures].[Amount]\",\"dataType\":\"DOUBLE\",\"formatType\":\"%s\"}]}]";
		// The second setCubeFormatter replaces the first, so 2629 is shown with one decimal as
		// 2,629.0.
		call("setCubeFormatter", String.format(formatter, "#,##0"));
		call("setCubeFormatter", String.format(formatter, "#,##0.0"));
		try {
			String table = program.call("quararix.olap.client.OlapQueryClientService", "applyMdx", "[\"" + program.newQuery()
					+ "\",\"SELECT {[Measures].[Amount]} ON COLUMNS, [Region].Children ON ROWS FROM [Sales]\"]").toString();
			assertTrue(table, table.contains(">2,629.0<"));
			// an integer format on a value past the int range
			call("setCubeFormatter", String.format(formatter, "#,##0").replace("DOUBLE", "INTEGER").replace("[Amount]", "[Big]"));
			table = program.call("quararix.olap.client.OlapQueryClientService", "applyMdx", "[\"" + program.newQuery()
					+ "\",\"WITH MEMBER [Measures].[Big] AS '[Measures].[Amount]*1000000' SELECT {[Measures].[Big]} ON COLUMNS FROM [Sales]\"]").toString();
			assertTrue(table, table.contains(">5,500,000,000<"));
		} finally {
			// Clearing in finally restores the default two-decimal display, such as 2,629.00, that
			// other tests expect.
			call("clearCubeFormatter", "[\"" + RunningProgram.CUBE_ID + "\"]");
		}
		String id = program.call(META, "createMdxTemplate", "[\"DATASOURCES\",{\"name\":\"t1\",\"content\":\"a\"}]")
				.getJSONObject("result").getString("id");
		// The update goes by id and changes both the name and the content, and the read-back shows
		// the new content.
		call("updateMdxTemplate", "[{\"id\":\"" + id + "\",\"name\":\"t2\",\"content\":\"b\"}]");
		assertTrue(call("getMdxTemplateById", "[\"" + id + "\"]").contains("\"content\":\"b\""));
	}

	@Test
	public void memberAliasInBrowsing() throws Exception {
		call("updateMemberSetting", "[{\"cubeId\":\"" + RunningProgram.CUBE_ID + "\",\"name\":\"[Region].[South]\",\"alias\":\"Southern\"}]");
		assertTrue(call("getChildren", CHILDREN).contains("\"alias\":\"Southern\""));
		// Clearing the setting answers with the member's text South.
		assertEquals("South", call("clearCubeMemberSettingByCubeAndName", "[\"" + RunningProgram.CUBE_ID + "\",\"[Region].[South]\"]"));
	}

	@Test
	public void purviewFilterForDemoUser() throws Exception {
		RunningProgram program = RunningProgram.get();
		// A COMMON filter on role USERS that leaves only East visible in Region.
		call("createPurviewFilter", "[\"" + REGION + "\",[{\"type\":\"COMMON\",\"role\":{\"id\":\"USERS\"},"
				+ "\"members\":[{\"name\":\"[Region].[East]\",\"alias\":\"East\"}]}]]");
		// From here on, calls run as the demo user.
		program.call("quararix.usermanager.UserManagerModule", "login", "[\"demo\",\"demo\"]");
		try {
			String members = call("getChildren", CHILDREN);
			assertTrue(members, members.contains("[Region].[East]") && !members.contains("[Region].[North]"));
			String client = "quararix.olap.client.OlapQueryClientService", cells = amountByArea(program);
			// East's 2629 remains and North's 2083 is filtered out.
			assertTrue(cells, cells.contains("\"value\":2629") && !cells.contains("\"value\":2083"));
			// A slicer set on the filtered hierarchy sums East only: Drinks 1821, Food 808.
			String table = program.call(client, "applyMdx", "[\"" + program.newQuery() + "\",\"SELECT {[Measures].[Amount]} ON COLUMNS, "
					+ "[Product].Children ON ROWS FROM [Sales] WHERE ([Region].[All Regions].Children)\"]").toString();
			assertTrue(table, table.contains(">1,821.00<") && table.contains(">808.00<"));
			// Typed MDX gets the filtered set on its axis too.
			table = program.call(client, "applyMdx", "[\"" + program.newQuery() + "\",\"SELECT {[Measures].[Amount]} ON COLUMNS, "
					+ "[Region].Children ON ROWS FROM [Sales]\"]").toString();
			assertTrue(table, table.contains(">2,629.00<") && !table.contains(">2,083.00<"));
		} finally {
			// admin logs in again before the filters are cleared, so the clearing and later tests
			// run as admin.
			program.call("quararix.usermanager.UserManagerModule", "login", "[\"admin\",\"admin\"]");
			call("clearFiltersByHierarchyId", "[\"" + REGION + "\"]");
		}
	}

	@Test
	public void userPropertyPurviewFilter() throws Exception {
		RunningProgram program = RunningProgram.get();
		String client = "quararix.olap.client.OlapQueryClientService";
		// The SQL gives North for the user demo and null for anyone else.
		program.call("quararix.freequery.client.userproperty.UserPropertyService", "createUserProperty", "[{\"name\":\"dept\","
				+ "\"alias\":\"Department\",\"sql\":\"select case when ? = 'demo' then 'North' end\"}]");
		// A MAPPING filter keeps the Region members whose name equals the user's dept property.
		call("createPurviewFilter", "[\"" + REGION + "\",[{\"type\":\"MAPPING\",\"member\":\"MEMBER_NAME\",\"group\":\"USER_PROP\","
				+ "\"userPropName\":\"dept\"}]]");
		try {
			String[] cells = new String[2];
			for (int i = 0; i < 2; i++) {
				// The first pass runs as admin and the second as demo, each over the same new
				// query.
				program.call("quararix.usermanager.UserManagerModule", "login", i == 0 ? "[\"admin\",\"admin\"]" : "[\"demo\",\"demo\"]");
				cells[i] = amountByArea(program);
			}
			// admin sees all, demo the region of the property
			assertTrue(cells[0], cells[0].contains("\"value\":2083") && cells[0].contains("\"value\":2629"));
			assertTrue(cells[1], cells[1].contains("\"value\":2083") && !cells[1].contains("\"value\":2629"));
			// For demo, ^F_GetUserProperty('dept')^ becomes North, so the rows hold
			// [Region].[North] with 2,083.00.
			String table = program.call(client, "applyParameterableMdx", "[\"" + program.newQuery() + "\",\"SELECT {[Measures].[Amount]} ON COLUMNS, "
					+ "{[Region].[^F_GetUserProperty('dept')^]} ON ROWS FROM [Sales]\"]").toString();
			assertTrue(table, table.contains(">North<") && table.contains(">2,083.00<"));
		} finally {
			program.call("quararix.usermanager.UserManagerModule", "login", "[\"admin\",\"admin\"]");
			call("clearFiltersByHierarchyId", "[\"" + REGION + "\"]");
		}
	}

	@Test
	public void olapParameterInQuery() throws Exception {
		RunningProgram program = RunningProgram.get();
		String client = "quararix.olap.client.OlapQueryClientService";
		// Parameter prod defaults to [Product].[Drinks], and its standby members come from the
		// Product children.
		program.call(client, "createOlapParameter", "[\"DATASOURCES\",\"" + RunningProgram.CUBE_ID + "\",{\"name\":\"prod\","
				+ "\"type\":\"Member\",\"defaultType\":\"CONSTLIST\",\"defaultValue\":\"[[\\\"[Product].[Drinks]\\\",\\\"Drinks\\\"]]\","
				+ "\"standbyType\":\"MDX\",\"standbyValue\":\"{\\\"value\\\":\\\"SELECT [Product].Children ON COLUMNS FROM [Sales]\\\"}\","
				+ "\"componentDefine\":\"{\\\"hierarchy\\\":\\\"{id:'APHIER.demo.Sales.[Product]'}\\\"}\"}]");
		String query = program.newQuery();
		// Amount by area over the facts: Drinks East 1821, North 834, South 300; Food 808, 1249, 488.
		String table = program.call(client, "applyParameterableMdx", "[\"" + query + "\",\"SELECT {[Measures].[Amount]} ON COLUMNS, "
				+ "[Region].Children ON ROWS FROM [Sales] WHERE (^O_APPARAM.demo.Sales.prod^)\"]").toString();
		// With Drinks as the slicer: East 1,821.00 and South 300.00.
		assertTrue(table, table.contains(">1,821.00<") && table.contains(">300.00<"));
		String standby = program.call("quararix.olap.OlapQueryService", "getParamStandbyValue", "[\"" + query + "\",\"APPARAM.demo.Sales.prod\"]")
				.get("result").toString();
		assertTrue(standby, standby.contains("[Product].[Food]"));
		// Setting the value to Food gives East 808, North 1249 and South 488.
		program.call(client, "setParameterValue", "[\"" + query + "\",\"prod\",\"[Product].[Food]\",\"Food\"]");
		String cells = program.call("quararix.olap.OlapQueryService", "executeQuery", "[\"" + query + "\"]").toString();
		assertTrue(cells, cells.contains("\"value\":808") && cells.contains("\"value\":1249") && cells.contains("\"value\":488"));
	}

	@Test
	public void dataSourceLifecycleWithLog() throws Exception {
		// The object is left unclosed so each call can append "}" or further fields.
		String connection = "{\"type\":\"MSSQL\",\"url\":\"http://127.0.0.1:" + RunningProgram.get().olapPort + "/xmla\",\"catalog\":\"SampleCatalog\"";
		assertEquals("true", call("testConnection", "[" + connection + "}]"));
		assertTrue(call("getCubeInfoList", "[" + connection + "}]").contains("\"name\":\"Sales\""));
		// The data source id is APDS. followed by the given name.
		assertEquals("APDS.ds2", call("createDataSource", "[" + connection + ",\"name\":\"ds2\"},\"DATASOURCES\"]"));
		call("updateDataSource", "[" + connection + ",\"id\":\"APDS.ds2\",\"name\":\"ds2\",\"alias\":\"Second\"}]");
		call("updateSelectCube", "[\"APDS.ds2\",[{\"name\":\"Sales\"}]]");
		// Selecting Sales creates the cube id APCUBE.ds2.Sales.
		assertTrue(call("getCubes", "[\"APDS.ds2\"]").contains("APCUBE.ds2.Sales"));
		assertTrue(call("getDataSource", "[\"APDS.ds2\"]").contains("\"alias\":\"Second\""));
		call("updateMemberSetting", "[{\"cubeId\":\"APCUBE.ds2.Sales\",\"name\":\"[Region].[East]\",\"alias\":\"Northern\"}]");
		call("setCubeFormatter", "[{\"cube\":\"APCUBE.ds2.Sales\",\"hierarchy\":\"APHIER.ds2.Sales.[Measures]\",\"memberFormatters\":"
				+ "[{\"memberName\":\"[Measures].[Amount]\",\"dataType\":\"DOUBLE\",\"formatType\":\"#,##0\"}]}]");
		call("deleteDataSource", "[\"APDS.ds2\"]");
		assertEquals("null", call("getDataSource", "[\"APDS.ds2\"]"));
		// the deleted cube's member settings and formatter go with it
		assertEquals("[]", call("getMemberSettingByCubeId", "[\"APCUBE.ds2.Sales\"]"));
		assertEquals("null", call("getCubeFormatter", "[\"APCUBE.ds2.Sales\"]"));
		// Reads the operation log table directly through the module's connection.
		// try-with-resources closes the connection and the statement.
		try (Connection conn = OlapMetadataService.getInstance().getDaoModule().getConnection();
				PreparedStatement st = conn.prepareStatement("select count(*) from t_operationlog where c_username = ? and c_detail like ?")) {
			st.setString(1, "admin");
			st.setString(2, "%ID:APDS.ds2%");
			ResultSet rs = st.executeQuery();
			rs.next();
			assertEquals(3, rs.getInt(1)); // create, update, delete
		}
	}

	@Test
	public void copiedReportAndReferences() throws Exception {
		RunningProgram program = RunningProgram.get();
		String client = "quararix.olap.client.OlapQueryClientService", tree = "quararix.catalogtree.CatalogTreeModule";
		// The folder is created under DATASOURCES; the folder id from its result is where the
		// report and the parameters are stored.
		String folder = program.call(tree, "createFolder", "[\"DATASOURCES\",\"f\",\"F\",\"\",\"FOLDER\",false]")
				.getJSONObject("result").getString("id");
		String query = program.newQuery();
		program.call(client, "applyMdx", "[\"" + query + "\",\"SELECT {[Measures].[Amount]} ON COLUMNS, [Region].Children ON ROWS FROM [Sales]\"]");
		String report = program.call(client, "saveOlapReport", "[\"" + query + "\",\"" + folder + "\",\"r1\",\"R1\",\"\"]").getString("result");
		// The copy gets its own id, and opening it runs the same MDX as the original.
		String copy = program.call(tree, "duplicate", "[\"" + report + "\",\"" + folder + "\",\"r2\",\"R2\",\"\"]").getString("result");
		String opened = program.call(client, "openOlapReport", "[\"" + copy + "\"]").getJSONObject("result").getString("clientId");
		String cells = program.call("quararix.olap.OlapQueryService", "executeQuery", "[\"" + opened + "\"]").toString();
		assertTrue(cells, cells.contains("\"value\":2083"));
		String refs = program.call("quararix.metadata.MetadataModule", "getRefResource", "[\"" + copy + "\"]").toString();
		// The references include the copy's path /F/R2 and the cube it reads.
		assertTrue(refs, refs.contains("/F/R2\"") && refs.contains(RunningProgram.CUBE_ID));
		// a copy onto the name of an existing parameter is refused and leaves that one as it was
		String param = "[\"" + folder + "\",\"" + RunningProgram.CUBE_ID + "\",{\"name\":\"%s\",\"type\":\"Member\",\"displayWidth\":%d}]";
		String area = program.call(client, "createOlapParameter", String.format(param, "area", 120)).getJSONObject("result").getString("id");
		String p2 = program.call(client, "createOlapParameter", String.format(param, "p2", 200)).getJSONObject("result").getString("id");
		// answer returns the whole failed response. errorCode is the QuararixException code name
		// that RMIServlet puts there.
		assertEquals("CATALOG_DUPLICATE_FOLDER", program.answer(tree, "duplicate", "[\"" + area + "\",\"" + folder + "\",\"p2\",\"P2\",\"\"]")
				.getString("errorCode"));
		// The width of p2 is still 200, so the refused copy left it untouched.
		assertTrue(program.call(client, "openOlapParameter", "[\"" + p2 + "\"]").toString().contains("\"displayWidth\":200"));
	}
}
