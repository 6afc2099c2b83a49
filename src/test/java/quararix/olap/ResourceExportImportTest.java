package quararix.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import quararix.catalogtree.CatalogTreeModule;
import quararix.fake.FakeHttpRequest;
import quararix.framework.RunningProgram;
import quararix.state.StateModule;
import quararix.usermanager.UserManagerModule;

/**
 * Catalog export and import of OLAP resources, run in-process as the platform runs them (no
 * servlet carries the streams): a saved report with its custom member and named set, and an MDX
 * template, exported with what they rely on, deleted, imported again. Numbers are from the fact
 * rows of stubs/data/sales.xml: Amount by area East 2629, North 2083, South 788.
 */
public class ResourceExportImportTest {
	private static final String C = "quararix.olap.client.OlapQueryClientService", TREE = "quararix.catalogtree.CatalogTreeModule";

	@Test
	public void exportedReportAndTemplateImportAgain() throws Exception {
		RunningProgram p = RunningProgram.get();
		String folder = p.call(TREE, "createFolder", "[\"DATASOURCES\",\"x\",\"X\",\"\",\"FOLDER\",false]")
				.getJSONObject("result").getString("id");
		String query = p.newQuery();
		p.call(C, "addCustomMember", "[\"" + query + "\",{\"name\":\"AvgPrice\",\"alias\":\"Avg Price\",\"hierarchyName\":\"[Measures]\","
				+ "\"mdxDefine\":\"[Measures].[Amount]/[Measures].[Quantity]\",\"type\":\"LOCAL\"}]");
		p.call(C, "addNamedSet", "[\"" + query + "\",{\"name\":\"Big\",\"alias\":\"Big\",\"hierarchyName\":\"[Region]\","
				+ "\"mdxDefine\":\"{[Region].[East],[Region].[North],[Region].[South]}\",\"type\":\"LOCAL\"}]");
		p.call(C, "placeMembersOnAxis", "[\"" + query + "\",0,\"[Measures]\",\"[Measures]\",[\"[Measures].[Amount]\",\"[Measures].[AvgPrice]\"]]");
		p.call(C, "placeMembersOnAxis", "[\"" + query + "\",1,\"[Region]\",\"[Region]\",[\"[Big]\"]]");
		String report = p.call(C, "saveOlapReport", "[\"" + query + "\",\"" + folder + "\",\"r\",\"R\",\"\"]").getString("result");
		String template = p.call("quararix.olap.OlapMetadataService", "createMdxTemplate",
				"[\"" + folder + "\",{\"name\":\"t\",\"content\":\"SELECT <a> FROM [Sales]\"}]").getJSONObject("result").getString("id");
		String param = p.call(C, "createOlapParameter", "[\"" + folder + "\",\"" + RunningProgram.CUBE_ID + "\",{\"name\":\"area\","
				+ "\"alias\":\"Area\",\"type\":\"Member\",\"displayWidth\":120}]").getJSONObject("result").getString("id");
		// as a file export runs: a request of its own bound to this thread, admin signed in on it
		StateModule.getInstance().setRequest(new FakeHttpRequest());
		UserManagerModule.getInstance().login("admin", "admin");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		CatalogTreeModule.getInstance().exportResources(Arrays.asList(p.dataSourceId, report, template, param), true, out);
		String xml = out.toString("UTF-8");
		assertTrue(xml, xml.contains("<OLAP_DATASOURCE") && xml.contains(RunningProgram.CUBE_ID));
		p.call(TREE, "deleteCatalogElement", "[\"" + report + "\"]");
		p.call(TREE, "deleteCatalogElement", "[\"" + template + "\"]");
		p.call(TREE, "deleteCatalogElement", "[\"" + param + "\"]");
		p.call("quararix.olap.OlapMetadataService", "deleteDataSource", "[\"" + p.dataSourceId + "\"]");
		CatalogTreeModule.getInstance().importResources(new ByteArrayInputStream(out.toByteArray()), folder);
		StateModule.getInstance().setRequest(null);
		String opened = p.call(C, "openOlapReport", "[\"" + report + "\"]").getJSONObject("result").getString("clientId");
		String cells = p.call("quararix.olap.OlapQueryService", "executeQuery", "[\"" + opened + "\"]").toString();
		assertTrue(cells, cells.contains("\"value\":2629") && cells.contains("\"value\":2083") && cells.contains("\"value\":788")
				&& cells.contains("\"formattedValue\":\"13.91\""));
		assertTrue(p.call("quararix.olap.OlapMetadataService", "getMdxTemplateById", "[\"" + template + "\"]").toString()
				.contains("SELECT <a> FROM [Sales]"));
		assertTrue(p.call(C, "openOlapParameter", "[\"" + param + "\"]").toString().contains("\"displayWidth\":120"));
		assertEquals(folder, CatalogTreeModule.getInstance().getParentCatalogElement(report).getId());
	}
}
