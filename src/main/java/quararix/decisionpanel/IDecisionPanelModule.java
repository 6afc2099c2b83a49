package quararix.decisionpanel;

import quararix.decisionpanel.moduleref.IDPModule;
import quararix.decisionpanel.moduleref.ModuleType;

/**
 * Decision panel pages, made of reports of other modules.
 */
public interface IDecisionPanelModule {

	/**
	 * Makes the provider answer for reports of that module type.
	 */
	void registerModuleProvider(ModuleType type, IDPModule provider);
}
