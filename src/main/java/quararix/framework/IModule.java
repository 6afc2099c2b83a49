package quararix.framework;

/**
 * A module the framework creates, hands its collaborators and then activates.
 */
public interface IModule {
	/**
	 * Called once per start, after every module has been wired.
	 */
	void activate();
}
