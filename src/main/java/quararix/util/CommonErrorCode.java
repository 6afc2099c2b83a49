package quararix.util;

/**
 * Error codes shared by all modules; toString gives the localized message.
 */
public enum CommonErrorCode {

	UNKOWN_ERROR, DUPLICATE_NAME, LICENSE_ERROR;

	private static final MessageHelper helper = MessageHelper.getInstance(CommonErrorCode.class);

	/**
	 * Gives the localized message, not the constant name; use name() where the identifier itself
	 * is needed.
	 */
	public String toString() {
		return helper.getMessage(name());
	}
}
