package quararix.framework;

/**
 * The framework that starts the modules; gives the configuration it was started with.
 */
public interface IFramework {
	/**
	 * The configuration parsed when the framework was built.
	 */
	FrameworkConfiguration getFrameworkConfiguraion();
}
