package quararix.olap.export;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import quararix.olap.query.IOlapQueryBO;

/**
 * Writes an analysis report to os in one export format; OlapExportServlet.map holds one per
 * format name.
 */
public interface IOlapReportExporter {

	/**
	 * Any exception is passed to the caller. getContentType and getExtension describe the same
	 * format that this writes.
	 */
	void export(HttpServletRequest request, OutputStream os, IOlapQueryBO report) throws Exception;

	/**
	 * MIME type of what export writes.
	 */
	String getContentType();

	/**
	 * File name extension of the exported file, without the dot.
	 */
	String getExtension();
}
