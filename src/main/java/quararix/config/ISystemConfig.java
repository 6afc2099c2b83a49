package quararix.config;

/**
 * One system setting.
 */
public interface ISystemConfig {
	/**
	 * The value attribute of the property element it was read from.
	 */
	String getValue();
}
