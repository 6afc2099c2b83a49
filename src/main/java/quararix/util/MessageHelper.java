package quararix.util;

/**
 * Looks up the messages of one class (an error-code enum) in the language resource, under the
 * key "SimpleClassName.key".
 */
public class MessageHelper {

	private final String prefix;

	private MessageHelper(Class<?> owner) {
		// For an enum ErrorCode, key "NOT_FOUND" is looked up as "ErrorCode.NOT_FOUND".
		this.prefix = owner.getSimpleName() + ".";
	}

	public static MessageHelper getInstance(Class<?> owner) {
		return new MessageHelper(owner);
	}

	public String getMessage(String key) {
		return StringUtil.getLanguageValue(prefix + key);
	}
}
