package quararix.decisionpanel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import quararix.decisionpanel.moduleref.IDPModule;
import quararix.decisionpanel.moduleref.ModuleType;
import quararix.framework.IModule;
import quararix.param.IParameter;

/**
 * Keeps the module providers and hands page parameters out through them.
 */
public class DecisionPanelModule implements IDecisionPanelModule, IModule {
	private static final DecisionPanelModule instance = new DecisionPanelModule();

	private final Map<ModuleType, IDPModule> providers = new ConcurrentHashMap<ModuleType, IDPModule>();

	public static DecisionPanelModule getInstance() {
		return instance;
	}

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
}
