package quararix.olap.util;

/**
 * Scope of a custom member: GLOBAL belongs to a cube, LOCAL to one report; stored by name.
 */
public enum CustomMemberType {
	/**
	 * Renaming a constant makes stored scopes unreadable.
	 */
	GLOBAL, LOCAL
}
