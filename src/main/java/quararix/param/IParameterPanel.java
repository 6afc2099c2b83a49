package quararix.param;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import quararix.freequery.expression.ParamValue;

/**
 * The parameters of one opened report with their current values.
 */
public interface IParameterPanel {

	String getClientId();

	void addParameter(IParameter param);

	void removeParameter(String id);

	IParameter getParameter(String id);

	/**
	 * The panel's own map, in the order the parameters were added; changes to it change the panel.
	 */
	Map<String, IParameter> getParams();

	/**
	 * The current value of each parameter by id, in the order of getParams; null for a parameter
	 * without a value.
	 */
	Map<String, ParamValue> getParamValues();

	/**
	 * An id the panel does not hold is ignored, not thrown.
	 */
	void setParameterValue(String id, String value, String displayValue);

	/**
	 * The value and the display value set on the parameter, or null for an unknown id.
	 */
	String[] getParameterValue(String id);

	/**
	 * Null for an unknown id or when no provider computes this parameter's values; the next two
	 * lookups behave the same way.
	 */
	ArrayList<String> getParamDefaultValue(String id);

	ArrayList<ArrayList<String>> getOlapParamDefaultValue(String id);

	ArrayList<ArrayList<String>> getParamStandbyValue(String id);

	/**
	 * Empty, never null, for an unknown id or when there is no provider.
	 */
	List<String> getRelatedOutputParameterIdList(String id);

	void setParamCurrentValueFromDefaultValue(IParameter param);

	void close();
}
