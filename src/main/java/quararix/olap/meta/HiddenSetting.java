package quararix.olap.meta;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A row (axis ROW) or column (axis COLUMN) hidden from the grid, named by the unique names of its
 * members, one per hierarchy on that axis. Kept in the report status as a HiddenSetting element.
 */
public class HiddenSetting {
	private String axis;

	/**
	 * Starts empty rather than null for a setting built in code.
	 */
	private List<String> memberPath = new ArrayList<String>();

	public HiddenSetting() {
	}

	/**
	 * Reads the element toXmlNode writes.
	 */
	public HiddenSetting(Element node) {
		// ROW or COLUMN, kept as text; nothing here checks the value.
		axis = MetaXml.attr(node, "axis");
		// Replaced by the list that MetaXml.path reads.
		memberPath = MetaXml.path(node);
	}

	/**
	 * A HiddenSetting element made in the parent's document; the caller appends it.
	 */
	public Element toXmlNode(Element parent) {
		Element node = parent.getOwnerDocument().createElement("HiddenSetting");
		MetaXml.setAttr(node, "axis", axis);
		MetaXml.setPath(node, memberPath);
		return node;
	}

	public String getAxis() {
		return axis;
	}

	public void setAxis(String axis) {
		this.axis = axis;
	}

	public List<String> getMemberPath() {
		return memberPath;
	}

	/**
	 * Keeps the caller's list, so later changes to that list change this setting.
	 */
	public void setMemberPath(List<String> memberPath) {
		this.memberPath = memberPath;
	}
}
