package quararix.framework;

/**
 * A module that is handed the framework before it is activated.
 */
public interface IFrameworkAware {
	/**
	 * Called during wiring, before any module is activated.
	 */
	void setFramework(IFramework framework);
}
