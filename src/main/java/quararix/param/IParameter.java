package quararix.param;

import quararix.freequery.expression.ParamValue;

/**
 * A parameter held by a parameter panel.
 */
public interface IParameter {

	/**
	 * The key the panel stores the parameter under. Adding a second parameter with the same id
	 * replaces the first.
	 */
	String getId();

	String getName();

	String getAlias();

	/**
	 * The kind of the parameter: the panel asks the value provider registered for it for default
	 * and standby values. Null when no provider computes its values.
	 */
	ParamType getParamType();

	/**
	 * The current value as expressions use it; null while the parameter has none.
	 */
	ParamValue getParamValue();

	/**
	 * The current value as text; null while the parameter has none.
	 */
	String getValue();

	String getDisplayValue();

	/**
	 * Sets the current value and its display value.
	 */
	void setValue(String value, String displayValue);
}
