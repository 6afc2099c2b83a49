package quararix.freequery.client.config;

import quararix.config.ISystemConfig;
import quararix.oltp.FreeQueryModule;

/**
 * System settings for the client.
 */
public class ConfigClientService {
	private static final ConfigClientService instance = new ConfigClientService();

	public static ConfigClientService getInstance() {
		return instance;
	}

	/**
	 * The setting with the key, or null when it is not set.
	 */
	public ISystemConfig getSystemConfig(String key) {
		// Read from the system config service on every call.
		return FreeQueryModule.getInstance().getSystemConfigService().getSystemConfig(key);
	}
}
