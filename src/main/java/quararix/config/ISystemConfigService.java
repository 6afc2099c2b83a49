package quararix.config;

/**
 * The system settings, by key.
 */
public interface ISystemConfigService {
	/**
	 * The setting with the given key, or null when it is not set.
	 */
	ISystemConfig getSystemConfig(String key);

	/**
	 * The value of the setting with the given key, or null when it is not set.
	 */
	String getValue(String key);
}
