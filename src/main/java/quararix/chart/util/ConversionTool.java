package quararix.chart.util;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * Turns the XML chart definitions of older exports into the JSON the chart module keeps.
 */
public class ConversionTool {

	private ConversionTool() {
	}

	/**
	 * "AP" converts a chart define: attributes and child elements of the root become keys, an
	 * element with only text becomes a string, repeated elements become an array. "APEX" converts
	 * the external define the same way and keeps it as text under "olapChartExtendDefine". Empty
	 * XML gives null.
	 */
	public static JSONObject convert(String xml, String type) {
		// XML holding only whitespace also counts as empty.
		if (StringUtil.isNullOrEmpty(xml) || xml.trim().length() == 0) {
			return null;
		}
		// Only the content of the root becomes keys; the root's tag name is dropped.
		JSONObject json = toJSON(XmlUtility.parse(xml).getDocumentElement());
		if ("APEX".equals(type)) {
			JSONObject ext = new JSONObject();
			// Kept as a string, not as a nested object.
			ext.put("olapChartExtendDefine", json.toString());
			return ext;
		}
		return json;
	}

	/**
	 * Attributes go in first, so a child element with an attribute's name turns that key into an
	 * array. For example, <a x="1"><x>2</x></a> gives {"x":["1","2"]}.
	 */
	private static JSONObject toJSON(Element element) {
		JSONObject json = new JSONObject();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			json.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			// Text, comments and whitespace between elements are skipped, so text mixed in among
			// child elements is lost.
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element child = (Element) node;
			Object value = isText(child) ? (Object) XmlUtility.getTextContent(child) : toJSON(child);
			String key = child.getTagName();
			if (!json.has(key)) {
				json.put(key, value);
			} else {
				Object old = json.get(key);
				// <p><s>1</s><s>2</s><s>3</s></p> gives {"s":["1","2","3"]}, while a single <s>
				// stays a plain value.
				JSONArray array = old instanceof JSONArray ? (JSONArray) old : new JSONArray();
				if (!(old instanceof JSONArray)) {
					array.put(old);
				}
				array.put(value);
				json.put(key, array);
			}
		}
		return json;
	}

	/**
	 * An element with attributes or child elements becomes an object. An empty element also counts
	 * as text.
	 */
	private static boolean isText(Element element) {
		if (element.getAttributes().getLength() > 0) {
			return false;
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return false;
			}
		}
		return true;
	}
}
