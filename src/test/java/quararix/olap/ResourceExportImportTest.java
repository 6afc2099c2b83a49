/*
 * Both cases share the single program from RunningProgram.get, so the report case works in its own
 * new folder. The helper exports by id over GET, runs the deletions a case names, and posts the
 * same XML back under a parent. The open and read calls that follow can then only find what the
 * import restored.
 */
package quararix.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import quararix.catalogtree.CatalogTreeModule;
import quararix.framework.RunningProgram;
import quararix.net.sf.json.JSONObject;

/**
 * Catalog export and import of OLAP resources through /vision/ResourceServlet: a saved report with
 * its custom member and named set, an MDX template and an OLAP parameter, exported with the data
 * source they rely on, deleted, imported again; an OLAP dataset likewise. Numbers are from the
 * fact rows of stubs/data/sales.xml: Amount by area East 2629, North 2083, South 788.
 */
public class ResourceExportImportTest {
	private static final String C = "quararix.olap.client.OlapQueryClientService", TREE = "quararix.catalogtree.CatalogTreeModule";

	/**
	 * Exports the resources through /vision/ResourceServlet, makes the calls (class.method, id),
	 * imports the file under parentId through the servlet; gives the XML.
	 */
	private static String exportDeleteImport(RunningProgram p, String parentId, boolean withRely, List<String> ids,
			String... deletes) throws Exception {
		// relied=true asks the export to take along what the resources rely on; the report case
		// checks for this by finding the data source element in the XML.
		String xml = p.get("vision/ResourceServlet?ids=" + URLEncoder.encode(String.join(",", ids), "UTF-8") + "&relied=" + withRely);
		// deletes holds pairs of a Class.method name and the id it gets; the split is at the last
		// dot, so "quararix.catalogtree.CatalogTreeModule.deleteCatalogElement" calls
		// deleteCatalogElement on quararix.catalogtree.CatalogTreeModule. An odd count makes
		// deletes[i + 1] throw.
		for (int i = 0; i < deletes.length; i += 2) {
			int dot = deletes[i].lastIndexOf('.');
			p.call(deletes[i].substring(0, dot), deletes[i].substring(dot + 1), "[\"" + deletes[i + 1] + "\"]");
		}
		// The import is a POST of the exported text to the same servlet. Built with p.url, it goes
		// through the default cookie manager set up at sign-in, so the session cookie goes along.
		HttpURLConnection c = (HttpURLConnection) new URL(p.url("vision/ResourceServlet?parentId=" + parentId)).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			out.write(xml.getBytes(StandardCharsets.UTF_8));
		}
		// getResponseCode sends the body and waits for the answer; any status but 200 fails here,
		// before anything is reopened.
		assertEquals(200, c.getResponseCode());
		return xml;
	}

	@Test
	public void exportedReportAndTemplateImportAgain() throws Exception {
		RunningProgram p = RunningProgram.get();
		// A new folder x under DATASOURCES keeps this case's resources apart; its id is the parent
		// for the import as well.
		String folder = p.call(TREE, "createFolder", "[\"DATASOURCES\",\"x\",\"X\",\"\",\"FOLDER\",false]")
				.getJSONObject("result").getString("id");
		String query = p.newQuery();
		// AvgPrice is Amount divided by Quantity per cell. Big is a named set of the three areas,
		// so the saved report carries both definitions.
		p.call(C, "addCustomMember", "[\"" + query + "\",{\"name\":\"AvgPrice\",\"alias\":\"Avg Price\",\"hierarchyName\":\"[Measures]\","
				+ "\"mdxDefine\":\"[Measures].[Amount]/[Measures].[Quantity]\",\"type\":\"LOCAL\"}]");
		p.call(C, "addNamedSet", "[\"" + query + "\",{\"name\":\"Big\",\"alias\":\"Big\",\"hierarchyName\":\"[Region]\","
				+ "\"mdxDefine\":\"{[Region].[East],[Region].[North],[Region].[South]}\",\"type\":\"LOCAL\"}]");
		// Axis 0 gets Amount and AvgPrice, axis 1 the set Big, so the report's MDX refers to both
		// the custom member and the named set.
		p.call(C, "placeMembersOnAxis", "[\"" + query + "\",0,\"[Measures]\",\"[Measures]\",[\"[Measures].[Amount]\",\"[Measures].[AvgPrice]\"]]");
		p.call(C, "placeMembersOnAxis", "[\"" + query + "\",1,\"[Region]\",\"[Region]\",[\"[Big]\"]]");
		String report = p.call(C, "saveOlapReport", "[\"" + query + "\",\"" + folder + "\",\"r\",\"R\",\"\"]").getString("result");
		String template = p.call("quararix.olap.OlapMetadataService", "createMdxTemplate",
				"[\"" + folder + "\",{\"name\":\"t\",\"content\":\"SELECT <a> FROM [Sales]\"}]").getJSONObject("result").getString("id");
		String param = p.call(C, "createOlapParameter", "[\"" + folder + "\",\"" + RunningProgram.CUBE_ID + "\",{\"name\":\"area\","
				+ "\"alias\":\"Area\",\"type\":\"Member\",\"displayWidth\":120}]").getJSONObject("result").getString("id");
		// The data source is in the export list itself and is deleted last, after the three
		// resources that use it. The import therefore has to bring it back along with them.
		String xml = exportDeleteImport(p, folder, true, Arrays.asList(p.dataSourceId, report, template, param),
				TREE + ".deleteCatalogElement", report, TREE + ".deleteCatalogElement", template, TREE + ".deleteCatalogElement", param,
				"quararix.olap.OlapMetadataService.deleteDataSource", p.dataSourceId);
		assertTrue(xml, xml.contains("<OLAP_DATASOURCE") && xml.contains(RunningProgram.CUBE_ID));
		String opened = p.call(C, "openOlapReport", "[\"" + report + "\"]").getJSONObject("result").getString("clientId");
		String cells = p.call("quararix.olap.OlapQueryService", "executeQuery", "[\"" + opened + "\"]").toString();
		// The three Amount sums show the report reads the cube again. The formatted 13.91 is an
		// AvgPrice cell, which shows the imported custom member still computes.
		assertTrue(cells, cells.contains("\"value\":2629") && cells.contains("\"value\":2083") && cells.contains("\"value\":788")
				&& cells.contains("\"formattedValue\":\"13.91\""));
		assertTrue(p.call("quararix.olap.OlapMetadataService", "getMdxTemplateById", "[\"" + template + "\"]").toString()
				.contains("SELECT <a> FROM [Sales]"));
		assertTrue(p.call(C, "openOlapParameter", "[\"" + param + "\"]").toString().contains("\"displayWidth\":120"));
		// The report comes back under the parentId given to the import, the folder it was first
		// saved in.
		assertEquals(folder, CatalogTreeModule.getInstance().getParentCatalogElement(report).getId());
	}

	@Test
	public void exportedDatasetImportsAgain() throws Exception {
		RunningProgram p = RunningProgram.get();
		// createDataset gives two client ids: one for the dataset and one for the query inside it.
		// The MDX goes to the query, and both ids go to the save.
		JSONObject bean = p.call(C, "createDataset", "[\"" + RunningProgram.CUBE_ID + "\"]").getJSONObject("result");
		String datasetClient = bean.getString("datasetClientId"), query = bean.getJSONObject("olapQueryBean").getString("clientId");
		p.call(C, "applyMdx", "[\"" + query + "\",\"SELECT {[Measures].[Amount]} ON COLUMNS, [Region].Children ON ROWS FROM [Sales]\"]");
		// Saved under DATASOURCES with name d, alias D, an empty description, the cube id and an
		// empty list.
		String dataset = p.call(C, "saveOlapDataset", "[\"" + datasetClient + "\",\"" + query + "\",\"DATASOURCES\",\"d\",\"D\",\"\",\""
				+ RunningProgram.CUBE_ID + "\",[]]").getString("result");
		// relied=false exports only the dataset. The data source it uses is not deleted, so the
		// import needs nothing beyond the dataset.
		exportDeleteImport(p, "DATASOURCES", false, Arrays.asList(dataset), TREE + ".deleteCatalogElement", dataset);
		String opened = p.call(C, "openOlapDataset", "[\"" + dataset + "\"]").getJSONObject("result")
				.getJSONObject("olapQueryBean").getString("clientId");
		String cells = p.call("quararix.olap.OlapQueryService", "executeQuery", "[\"" + opened + "\"]").toString();
		assertTrue(cells, cells.contains("\"value\":2629") && cells.contains("\"value\":2083") && cells.contains("\"value\":788"));
	}
}
