package quararix.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import olapserver.OlapServer;
import quararix.net.sf.json.JSONObject;

/**
 * The README's example session, run in-process through /vision/RMIServlet against the OLAP server
 * stand-in and an in-memory repository.
 */
public class FrameworkTest {

	private String base;

	@Test
	public void exampleSession() throws Exception {
		int olapPort = OlapServer.start(0, "stubs/data/sales.xml");
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		String config = new String(Files.readAllBytes(new File("conf/olap.xml").toPath()), StandardCharsets.UTF_8)
				.replace("jdbc:h2:./data/olap", "jdbc:h2:mem:framework;DB_CLOSE_DELAY=-1")
				.replace("port=\"8080\"", "port=\"" + port + "\"");
		File file = File.createTempFile("olap", ".xml");
		Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
		Framework framework = new Framework(file);
		framework.start();
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		base = "http://localhost:" + port + "/";
		try {
			assertEquals("admin", call("quararix.usermanager.UserManagerModule", "login", "[\"admin\",\"admin\"]")
					.getJSONObject("result").getString("name"));
			String dsId = call("quararix.olap.OlapMetadataService", "createDataSource",
					"[{\"name\":\"demo\",\"alias\":\"Demo\",\"type\":\"MSSQL\",\"url\":\"http://127.0.0.1:" + olapPort
							+ "/xmla\",\"catalog\":\"SampleCatalog\"},\"DATASOURCES\"]").getString("result");
			call("quararix.olap.OlapMetadataService", "addCubesToDataSource", "[\"" + dsId + "\",[{\"name\":\"Sales\"}]]");
			String clientId = call("quararix.olap.client.OlapQueryClientService", "create", "[\"APCUBE.demo.Sales\"]")
					.getJSONObject("result").getString("clientId");
			JSONObject table = call("quararix.olap.client.OlapQueryClientService", "applyMdx", "[\"" + clientId
					+ "\",\"SELECT {[Measures].[Amount]} ON COLUMNS, [Region].Children ON ROWS FROM [Sales]\"]");
			assertTrue(table.toString(), table.getJSONObject("result").getString("html").contains(">2,629.00</td>"));
			// Amount by area, summed over stubs/data/sales.xml: East 2629, North 2083, South 788.
			String cells = call("quararix.olap.OlapQueryService", "executeQuery", "[\"" + clientId + "\"]")
					.getJSONObject("result").getJSONArray("cells").toString();
			assertTrue(cells, cells.contains("\"value\":2629") && cells.contains("\"value\":2083") && cells.contains("\"value\":788"));
			call("quararix.olap.OlapQueryService", "setPaging", "[\"" + clientId + "\",0]");
			String csv = get("vision/OlapExportServlet?type=CSV&clientId=" + clientId);
			assertTrue(csv, csv.contains("\"North\",2,083.00"));
			assertTrue(get("services/AnalysisReportService?wsdl").contains("executeQueryWS"));
		} finally {
			CookieHandler.setDefault(null);
			framework.stop();
		}
	}

	private JSONObject call(String className, String methodName, String params) throws Exception {
		JSONObject answer = JSONObject.fromString(get("vision/RMIServlet?className=" + className + "&methodName=" + methodName
				+ "&params=" + URLEncoder.encode(params, "UTF-8")));
		assertTrue(answer.toString(), answer.getBoolean("succeeded"));
		return answer;
	}

	private String get(String path) throws Exception {
		try (InputStream in = new URL(base + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
