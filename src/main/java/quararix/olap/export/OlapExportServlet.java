/*
 * Serves OLAP report exports over HTTP. A request names an export type and a report kept in the
 * session under its clientId. The servlet picks an exporter from a static type map and, for a
 * grid-only export, briefly changes the report's paging and view settings. It then notifies report
 * listeners and writes the export either straight into the response or into a temp file, which a
 * redirect back to this servlet with actionType=download fetches. An ExportStatus session
 * attribute marks an export as running, and every request removes it in the final cleanup.
 * Successful exports go to the operation log, and failures come back as a parent.alert script.
 */
package quararix.olap.export;

import com.tonbeller.jpivot.olap.mdxparse.MDXFormatter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.freequery.export.ExportStatus;
import quararix.freequery.report.IReportListener;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.OlapQueryService;
import quararix.olap.OperationLog;
import quararix.olap.OperationType;
import quararix.olap.query.OlapQueryBO;
import quararix.oltp.FreeQueryModule;
import quararix.repository.OperationLogDetail;
import quararix.repository.OperationLogDetailType;
import quararix.user.IUser;
import quararix.util.CommonUtil;
import quararix.util.ExportType;
import quararix.util.ExportUtil;
import quararix.util.HttpUtil;
import quararix.util.QuararixTaskHelper;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class OlapExportServlet extends HttpServlet
{
	private static final Logger log = Logger.getLogger(OlapExportServlet.class);
	/**
	 * Keys are ExportType names, plus "EXCEL2007", which gets its own Excel exporter instance;
	 * each exporter instance is shared by all requests.
	 */
	public static Map<String,IOlapReportExporter> map = new HashMap<String,IOlapReportExporter>();;
	static
	{
		map.put(ExportType.CSV.toString(), new OlapReportCSVExporter());
		map.put(ExportType.PDF.toString(), new OlapReportPDFExporter());
		map.put(ExportType.EXCEL.toString(), new OlapReportExcelExporter());
		map.put("EXCEL2007", new OlapReportExcelExporter());
		map.put(ExportType.TXT.toString(), new OlapReportTXTExporter());
		map.put(ExportType.MHT.toString(), new OlapReportMHTExporter());
		map.put(ExportType.WORD.toString(), new OlapReportWordExporter());
		map.put(ExportType.HTML.toString(), new OlapReportHtmlExporter());
		map.put(ExportType.JPEG.toString(), new OlapReportJPEGExporter());
		map.put(ExportType.PNG.toString(), new OlapReportPNGExporter());
	}

	public OlapExportServlet()
	{
		super();
	}

	public void init(ServletConfig config) throws ServletException
	{
	}

	@SuppressWarnings({ "unchecked" })
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException 
	{
		// Must run before the first getParameter call, or the parameters could be decoded with
		// another encoding.
		request.setCharacterEncoding("UTF-8");
		// Taken up front so that every error branch can write its alert script to the same stream.
		ServletOutputStream os = response.getOutputStream();
		String clientId = request.getParameter("clientId");
		String type = request.getParameter("type");
		String actionType = request.getParameter("actionType");
		// Read from the parameter named loaclCall; this value later chooses direct streaming or
		// the temp-file download, while the busy check below reads the separate parameter
		// localCall.
		String localCall = request.getParameter("loaclCall");
		String contentType = request.getParameter("contentType");
		OlapQueryBO report = null;
		Locale locale = CommonUtil.getInstance().getUserLocale(request);
		// Paired with endRequest in the outer finally, which runs on every return path, including
		// the download branch.
		QuararixTaskHelper.startRequest(request);
		File tmpFile = null;
		try
		{
			// Download requests skip the login and busy checks, but the outer finally still
			// removes ExportStatus.
			if("download".equals(actionType))
			{
				ExportUtil.downloadFile(request, response, os, request.getParameter("filename"));
				return;
			}
			if(OlapQueryService.getInstance().getStateModule().getCurrentUser() == null)
				throw new QuararixException(OlapErrorCode.CLIENT_USER_NOT_LOGIN);
			
			// A still-marked earlier export blocks a new one only when localCall is "true"; the
			// Content-Disposition header is cleared so the reply is shown as a script, not saved
			// as a file.
			if(OlapQueryService.getInstance().getStateModule().getSessionAttribute("ExportStatus")!= null && "true".equals(request.getParameter("localCall")))
			{
				response.setHeader("Content-Disposition", "");
				response.setContentType("text/plain; charset=UTF-8");
				os.write(("<script>parent.alert('" + StringUtil.replaceLanguage("${Exportdidnotcompletethelast}", locale) + "', '" + StringUtil.replaceLanguage("${Exportfailed}", locale) + "');</script>").getBytes("UTF-8"));
				response.flushBuffer();
				return;
			}
			ExportStatus status = new ExportStatus();
			OlapMetadataService.getInstance().getStateModule().setSessionAttribute("ExportStatus", status);
			// A missing type ends the request with an empty body after the status was set; the
			// finally clears it again.
			if(StringUtil.isNullOrEmpty(type))
			{
				return;
			}

			IOlapReportExporter exporter = null;
			exporter = map.get(type);
			if(exporter==null)
			{
				throw new QuararixException(OlapErrorCode.EXPORT_ERROR).setDetail(type);
			}
			
			report = (OlapQueryBO)OlapQueryService.getInstance().getStateModule().getSessionAttribute(clientId);
			if(report == null)
				throw new QuararixException(OlapErrorCode.EXPORT_REPORT_NOT_FOUND);
			
			// The report object lives in the session, so these originals are saved for the finally
			// below to put back.
			boolean oldIsPaging = report.isPaging();
			int oldPaging = report.getPaging();
			String oldViewSettings = report.getViewSetting();
			try{
				// For a paged report exported as gridOnly, paging becomes 0 and each view-setting
				// entry whose bofId is chartTr gets display false, e.g.
				// [{"bofId":"chartTr"},{"bofId":"t"}] becomes
				// [{"bofId":"chartTr","display":false},{"bofId":"t"}]; empty settings give "[]".
				if(oldIsPaging && StringUtil.equals("gridOnly", contentType)){
					report.setPaging(0);
					JSONArray jArray;
					if(StringUtil.isNullOrEmpty(oldViewSettings)){
						jArray = new JSONArray();
					}else{
						jArray = JSONArray.fromString(oldViewSettings);
					}
					for(int i=0;i<jArray.length();i++){
						JSONObject jObj = jArray.getJSONObject(i);
						if(StringUtil.equals("chartTr", jObj.getString("bofId"))){
							jObj.put("display", false);
						}
					}
					report.setViewSetting(jArray.toString());
				}
				
				List<IReportListener> listeners = FreeQueryModule.getInstance().getReportListeners();
				for(IReportListener listener: listeners){
					try{
						IUser user = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
						// An AbstractMethodError is ignored, so a listener class without an
						// implementation of onBeforeExport is skipped instead of failing the
						// export.
						listener.onBeforeExport(user, report.getId(), null);
					}catch(AbstractMethodError e){
						
					}
				}
				
				
				// A report without an id keeps the localized default name; a report with an id
				// uses its alias, falling back to the default when the alias is empty. With
				// extension csv the file is offered as name + ".csv".
				String name = StringUtil.replaceLanguage("${Newing}${Report}", locale);
				if(!StringUtil.isNullOrEmpty(report.getId())){
					name = report.getAlias();
					if(StringUtil.isNullOrEmpty(name)){
						name = StringUtil.replaceLanguage("${Newing}${Report}", locale);
					}
				}
				// Headers are set before any body bytes are written, since they cannot change once
				// the response is committed.
				response.setContentType(exporter.getContentType());
				HttpUtil.setContentDisposition(request, response, name + "." + exporter.getExtension());
				tmpFile = null;
				// endsWith is used, so "true" and any value ending in it choose direct streaming;
				// null or anything else goes through the temp file.
				boolean localExport = localCall != null && localCall.endsWith("true");
				OutputStream outputStream;
				if (localExport)
				{
					outputStream = response.getOutputStream();
				}
				else
				{
					// The file is deleted when the JVM exits, unless the error handlers delete it
					// earlier.
					tmpFile = File.createTempFile("olapexport","tmp");
					tmpFile.deleteOnExit();
					outputStream = new FileOutputStream(tmpFile);
				}
	
				try
				{
					// newFormatter and clearFormatter bracket the export, and the finally clears
					// the formatter and closes the stream even if export throws. Timing covers
					// only the export call, and the log entry is written only when it returns
					// normally.
					MDXFormatter.newFormatter();
					long startTime=System.currentTimeMillis();
					exporter.export(request, outputStream, report);
					long runningTime = System.currentTimeMillis() - startTime;
					writExportLog(report,runningTime,type);
				}
				finally
				{
					MDXFormatter.clearFormatter();
					outputStream.close();
				}
				if (!localExport)
				{
					// The hex-encoded file name plus a UUID keeps each download key unique in the
					// session; the content type is stored next to the file under the key with
					// "_ContentType" appended.
					String fileName = StringUtil.strToHexStr(name + "." + exporter.getExtension());
					String id = "FILE_DOWNLOAD_" + fileName + "_"+UUIDGenerator.generate();
					request.getSession().setAttribute(id,tmpFile);
					request.getSession().setAttribute(id+"_ContentType",exporter.getContentType());
					// Putting jsessionid in the URL path lets the download request reach the same
					// session that holds the file.
					String url = request.getContextPath() + "/vision/OlapExportServlet" + ";jsessionid=" + request.getSession().getId() + "?actionType=download" + "&filename=" + URLEncoder.encode(id, "UTF-8");

					response.sendRedirect(url);
				}
			}
			finally {
				// The settings are restored under the same condition that changed them, whether
				// the export succeeded or threw.
				if(oldIsPaging && StringUtil.equals("gridOnly", contentType)){
					report.setPaging(oldPaging);
					report.setViewSetting(oldViewSettings);
				}
			}
		}
		catch(QuararixException e)
		{
			// tmpFile is still null for direct streaming or for errors before the file was
			// created; the inner catch absorbs the delete attempt in that case.
			try{tmpFile.delete();}catch(Exception ne){}
			log.error("Error in export", e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/plain; charset=UTF-8");


			String msg = e.getMsg();
			
			if (msg != null)
			{
				// Puts a backslash before each single quote and newline so the message stays
				// inside the single-quoted script string, e.g. it's becomes it\'s.
				msg = msg.replaceAll("('|\n)", "\\\\$0");
			}
			os.write(("<script>parent.alert('" + StringUtil.replaceLanguage("${Exportfailed}${Colon}", locale) + msg + "', '"+ StringUtil.replaceLanguage("${Exportfailed}", locale) + "');</script>").getBytes("UTF-8"));
		}
		catch(Exception e)
		{
			try{tmpFile.delete();}catch(Exception ne){}
			log.error("Error in export", e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/plain; charset=UTF-8");

			String msg = e.getMessage();
			
			if (msg != null)
			{
				msg = msg.replaceAll("('|\n)", "\\\\$0");
			}
			os.write(("<script>parent.alert('" + StringUtil.replaceLanguage("${Exportfailed}${Colon}", locale) + msg + "', '"+ StringUtil.replaceLanguage("${Exportfailed}", locale) + "');</script>").getBytes("UTF-8"));
		}
		catch(NoClassDefFoundError e)
		{
			try{tmpFile.delete();}catch(Exception ne){}
			log.error("Error in export", e);
			response.setHeader("Content-Disposition", "");
			response.setContentType("text/plain; charset=UTF-8");

			String msg = e.getMessage();
			
			if (msg != null)
			{
				msg = msg.replaceAll("('|\n)", "\\\\$0");
			}
			os.write(("<script>parent.alert('" + StringUtil.replaceLanguage("${Exportfailed}${Comma}${Maynotfindtherequiredclasses}${Colon}", locale) + msg + "', '"+ StringUtil.replaceLanguage("${Exportfailed}", locale) + "');</script>").getBytes("UTF-8"));
		}
		finally
		{
			QuararixTaskHelper.endRequest();
			OlapMetadataService.getInstance().getStateModule().removeSessionAttribute("ExportStatus");
		}
	}

	/**
	 * Builds four log details in order 0 to 3: run time, remote address, data source alias and the
	 * MDX, which is typed as SQL. The description is a braced list of "label:value;" pairs. For
	 * example, runningTime 150 gives "150ms".
	 */
	public void writExportLog(OlapQueryBO report,long runningTime,String exportType)
	{
		List<OperationLogDetail> details = new ArrayList<OperationLogDetail>();
		String path,name;
		int order=0;
		String time = runningTime + "ms";
		details.add(new OperationLogDetail(StringUtil.getLanguageValue("ExcuteTime") + ":",OperationLogDetailType.STRING,time,order++));
		String remoteAddr = FreeQueryModule.getInstance().getStateModule().getRemoteAddr();
		details.add(new OperationLogDetail("IP" + StringUtil.getLanguageValue("Address") + ":",OperationLogDetailType.STRING,remoteAddr,order++));
		details.add(new OperationLogDetail(StringUtil.getLanguageValue("Datasource") + ":",OperationLogDetailType.STRING,report.getCube().getDataSource().getAlias(),order++));
		details.add(new OperationLogDetail("Mdx" + StringUtil.getLanguageValue("Content") + ":",OperationLogDetailType.SQL,report.getMdx(),order++));
		StringBuffer description = new StringBuffer();
		description.append("{" + StringUtil.getLanguageValue("ExcuteTime") + ":" + time + ";");

		name = "";
		path = "";
		// The report name and path stay empty unless the report id resolves to a catalog element,
		// so an unsaved report is logged without either.
		ICatalogElement reportElement = OlapMetadataService.getInstance().getCatalogTreeModule().getCatalogElementById(report.getId());
		if(reportElement != null)
		{
			name = report.getAlias();
			path = StringUtil.getLanguageValue("Path") + ":" + OlapMetadataService.getInstance().getCatalogTreeModule().getCatalogElementFullPath(report.getId()) + ";";
		}

		description.append(StringUtil.getLanguageValue("Reporttype") + ":"+ StringUtil.getLanguageValue("Multidimensionalanalysis") + ";");
		description.append(StringUtil.getLanguageValue("Reportname") + ":" + name + ";");
		description.append(path);
		description.append(StringUtil.getLanguageValue("Exporttype") + ":" + exportType + ";");
		description.append("}");
		OperationLog.getInstance().addOperationLog(OperationType.EXPORT_OLAP_REPORT,description.toString(),details);
	}
}
