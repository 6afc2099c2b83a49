package quararix.framework;

/**
 * A module told when the framework has started.
 */
public interface IFrameworkListener {
	/**
	 * Called once every module is activated, before the server starts.
	 */
	void afterStartup();
}
