package quararix.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * HTTP helpers.
 */
public class HttpUtil {
	/**
	 * Makes the response an attachment named fileName, encoded so any browser keeps non-ASCII
	 * names.
	 */
	public static void setContentDisposition(HttpServletRequest request, HttpServletResponse response, String fileName)
			throws UnsupportedEncodingException {
		// URLEncoder writes a space as "+", which a file name does not decode. "%20" keeps it, so
		// "a b.csv" is sent as "a%20b.csv".
		String encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
		response.setHeader("Content-Disposition", "attachment; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded);
	}
}
