package quararix.freequery.config;

import quararix.freequery.util.SysParams;
import quararix.oltp.FreeQueryModule;

/**
 * The system settings the free-query and OLAP modules read.
 */
public class ConfigService {
	private static final ConfigService instance = new ConfigService();

	public static ConfigService getInstance() {
		return instance;
	}

	/**
	 * The stored value of the setting, or null when it is not set.
	 */
	public String getConfigValue(SysParams param) {
		return FreeQueryModule.getInstance().getSystemConfigService().getValue(param.name());
	}
}
