package quararix.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A named in-memory cache. Once cleared by name it is no longer alive: holders create it anew.
 */
public class Cache<K, V> {
	private final Map<K, V> entries = Collections.synchronizedMap(new HashMap<K, V>());
	/**
	 * Volatile so that holders on other threads see destroy at once and ask the builder for a new
	 * cache.
	 */
	private volatile boolean alive = true;

	/**
	 * The cached value, or null on a miss.
	 */
	public V get(K key) {
		return entries.get(key);
	}

	public void put(K key, V value) {
		entries.put(key, value);
	}

	public void remove(K key) {
		entries.remove(key);
	}

	public boolean isAlive() {
		return alive;
	}

	void destroy() {
		// Marked dead before the entries go, so a holder that sees an empty cache also sees it as
		// dead.
		alive = false;
		entries.clear();
	}
}
