package quararix.decisionpanel.moduleref;

/**
 * Modules whose reports a decision panel page can hold.
 */
public enum ModuleType {
	/**
	 * The key under which providers are registered in DecisionPanelModule.
	 */
	OLAP
}
