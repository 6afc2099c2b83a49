package quararix.framework;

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

import olapserver.OlapServer;
import quararix.net.sf.json.JSONObject;

/**
 * Test helper: the program started in-process once per test JVM (surefire forks one JVM per test
 * class), on an in-memory repository, with the OLAP server stand-in serving stubs/data/sales.xml,
 * signed in as admin, with the data source "demo" and its cube Sales (APCUBE.demo.Sales) added.
 * Calls go through /vision/RMIServlet as the client makes them.
 */
public class RunningProgram {

	public static final String CUBE_ID = "APCUBE.demo.Sales";

	private static RunningProgram instance;

	public final int olapPort;

	public final String dataSourceId;

	private final String base;

	/**
	 * This is synchronized, so threads calling at once still start the program only once per JVM.
	 */
	public static synchronized RunningProgram get() throws Exception {
		if (instance == null)
			instance = new RunningProgram();
		return instance;
	}

	private RunningProgram() throws Exception {
		olapPort = OlapServer.start(0, "stubs/data/sales.xml");
		int port;
		// Binding port 0 finds a free port. The socket is closed before start so the program can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Both replacements need these exact texts in conf/olap.xml, or the copy keeps the file
		// database or port 8080. The file itself is never changed.
		String config = new String(Files.readAllBytes(new File("conf/olap.xml").toPath()), StandardCharsets.UTF_8)
				.replace("jdbc:h2:./data/olap", "jdbc:h2:mem:program;DB_CLOSE_DELAY=-1")
				.replace("port=\"8080\"", "port=\"" + port + "\"");
		File file = File.createTempFile("olap", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), config.getBytes(StandardCharsets.UTF_8));
		new Framework(file).start();
		// The cookie manager must be set before the first call, so the session cookie from login
		// goes with every later call and they run as admin.
		CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
		base = "http://localhost:" + port + "/";
		call("quararix.usermanager.UserManagerModule", "login", "[\"admin\",\"admin\"]");
		// CUBE_ID is built from the data source name "demo" and the cube "Sales" given here, so
		// these names must not change on their own.
		dataSourceId = call("quararix.olap.OlapMetadataService", "createDataSource",
				"[{\"name\":\"demo\",\"alias\":\"Demo\",\"type\":\"MSSQL\",\"url\":\"http://127.0.0.1:" + olapPort
						+ "/xmla\",\"catalog\":\"SampleCatalog\"},\"DATASOURCES\"]").getString("result");
		call("quararix.olap.OlapMetadataService", "addCubesToDataSource", "[\"" + dataSourceId + "\",[{\"name\":\"Sales\"}]]");
	}

	/**
	 * A new query on the cube, as the client creates it; gives its client id.
	 */
	public String newQuery() throws Exception {
		return call("quararix.olap.client.OlapQueryClientService", "create", "[\"" + CUBE_ID + "\"]")
				.getJSONObject("result").getString("clientId");
	}

	/**
	 * Calls a module's method; asserts the call succeeded and gives the whole answer.
	 */
	public JSONObject call(String className, String methodName, String params) throws Exception {
		JSONObject answer = answer(className, methodName, params);
		// A failed call stops the test, with the whole answer as the message.
		assertTrue(answer.toString(), answer.getBoolean("succeeded"));
		return answer;
	}

	/**
	 * Calls a module's method and gives the answer, failed or not.
	 */
	public JSONObject answer(String className, String methodName, String params) throws Exception {
		// Only params is URL-encoded. Class and method names must need no encoding.
		return JSONObject.fromString(get("vision/RMIServlet?className=" + className + "&methodName=" + methodName
				+ "&params=" + URLEncoder.encode(params, "UTF-8")));
	}

	public String get(String path) throws Exception {
		// An HTTP error status makes openStream throw, so a servlet error fails the test. The body
		// is read as UTF-8.
		try (InputStream in = new URL(base + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * The program's URL of a path, for calls other than RMIServlet's (the session cookie goes along).
	 */
	public String url(String path) {
		return base + path;
	}
}
