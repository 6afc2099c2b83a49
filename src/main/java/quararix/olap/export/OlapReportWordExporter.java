/*
 * Writes the report as an RTF document for Word. An RTF writer is bound to the response stream, a
 * title is chosen, and ExportHelper fills the body using the request's clientId, headerHtml,
 * tailHtml and pageId parameters.
 */
package quararix.olap.export;

import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.rtf.RtfWriter2;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

import quararix.olap.query.IOlapQueryBO;
import quararix.util.ExportType;
import quararix.util.StringUtil;

public class OlapReportWordExporter implements IOlapReportExporter {
	private final static Logger log = Logger.getLogger(OlapReportWordExporter.class);
	public ExportType getExportType() {
		return ExportType.WORD;
	}

	public void export(HttpServletRequest request, OutputStream os, IOlapQueryBO report) throws Exception {
		Document doc = new Document();
		try {
			RtfWriter2.getInstance(doc, os);
			doc.open();
			
			String title = StringUtil.getLanguageValue("Newreport");
			// Reports with an empty id always get the localized default title; saved reports use
			// their alias, and fall back to the default only when the alias is empty.
			if (!StringUtil.isNullOrEmpty(report.getId())) {
				title = report.getAlias();

				if (StringUtil.isNullOrEmpty(title)) {
					title = StringUtil.getLanguageValue("Newreport");
				}
			}
			
			String clientId = request.getParameter("clientId");
			String headerHtml= request.getParameter("headerHtml");
			String tailHtml= request.getParameter("tailHtml");
			String pageId=request.getParameter("pageId");
			
			new ExportHelper(this.getExportType()).exportToDocument(doc, title, clientId, headerHtml, tailHtml, null, pageId);
			doc.close();
		} catch (DocumentException e) {
			log.error(e.getMessage(), e);
			// DocumentException is logged and rethrown as an IOException that keeps only its
			// message.
			throw new IOException(e.getMessage());
		} finally {
			// The response stream is closed here in every case, so nothing can be written to it
			// after export returns.
			os.close();
		}
	}

	public String getContentType() {
		return this.getExportType().getContentType();
	}

	public String getExtension() {
		return this.getExportType().getExtension();
	}
}
