package quararix.util;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers and the lookup of language texts in the language resource.
 */
public class StringUtil {

	private static final String LANGUAGE_RESOURCE = "quararix.language";

	/**
	 * This matches ${key}, where the key runs up to the first closing brace. "${}" is left as it
	 * is.
	 */
	private static final Pattern LANGUAGE_KEY = Pattern.compile("\\$\\{([^}]+)\\}");

	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static String nullToEmpty(String str) {
		return str == null ? "" : str;
	}

	/**
	 * Replaces every occurrence of the text, with no regular expressions.
	 */
	public static String replace(String str, String from, String to) {
		return str == null ? null : str.replace(from, to);
	}

	/**
	 * Splits at every occurrence of the separator, which is plain text.
	 */
	public static List<String> split(String str, String separator) {
		List<String> parts = new ArrayList<String>();
		// Null gives an empty list, while "" gives one empty part.
		if (str == null)
			return parts;
		int start = 0;
		int index;
		while ((index = str.indexOf(separator, start)) >= 0) {
			parts.add(str.substring(start, index));
			start = index + separator.length();
		}
		// The rest after the last separator is always added and empty parts are kept, so "a,,b"
		// gives "a", "", "b" and "a," gives "a", "".
		parts.add(str.substring(start));
		return parts;
	}

	public static String getLanguageValue(String key) {
		return getLanguageValue(key, Locale.getDefault());
	}

	/**
	 * The text of a key in the language resource; the key itself where the resource has none.
	 */
	public static String getLanguageValue(String key, Locale locale) {
		try {
			return ResourceBundle.getBundle(LANGUAGE_RESOURCE, locale == null ? Locale.getDefault() : locale)
					.getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * Replaces each ${key} in the text by its language text.
	 */
	public static String replaceLanguage(String text, Locale locale) {
		if (text == null)
			return null;
		Matcher matcher = LANGUAGE_KEY.matcher(text);
		StringBuffer buf = new StringBuffer();
		while (matcher.find())
			matcher.appendReplacement(buf, Matcher.quoteReplacement(getLanguageValue(matcher.group(1), locale)));
		matcher.appendTail(buf);
		return buf.toString();
	}

	/**
	 * Parses a colour written as "#RRGGBB", "RRGGBB" or "0xRRGGBB"; null for an empty text.
	 */
	public static Color parseToColor(String str) {
		if (isNullOrEmpty(str))
			return null;
		String hex = str.startsWith("#") ? str.substring(1) : str.startsWith("0x") ? str.substring(2) : str;
		// Color(int) makes an opaque colour from the low 24 bits, so "FF0000" gives red (255, 0,
		// 0). Text that is not hex throws NumberFormatException.
		return new Color(Integer.parseInt(hex, 16));
	}

	/**
	 * The UTF-8 bytes of the text as hexadecimal digits.
	 */
	public static String strToHexStr(String str) {
		StringBuilder buf = new StringBuilder();
		for (byte b : str.getBytes(StandardCharsets.UTF_8))
			buf.append(String.format("%02X", b & 0xFF));
		return buf.toString();
	}
}
