/*
 * Exports an OLAP query as an Excel workbook built by ExportHelper. export checks that the report
 * is an OlapQueryBO and picks a title. It passes the maxRow and valueType request values to the
 * helper as options, and the helper fills a new HSSFWorkbook from the client id and the header and
 * tail text. The workbook is written only when the session ExportStatus exists and is not
 * interrupted, and the stream is closed afterwards in either case.
 */
package quararix.olap.export;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import quararix.QuararixException;
import quararix.freequery.export.ExportStatus;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapQueryService;
import quararix.olap.query.IOlapQueryBO;
import quararix.olap.query.OlapQueryBO;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;
import quararix.util.ExportType;
import quararix.util.StringUtil;

public class OlapReportExcelExporter implements IOlapReportExporter{
	/**
	 * Created for ExportType.EXCEL in the constructor and replaceable through the setter; export
	 * replaces its options on each call.
	 */
	private ExportHelper excelExportHelper;
	
	public OlapReportExcelExporter() {
		excelExportHelper = new ExportHelper(ExportType.EXCEL);
	}
	
	public ExportHelper getExcelExportHelper() {
		return excelExportHelper;
	}
	public void setExcelExportHelper(ExportHelper excelExportHelper) {
		this.excelExportHelper = excelExportHelper;
	}
	
	public ExportType getExportType() {
		return ExportType.EXCEL;
	}
	
	public void export(HttpServletRequest request, OutputStream os, IOlapQueryBO report) throws Exception{
		OlapQueryBO olapQueryBO = null;
		if (report instanceof OlapQueryBO) {
        	olapQueryBO = (OlapQueryBO) report;
        	try {
	            // The title falls back to the localized Newreport text when the report has no id
	            // or its alias is empty.
	            String title = StringUtil.getLanguageValue("Newreport");
	            if(!StringUtil.isNullOrEmpty(report.getId())){
	            	title = report.getAlias();
	            	if(StringUtil.isNullOrEmpty(title)){
		            	title = StringUtil.getLanguageValue("Newreport");
		            }
	            }
	            String clientId = request.getParameter("clientId");
	            String headerText = request.getParameter("headerText");
	            String tailText = request.getParameter("tailText");
	            
	            String maxRow = request.getParameter("maxRow");
	            String valueType = request.getParameter("valueType");
	            
	            HSSFWorkbook wb = new HSSFWorkbook();
				Map<String, String> options = new HashMap<String, String>();
				// Both values are passed as raw request strings and are null when the parameter is
				// absent.
				options.put("maxRow", maxRow);
				options.put("valueType", valueType);
				excelExportHelper.setOptions(options);
				excelExportHelper.exportToExcel(wb, title, clientId, headerText, tailText, null);
	            
				ExportStatus status = (ExportStatus) OlapQueryService.getInstance().getStateModule()
						.getSessionAttribute("ExportStatus");
				// A missing status skips the write instead of failing.
				if (status != null && !status.isInterrupted()) {
					wb.write(os);
				}
        	}
        	finally {
        		// The stream is closed even when building the workbook throws.
        		os.close();
        	}
        }
        else{
        	// Only OlapQueryBO reports can be exported.
        	throw new QuararixException(OlapErrorCode.EXPORT_ERROR);
        }
	}

	public String getContentType() {
		return getExportType().getContentType();
	}

	public String getExtension() {
		return getExportType().getExtension();
	}
}
