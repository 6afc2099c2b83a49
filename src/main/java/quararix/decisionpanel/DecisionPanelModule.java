package quararix.decisionpanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quararix.decisionpanel.moduleref.IDPModule;
import quararix.decisionpanel.moduleref.ModuleType;
import quararix.decisionpanel.parameter.OutputPageParameter;
import quararix.framework.IModule;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.param.IParameterPanelService;
import quararix.state.IStateModule;

/**
 * Keeps the module providers and hands page parameters out through them.
 */
public class DecisionPanelModule implements IDecisionPanelModule, IModule {
	private static final DecisionPanelModule instance = new DecisionPanelModule();

	/**
	 * A concurrent map allows registration while lookups run. There is one provider per module
	 * type, and a later registration replaces the earlier one.
	 */
	private final Map<ModuleType, IDPModule> providers = new ConcurrentHashMap<ModuleType, IDPModule>();
	private IStateModule stateModule;
	private IParameterPanelService parameterPanelService;

	public static DecisionPanelModule getInstance() {
		return instance;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public void setParameterPanelService(IParameterPanelService parameterPanelService) {
		this.parameterPanelService = parameterPanelService;
	}

	/**
	 * Nothing to do on activation.
	 */
	public void activate() {
	}

	public void registerModuleProvider(ModuleType type, IDPModule provider) {
		providers.put(type, provider);
	}

	/**
	 * The parameter of a report of the module, as a page parameter; null when the module has no
	 * provider.
	 */
	public IParameter getPageParameter(ModuleType type, String paramId) {
		IDPModule provider = providers.get(type);
		return provider == null ? null : provider.getPageParamObject(paramId);
	}

	/**
	 * The parameters of a report of the module; null when the module has no provider.
	 */
	public List<IParameter> getParamsByReportId(ModuleType type, String reportId) {
		IDPModule provider = providers.get(type);
		return provider == null ? null : provider.getParamsByReportId(reportId);
	}

	/**
	 * The parameter of a report of the module, as a page parameter for that report; null when the
	 * module has no provider or the report no such parameter.
	 */
	public IParameter getPageParameter(ModuleType type, String reportId, String paramId) {
		IDPModule provider = providers.get(type);
		// The cast requires the provider to return an OutputPageParameter; any other IParameter
		// type throws ClassCastException.
		OutputPageParameter param = provider == null ? null : (OutputPageParameter) provider.getPageParamObject(reportId, paramId);
		// Sets the report id on the object the provider returned, so the parameter knows its
		// report.
		if (param != null)
			param.setReportId(reportId);
		return param;
	}

	public ArrayList<String> getParamDefaultValue(ModuleType type, String pageId, String reportId, String paramId) {
		IParameter param = getPageParameter(type, reportId, paramId);
		// A non-null param proves a provider is registered for the type, and providers are never
		// removed, so get cannot give null here.
		return param == null ? null : providers.get(type).getParamDefaultValue(param, getPagePanel(pageId));
	}

	public ArrayList<ArrayList<String>> getParamStandbyValue(ModuleType type, String pageId, String reportId, String paramId) {
		IParameter param = getPageParameter(type, reportId, paramId);
		return param == null ? null : providers.get(type).getParamStandbyValue(param, getPagePanel(pageId));
	}

	public List<String> getRelatedOutputParameterIdList(ModuleType type, String pageId, String reportId, String paramId) {
		IParameter param = getPageParameter(type, reportId, paramId);
		return param == null ? null : providers.get(type).getRelatedOutputParameterIdList(param, getPagePanel(pageId));
	}

	/**
	 * The parameter panel of the page, one a session, opened on first use.
	 */
	private IParameterPanel getPagePanel(String pageId) {
		// For page "p1" the key is "DecisionPanel.parameterPanel.p1", so all reports of a page
		// share one panel within a session.
		String key = "DecisionPanel.parameterPanel." + pageId;
		IParameterPanel panel = (IParameterPanel) stateModule.getSessionAttribute(key);
		if (panel == null) {
			panel = parameterPanelService.openParameterPanel();
			stateModule.setSessionAttribute(key, panel);
		}
		return panel;
	}
}
