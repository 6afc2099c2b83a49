package quararix.macro;

/**
 * Kinds of resources macros are bound to; a server-side script sees the resource under this name.
 */
public enum ResourceType {
	/**
	 * Code uses this by name. It is the global name a server-side script sees the resource under.
	 */
	olapQuery
}
