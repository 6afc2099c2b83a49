/*
 * Text export reuses the CSV exporter, taking the delimiter parameter's ISO-8859-1 bytes
 * re-decoded as UTF-8 so non-Latin delimiters survive, and falling back to a comma if decoding
 * fails.
 */
package quararix.olap.export;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;

import quararix.util.ExportType;

public class OlapReportTXTExporter extends OlapReportCSVExporter {
	String getDelimiter(HttpServletRequest request) {
		try {
			return new String(request.getParameter("delimiter").getBytes("iso8859-1"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return ",";
		}
	}
	
	public ExportType getExportType() {
		return ExportType.TXT;
	}
}
