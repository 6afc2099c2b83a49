/*
 * Runs the XMLA model against an in-process fake HTTP server. It checks that the model sends
 * hierarchized MDX in multidimensional tuple format, reads members and cells from the reply, and
 * turns a SOAP fault into an OlapException.
 */
package com.tonbeller.jpivot.xmla;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.tonbeller.jpivot.olap.model.OlapException;

public class XMLAModelTest {
	/**
	 * Unlike a real XMLA server, this fake picks the rowset by a substring of the request, ignores
	 * every restriction and returns one fixed row.
	 */
	private static String rows(String request) {
		String r;
		if (request.contains("MDSCHEMA_DIMENSIONS"))
			r = "<DIMENSION_NAME>Time</DIMENSION_NAME><DIMENSION_UNIQUE_NAME>[Time]</DIMENSION_UNIQUE_NAME><DIMENSION_TYPE>1</DIMENSION_TYPE>";
		else if (request.contains("MDSCHEMA_HIERARCHIES"))
			r = "<DIMENSION_UNIQUE_NAME>[Time]</DIMENSION_UNIQUE_NAME><HIERARCHY_UNIQUE_NAME>[Time]</HIERARCHY_UNIQUE_NAME><HIERARCHY_CAPTION>Time</HIERARCHY_CAPTION>";
		else if (request.contains("MDSCHEMA_LEVELS"))
			r = "<HIERARCHY_UNIQUE_NAME>[Time]</HIERARCHY_UNIQUE_NAME><LEVEL_UNIQUE_NAME>[Time].[Year]</LEVEL_UNIQUE_NAME><LEVEL_NUMBER>1</LEVEL_NUMBER>";
		else
			r = "<MEMBER_UNIQUE_NAME>[Time].[1997]</MEMBER_UNIQUE_NAME><MEMBER_CAPTION>1997</MEMBER_CAPTION><LEVEL_UNIQUE_NAME>[Time].[Year]</LEVEL_UNIQUE_NAME>";
		return "<row>" + r + "</row>";
	}

	@Test
	public void executesBuiltMdxAndReadsMDDataSet() throws Exception {
		List<String> requests = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/xmla", ex -> {
			String req = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			requests.add(req);
			String body;
			if (req.contains("Bad"))
				body = "<SOAP-ENV:Fault><faultcode>x</faultcode><faultstring>Unknown cube Bad</faultstring></SOAP-ENV:Fault>";
			else if (req.contains("<Execute"))
				body = "<root xmlns=\"urn:schemas-microsoft-com:xml-analysis:mddataset\"><Axes><Axis name=\"Axis0\"><Tuples><Tuple>"
						+ "<Member Hierarchy=\"[Time]\"><UName>[Time].[1997]</UName><Caption>1997</Caption><LName>[Time].[Year]</LName>"
						+ "<LNum>1</LNum><DisplayInfo>4</DisplayInfo></Member></Tuple></Tuples></Axis></Axes><CellData>"
						+ "<Cell CellOrdinal=\"0\"><Value xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:type=\"xsd:double\">12.5</Value>"
						+ "<FmtValue>12.50</FmtValue></Cell></CellData></root>";
			else
				body = "<root xmlns=\"urn:schemas-microsoft-com:xml-analysis:rowset\">" + rows(req) + "</root>";
			byte[] out = ("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
					+ body + "</SOAP-ENV:Body></SOAP-ENV:Envelope>").getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(req.contains("Bad") ? 500 : 200, out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
		try {
			XMLA_Model m = new XMLA_Model();
			m.setUri("http://127.0.0.1:" + server.getAddress().getPort() + "/xmla");
			m.setCatalog("FoodMart");
			m.setMdxQuery("select {[Time].[1997]} on columns from [Sales]");
			m.initialize();
			m.getQueryAdapter().getQuaxes()[0].setUsedHierarchize(true);
			m.getQueryAdapter().setUseQuax(true);
			XMLA_Result r = m.getResult();
			String exec = requests.get(requests.size() - 1);
			assertTrue(exec, exec.contains("<Statement>SELECT Hierarchize({[Time].[1997]}) ON COLUMNS FROM [Sales]</Statement>")
					&& exec.contains("<Format>Multidimensional</Format><AxisFormat>TupleFormat</AxisFormat>"));
			XMLA_Member member = (XMLA_Member) r.getAxes()[0].getPositions().get(0).getMembers()[0];
			assertEquals("[Time].[Year]", member.getLevel().getUniqueName());
			assertEquals(12.5, r.getCells().get(0).getValue());
			assertEquals("12.50", r.getCells().get(0).getFormattedValue());
			try {
				m.setUserMdx("select from [Bad]");
				m.getResult();
				fail();
			} catch (OlapException e) {
				assertTrue(e.getMessage().contains("Unknown cube Bad"));
			}
		} finally {
			server.stop(0);
		}
	}
}
