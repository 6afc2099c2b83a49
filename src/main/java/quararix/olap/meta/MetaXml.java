package quararix.olap.meta;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.util.XmlUtility;

/**
 * Attribute and text helpers for the XML forms of the report settings. A null value is left out
 * and reads back as null.
 */
final class MetaXml {
	private MetaXml() {
	}

	static void setAttr(Element node, String name, Object value) {
		// A null value writes no attribute at all, so attr can tell it apart from an empty string.
		if (value != null)
			node.setAttribute(name, value.toString());
	}

	static String attr(Element node, String name) {
		// hasAttribute is checked first because getAttribute gives an empty string for a missing
		// attribute, which would turn null into "".
		return node.hasAttribute(name) ? node.getAttribute(name) : null;
	}

	/** Adds a child holding the text as CDATA, unless the text is null. */
	static void setText(Element node, String name, String text) {
		if (text != null) {
			Element child = node.getOwnerDocument().createElement(name);
			child.appendChild(node.getOwnerDocument().createCDATASection(text));
			node.appendChild(child);
		}
	}

	static String text(Element node, String name) {
		Element child = XmlUtility.getChildElementByTagName(node, name);
		return child == null ? null : XmlUtility.getTextContent(child);
	}

	/** Adds one Member child per member unique name of a path. */
	static void setPath(Element node, List<String> path) {
		if (path != null) {
			for (String member : path) {
				Element child = node.getOwnerDocument().createElement("Member");
				child.appendChild(node.getOwnerDocument().createTextNode(member));
				node.appendChild(child);
			}
		}
	}

	static List<String> path(Element node) {
		// With no Member elements the result is an empty list, never null.
		List<String> path = new ArrayList<String>();
		// getElementsByTagName matches Member elements at any depth, not only direct children, in
		// document order.
		NodeList children = node.getElementsByTagName("Member");
		for (int i = 0; i < children.getLength(); i++)
			path.add(XmlUtility.getTextContent(children.item(i)));
		return path;
	}
}
