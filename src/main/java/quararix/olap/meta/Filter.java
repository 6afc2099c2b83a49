/*
 * Holds one report filter and converts it to and from a DOM Filter element through MetaXml. Scalar
 * fields go into attributes, and the three defines go into CDATA child elements. A null field is
 * left out on write and reads back as null, so a round trip keeps nulls. The two enums are written
 * with toString and read back with valueOf, so those must agree.
 */
package quararix.olap.meta;

import org.w3c.dom.Element;

import quararix.olap.util.FilterType;
import quararix.olap.util.OperatorType;

/**
 * A report filter. MEMBER filters compare members of a hierarchy by name, ATTRIBUTE filters a
 * member property of a level, MEASUREVALUE filters a measure's value; define1 and define2 hold the
 * operands. A MANUAL filter's define1 is an MDX define. Kept in the report status as a Filter
 * element.
 */
public class Filter {
	private String id;

	private String name;

	private String alias;

	private String desc;

	private FilterType filterType;

	private OperatorType operatorType;

	// Hierarchy id.
	private String hierarchy;

	// Level unique name, for ATTRIBUTE filters.
	private String level;

	private String propertyName;

	private String measureHierarchy;

	// Measure unique name, for MEASUREVALUE filters.
	private String measureName;

	private String measureMemberCaption;

	/**
	 * First operand; its meaning depends on filterType, and for MANUAL it is the whole MDX define.
	 */
	private String define1;

	private String define2;

	private String componentDefine;

	/**
	 * Defaults to true, and a missing enable attribute also reads back as true.
	 */
	private boolean enable = true;

	/**
	 * Leaves every field null and enable true.
	 */
	public Filter() {
	}

	/**
	 * Reads the element toXmlNode writes.
	 */
	public Filter(Element node) {
		id = MetaXml.attr(node, "id");
		name = MetaXml.attr(node, "name");
		alias = MetaXml.attr(node, "alias");
		desc = MetaXml.attr(node, "desc");
		hierarchy = MetaXml.attr(node, "hierarchy");
		level = MetaXml.attr(node, "level");
		propertyName = MetaXml.attr(node, "propertyName");
		measureHierarchy = MetaXml.attr(node, "measureHierarchy");
		measureName = MetaXml.attr(node, "measureName");
		measureMemberCaption = MetaXml.attr(node, "measureMemberCaption");
		// An attribute naming no enum constant makes valueOf throw IllegalArgumentException, which
		// aborts the whole read; only a missing attribute gives null.
		String value = MetaXml.attr(node, "filterType");
		filterType = value == null ? null : FilterType.valueOf(value);
		value = MetaXml.attr(node, "operatorType");
		operatorType = value == null ? null : OperatorType.valueOf(value);
		// Only the exact text "false" disables the filter; "FALSE", an empty value or no attribute
		// all give true.
		enable = !"false".equals(MetaXml.attr(node, "enable"));
		// Each define comes from a child element of that name, and a missing child gives null.
		define1 = MetaXml.text(node, "Define1");
		define2 = MetaXml.text(node, "Define2");
		componentDefine = MetaXml.text(node, "ComponentDefine");
	}

	/**
	 * A Filter element made in the parent's document; the caller appends it.
	 */
	public Element toXmlNode(Element parent) {
		// Created but not attached; parent only supplies the owner document.
		Element node = parent.getOwnerDocument().createElement("Filter");
		MetaXml.setAttr(node, "id", id);
		MetaXml.setAttr(node, "name", name);
		MetaXml.setAttr(node, "alias", alias);
		MetaXml.setAttr(node, "desc", desc);
		MetaXml.setAttr(node, "hierarchy", hierarchy);
		MetaXml.setAttr(node, "level", level);
		MetaXml.setAttr(node, "propertyName", propertyName);
		MetaXml.setAttr(node, "measureHierarchy", measureHierarchy);
		MetaXml.setAttr(node, "measureName", measureName);
		MetaXml.setAttr(node, "measureMemberCaption", measureMemberCaption);
		// Enums are written by toString.
		MetaXml.setAttr(node, "filterType", filterType);
		MetaXml.setAttr(node, "operatorType", operatorType);
		// Always written, because the boxed Boolean is never null, so the element carries "true"
		// or "false".
		MetaXml.setAttr(node, "enable", Boolean.valueOf(enable));
		// Added after all the attributes; an empty string is still written as an empty CDATA
		// child, unlike null.
		MetaXml.setText(node, "Define1", define1);
		MetaXml.setText(node, "Define2", define2);
		MetaXml.setText(node, "ComponentDefine", componentDefine);
		return node;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public void setFilterType(FilterType filterType) {
		this.filterType = filterType;
	}

	public OperatorType getOperatorType() {
		return operatorType;
	}

	public void setOperatorType(OperatorType operatorType) {
		this.operatorType = operatorType;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getMeasureHierarchy() {
		return measureHierarchy;
	}

	public void setMeasureHierarchy(String measureHierarchy) {
		this.measureHierarchy = measureHierarchy;
	}

	public String getMeasureName() {
		return measureName;
	}

	public void setMeasureName(String measureName) {
		this.measureName = measureName;
	}

	public String getMeasureMemberCaption() {
		return measureMemberCaption;
	}

	public void setMeasureMemberCaption(String measureMemberCaption) {
		this.measureMemberCaption = measureMemberCaption;
	}

	public String getDefine1() {
		return define1;
	}

	public void setDefine1(String define1) {
		this.define1 = define1;
	}

	public String getDefine2() {
		return define2;
	}

	public void setDefine2(String define2) {
		this.define2 = define2;
	}

	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}
}
