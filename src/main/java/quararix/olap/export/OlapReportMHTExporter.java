/*
 * Packs an OLAP report page into one multipart/related MIME archive (MHT) written to the response
 * stream. The first part is the generated HTML. Next come PNG images rendered from the SVG charts
 * that the HTML generator reported, then fixed stylesheets and icons read from the servlet
 * context, then the image of each IMAGE-type warning style. prepareCompositeExport builds no
 * archive: it fills a caller's map with the same resource paths and the chart SVGs, and returns
 * the page HTML.
 */
package quararix.olap.export;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.freequery.client.warningstyle.WarningStyleService;
import quararix.freequery.export.ExportStatus;
import quararix.freequery.repository.WarningStyle;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapQueryService;
import quararix.olap.client.OlapQueryClientService;
import quararix.olap.query.IOlapQueryBO;
import quararix.olap.query.OlapQueryBO;
import quararix.util.ExportType;
import quararix.util.FusionChartUtil;
import quararix.util.StringUtil;

public class OlapReportMHTExporter implements IOlapReportExporter {
	private final static Logger log = Logger.getLogger(OlapReportMHTExporter.class);

	/**
	 * Only an OlapQueryBO is accepted; any other report raises an export error. The report's
	 * show-grid-button flag is switched off while the page is generated and restored in the
	 * finally block, even when building the message fails.
	 */
	public void export(HttpServletRequest request, OutputStream os, IOlapQueryBO report) throws IOException {
		OlapQueryBO olapQueryBO = null;
		if(report instanceof OlapQueryBO) {
			olapQueryBO = (OlapQueryBO)report;
			boolean isShowGridButton = olapQueryBO.isShowGridButton();
			try {
				olapQueryBO.setShowGridButton(false);
				// A null Session is enough because the message is only serialized with writeTo,
				// never sent.
				MimeMessage msg=new MimeMessage((Session)null);
				MimeMultipart content=new MimeMultipart("related");
				msg.setContent(content);        
				MimeBodyPart part=new MimeBodyPart();
				part.setHeader("Content-Type","text/html;charset=UTF-8");    
				// Resource and chart parts get this same base plus their relative path as
				// Content-Location, so links in the page resolve to parts inside the archive.
				part.setHeader("Content-Location","http://localhost:8080/quararix/vision/Export.html");
				String clientId = request.getParameter("clientId");
				OlapQueryHTMLGenerator gen = new OlapQueryHTMLGenerator();
				String headerHTML = request.getParameter("headerHtml");
				String tailHTML = request.getParameter("tailHtml");
				String pageId = request.getParameter("pageId");
				Map<String, String> imgSvgs = new HashMap<String, String>();
				// imgSvgs starts empty and is read back afterwards: each key names a chart image
				// (stored as key + ".png") and each value is the SVG that getChartDataBodyPart
				// renders.
				String html = gen.generateInPage(clientId, olapQueryBO, headerHTML, tailHTML, false, null, pageId, imgSvgs);
				part.setContent(html,"text/html;charset=UTF-8");    
				content.addBodyPart(part);  
				if(imgSvgs.size()>0) {
					// The query is executed before any chart is rendered; when no SVG was
					// collected this step is skipped.
					olapQueryBO.execute();
					for(String key : imgSvgs.keySet()) {
						MimeBodyPart filePart = null;
						try {
							// A chart that throws while rendering is silently left out, and the
							// other charts and resources are still added.
							filePart = getChartDataBodyPart(olapQueryBO, key, imgSvgs.get(key));
							if(filePart != null){
								content.addBodyPart(filePart);  
							}
						}catch(Exception e) {
						}
					}

					try{
						// Called reflectively, like getImage, once after all charts are rendered;
						// any failure, including the class not being present, is ignored.
						Class.forName("quararix.chart.export.CanvasContextBuilder").getMethod("clearImage").invoke(null);
					}catch(Exception e){

					}
				}
				//导入文件
				importFile(content,"css/dropdowncontrol.css","text/css;charset=UTF-8");
				// Each stylesheet becomes its own part; these calls are not guarded, so one
				// missing resource makes importFile throw and aborts the whole export.
				importFile(content,"css/OlapQuery.css","text/css;charset=UTF-8");
				importFile(content,"css/base.css","text/css;charset=UTF-8");
				importFile(content,"css/login.css","text/css;charset=UTF-8");
				importFile(content,"css/tree.css","text/css;charset=UTF-8");
				importFile(content,"css/gridtree.css","text/css;charset=UTF-8");
				importFile(content,"css/popupmenu.css","text/css;charset=UTF-8");
				importFile(content,"css/mainview.css","text/css;charset=UTF-8");
				importFile(content,"css/businessview.css","text/css;charset=UTF-8");
				importFile(content,"css/permission.css","text/css;charset=UTF-8");
				importFile(content,"css/banner.css","text/css;charset=UTF-8");
				importFile(content,"css/querygrid.css","text/css;charset=UTF-8");
				importFile(content,"css/dragTable.css","text/css;charset=UTF-8");
				importFile(content,"css/listview.css","text/css;charset=UTF-8");
				importFile(content,"css/PropertyPanel.css","text/css;charset=UTF-8");
				importFile(content,"css/relationpane.css","text/css;charset=UTF-8");
				importFile(content,"css/codePress.css","text/css;charset=UTF-8");
				importFile(content,"css/dpChart.css","text/css;charset=UTF-8");
				importFile(content,"css/querygrid.css","text/css;charset=UTF-8");
				importFile(content,"css/pagepanel.css","text/css;charset=UTF-8");
				importFile(content,"css/tabpages.css","text/css;charset=UTF-8");
				importFile(content,"css/dialog.css","text/css;charset=UTF-8");
				importFile(content,"css/tabpanel.css","text/css;charset=UTF-8");
				importFile(content,"css/common.css","text/css;charset=UTF-8");
				importFile(content,"css/lwtab.css","text/css;charset=UTF-8");
				importFile(content,"css/logger.css","text/css;charset=UTF-8");
				importFile(content,"css/portal.css","text/css;charset=UTF-8");
				importFile(content,"css/FormatEditor.css","text/css;charset=UTF-8");
				importFile(content,"css/dpChart.css","text/css;charset=UTF-8");

				// Icons used by the grid's sort and filter controls, packed the same way as the
				// stylesheets.
				importFile(content,"img/querygrid/OrderBy.gif","image/gif");
				importFile(content,"img/queryview/OlapOrderAsc.gif","image/gif");
				importFile(content,"img/queryview/OlapOrderDesc.gif","image/gif");
				importFile(content,"img/queryview/OlapOrderBAsc.gif","image/gif");
				importFile(content,"img/queryview/OlapOrderBDesc.gif","image/gif");
				importFile(content,"img/querygrid/opFilter.gif","image/gif");
				importFile(content,"img/queryview/opFilter_gray.gif","image/gif");
				importFile(content,"img/queryview/opFilter2.gif","image/gif");
				importFile(content,"img/querygrid/opProps.gif","image/gif");
				//默认警告图片
				Set<String> importImgs = new HashSet<String>();
				// Each warning style image is imported once per distinct URL, tracked in
				// importImgs. A missing image is only logged, and its URL is not recorded, so a
				// later style with the same URL tries it again.
				List<WarningStyle> warningStyles = WarningStyleService.getInstance().getAllWarningStyle();
				for(WarningStyle warningStyle : warningStyles) {
					if(StringUtil.equals(warningStyle.getType(), "IMAGE") && !importImgs.contains(warningStyle.getImageURL())){
						try{
							importFile(content,warningStyle.getImageURL(),"image/gif");
							importImgs.add(warningStyle.getImageURL());
						}catch(Exception e){
							log.error("warning style miss picture: " + warningStyle.getImageURL());
						}
					}
				}
				// If the session's ExportStatus reports an interruption, nothing is written to os
				// and the method still returns normally.
				ExportStatus status = (ExportStatus)OlapQueryService.getInstance().getStateModule().getSessionAttribute("ExportStatus");
				if(!status.isInterrupted()) {
					msg.writeTo(os);
				}
			} catch (MessagingException e) {
				// MessagingException from building the MIME parts is wrapped in an export-error
				// QuararixException.
				throw new QuararixException(OlapErrorCode.EXPORT_ERROR, e);
			}finally {
				olapQueryBO.setShowGridButton(isShowGridButton);
			}
		}else {
			throw new QuararixException(OlapErrorCode.EXPORT_ERROR);
		}
	}

	/**
	 * Adds one part for a resource under /vision/ in the servlet context. CSS is read whole, every
	 * tab is turned into four spaces and the text is re-encoded; other files pass through
	 * unchanged. A resource that does not exist gives an IllegalArgumentException naming the file.
	 */
	private void importFile(MimeMultipart content , String fileName, String contentType) throws MessagingException, IOException {
		MimeBodyPart part = new MimeBodyPart();
		part.setHeader("Content-Type", contentType);    
		part.setHeader("Content-Location", "http://localhost:8080/quararix/vision/" + fileName);
		// The servlet context is taken from the session held by the client service's state module,
		// not from the request.
		InputStream is = OlapQueryClientService.getInstance().getStateModule().getSession().getServletContext().getResourceAsStream("/vision/"+fileName);
		if(is != null && fileName.endsWith("css")){
			String css = IOUtils.toString(is);
			css = css.replaceAll("\t", "    ");
			is = new ByteArrayInputStream(css.getBytes());
		}
		if(is == null){
			throw new IllegalArgumentException("Stream is null " + fileName);
		}
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(is, contentType)));  
		content.addBodyPart(part);
	}

	/**
	 * Renders one chart SVG into a PNG part. It first tries CanvasContextBuilder.getImage through
	 * reflection with false as the second argument. If that throws, the error is logged, and a
	 * thrown error or a null image both fall back to FusionChartUtil.svgToImage. The
	 * Content-Location is the base path plus key + ".png".
	 */
	public MimeBodyPart getChartDataBodyPart(OlapQueryBO olapQueryBO, String key, String svg) throws Exception {
		MimeBodyPart part = new MimeBodyPart();
		// 取得获的svg
		BufferedImage buffImg = null;
		try {
			// search for the class "quararix.chart.export.CanvasContextBuilder",
			// invoke its static method "getImage" with SVG data as parameter.
			buffImg = (BufferedImage) Class
					.forName("quararix.chart.export.CanvasContextBuilder")
					.getMethod("getImage", String.class, boolean.class)
					.invoke(null, svg, false);
		} catch (Exception e) {
			Logger.getLogger(getClass()).error(e.getMessage(), e);
		}
		if (buffImg == null) {
			buffImg = FusionChartUtil.svgToImage(svg);
		}

		// The image is always encoded as PNG, whatever header value is set below.
		ByteArrayOutputStream baos = FusionChartUtil.chartImageToStream(buffImg, "png");
		byte[] buff = baos.toByteArray();
		InputStream is=new ByteArrayInputStream(buff);
		String contentType = "image/gif";
		String defaultContentLocation = "http://localhost:8080/quararix/vision/" + key + ".png";
		part.setHeader("Content-Type",contentType);    
		part.setHeader("Content-Location",defaultContentLocation);
		part.setDataHandler(new DataHandler(new ByteArrayDataSource(is, contentType))); 
		return part;
	}
	/**
	 * Maps a file extension to a MIME type: .js and .css get UTF-8 charsets and .gif gets
	 * image/gif. Null, empty or any other extension returns "". For example, "css/base.css" gives
	 * text/css;charset=UTF-8 and "a.png" gives "".
	 */
	public  String getContentType(String relativeUrl){
		if(StringUtil.isNullOrEmpty(relativeUrl)){
			return "";
		}
		String contentType="";
		if(relativeUrl.endsWith(".js")){
			contentType="text/javascript;charset=UTF-8";
		}else if(relativeUrl.endsWith(".css")){
			contentType="text/css;charset=UTF-8";
		}else if(relativeUrl.endsWith(".gif")){
			contentType="image/gif";
		}
		return contentType;
	}
	public ExportType getExportType() {
		return ExportType.MHT;
	}
	/**
	 * Fills fileSourceInfo instead of writing a message. Static resources go in with an empty
	 * value, and each chart goes in as key + ".png" mapped to its SVG. The return value is the
	 * page HTML, generated with the given config and hidden parameter ids.
	 */
	public String prepareCompositeExport(Map<String, String> fileSourceInfo,
			String clientId, Set<String> hiddenParamIdSet, String config, String pageId) throws Exception {
		// The report is read from the session under clientId, and the header and tail HTML are
		// empty because no request is involved.
		OlapQueryBO report = (OlapQueryBO)OlapQueryService.getInstance().getStateModule().getSessionAttribute(clientId);
		//导入文件
		fileSourceInfo.put("css/dropdowncontrol.css", "");
		fileSourceInfo.put("css/OlapQuery.css", "");
		fileSourceInfo.put("css/base.css", "");
		fileSourceInfo.put("css/login.css", "");
		fileSourceInfo.put("css/tree.css", "");
		fileSourceInfo.put("css/gridtree.css", "");
		fileSourceInfo.put("css/popupmenu.css", "");
		fileSourceInfo.put("css/mainview.css", "");
		fileSourceInfo.put("css/businessview.css", "");
		fileSourceInfo.put("css/permission.css", "");
		fileSourceInfo.put("css/banner.css", "");
		fileSourceInfo.put("css/querygrid.css", "");
		fileSourceInfo.put("css/dragTable.css", "");
		fileSourceInfo.put("css/listview.css", "");
		fileSourceInfo.put("css/PropertyPanel.css", "");
		fileSourceInfo.put("css/relationpane.css", "");
		fileSourceInfo.put("css/codePress.css", "");
		fileSourceInfo.put("css/dpChart.css", "");
		fileSourceInfo.put("css/querygrid.css", "");
		fileSourceInfo.put("css/pagepanel.css", "");
		fileSourceInfo.put("css/tabpages.css", "");
		fileSourceInfo.put("css/dialog.css", "");
		fileSourceInfo.put("css/tabpanel.css", "");
		fileSourceInfo.put("css/common.css", "");
		fileSourceInfo.put("css/lwtab.css", "");
		fileSourceInfo.put("css/logger.css", "");
		fileSourceInfo.put("css/portal.css", "");
		fileSourceInfo.put("css/FormatEditor.css", "");
		fileSourceInfo.put("css/dpChart.css", "");

		fileSourceInfo.put("img/querygrid/OrderBy.gif", "");
		fileSourceInfo.put("img/queryview/OlapOrderAsc.gif", "");
		fileSourceInfo.put("img/queryview/OlapOrderDesc.gif", "");
		fileSourceInfo.put("img/queryview/OlapOrderBAsc.gif", "");
		fileSourceInfo.put("img/queryview/OlapOrderBDesc.gif", "");
		fileSourceInfo.put("img/querygrid/opFilter.gif", "");
		fileSourceInfo.put("img/queryview/opFilter_gray.gif", "");
		fileSourceInfo.put("img/queryview/opFilter2.gif", "");
		fileSourceInfo.put("img/querygrid/opProps.gif", "");
		//默认警告图片
		Set<String> importImgs = new HashSet<String>();
		List<WarningStyle> warningStyles = WarningStyleService.getInstance().getAllWarningStyle();
		for(WarningStyle warningStyle : warningStyles) {
			// Warning style images are filtered as in export: IMAGE type only, each URL entered
			// once.
			if(StringUtil.equals(warningStyle.getType(), "IMAGE") && !importImgs.contains(warningStyle.getImageURL())) {
				fileSourceInfo.put(warningStyle.getImageURL(), "");
				importImgs.add(warningStyle.getImageURL());
			}
		}
		String headerHTML = "";
		String tailHTML = "";
		OlapQueryHTMLGenerator gen = new OlapQueryHTMLGenerator();
		gen.setConfig(config);
		Map<String, String> imgSvgs = new HashMap<String,String>();
		// Unlike export, this passes true, the hidden parameter ids and a generator configured
		// with config.
		String html = gen.generateInPage(clientId, report, headerHTML, tailHTML, true, hiddenParamIdSet , pageId, imgSvgs);
		if(imgSvgs.size() > 0){
			for(String key : imgSvgs.keySet()) {
				String svg = imgSvgs.get(key);
				// For example, key "chart1" becomes entry "chart1.png" holding its SVG, the same
				// name getChartDataBodyPart uses for Content-Location.
				fileSourceInfo.put(key+".png", svg);
			}
		}

		return html;
	}

	/**
	 * Content type and extension both come from ExportType.MHT.
	 */
	public String getContentType() {
		return this.getExportType().getContentType();
	}

	public String getExtension() {
		return this.getExportType().getExtension();
	}
}
