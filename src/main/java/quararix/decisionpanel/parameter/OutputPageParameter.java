/*
 * Describes a page parameter that mirrors one report parameter. It holds display settings
 * (component, widths, drop-down size, title and display flags), default and standby expressions
 * with their types, the value type and the OLAP cube. The page id is fixed at construction; every
 * other field can be changed and starts at the Java default (null, 0 or false). The current value
 * and its display text are kept as strings and set as a pair. getParamValue wraps the value as a
 * member or a member set, depending on olapType.
 */
package quararix.decisionpanel.parameter;

import java.util.ArrayList;

import quararix.freequery.expression.MemberSetValue;
import quararix.freequery.expression.MemberValue;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.ParamExprType;
import quararix.param.IParameter;
import quararix.param.ParamType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * A parameter of a decision panel page standing for a parameter of a report on the page
 * (reportId); olapType is the OLAP parameter type ("Member" or "MemberSet") when the report is an
 * OLAP report. Its values come from the module of the report, not from a panel value provider.
 */
public class OutputPageParameter implements IParameter {
	private final String pageId;
	private String id;
	private String name;
	private String alias;
	private String desc;
	/**
	 * Stays null until someone sets it; DecisionPanelModule.getPageParameter fills it after taking
	 * the parameter from the module provider.
	 */
	private String reportId;
	private String componentDefine;
	private ComponentType componentType;
	private ParamExprType defaultType;
	private String defaultValue;
	private ParamExprType standbyType;
	private String standbyValue;
	private boolean noTitle;
	private String displayType;
	private int displayWidth;
	private int dropWidth;
	private int dropHeight;
	private ValueType type;
	/**
	 * Only the exact string "MemberSet" changes behaviour, in getParamValue; any other value, null
	 * included, is treated as a single member.
	 */
	private String olapType;
	private boolean display;
	private Cube cube;
	/**
	 * Null until setValue is called, and getParamValue gives null while it is unset.
	 */
	private String value;
	private String displayValue;

	/**
	 * @param pageId the page the parameter is on; null outside a page
	 */
	public OutputPageParameter(String pageId) {
		this.pageId = pageId;
	}

	public String getPageId() {
		return pageId;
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

	public String getReportId() {
		return reportId;
	}

	/**
	 * DecisionPanelModule.getPageParameter casts the provider's parameter to this class and calls
	 * this with the report id it was asked for.
	 */
	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}

	public ComponentType getComponentType() {
		return componentType;
	}

	public void setComponentType(ComponentType componentType) {
		this.componentType = componentType;
	}

	public ParamExprType getDefaultType() {
		return defaultType;
	}

	public void setDefaultType(ParamExprType defaultType) {
		this.defaultType = defaultType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public ParamExprType getStandbyType() {
		return standbyType;
	}

	public void setStandbyType(ParamExprType standbyType) {
		this.standbyType = standbyType;
	}

	public String getStandbyValue() {
		return standbyValue;
	}

	public void setStandbyValue(String standbyValue) {
		this.standbyValue = standbyValue;
	}

	public boolean isNoTitle() {
		return noTitle;
	}

	public void setNoTitle(boolean noTitle) {
		this.noTitle = noTitle;
	}

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	public int getDropWidth() {
		return dropWidth;
	}

	public void setDropWidth(int dropWidth) {
		this.dropWidth = dropWidth;
	}

	public int getDropHeight() {
		return dropHeight;
	}

	public void setDropHeight(int dropHeight) {
		this.dropHeight = dropHeight;
	}

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	public String getOlapType() {
		return olapType;
	}

	public void setOlapType(String olapType) {
		this.olapType = olapType;
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	public Cube getCube() {
		return cube;
	}

	public void setCube(Cube cube) {
		this.cube = cube;
	}

	/**
	 * Always null here: the parameter takes its values from the report's module.
	 */
	public ParamType getParamType() {
		return null;
	}

	/**
	 * A member set for MemberSet parameters (members separated by ","), a member otherwise.
	 */
	public ParamValue getParamValue() {
		if (value == null) {
			return null;
		}
		// For example, olapType "MemberSet" with value "a,b" gives a MemberSetValue built from a
		// new list of the parts of StringUtil.split on ","; with any other olapType the whole
		// string "a,b", commas included, becomes one MemberValue.
		return "MemberSet".equals(olapType) ? new MemberSetValue(new ArrayList<String>(StringUtil.split(value, ",")))
				: new MemberValue(value);
	}

	public String getValue() {
		return value;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	/**
	 * There is no separate setter for either field, so the value and its display text are always
	 * replaced together.
	 */
	public void setValue(String value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}
}
