package quararix.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates and clears the named caches of the server.
 */
public class CacheBuilder {
	private static final Map<String, Cache<?, ?>> caches = new HashMap<String, Cache<?, ?>>();

	CacheBuilder() {
	}

	/**
	 * The live cache of that name, created if there is none.
	 */
	@SuppressWarnings("unchecked")
	public <K, V> Cache<K, V> createCache(String name) {
		synchronized (caches) {
			Cache<?, ?> cache = caches.get(name);
			// A dead cache left under the name is replaced, never handed out again.
			if (cache == null || !cache.isAlive()) {
				cache = new Cache<K, V>();
				caches.put(name, cache);
			}
			return (Cache<K, V>) cache;
		}
	}

	/**
	 * Drops everything the named cache holds; its holders then find it no longer alive.
	 */
	public void clearCacheByName(String name) {
		Cache<?, ?> cache;
		synchronized (caches) {
			// Only the map change needs the lock; the removed cache is destroyed outside it.
			cache = caches.remove(name);
		}
		if (cache != null) {
			// Holders keep their reference, so they must check isAlive to notice this.
			cache.destroy();
		}
	}
}
