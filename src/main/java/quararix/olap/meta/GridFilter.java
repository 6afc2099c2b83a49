package quararix.olap.meta;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A filter set on a column of the grid: the column is named by the unique names of its members
 * (one per hierarchy on the columns). operator1 is a comparison (EQUAL, NOTEQUAL, GREATERTHAN,
 * GREATEREQUAL, LESSTHAN, LESSEQUAL) or TOPN/BOTTOMN; a second comparison is joined by groupType
 * (AND or OR). Kept in the report status as a GridFilter element.
 */
public class GridFilter {
	private String[] memberPath;

	private String operator1;

	private String value1;

	private String operator2;

	private String value2;

	private String groupType;

	public GridFilter() {
	}

	/**
	 * Reads the element toXmlNode writes.
	 */
	public GridFilter(Element node) {
		List<String> path = MetaXml.path(node);
		// One entry per hierarchy on the columns, kept in their order; an element with no path
		// gives an empty array.
		memberPath = path.toArray(new String[path.size()]);
		operator1 = MetaXml.attr(node, "operator1");
		value1 = MetaXml.attr(node, "value1");
		operator2 = MetaXml.attr(node, "operator2");
		value2 = MetaXml.attr(node, "value2");
		groupType = MetaXml.attr(node, "groupType");
	}

	/**
	 * A GridFilter element made in the parent's document; the caller appends it.
	 */
	public Element toXmlNode(Element parent) {
		Element node = parent.getOwnerDocument().createElement("GridFilter");
		MetaXml.setAttr(node, "operator1", operator1);
		MetaXml.setAttr(node, "value1", value1);
		MetaXml.setAttr(node, "operator2", operator2);
		MetaXml.setAttr(node, "value2", value2);
		MetaXml.setAttr(node, "groupType", groupType);
		// A null path is passed on as null. A set array is wrapped by Arrays.asList, not copied,
		// before writing.
		MetaXml.setPath(node, memberPath == null ? null : Arrays.asList(memberPath));
		return node;
	}

	public String[] getMemberPath() {
		return memberPath;
	}

	/**
	 * Keeps the caller's array, so later changes to that array change this filter.
	 */
	public void setMemberPath(String[] memberPath) {
		this.memberPath = memberPath;
	}

	public String getOperator1() {
		return operator1;
	}

	public void setOperator1(String operator1) {
		this.operator1 = operator1;
	}

	public String getValue1() {
		return value1;
	}

	public void setValue1(String value1) {
		this.value1 = value1;
	}

	public String getOperator2() {
		return operator2;
	}

	public void setOperator2(String operator2) {
		this.operator2 = operator2;
	}

	public String getValue2() {
		return value2;
	}

	public void setValue2(String value2) {
		this.value2 = value2;
	}

	public String getGroupType() {
		return groupType;
	}

	public void setGroupType(String groupType) {
		this.groupType = groupType;
	}
}
