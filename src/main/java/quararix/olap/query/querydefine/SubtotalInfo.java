/*
 * Holds one subtotal's settings and moves them to and from one XML element. The Element
 * constructor reads each attribute back into a field, and toXmlNode writes each non-empty field as
 * an attribute. Both go through the same attribute constants, so reading depends on them matching
 * what was written.
 */
package quararix.olap.query.querydefine;

import org.w3c.dom.Element;

import quararix.olap.util.AggregationType;
import quararix.util.StringUtil;

/**
 * A subtotal the user adds on a hierarchy: a calculated member aggregating the hierarchy's members
 * on the axis with calculateType. Saved in the report status as one SubTotalInfo element.
 */
public class SubtotalInfo {
	/**
	 * Element and attribute names of the saved form; if one changes, the constructor no longer
	 * finds attributes in elements written before.
	 */
	private static final String ELEMENT_SUBTOTALINFO = "SubTotalInfo";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_HIERUNIQUENAME = "hierUniqueName";
	private static final String ATTRIBUTE_HIERTEXT = "hierText";
	private static final String ATTRIBUTE_DIMENSIONNAME = "dimensionName";
	private static final String ATTRIBUTE_CALCULATETYPE = "calculateType";
	private static final String ATTRIBUTE_SOLVEORDER = "solveOrder";
	private static final String ATTRIBUTE_DATATYPE = "dataType";
	private static final String ATTRIBUTE_FORMATTYPE = "formatType";

	private String name;
	private String hierUniqueName;
	private String hierText;
	private String dimensionName;
	/**
	 * Saved as the enum constant's name, so the XML holds for example "AVG".
	 */
	private AggregationType calculateType;
	/**
	 * Kept as text, not a number; the constructor stores whatever the attribute holds.
	 */
	private String solveOrder;
	private String dataType;
	private String formatType;

	public SubtotalInfo() {
	}

	/**
	 * Reads an element written by toXmlNode; a missing calculation type reads as SUM.
	 */
	public SubtotalInfo(Element node) {
		// DOM getAttribute gives an empty string rather than null for an absent attribute, so
		// missing fields read back as empty.
		name = node.getAttribute(ATTRIBUTE_NAME);
		hierUniqueName = node.getAttribute(ATTRIBUTE_HIERUNIQUENAME);
		hierText = node.getAttribute(ATTRIBUTE_HIERTEXT);
		dimensionName = node.getAttribute(ATTRIBUTE_DIMENSIONNAME);
		String type = node.getAttribute(ATTRIBUTE_CALCULATETYPE);
		// valueOf is case-sensitive and throws IllegalArgumentException on an unknown name, so
		// "sum" fails while "SUM" reads as SUM.
		calculateType = StringUtil.isNullOrEmpty(type) ? AggregationType.SUM : AggregationType.valueOf(type);
		solveOrder = node.getAttribute(ATTRIBUTE_SOLVEORDER);
		dataType = node.getAttribute(ATTRIBUTE_DATATYPE);
		formatType = node.getAttribute(ATTRIBUTE_FORMATTYPE);
	}

	/**
	 * Creates the element in parent's document; the caller appends it.
	 */
	public Element toXmlNode(Element parent) {
		// The element is made in the parent's own document so the caller can append it there
		// without a wrong-document error.
		Element node = parent.getOwnerDocument().createElement(ELEMENT_SUBTOTALINFO);
		setAttr(node, ATTRIBUTE_NAME, name);
		setAttr(node, ATTRIBUTE_HIERUNIQUENAME, hierUniqueName);
		setAttr(node, ATTRIBUTE_HIERTEXT, hierText);
		setAttr(node, ATTRIBUTE_DIMENSIONNAME, dimensionName);
		// A null type writes no attribute, which the constructor reads back as SUM, so null and
		// SUM save alike.
		setAttr(node, ATTRIBUTE_CALCULATETYPE, calculateType == null ? null : calculateType.name());
		setAttr(node, ATTRIBUTE_SOLVEORDER, solveOrder);
		setAttr(node, ATTRIBUTE_DATATYPE, dataType);
		setAttr(node, ATTRIBUTE_FORMATTYPE, formatType);
		return node;
	}

	/**
	 * Skips null and empty values, so an empty field and a null one produce the same element.
	 */
	private void setAttr(Element node, String attrName, String value) {
		if (!StringUtil.isNullOrEmpty(value)) {
			node.setAttribute(attrName, value);
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHierUniqueName() {
		return hierUniqueName;
	}

	public void setHierUniqueName(String hierUniqueName) {
		this.hierUniqueName = hierUniqueName;
	}

	public String getHierText() {
		return hierText;
	}

	public void setHierText(String hierText) {
		this.hierText = hierText;
	}

	public String getDimensionName() {
		return dimensionName;
	}

	public void setDimensionName(String dimensionName) {
		this.dimensionName = dimensionName;
	}

	public AggregationType getCalculateType() {
		return calculateType;
	}

	public void setCalculateType(AggregationType calculateType) {
		this.calculateType = calculateType;
	}

	public String getSolveOrder() {
		return solveOrder;
	}

	public void setSolveOrder(String solveOrder) {
		this.solveOrder = solveOrder;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getFormatType() {
		return formatType;
	}

	public void setFormatType(String formatType) {
		this.formatType = formatType;
	}
}
