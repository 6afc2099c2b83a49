package quararix.olap.meta;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.expression.MemberSetValue;
import quararix.freequery.expression.MemberValue;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.StrValue;
import quararix.net.sf.json.JSONArray;
import quararix.param.IParameter;
import quararix.param.ParamType;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * An OLAP parameter as a report uses it: the stored definition plus the current value and
 * whether the default value is used. Kept in the report status as a parameter element.
 */
@JSONFields(fields = {"id", "name", "alias", "desc", "type", "displayType", "displayWidth", "display", "defaultType",
		"defaultValue", "standbyType", "standbyValue", "componentType", "componentDefine", "noTitle", "dropWidth",
		"dropHeight", "currentValue", "currentDisplayValue", "useDefaultValue", "publicParam", "multSelect"})
public class OutputOlapParameter extends OlapParameter implements IParameter {
	// The query (an OlapQueryBO) the parameter belongs to; null when it stands alone.
	private Object olapQueryBO;

	private String currentValue;

	private String currentDisplayValue;

	private boolean useDefaultValue;

	// Whether the parameter is shared with the other parameters of the page.
	private boolean publicParam = true;

	private boolean multSelect;

	// This leaves the definition empty and the id unset, and clone fills them in.
	public OutputOlapParameter(Object olapQueryBO) {
		this.olapQueryBO = olapQueryBO;
	}

	public OutputOlapParameter(Object olapQueryBO, OlapParameter param) {
		this.olapQueryBO = olapQueryBO;
		// A null param gives an output parameter with no id and no definition instead of failing.
		if (param != null) {
			// The id is copied here rather than in copyFrom, so copyFrom can refresh the
			// definition without changing which parameter this is.
			setId(param.getId());
			copyFrom(param);
		}
	}

	public OutputOlapParameter(OlapParameter param) {
		this(null, param);
	}

	public Object _getOlapQueryBO() {
		return olapQueryBO;
	}

	/**
	 * Copies the stored definition (all but the id); the current value is kept.
	 */
	public void copyFrom(OlapParameter param) {
		setName(param.getName());
		setAlias(param.getAlias());
		setDesc(param.getDesc());
		// setCube also sets cubeId from the cube. When param's cube was not found (null), cubeId
		// ends up null even if param.getCubeId() has a value.
		setCube(param.getCube());
		setType(param.getType());
		setDisplayType(param.getDisplayType());
		setDisplayWidth(param.getDisplayWidth());
		setDisplay(param.isDisplay());
		setNoTitle(param.isNoTitle());
		setDefaultType(param.getDefaultType());
		setDefaultValue(param.getDefaultValue());
		setStandbyType(param.getStandbyType());
		setStandbyValue(param.getStandbyValue());
		setComponentType(param.getComponentType());
		setComponentDefine(param.getComponentDefine());
		setExtended(param.getExtended());
		// getDropWidth already falls back to extended, so the effective width is copied and is
		// non-zero whenever either source has one.
		setDropWidth(param.getDropWidth());
		setDropHeight(param.getDropHeight());
	}

	/**
	 * Copies the definition and the settings of another output parameter, but not its value.
	 */
	public void copyWithOutValue(OutputOlapParameter param) {
		copyFrom(param);
		useDefaultValue = param.useDefaultValue;
		publicParam = param.publicParam;
		multSelect = param.multSelect;
	}

	/**
	 * Copies everything but the id and the query, the current value included.
	 */
	public void copy(OutputOlapParameter param) {
		copyWithOutValue(param);
		currentValue = param.currentValue;
		currentDisplayValue = param.currentDisplayValue;
	}

	@Override
	public OutputOlapParameter clone() {
		// The clone shares olapQueryBO with this object; the id and the copied fields are its own.
		OutputOlapParameter param = new OutputOlapParameter(olapQueryBO);
		param.setId(getId());
		param.copy(this);
		return param;
	}

	/**
	 * The parameter element of the report status: id, name, current value and display value, and
	 * whether the default value is used.
	 */
	public Element toXmlNode(Document doc) {
		Element node = doc.createElement("parameter");
		MetaXml.setAttr(node, "id", getId());
		MetaXml.setAttr(node, "name", getName());
		MetaXml.setAttr(node, "value", currentValue);
		MetaXml.setAttr(node, "displayValue", currentDisplayValue);
		// This is written as "true" or "false", which initFrom reads back with
		// Boolean.parseBoolean.
		MetaXml.setAttr(node, "useDefaultValue", Boolean.valueOf(useDefaultValue));
		return node;
	}

	/**
	 * Takes the current value and the use of the default value from an element toXmlNode wrote.
	 */
	public void initFrom(Element node) {
		currentValue = MetaXml.attr(node, "value");
		currentDisplayValue = MetaXml.attr(node, "displayValue");
		// A missing attribute gives "" from getAttribute, which parses as false, so an element
		// without it does not use the default value.
		useDefaultValue = Boolean.parseBoolean(node.getAttribute("useDefaultValue"));
	}

	public ParamType getParamType() {
		return ParamType.OLAP;
	}

	/**
	 * The current value: a member for type Member, the members of a JSON array (or separated by
	 * "," as a default value gives them) for MemberSet, the text otherwise; null while there is none.
	 */
	public ParamValue getParamValue() {
		// With no current value the result is null, not an empty value of the parameter's type.
		if (currentValue == null)
			return null;
		if ("Member".equals(getType()))
			return new MemberValue(currentValue);
		if ("MemberSet".equals(getType())) {
			List<String> members = new ArrayList<String>();
			// The value is parsed as a JSON array only when "[" is followed by a quote or "]". For
			// example, ["[Time].[Q1]"] and [] parse as JSON, while [Time].[Q1],[Time].[Q2] is
			// split on commas.
			if (currentValue.matches("\\[\\s*[\"\\]].*")) {
				JSONArray array = JSONArray.fromObject(currentValue);
				for (int i = 0; i < array.length(); i++)
					members.add(array.getString(i));
			} else if (!StringUtil.isNullOrEmpty(currentValue))
				members.addAll(StringUtil.split(currentValue, ","));
			return new MemberSetValue(members);
		}
		// Any type other than Member and MemberSet, null included, gives the raw text.
		return new StrValue(currentValue);
	}

	public void setValue(String value, String displayValue) {
		currentValue = value;
		currentDisplayValue = displayValue;
	}

	public String getValue() {
		return currentValue;
	}

	public String getDisplayValue() {
		return currentDisplayValue;
	}

	public String getCurrentValue() {
		return currentValue;
	}

	public void setCurrentValue(String currentValue) {
		this.currentValue = currentValue;
	}

	public String getCurrentDisplayValue() {
		return currentDisplayValue;
	}

	public void setCurrentDisplayValue(String currentDisplayValue) {
		this.currentDisplayValue = currentDisplayValue;
	}

	public boolean isUseDefaultValue() {
		return useDefaultValue;
	}

	public void setUseDefaultValue(boolean useDefaultValue) {
		this.useDefaultValue = useDefaultValue;
	}

	public boolean isPublicParam() {
		return publicParam;
	}

	public void setPublicParam(boolean publicParam) {
		this.publicParam = publicParam;
	}

	public boolean isMultSelect() {
		return multSelect;
	}

	public void setMultSelect(boolean multSelect) {
		this.multSelect = multSelect;
	}
}
