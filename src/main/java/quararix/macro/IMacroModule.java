package quararix.macro;

/**
 * A macro: a script run when an event of a resource fires.
 */
public interface IMacroModule {

	String getId();

	String getName();

	String getEventName();

	/**
	 * Data the module's maker keeps with it (XML), or null.
	 */
	String getMetaInfo();

	String getScript();

	/**
	 * A disabled module is kept, but MacroService.fire skips it.
	 */
	boolean isDisabled();
}
