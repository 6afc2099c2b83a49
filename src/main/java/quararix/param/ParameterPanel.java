/*
 * Keeps a panel's parameters by id and sends each value request to a provider chosen by the
 * parameter's ParamType. getProvider creates a provider through the service on first need, calls
 * init with this panel and caches it. Each type then has at most one provider per panel until
 * close. An unknown id or a parameter without a type yields null, or an empty list for related
 * output ids.
 */
package quararix.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.freequery.expression.ParamValue;

import quararix.util.UUIDGenerator;

/**
 * A parameter panel: its parameters in the order they were added, with their values, and
 * one value provider per ParamType, made from the class registered with the service when a
 * parameter of that type first needs one.
 */
public class ParameterPanel implements IParameterPanel {
	private static final Logger log = Logger.getLogger(ParameterPanel.class);

	private final String clientId = UUIDGenerator.generate();
	private final ParameterPanelService service;
	/**
	 * Insertion-ordered, so getParams and getParamValues list parameters in the order added;
	 * re-adding an existing id replaces the parameter but keeps its place.
	 */
	private final Map<String, IParameter> params = new LinkedHashMap<String, IParameter>();
	private final Map<ParamType, IParamValueProvider> providers = new HashMap<ParamType, IParamValueProvider>();

	/**
	 * Package-private: panels come from the service, whose createProvider this panel calls.
	 */
	ParameterPanel(ParameterPanelService service) {
		this.service = service;
	}

	public String getClientId() {
		return clientId;
	}

	public void addParameter(IParameter param) {
		params.put(param.getId(), param);
	}

	public void removeParameter(String id) {
		params.remove(id);
	}

	public IParameter getParameter(String id) {
		return params.get(id);
	}

	public Map<String, IParameter> getParams() {
		return params;
	}

	public Map<String, ParamValue> getParamValues() {
		Map<String, ParamValue> result = new LinkedHashMap<String, ParamValue>();
		// Builds a new map on each call; null values stay in, so its keys match the parameters one
		// for one.
		for (IParameter param : params.values()) {
			result.put(param.getId(), param.getParamValue());
		}
		return result;
	}

	public void setParameterValue(String id, String value, String displayValue) {
		IParameter param = params.get(id);
		if (param == null) {
			// An unknown id is logged and ignored rather than thrown.
			log.warn("Unknown parameter: " + id);
			return;
		}
		param.setValue(value, displayValue);
	}

	public String[] getParameterValue(String id) {
		IParameter param = params.get(id);
		return param == null ? null : new String[] { param.getValue(), param.getDisplayValue() };
	}

	public ArrayList<String> getParamDefaultValue(String id) {
		IParameter param = params.get(id);
		IParamValueProvider provider = getProvider(param);
		return provider == null ? null : provider.getParamDefaultValue(param);
	}

	public ArrayList<ArrayList<String>> getOlapParamDefaultValue(String id) {
		IParameter param = params.get(id);
		IParamValueProvider provider = getProvider(param);
		return provider == null ? null : provider.getOlapParamDefaultValue(param);
	}

	public ArrayList<ArrayList<String>> getParamStandbyValue(String id) {
		IParameter param = params.get(id);
		IParamValueProvider provider = getProvider(param);
		return provider == null ? null : provider.getParamStandbyValue(param);
	}

	public List<String> getRelatedOutputParameterIdList(String id) {
		IParameter param = params.get(id);
		IParamValueProvider provider = getProvider(param);
		// An empty list, not null, when no provider applies, unlike the value methods above.
		return provider == null ? new ArrayList<String>() : provider.getRelatedOutputParameterIdList(param);
	}

	public void setParamCurrentValueFromDefaultValue(IParameter param) {
		IParamValueProvider provider = getProvider(param);
		if (provider != null) {
			provider.setParamCurrentValueFromDefaultValue(param);
		}
	}

	/**
	 * Closes the providers made for this panel and forgets its parameters.
	 */
	public void close() {
		for (IParamValueProvider provider : providers.values()) {
			provider.close();
		}
		// Cleared after closing, so a later request makes and inits a new provider instead of
		// reusing a closed one.
		providers.clear();
		params.clear();
	}

	private IParamValueProvider getProvider(IParameter param) {
		// Unknown ids arrive here as a null param; both cases mean no provider.
		if (param == null || param.getParamType() == null) {
			return null;
		}
		IParamValueProvider provider = providers.get(param.getParamType());
		if (provider == null) {
			provider = service.createProvider(param.getParamType());
			// When createProvider returns null nothing is cached, so the next request for that
			// type asks the service again.
			if (provider == null) {
				return null;
			}
			// init runs before caching, so a provider is stored only once it has been given its
			// panel.
			provider.init(this);
			providers.put(param.getParamType(), provider);
		}
		return provider;
	}
}
