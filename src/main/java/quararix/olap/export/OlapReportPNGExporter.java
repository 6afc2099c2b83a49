/*
 * Exports as PNG by reusing the JPEG exporter's exportInternal with its boolean flag set to true,
 * overriding only the type and export method.
 */
package quararix.olap.export;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import quararix.olap.query.IOlapQueryBO;
import quararix.util.ExportType;

public class OlapReportPNGExporter extends OlapReportJPEGExporter {
	public ExportType getExportType() {
		return ExportType.PNG;
	}
	
	public void export(HttpServletRequest request, OutputStream os, IOlapQueryBO reportBO) throws Exception {
		exportInternal(request, os, reportBO, true);
	}
}
