package quararix.olap.meta;

import org.w3c.dom.Element;

/**
 * A member property shown beside the members of a hierarchy in the grid: the hierarchy id, the
 * level the property belongs to and the property name. Kept in the report status as a
 * MemberPropertySetting element.
 */
public class MemberPropertySetting {
	private String hierId;

	private String levelName;

	private String propName;

	public MemberPropertySetting() {
	}

	/**
	 * Reads the element toXmlNode writes.
	 */
	public MemberPropertySetting(Element node) {
		// An attribute missing from the element reads back as null. This matches toXmlNode, which
		// leaves null fields out instead of writing empty values.
		hierId = MetaXml.attr(node, "hierId");
		levelName = MetaXml.attr(node, "levelName");
		propName = MetaXml.attr(node, "propName");
	}

	/**
	 * A MemberPropertySetting element made in the parent's document; the caller appends it.
	 */
	public Element toXmlNode(Element parent) {
		// The element is created through the parent's owner document so it can be appended to
		// parent; DOM rejects a node made by another document.
		Element node = parent.getOwnerDocument().createElement("MemberPropertySetting");
		MetaXml.setAttr(node, "hierId", hierId);
		MetaXml.setAttr(node, "levelName", levelName);
		MetaXml.setAttr(node, "propName", propName);
		return node;
	}

	public String getHierId() {
		return hierId;
	}

	public void setHierId(String hierId) {
		this.hierId = hierId;
	}

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		this.levelName = levelName;
	}

	public String getPropName() {
		return propName;
	}

	public void setPropName(String propName) {
		this.propName = propName;
	}
}
