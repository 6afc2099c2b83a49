package olapserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OlapServerTest {
	private static final String NS = "urn:schemas-microsoft-com:xml-analysis";
	private static int port;

	@BeforeClass
	public static void start() throws Exception {
		port = OlapServer.start(0, "data/sales.xml");
	}

	private static String post(String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/xmla").openConnection();
		c.setDoOutput(true);
		try (OutputStream os = c.getOutputStream()) {
			os.write(("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
					+ body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getResponseCode() == 200 ? c.getInputStream() : c.getErrorStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static NodeList select(String xml, String tag) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
				.getElementsByTagNameNS("*", tag);
	}

	private static String execute(String mdx) throws Exception {
		return post("<Execute xmlns=\"" + NS + "\"><Command><Statement>" + mdx.replace("&", "&amp;").replace("<", "&lt;")
				+ "</Statement></Command></Execute>");
	}

	/** Sum of a measure over the fact rows whose members start with the given paths. */
	private static double facts(String measure, String time, String region, String product) throws Exception {
		double sum = 0;
		NodeList rows = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File("data/sales.xml"))
				.getElementsByTagName("Fact");
		for (int i = 0; i < rows.getLength(); i++) {
			Element e = (Element) rows.item(i);
			if (e.getAttribute("Time").startsWith(time) && e.getAttribute("Region").startsWith(region)
					&& e.getAttribute("Product").startsWith(product))
				sum += Double.parseDouble(e.getAttribute(measure));
		}
		return sum;
	}

	@Test
	public void discoverChildren() throws Exception {
		String xml = post("<Discover xmlns=\"" + NS + "\"><RequestType>MDSCHEMA_MEMBERS</RequestType><Restrictions><RestrictionList>"
				+ "<CUBE_NAME>Sales</CUBE_NAME><MEMBER_UNIQUE_NAME>[Time].[2024]</MEMBER_UNIQUE_NAME><TREE_OP>1</TREE_OP>"
				+ "</RestrictionList></Restrictions></Discover>");
		NodeList names = select(xml, "MEMBER_UNIQUE_NAME");
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < names.getLength(); i++)
			list.add(names.item(i).getTextContent());
		assertEquals("[[Time].[2024].[Q1], [Time].[2024].[Q2], [Time].[2024].[Q3], [Time].[2024].[Q4]]", list.toString());
	}

	@Test
	public void executeSumsFacts() throws Exception {
		String xml = execute("WITH MEMBER [Measures].[Price] AS '[Measures].[Amount] / [Measures].[Quantity]' "
				+ "SELECT CrossJoin({[Product].[Drinks], [Product].[Food]}, {[Measures].[Amount], [Measures].[Price]}) ON COLUMNS, "
				+ "{[Region].[East], [Region].[North]} ON ROWS FROM [Sales] WHERE ([Time].[2024])");
		NodeList cells = select(xml, "Cell");
		assertEquals(8, cells.getLength());
		String[] regions = { "East/", "North/" }, products = { "Drinks/", "Food/" };
		for (int i = 0; i < 8; i++) {
			Element cell = (Element) cells.item(i);
			int ordinal = Integer.parseInt(cell.getAttribute("CellOrdinal"));
			String r = regions[ordinal / 4], p = products[ordinal % 4 / 2];
			double amount = facts("Amount", "2024/", r, p);
			double expected = ordinal % 2 == 0 ? amount : amount / facts("Quantity", "2024/", r, p);
			assertEquals(expected, Double.parseDouble(cell.getElementsByTagNameNS("*", "Value").item(0).getTextContent()), 1e-9);
		}
	}

	@Test
	public void unknownFunctionIsFault() throws Exception {
		String xml = execute("SELECT {NoSuchFunction([Time].[2024])} ON COLUMNS FROM [Sales]");
		assertTrue(select(xml, "faultstring").item(0).getTextContent().contains("NoSuchFunction"));
	}
}
