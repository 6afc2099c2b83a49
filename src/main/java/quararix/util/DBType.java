package quararix.util;

/**
 * Kinds of repository database the upgrade tasks write DDL for.
 */
public enum DBType {
	/**
	 * doUpgrade gets one of these to choose the DDL it writes.
	 */
	H2
}
