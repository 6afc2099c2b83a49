package quararix.freequery.report;

import quararix.freequery.expression.NumValue;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.StrValue;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.Parameter;
import quararix.freequery.util.ParamExprType;
import quararix.param.IParameter;
import quararix.param.ParamType;
import quararix.util.ValueType;

/**
 * A parameter of a simple report: it stands for the output parameter of the report's business
 * view with the same id and holds the value the user gave it.
 */
public class ReportParameterBO implements IParameter, Cloneable {
	private final SimpleReportBO report;
	private String id;
	private String alias;
	private String value;
	private String displayValue;
	/**
	 * A parameter is shown unless it is set not to be.
	 */
	private boolean display = true;
	private boolean useDefaultValue;
	/**
	 * Caches the view's output parameter with this id. setId resets it.
	 */
	private OutputParameter referenced;

	/**
	 * Only SimpleReportBO.createReportParam creates these, so each one knows its report.
	 */
	ReportParameterBO(SimpleReportBO report) {
		this.report = report;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
		// Clears the cache so the next lookup finds the parameter for the new id.
		referenced = null;
	}

	/**
	 * The business view's output parameter this one stands for; null when the view has none
	 * with this id.
	 */
	public Parameter getReferencedParameter() {
		// While nothing matches, the search runs again on every call. When ids are duplicated, the
		// last match wins.
		if (referenced == null)
			for (OutputParameter p : report.getBusinessView().getOutputParameters())
				if (p.getId().equals(id))
					referenced = p;
		return referenced;
	}

	public String getName() {
		// Needs a matching output parameter. With none, this and the getters that read it throw
		// NullPointerException.
		return getReferencedParameter().getName();
	}

	public String getNameText() {
		return getName();
	}

	public String getAlias() {
		// A null alias falls back to the view parameter's alias.
		return alias != null ? alias : getReferencedParameter().getAlias();
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public ValueType getType() {
		return getReferencedParameter().getDataType();
	}

	public ParamExprType getDefaultType() {
		return getReferencedParameter().getDefaultType();
	}

	/**
	 * The JSON settings of the parameter's input component; "{}" when it has none.
	 */
	public String getComponentDefine() {
		String define = getReferencedParameter().getComponentDefine();
		// Blank text counts as none, so "  " also gives "{}".
		return define == null || define.trim().length() == 0 ? "{}" : define;
	}

	public DataSource getDataSource() {
		return getReferencedParameter().getDataSource();
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValue(String value, String displayValue) {
		this.value = value;
		this.displayValue = displayValue;
	}

	public String getDisplayValue() {
		return displayValue;
	}

	public void setDisplayValue(String displayValue) {
		this.displayValue = displayValue;
	}

	/**
	 * Report parameters have no value provider kind of their own.
	 */
	public ParamType getParamType() {
		return null;
	}

	/**
	 * The value as expressions take it: a number for numeric parameters, else a string; null when
	 * there is no value.
	 */
	public ParamValue getParamValue() {
		if (value == null)
			return null;
		ValueType type = getType();
		// Numeric text is parsed with Double.valueOf, so "12" gives 12.0 and non-numeric text
		// throws NumberFormatException.
		if (type == ValueType.INTEGER || type == ValueType.LONG || type == ValueType.DOUBLE)
			return new NumValue(Double.valueOf(value));
		return new StrValue(value);
	}

	public String getCValue() {
		return value;
	}

	public String getCdValue() {
		return displayValue;
	}

	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	public boolean isUseDefaultValue() {
		return useDefaultValue;
	}

	public void setUseDefaultValue(boolean useDefaultValue) {
		this.useDefaultValue = useDefaultValue;
	}

	@Override
	public ReportParameterBO clone() {
		try {
			// The copy is shallow: the clone shares the report and the cached referenced
			// parameter.
			return (ReportParameterBO) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
