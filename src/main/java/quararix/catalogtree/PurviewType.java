package quararix.catalogtree;

/**
 * Rights on a resource, each including the ones before it: REF (use it from another resource),
 * READ, WRITE.
 */
public enum PurviewType {
	/**
	 * Declared from least to most rights. Keep this order when adding constants.
	 */
	REF, READ, WRITE
}
