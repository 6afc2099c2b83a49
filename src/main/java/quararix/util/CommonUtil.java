package quararix.util;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import quararix.CommonConfiguration;

/**
 * Helpers common to the server's modules.
 */
public class CommonUtil {
	private static final CommonUtil instance = new CommonUtil();

	public static CommonUtil getInstance() {
		return instance;
	}

	/**
	 * The locale of the user making the request: the browser's, or the server's when there is no
	 * request.
	 */
	public Locale getUserLocale(HttpServletRequest request) {
		// A request without Accept-Language gets the container's default locale from getLocale,
		// not the configured one.
		return request == null ? CommonConfiguration.getInstance().getLocale() : request.getLocale();
	}
}
