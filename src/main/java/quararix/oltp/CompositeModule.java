package quararix.oltp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The definitions the free-query module composes its reports from, cached by key once read from
 * the repository; clearCache drops them after they changed.
 */
public class CompositeModule {
	/**
	 * ConcurrentHashMap rejects null keys and values, so putCached with a null value or getCached
	 * with a null key throws NullPointerException.
	 */
	private final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

	public Object getCached(String key) {
		return cache.get(key);
	}

	public void putCached(String key, Object value) {
		cache.put(key, value);
	}

	/**
	 * Drops every entry, not just the changed ones; later reads go back to the repository.
	 */
	public void clearCache() {
		cache.clear();
	}
}
