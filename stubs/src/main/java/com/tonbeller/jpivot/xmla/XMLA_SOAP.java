// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.model.OlapItem;

/**
 * XMLA client: Discover and Execute as SOAP 1.1 POSTs to the data source URL. Each call holds a
 * connection of the pool (when one is set and the data source id is known). A refused connection,
 * an HTTP error or a SOAP fault becomes an OlapException.
 */
public class XMLA_SOAP {
	static final String XMLA_NS = "urn:schemas-microsoft-com:xml-analysis";
	static final String ROWSET_NS = "urn:schemas-microsoft-com:xml-analysis:rowset";
	static final String MDDATASET_NS = "urn:schemas-microsoft-com:xml-analysis:mddataset";

	/** Whether the SOAPAction header value is put in double quotes. */
	public static boolean quoteSoapAction = true;
	private static XMLA_ConnectionPool connectionPool;

	private final String uri;
	private final String user;
	private final String password;
	private final String dataSource;
	private final String dsType;
	private String dsId;

	public XMLA_SOAP(String uri, String user, String password, String dataSource, boolean discover, String dsType,
			Locale locale) {
		this.uri = uri;
		this.user = user;
		this.password = password;
		this.dataSource = dataSource;
		this.dsType = dsType;
	}

	public static void setConnectionPool(XMLA_ConnectionPool pool) {
		connectionPool = pool;
	}

	public static XMLA_ConnectionPool getConnectionPool() {
		return connectionPool;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}

	public String getDsType() {
		return dsType;
	}

	public List<String> discoverDSList() throws OlapException {
		List<String> names = new ArrayList<String>();
		for (OlapItem item : discover("DISCOVER_DATASOURCES", null, restrictions(), "DataSourceName", null, null))
			names.add(item.getName());
		return names;
	}

	public List<OlapItem> discoverCat() throws OlapException {
		return discover("DBSCHEMA_CATALOGS", null, restrictions(), "CATALOG_NAME", null, null);
	}

	public List<OlapItem> discoverCube(String catalog) throws OlapException {
		return discover("MDSCHEMA_CUBES", catalog, restrictions("CATALOG_NAME", catalog), "CUBE_NAME", "CUBE_CAPTION",
				null);
	}

	public List<OlapItem> discoverDim(String catalog, String cube) throws OlapException {
		return discover("MDSCHEMA_DIMENSIONS", catalog, restrictions("CATALOG_NAME", catalog, "CUBE_NAME", cube),
				"DIMENSION_NAME", "DIMENSION_CAPTION", "DIMENSION_UNIQUE_NAME");
	}

	/** All hierarchies of the cube when the dimension unique name is null. */
	public List<OlapItem> discoverHier(String catalog, String cube, String dimension) throws OlapException {
		return discover("MDSCHEMA_HIERARCHIES", catalog,
				restrictions("CATALOG_NAME", catalog, "CUBE_NAME", cube, "DIMENSION_UNIQUE_NAME", dimension),
				"HIERARCHY_NAME", "HIERARCHY_CAPTION", "HIERARCHY_UNIQUE_NAME");
	}

	public List<OlapItem> discoverLev(String catalog, String cube, String dimension, String hierarchy)
			throws OlapException {
		return discover("MDSCHEMA_LEVELS", catalog, restrictions("CATALOG_NAME", catalog, "CUBE_NAME", cube,
				"DIMENSION_UNIQUE_NAME", dimension, "HIERARCHY_UNIQUE_NAME", hierarchy), "LEVEL_NAME", "LEVEL_CAPTION",
				"LEVEL_UNIQUE_NAME");
	}

	/** The member properties of a level. */
	public List<OlapItem> discoverProp(String catalog, String cube, String dimension, String hierarchy, String level)
			throws OlapException {
		return discover("MDSCHEMA_PROPERTIES", catalog,
				restrictions("CATALOG_NAME", catalog, "CUBE_NAME", cube, "DIMENSION_UNIQUE_NAME", dimension,
						"HIERARCHY_UNIQUE_NAME", hierarchy, "LEVEL_UNIQUE_NAME", level, "PROPERTY_TYPE", "1"),
				"PROPERTY_NAME", "PROPERTY_CAPTION", null);
	}

	/** The members of a level. */
	public List<OlapItem> discoverMem(String catalog, String cube, String dimension, String hierarchy, String level)
			throws OlapException {
		return discover("MDSCHEMA_MEMBERS", catalog,
				restrictions("CATALOG_NAME", catalog, "CUBE_NAME", cube, "DIMENSION_UNIQUE_NAME", dimension,
						"HIERARCHY_UNIQUE_NAME", hierarchy, "LEVEL_UNIQUE_NAME", level),
				"MEMBER_NAME", "MEMBER_CAPTION", "MEMBER_UNIQUE_NAME");
	}

	/**
	 * Members related to one member: treeOp 8 the member itself, 1 its children, 4 its parent, 2
	 * its siblings (the XMLA TREE_OP values).
	 */
	public List<OlapItem> discoverMemTree(String catalog, String cube, String memberUName, int treeOp)
			throws OlapException {
		return discover("MDSCHEMA_MEMBERS", catalog, restrictions("CATALOG_NAME", catalog, "CUBE_NAME", cube,
				"MEMBER_UNIQUE_NAME", memberUName, "TREE_OP", Integer.toString(treeOp)), "MEMBER_NAME", "MEMBER_CAPTION",
				"MEMBER_UNIQUE_NAME");
	}

	/** The variables of an SAP cube. */
	public List<OlapItem> discoverVariables(String catalog, String cube) throws OlapException {
		return discover("SAP_VARIABLES", catalog, restrictions("CATALOG_NAME", catalog, "CUBE_NAME", cube),
				"VARIABLE_NAME", "VARIABLE_CAPTION", "VARIABLE_UID");
	}

	/** Runs the MDX and returns the root element of the MDDataSet answer. */
	public Element execute(String catalog, String mdx) throws OlapException {
		StringBuilder body = new StringBuilder("<Execute xmlns=\"").append(XMLA_NS).append("\"><Command><Statement>");
		body.append(escape(mdx)).append("</Statement></Command>");
		body.append(properties(catalog, "Multidimensional")).append("</Execute>");
		Document doc = call("Execute", body.toString());
		NodeList roots = doc.getElementsByTagNameNS(MDDATASET_NS, "root");
		if (roots.getLength() == 0)
			roots = doc.getElementsByTagNameNS("*", "root");
		if (roots.getLength() == 0)
			throw new OlapException("No MDDataSet in the answer to: " + mdx);
		return (Element) roots.item(0);
	}

	private static Map<String, String> restrictions(String... pairs) {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			if (pairs[i + 1] != null && pairs[i + 1].length() > 0)
				m.put(pairs[i], pairs[i + 1]);
		return m;
	}

	private List<OlapItem> discover(String requestType, String catalog, Map<String, String> restrictions,
			String nameColumn, String captionColumn, String uniqueNameColumn) throws OlapException {
		StringBuilder body = new StringBuilder("<Discover xmlns=\"").append(XMLA_NS).append("\"><RequestType>");
		body.append(requestType).append("</RequestType><Restrictions><RestrictionList>");
		for (Map.Entry<String, String> e : restrictions.entrySet())
			body.append('<').append(e.getKey()).append('>').append(escape(e.getValue())).append("</").append(e.getKey())
					.append('>');
		body.append("</RestrictionList></Restrictions>").append(properties(catalog, "Tabular")).append("</Discover>");
		Document doc = call("Discover", body.toString());
		List<OlapItem> items = new ArrayList<OlapItem>();
		NodeList rows = doc.getElementsByTagNameNS(ROWSET_NS, "row");
		for (int i = 0; i < rows.getLength(); i++) {
			XMLA_OlapItem item = new XMLA_OlapItem(nameColumn, captionColumn, uniqueNameColumn);
			for (Node c = rows.item(i).getFirstChild(); c != null; c = c.getNextSibling())
				if (c instanceof Element)
					item.getProperties().put(c.getLocalName(), c.getTextContent());
			items.add(item);
		}
		return items;
	}

	private String properties(String catalog, String format) {
		StringBuilder sb = new StringBuilder("<Properties><PropertyList>");
		if (dataSource != null && dataSource.length() > 0)
			sb.append("<DataSourceInfo>").append(escape(dataSource)).append("</DataSourceInfo>");
		if (catalog != null && catalog.length() > 0)
			sb.append("<Catalog>").append(escape(catalog)).append("</Catalog>");
		sb.append("<Format>").append(format).append("</Format>");
		if ("Multidimensional".equals(format))
			sb.append("<AxisFormat>TupleFormat</AxisFormat>");
		return sb.append("</PropertyList></Properties>").toString();
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private Document call(String method, String body) throws OlapException {
		XMLA_ConnectionPool pool = connectionPool;
		Object connection = pool != null && dsId != null ? pool.getConnection(dsId) : null;
		try {
			String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
					+ "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
					+ body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
			HttpURLConnection con = (HttpURLConnection) new URL(uri).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			String action = XMLA_NS + ":" + method;
			con.setRequestProperty("SOAPAction", quoteSoapAction ? "\"" + action + "\"" : action);
			if (user != null && user.length() > 0) {
				String auth = user + ":" + (password == null ? "" : password);
				con.setRequestProperty("Authorization",
						"Basic " + Base64.getEncoder().encodeToString(auth.getBytes(StandardCharsets.UTF_8)));
			}
			try (OutputStream out = con.getOutputStream()) {
				out.write(envelope.getBytes(StandardCharsets.UTF_8));
			}
			int status = con.getResponseCode();
			InputStream in = status >= 400 ? con.getErrorStream() : con.getInputStream();
			byte[] answer = in == null ? new byte[0] : readAll(in);
			Document doc = null;
			if (answer.length > 0) {
				DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
				f.setNamespaceAware(true);
				doc = f.newDocumentBuilder().parse(new java.io.ByteArrayInputStream(answer));
				NodeList faults = doc.getElementsByTagNameNS("*", "Fault");
				if (faults.getLength() > 0) {
					NodeList fs = ((Element) faults.item(0)).getElementsByTagName("faultstring");
					String msg = fs.getLength() > 0 ? fs.item(0).getTextContent() : faults.item(0).getTextContent();
					throw new OlapException("XMLA " + method + " failed: " + msg.trim());
				}
			}
			if (status >= 400 || doc == null)
				throw new OlapException("XMLA " + method + " failed: HTTP " + status + " from " + uri);
			return doc;
		} catch (OlapException e) {
			throw e;
		} catch (Exception e) {
			throw new OlapException("XMLA " + method + " to " + uri + " failed: " + e, e);
		} finally {
			if (connection != null)
				pool.closeConnection(dsId, connection);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream is = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = is.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}
}
