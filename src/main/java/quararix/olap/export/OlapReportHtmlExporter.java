/*
 * Exports an OLAP query as a standalone HTML page. export hides the grid buttons on the query and
 * asks OlapQueryHTMLGenerator for the page with the request's header and tail HTML. It can rewrite
 * relative resource paths onto a base path, and writes the page as UTF-8 bytes unless the session
 * ExportStatus is interrupted.
 */
package quararix.olap.export;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import quararix.QuararixException;
import quararix.freequery.export.ExportStatus;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapQueryService;
import quararix.olap.query.IOlapQueryBO;
import quararix.olap.query.OlapQueryBO;
import quararix.util.ExportType;
import quararix.util.StringUtil;

public class OlapReportHtmlExporter implements IOlapReportExporter{
	public void export(HttpServletRequest request, OutputStream os, IOlapQueryBO report) throws IOException{
		OlapQueryBO olapQueryBO = null;
		if (report instanceof OlapQueryBO) {
        	olapQueryBO = (OlapQueryBO) report;
	        boolean isShowGridButton = olapQueryBO.isShowGridButton();
	        try {
	         	// Grid buttons are turned off only while the page is generated; the saved flag is
	         	// put back in finally even if generation fails.
	         	olapQueryBO.setShowGridButton(false);
	
	            String clientId = request.getParameter("clientId");
	            String resourceBasePath = request.getParameter("resourceBasePath");
	            String html = new OlapQueryHTMLGenerator().generate(clientId, olapQueryBO, request.getParameter("headerHtml"),
	                    request.getParameter("tailHtml"), new HashMap<String,String>());
	            if (!StringUtil.isNullOrEmpty(resourceBasePath)) {
	            	// The base path arrives URL-encoded and is decoded as UTF-8 before use.
	            	resourceBasePath = URLDecoder.decode(resourceBasePath, "UTF-8");
					html = addResourceBasePath(html, resourceBasePath);
				}
				
				ExportStatus status = (ExportStatus)OlapQueryService.getInstance().getStateModule().
									getSessionAttribute("ExportStatus");
				// Nothing is written when the export was interrupted.
				if (!status.isInterrupted()) {
					os.write(html.getBytes("UTF-8"));
				}
	        }
	        finally {
	        	olapQueryBO.setShowGridButton(isShowGridButton);
	        }
        }
        else{
        	// Only OlapQueryBO reports can be exported.
        	throw new QuararixException(OlapErrorCode.EXPORT_ERROR);
        }
	}

	private String addResourceBasePath(String html, String resourceBasePath) {
		String ret = html;
		if (!StringUtil.isNullOrEmpty(ret)) {
			// Each replaceAll matches the substring anywhere in the page, so with base path /app/
			// the text css/a.css becomes /app/vision/css/a.css.
			ret = ret.replaceAll("css/", resourceBasePath+"vision/css/");
			ret = ret.replaceAll("js/", resourceBasePath+"vision/js/");
			ret = ret.replaceAll("img/", resourceBasePath+"vision/img/");
			ret = ret.replaceAll("http://localhost:8080/quararix/vision/chartflashs", resourceBasePath+"vision/chartflashs");
		}
		else {
			ret = ret.replaceAll("http://localhost:8080/quararix/vision/chartflashs", "");
		}
		return ret;
	}

	public ExportType getExportType() {
		return ExportType.HTML;
	}

	public String getContentType() {
		return getExportType().getContentType();
	}

	public String getExtension() {
		return getExportType().getExtension();
	}
	
	
}
