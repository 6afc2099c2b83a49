// Stand-in for the OLAP server the program reaches over XMLA: a small XMLA server with a sample cube, own code.
package olapserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import olapserver.Cube.Hier;
import olapserver.Cube.Level;
import olapserver.Cube.Member;

/**
 * Stand-in for the OLAP server the program reaches over XMLA (SOAP 1.1 over HTTP): a small XMLA
 * server on 127.0.0.1 serving one sample cube file at the path /xmla. It answers Discover with
 * standard rowsets and Execute of MDX (see {@link Mdx}); what it does not know is a SOAP fault.
 * Start: java -cp stubs-jar:olap4j-jar olapserver.OlapServer PORT stubs/data/sales.xml
 */
public final class OlapServer {
	private static final String ROWSET = "urn:schemas-microsoft-com:xml-analysis:rowset";
	private static final String MDDATASET = "urn:schemas-microsoft-com:xml-analysis:mddataset";

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("Usage: olapserver.OlapServer PORT CUBE_FILE");
			System.exit(2);
		}
		int port = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("OLAP server stand-in: http://127.0.0.1:" + port + "/xmla");
	}

	/** Starts the server in this process on the port (0 = a free one) and returns the port. */
	public static int start(int port, String cubeFile) throws Exception {
		Cube cube = Cube.load(new File(cubeFile));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/xmla", ex -> handle(ex, cube));
		server.start();
		return server.getAddress().getPort();
	}

	private static synchronized void handle(HttpExchange ex, Cube cube) throws IOException {
		String body;
		int status = 200;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Element env = f.newDocumentBuilder().parse(ex.getRequestBody()).getDocumentElement();
			Element req = Cube.children(Cube.children(env, "Body").get(0), null).get(0);
			String url = "http://127.0.0.1:" + ex.getLocalAddress().getPort() + "/xmla";
			if (req.getLocalName().equals("Discover"))
				body = discover(cube, text(req, "RequestType"), restrictions(req), url);
			else if (req.getLocalName().equals("Execute")) {
				String mdx = text(req, "Statement").trim();
				// The response root always uses the multidimensional dataset namespace, and the
				// request's Properties are never read. XMLA defines a Format property, and Tabular
				// there asks for a flat rowset; this stub answers with a multidimensional dataset
				// whatever Format is sent.
				body = "<ExecuteResponse xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><return><root xmlns=\"" + MDDATASET
						+ "\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
						+ (mdx.isEmpty() ? "" : new Mdx(cube).execute(mdx)) + "</root></return></ExecuteResponse>";
			} else
				throw new Mdx.Fault("Unknown XMLA method: " + req.getLocalName());
		} catch (Exception | StackOverflowError e) {
			// Every failure gets HTTP 500 with faultcode Client, including the server's own
			// exceptions and stack overflows. SOAP 1.1 keeps the Server fault code for faults that
			// the request did not cause.
			status = 500;
			String msg = e instanceof Mdx.Fault ? e.getMessage() : e.toString();
			body = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + Mdx.esc(msg)
					+ "</faultstring></SOAP-ENV:Fault>";
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><SOAP-ENV:Envelope xmlns:SOAP-ENV="
				+ "\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>" + body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>")
						.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static String text(Element e, String tag) {
		org.w3c.dom.NodeList l = e.getElementsByTagNameNS("*", tag);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent();
	}

	private static Map<String, String> restrictions(Element req) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		org.w3c.dom.NodeList l = req.getElementsByTagNameNS("*", "RestrictionList");
		if (l.getLength() > 0)
			for (Element e : Cube.children((Element) l.item(0), null))
				r.putIfAbsent(e.getLocalName(), e.getTextContent().trim());
		return r;
	}

	private static String discover(Cube c, String type, Map<String, String> restrictions, String url) {
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Set<String> tree = null;
		switch (type.trim().toUpperCase()) {
		case "DISCOVER_DATASOURCES":
			rows.add(row(null, "DataSourceName", "SampleData", "DataSourceDescription", "OLAP server stand-in", "URL", url,
					"DataSourceInfo", "SampleData", "ProviderName", "olapserver stand-in", "ProviderType", "MDP",
					"AuthenticationMode", "Unauthenticated"));
			break;
		case "DBSCHEMA_CATALOGS":
			rows.add(row(null, "CATALOG_NAME", c.catalog, "DESCRIPTION", c.description));
			break;
		case "MDSCHEMA_CUBES":
			rows.add(row(c, "CUBE_TYPE", "CUBE", "CUBE_CAPTION", c.name, "DESCRIPTION", c.name));
			break;
		// Both request types give the same rows, so every dimension here has exactly one hierarchy
		// sharing its name. A real OLAP server can expose several hierarchies under one dimension.
		case "MDSCHEMA_DIMENSIONS": case "MDSCHEMA_HIERARCHIES":
			for (Hier h : c.hiers)
				rows.add(row(c, "DIMENSION_NAME", h.name, "DIMENSION_UNIQUE_NAME", h.uname, "DIMENSION_CAPTION", h.name,
						"DIMENSION_ORDINAL", "" + h.index, "DIMENSION_TYPE", "" + h.dimType, "DIMENSION_CARDINALITY",
						"" + h.members.size(), "DEFAULT_HIERARCHY", h.uname, "HIERARCHY_NAME", h.name, "HIERARCHY_UNIQUE_NAME",
						h.uname, "HIERARCHY_CAPTION", h.name, "HIERARCHY_CARDINALITY", "" + h.members.size(), "DEFAULT_MEMBER",
						h.defaultMember().uname, "ALL_MEMBER", h.all == null ? null : h.all.uname, "HIERARCHY_ORDINAL",
						"" + h.index, "HIERARCHY_ORIGIN", "1", "HIERARCHY_DISPLAY_FOLDER", ""));
			break;
		case "MDSCHEMA_LEVELS":
			for (Hier h : c.hiers)
				for (Level l : h.levels)
					rows.add(row(c, "DIMENSION_UNIQUE_NAME", h.uname, "HIERARCHY_UNIQUE_NAME", h.uname, "LEVEL_NAME", l.name,
							"LEVEL_UNIQUE_NAME", l.uname, "LEVEL_CAPTION", l.name, "LEVEL_NUMBER", "" + l.depth,
							"LEVEL_CARDINALITY", "" + l.members.size(), "LEVEL_TYPE", l.name.equals("(All)") ? "1" : "0"));
			break;
		case "MDSCHEMA_MEASURES":
			// Every measure is reported with the same fixed aggregator and data type, whatever the
			// cube file defines for it.
			for (Member m : c.hiers.get(0).members)
				rows.add(row(c, "MEASURE_NAME", m.name, "MEASURE_UNIQUE_NAME", m.uname, "MEASURE_CAPTION", m.caption,
						"MEASURE_AGGREGATOR", "1", "DATA_TYPE", "5", "DEFAULT_FORMAT_STRING", m.format));
			break;
		case "MDSCHEMA_PROPERTIES":
			for (Hier h : c.hiers)
				for (Level l : h.levels)
					for (String p : l.props)
						rows.add(row(c, "DIMENSION_UNIQUE_NAME", h.uname, "HIERARCHY_UNIQUE_NAME", h.uname,
								"LEVEL_UNIQUE_NAME", l.uname, "PROPERTY_NAME", p, "PROPERTY_CAPTION", p, "PROPERTY_TYPE", "1",
								"DATA_TYPE", "130"));
			break;
		case "MDSCHEMA_MEMBERS":
			String op = restrictions.remove("TREE_OP");
			String uname = op == null ? null : restrictions.remove("MEMBER_UNIQUE_NAME");
			for (Hier h : c.hiers)
				for (Member m : h.members) {
					if (uname != null && m.uname.equalsIgnoreCase(uname))
						tree = treeOp(m, Integer.parseInt(op));
					Map<String, String> r = row(c, "DIMENSION_UNIQUE_NAME", h.uname, "HIERARCHY_UNIQUE_NAME", h.uname,
							"LEVEL_UNIQUE_NAME", m.level.uname, "LEVEL_NUMBER", "" + m.level.depth, "MEMBER_ORDINAL",
							"" + m.ordinal, "MEMBER_NAME", m.name, "MEMBER_UNIQUE_NAME", m.uname, "MEMBER_TYPE", "" + m.type(),
							"MEMBER_CAPTION", m.caption, "CHILDREN_CARDINALITY", "" + m.children.size(), "PARENT_LEVEL",
							m.parent == null ? "0" : "" + m.parent.level.depth, "PARENT_UNIQUE_NAME",
							m.parent == null ? null : m.parent.uname, "PARENT_COUNT", m.parent == null ? "0" : "1", "DEPTH",
							"" + m.level.depth);
					r.putAll(m.props);
					r.put("", m.uname);
					rows.add(r);
				}
			if (uname != null && tree == null)
				rows.clear();
			break;
		default:
			if (!type.toUpperCase().endsWith("VARIABLES"))
				throw new Mdx.Fault("Unknown Discover request type: " + type);
		}
		// The rowset root holds only row elements. XMLA Discover responses put an XSD schema
		// describing the row columns ahead of the rows.
		StringBuilder b = new StringBuilder("<DiscoverResponse xmlns=\"urn:schemas-microsoft-com:xml-analysis\"><return><root xmlns=\"")
				.append(ROWSET).append("\">");
		next: for (Map<String, String> r : rows) {
			for (Map.Entry<String, String> e : restrictions.entrySet())
				if (r.containsKey(e.getKey()) && !e.getValue().equalsIgnoreCase(r.get(e.getKey())))
					continue next;
			String key = r.remove("");
			if (tree != null && !tree.contains(key))
				continue;
			b.append("<row>");
			for (Map.Entry<String, String> e : r.entrySet())
				if (e.getValue() != null)
					b.append('<').append(e.getKey()).append('>').append(Mdx.esc(e.getValue())).append("</").append(e.getKey())
							.append('>');
			b.append("</row>");
		}
		return b.append("</root></return></DiscoverResponse>").toString();
	}

	/** Members related to m by the XMLA TREE_OP bits: children 1, siblings 2, parent 4, self 8, descendants 16, ancestors 32. */
	private static Set<String> treeOp(Member m, int op) {
		Set<Member> r = new LinkedHashSet<Member>();
		if ((op & 1) != 0)
			r.addAll(m.children);
		if ((op & 2) != 0)
			for (Member s : m.parent != null ? m.parent.children : m.level.members)
				if (s != m)
					r.add(s);
		if ((op & 4) != 0 && m.parent != null)
			r.add(m.parent);
		if ((op & 8) != 0)
			r.add(m);
		if ((op & 16) != 0)
			for (Member d : m.hier.members)
				if (d != m && m.isAncestorOrSelf(d))
					r.add(d);
		if ((op & 32) != 0)
			for (Member a = m.parent; a != null; a = a.parent)
				r.add(a);
		Set<String> names = new LinkedHashSet<String>();
		for (Member x : r)
			names.add(x.uname);
		return names;
	}

	private static Map<String, String> row(Cube c, String... kv) {
		Map<String, String> r = new LinkedHashMap<String, String>();
		if (c != null) {
			r.put("CATALOG_NAME", c.catalog);
			r.put("CUBE_NAME", c.name);
		}
		for (int i = 0; i < kv.length; i += 2)
			r.put(kv[i], kv[i + 1]);
		return r;
	}
}
