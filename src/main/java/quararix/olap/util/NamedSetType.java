package quararix.olap.util;

/**
 * Scope of a named set: GLOBAL belongs to a cube, LOCAL to one report; stored by name.
 */
public enum NamedSetType {
	/**
	 * The same scopes as CustomMemberType. Renaming a constant breaks stored rows.
	 */
	GLOBAL, LOCAL
}
