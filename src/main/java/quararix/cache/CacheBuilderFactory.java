/*
 * Hands every caller the same CacheBuilder, created once at class load.
 */
package quararix.cache;

/**
 * Gives the cache builder.
 */
public class CacheBuilderFactory {
	private static final CacheBuilder builder = new CacheBuilder();

	public static CacheBuilder createCacheBuilder() {
		return builder;
	}
}
