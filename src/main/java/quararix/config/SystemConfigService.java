/*
 * Holds the system settings as a single shared instance. When the framework is set, it reads every
 * property of every systemconfig element in the framework configuration into a map by key. Later
 * lookups read from that map.
 */
package quararix.config;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;

/**
 * System settings read from the configuration file:
 * 
 * <pre>
 * &lt;systemconfig&gt;
 *     &lt;property key="OLAP_REPORT_BACKGROUND" value="#FFFFFF"/&gt;
 * &lt;/systemconfig&gt;
 * </pre>
 */
public class SystemConfigService implements ISystemConfigService, IFrameworkAware {
	private static final SystemConfigService instance = new SystemConfigService();

	private final Map<String, ISystemConfig> configs = new HashMap<String, ISystemConfig>();

	private SystemConfigService() {
	}

	public static SystemConfigService getInstance() {
		return instance;
	}

	public void setFramework(IFramework framework) {
		// Clearing first makes a later setFramework replace the settings instead of merging old
		// and new.
		configs.clear();
		NodeList nodes = framework.getFrameworkConfiguraion().getDocument().getElementsByTagName("systemconfig");
		for (int i = 0; i < nodes.getLength(); i++) {
			NodeList properties = ((Element) nodes.item(i)).getElementsByTagName("property");
			// A key that appears more than once, in one or several systemconfig elements, keeps
			// the value of the last such property in document order.
			for (int j = 0; j < properties.getLength(); j++) {
				Element property = (Element) properties.item(j);
				String key = property.getAttribute("key");
				// The value is final so that each anonymous ISystemConfig returns the value of its
				// own property.
				final String value = property.getAttribute("value");
				configs.put(key, new ISystemConfig() {
					public String getValue() {
						return value;
					}
				});
			}
		}
	}

	public ISystemConfig getSystemConfig(String key) {
		return configs.get(key);
	}

	public String getValue(String key) {
		ISystemConfig config = configs.get(key);
		return config == null ? null : config.getValue();
	}
}
