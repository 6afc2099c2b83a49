package quararix.util;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.AttributesImpl;

/**
 * DOM helpers: parse and save XML text, child elements and text content, SAX attributes, and
 * loading a bean's properties from an element.
 */
public class XmlUtility {

	public static Document newDocument() {
		try {
			// Parser configuration failures are rethrown unchecked, so callers need no try block.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static Document parse(String xml) {
		try {
			// Read from characters, so any encoding named in the XML declaration is ignored.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			// Malformed XML and a null text both come out as IllegalArgumentException.
			throw new IllegalArgumentException("Invalid XML", e);
		}
	}

	public static String save(Node node) {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The result is a String, so this only names UTF-8 in the written declaration. No
			// bytes are encoded here.
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The first child element with the tag name, or null.
	 */
	public static Element getChildElementByTagName(Element parent, String tagName) {
		NodeList children = parent.getChildNodes();
		// Only direct children are searched, unlike getElementsByTagName, which searches all
		// descendants.
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// getNodeName includes any prefix, so "x:item" does not match "item".
			if (child instanceof Element && tagName.equals(child.getNodeName()))
				return (Element) child;
		}
		return null;
	}

	public static String getTextContent(Node node) {
		return node.getTextContent();
	}

	public static void setTextContent(Node node, String text) {
		node.setTextContent(text);
	}

	/**
	 * Adds a CDATA attribute holding the value's text, or replaces the value of one already there
	 * (an exporter's own "type" over the catalog type); a null value is left out.
	 */
	public static void addAttribute(AttributesImpl attrs, String name, Object value) {
		int index = attrs.getIndex(name);
		// An existing attribute keeps its position and gets the new text. A null value leaves an
		// existing attribute untouched as well.
		if (value != null && index >= 0)
			attrs.setValue(index, value.toString());
		else if (value != null)
			attrs.addAttribute("", "", name, "CDATA", value.toString());
	}

	/**
	 * Sets each bean property of the object named by an attribute or child element of the element
	 * to that attribute's or element's text.
	 */
	public static void loadObject(Element element, Object object) {
		try {
			BeanInfo info = Introspector.getBeanInfo(object.getClass());
			for (PropertyDescriptor property : info.getPropertyDescriptors()) {
				// Read-only properties are skipped, among them "class" from getClass.
				if (property.getWriteMethod() == null)
					continue;
				String text = null;
				// hasAttribute is checked first because getAttribute gives "" for a missing
				// attribute.
				if (element.hasAttribute(property.getName()))
					text = element.getAttribute(property.getName());
				// A child element wins over an attribute of the same name. Its text is trimmed,
				// the attribute's is not.
				Element child = getChildElementByTagName(element, property.getName());
				if (child != null)
					text = child.getTextContent().trim();
				if (text != null)
					property.getWriteMethod().invoke(object, convert(text, property.getPropertyType()));
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot load " + object.getClass().getName(), e);
		}
	}

	private static Object convert(String text, Class<?> type) {
		if (type == int.class || type == Integer.class)
			return Integer.valueOf(text);
		if (type == long.class || type == Long.class)
			return Long.valueOf(text);
		if (type == boolean.class || type == Boolean.class)
			return Boolean.valueOf(text);
		if (type == double.class || type == Double.class)
			return Double.valueOf(text);
		// Any other type gets the text itself, so the setter must accept a String.
		return text;
	}
}
