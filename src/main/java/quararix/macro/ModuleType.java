package quararix.macro;

/**
 * Where a macro module runs: on the server (with Rhino) or in the browser.
 */
public enum ModuleType {
	/**
	 * Stored by name in c_moduletype. Renaming a constant leaves existing modules unmatched by
	 * fire.
	 */
	ServerSide, ClientSide
}
