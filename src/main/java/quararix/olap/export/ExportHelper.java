/*
 * Exports an OLAP query result kept in session state either into an HSSF Excel workbook or into a
 * lowagie text Document. Both paths look up the OlapQueryBO by client id and read a JSON view
 * setting to decide which sections appear. They then page through results by rows and, when
 * enabled, by column blocks, writing header, parameters, grid, charts and footer in that order.
 * The options map, which must be set before exporting, and the realStarRow field are shared state
 * that carry the row limit and the running data row count into the grid writers. Every paging loop
 * changes the query's start indexes and restores them in a finally block; progress and messages go
 * to a session ExportStatus.
 */
package quararix.olap.export;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.Table;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.chart.IChartBO;
import quararix.chart.define.ChartDefine;
import quararix.config.ISystemConfig;
import quararix.freequery.client.config.ConfigClientService;
import quararix.freequery.export.ExportMessage;
import quararix.freequery.export.ExportStatus;
import quararix.freequery.report.ReportParameterBO;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapQueryService;
import quararix.olap.client.OlapQueryClientService;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.meta.TableDefine;
import quararix.olap.query.ICell;
import quararix.olap.query.IResult;
import quararix.olap.query.OlapQueryBO;
import quararix.olap.query.QueryStatus;
import quararix.olap.query.TemplateFunction;
import quararix.olap.query.client.OlapTableCell;
import quararix.olap.query.client.OlapTableRenderer;
import quararix.param.IParameter;
import quararix.poi301.hssf.usermodel.HSSFCell;
import quararix.poi301.hssf.usermodel.HSSFCellStyle;
import quararix.poi301.hssf.usermodel.HSSFClientAnchor;
import quararix.poi301.hssf.usermodel.HSSFPatriarch;
import quararix.poi301.hssf.usermodel.HSSFRichTextString;
import quararix.poi301.hssf.usermodel.HSSFRow;
import quararix.poi301.hssf.usermodel.HSSFSheet;
import quararix.poi301.hssf.usermodel.HSSFWorkbook;
import quararix.poi301.hssf.util.Region;
import quararix.util.CommonUtil;
import quararix.util.ExportType;
import quararix.util.ExportUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * 多维分析导出帮助类
 */
public class ExportHelper {

	/**
	 * Logger used when chart bytes cannot be turned into a PDF image.
	 */
	private static final Logger log = Logger.getLogger(ExportHelper.class);

	private ExportType exportType;//导出格式

	/** 报表(查询)导出参数 */
	private Map options;

	/**当前导出页的起始数据行*/
	private int realStarRow = 0;
	
	/**是否导出原始数值*/
	private boolean exportRealValue = false;
	
	public Map getOptions() {
		return options;
	}
	
	/**
	 * Keeps the map for later reads of "maxRow" and turns on raw-value export only when
	 * "valueType" is exactly "value". A null map leaves exportRealValue as it was.
	 */
	public void setOptions(Map options) {
		this.options=options;
		if( null!=options ){
			// The value is cast to String, so any other type stored under "valueType" raises a
			// ClassCastException here.
			String valueType = (String)options.get("valueType");
			if( !StringUtil.isNullOrEmpty(valueType) && valueType.equals("value"))
				exportRealValue=true;
			else
				exportRealValue= false;
		}
	}
	
	/**
	 * Stores the export format.
	 */
	public ExportHelper(ExportType exportType) {
		this.exportType=exportType;
	}
	
	/**
	 * 导出多维分析结果到Excel
	 * @param wb Excel工作簿对象
	 * @param title 报表标题
	 * @param clientId 报表ID
	 * @param headerText 页眉
	 * @param tailText 页脚
	 * @param needHiddenParamIds 需要隐藏的参数ID列表
	 * @throws Exception
	 */
	public void exportToExcel(HSSFWorkbook wb, String title, String clientId, String headerText, String tailText, Set<String> needHiddenParamIds) throws Exception{
		// The report is looked up in session state under the client id; if it is missing, the
		// export fails with EXPORT_REPORT_NOT_FOUND before any sheet is created.
		OlapQueryBO report = (OlapQueryBO)OlapQueryService.getInstance().getStateModule().getSessionAttribute(clientId);
		if( report == null ){
			throw new QuararixException(OlapErrorCode.EXPORT_REPORT_NOT_FOUND);
		}
		// Sheet naming, paging and section visibility are all decided in exportReportToExcel.
		exportReportToExcel(wb, clientId, report, headerText, tailText);
	}
	
	/**
	 * 导出多维分析结果到doc格式
	 * @param doc doc文档
	 * @param title 报表标题
	 * @param clientId 报表ID
	 * @param headerHtml 页眉
	 * @param tailHtml 页脚
	 * @param needHiddenParamIds 需要隐藏的参数ID列表
	 * @param pageId 页面ID
	 * @throws Exception
	 */
	public void exportToDocument(Document doc, String title, String clientId, String headerHtml, String tailHtml, Set<String> needHiddenParamIds, String pageId) throws Exception{
		// Same session lookup as the Excel path; a missing report aborts before anything is added
		// to the document.
		OlapQueryBO report = (OlapQueryBO)OlapQueryService.getInstance().getStateModule().getSessionAttribute(clientId);
		if( report == null ){
			throw new QuararixException(OlapErrorCode.EXPORT_REPORT_NOT_FOUND);
		}
		// The status object is shared through the session attribute "ExportStatus" so progress and
		// interruption can be seen across calls. When it is absent, a new local object keeps the
		// calls below valid.
		ExportStatus status = (ExportStatus)OlapQueryService
				.getInstance().getStateModule().getSessionAttribute("ExportStatus");
		if( status==null )
			status = new ExportStatus();
		
		// Each section is shown by default and is switched off only by a view setting entry whose
		// display is false.
		boolean showHead = true;
		boolean showTail = true;
		boolean showParam = true;
		boolean showGrid = true;
		boolean showChart = true;
		// The view setting is a JSON array of objects carrying "bofId" and "display".
		String viewSetting = report.getViewSetting();
		if( !StringUtil.isNullOrEmpty(viewSetting) ){
			JSONArray viewArr = JSONArray.fromString(viewSetting);
			for(int i=0; i<viewArr.length(); i++){
				JSONObject viewObj = viewArr.getJSONObject(i);
				// Entries that lack either key are ignored.
				if( viewObj.has("bofId") && viewObj.has("display") ){
					boolean show = viewObj.getBoolean("display");
					if( !show ){
						String id = viewObj.getString("bofId");
						if("reportHeaderTr".equals(id)){
							showHead = false;
						}else if("reportTailTr".equals(id)){
							showTail = false;
						}else if("paramDivTr".equals(id)){
							showParam = false;
						}else if("olapTableTr".equals(id)){
							showGrid = false;
						}else if("chartTr".equals(id)){
							showChart = false;
						}
					}
				}
			}
			// showChart is recomputed here from the chart and scroll entries through isDisplay.
			// That method returns the display value of the first matching entry and true when no
			// entry matches, so chartTr false with scrollDivTr absent still yields true.
			showChart = isDisplay(viewArr, "chartTr") || isDisplay(viewArr, "scrollDivTr");
		}
		
		// The finally block raises progress to 0.99 even when a step throws.
		try{
			//导出页眉信息
			if( showHead ){
				status.setMessage(StringUtil.getLanguageValue("Exportingheaderinformation"));
				// A header passed in by the caller is used as given. Only when it is null is the
				// report's own head taken and its template function calls replaced.
				if( headerHtml==null ){
					headerHtml = report.getHead();
					// replaceAllFunc returns null when the export is interrupted while
					// substituting.
					headerHtml = replaceAllFunc(report, status, headerHtml);
				}
				ExportUtil.parseHtmlByHandler(doc, headerHtml);
			}
			// Progress milestones are 0.02 after the header, 0.05 after parameters, 0.85 and 0.90
			// after the grid, and 0.92 after the footer.
			status.setProgress(0.02);
			
			//导出参数信息
			if( showParam ){
				status.setMessage(StringUtil.getLanguageValue("Exportingparameterinformation"));
				exportParametersToDoc(doc, report, status, needHiddenParamIds);
			}
			status.setProgress(0.05);
			
			//导出表数据
			exportGridDataToDoc(doc, report, status, showGrid, showChart, pageId);
			// Both progress calls run right after the grid step, so progress goes straight from
			// 0.85 to 0.90.
			status.setProgress(0.85);
			
			status.setProgress(0.90);
			
			//导出页脚
			if( showTail ){
				status.setMessage(StringUtil.getLanguageValue("Exportingfooterinformation"));
				if( tailHtml==null ){
					tailHtml = report.getTail();
					tailHtml = replaceAllFunc(report, status, tailHtml);
				}
				ExportUtil.parseHtmlByHandler(doc, tailHtml);
			}
			status.setProgress(0.92);
			// The download message is set only when every step succeeded; on an exception only the
			// progress update in finally runs.
			status.setMessage(ExportMessage.DOWNLOAD_FILE.toString());
			
		}finally{
			status.setProgress(0.99);
		}
		
	}
	
	/**
	 * 导出多维分析结果到Excel
	 * @param workbook Excel工作簿对象
	 * @param clientId 报表ID
	 * @param olapQueryBO 多维分析查询对象
	 * @param headerText 页眉
	 * @param tailText 页脚
	 * @throws Exception 
	 */
	private void exportReportToExcel(HSSFWorkbook workbook, String clientId, OlapQueryBO olapQueryBO, String headerText, String tailText) throws Exception{
		// Paging is used if either rows or columns are paged.
		boolean isPaging = olapQueryBO.isPaging() || olapQueryBO.isColumnPaging();
		String name = null;//工作表名称
		// The report alias is used only for a report that has an id; otherwise, or when the alias
		// is empty, a localized default name is used.
		if( olapQueryBO.getId() != null){
			name = olapQueryBO.getAlias();
		}
		if( StringUtil.isNullOrEmpty(name) )
			name = StringUtil.getLanguageValue("Multidimensionalanalysis");
		// Replaces colon, backslash, slash, asterisk, question mark, double quote and angle
		// brackets with underscores, e.g. "Sales/Q1" becomes "Sales_Q1".
		name = name.replaceAll(":|\\\\|/|\\*|\\?|\"|<|>", "_");
		
		// Section visibility for Excel comes from the client service's view setting for this
		// client id, not from the report object.
		String viewSettings = OlapQueryClientService.getInstance().getViewSetting(clientId);				
		JSONArray jArray = null;
		// An empty setting becomes an empty array, so isDisplay reports every section as shown.
		if(StringUtil.isNullOrEmpty(viewSettings))
			jArray = new JSONArray();
		else
			jArray = JSONArray.fromString(viewSettings);
		
		boolean isDisplayChart = isDisplay(jArray, "chartTr") || isDisplay(jArray, "scrollDivTr"); //隐藏图形和滚动的柱状图图标不显示
		boolean isShowHead = isDisplay(jArray, "reportHeaderTr"); //页眉
		boolean isShowTail = isDisplay(jArray, "reportTailTr"); // 页脚
		
		// Without paging, a single sheet with suffix "_0" is filled from one query execution.
		if( !isPaging ){
			name = checkSheetName(workbook, name, "_0");
			HSSFSheet sheet = workbook.createSheet(name+"_0");
			IResult result = olapQueryBO.execute();
			exportPerPageToExcel(workbook, sheet, clientId, olapQueryBO, result, headerText, tailText, isDisplayChart, isShowHead, isShowTail);
		}
		else{
			// The loop below changes these indexes on the shared query object, so the original
			// values are saved and restored in finally.
			int startIndex = olapQueryBO.getStartIndex();// 保存原行的起始索引，执行查询后恢复行的起始索引
			int columnStartIndex = olapQueryBO.getColumnStartIndex();// 保存原列的起始索引，执行查询后恢复列的起始索引
			try{
				int currentPage = 1;// 当前页
				int perPageRow = olapQueryBO.getPageRows();// 分页时，设置每页显示行
				// Page numbers are 1-based, so page 1 starts at row index 0 and page 3 with 50
				// rows per page starts at 100.
				int index = perPageRow * (currentPage -1);// 分页时，以(当前页数-1） * 分页时每页行数
				
				if(olapQueryBO.isPaging())
					olapQueryBO.setStartIndex(index);// 分页时，行的起始到当前页数需要显示的起始索引
				
				// Column paging always begins with the first column block.
				if(olapQueryBO.isColumnPaging())
					olapQueryBO.setColumnStartIndex(0);
				IResult result = olapQueryBO.execute();// 开始执行当前页数对应的查询
				
				ExportStatus status = (ExportStatus)OlapQueryService
						.getInstance().getStateModule().getSessionAttribute("ExportStatus");
				if( status==null )
					status = new ExportStatus();
				// One pass per row page. The loop ends on interruption, when the row limit is
				// reached, when a page is empty, when rows are not paged, or when the query
				// reports that the maximum row count was exceeded.
				while( true ){		
					if( status.isInterrupted() )
						break;
					try {
						// index+1 is the 1-based number of the page's first row. With maxRow 100
						// and 50 rows per page, page 3 has index 100, so 101 > 100 stops before a
						// third sheet is made.
						if( isGreatThanMaxRow(index+1) )/**提前判断是否达到设置的最大导出行数，若达到则跳出*/
							break;
						/* 当分页判定条件下的所有数据获取完后，退出分页*/
						if(result.getRowCount() == 0)
							break;
						
						// exportGridDataToExcel starts its data row count from this value, so the
						// maxRow limit applies to the whole export and not to each sheet.
						this.realStarRow = index;
						String postfix = null;
						status.setMessage(StringUtil.getLanguageValue("ExportingNO") + currentPage + StringUtil.getLanguageValue("PageNo"));
						postfix = "_" + currentPage;
						// checkSheetName may swap the base name for one with a random suffix. The
						// new name is then kept for all later sheets.
						name = checkSheetName(workbook, name, postfix);
						HSSFSheet sheet = workbook.createSheet(name+postfix);
						
						exportPerPageToExcel(workbook, sheet, clientId, olapQueryBO, result, headerText, tailText, isDisplayChart, isShowHead, isShowTail);
						/*  1.当再次导出分页的第一页就为空结果时退出；2.当以列的形式输出时，判断列的数据是否已导出完成*/
						if(result.getRowCount() == 0)
							break;
						
						// 判断当前设置的导出条件，若选中了列分页，就根据行数的查询分页将所有列出现的情况给导出
						if(olapQueryBO.isColumnPaging()){
							// Column page numbering starts at 1 because the block starting at
							// column 0 was already written to the sheet above. With 10 columns per
							// page, sheet "_1_1" holds the block starting at column 10.
							int columnPage = 1;// 当前列的页数
							int columnPageRow = olapQueryBO.getPageColumns();// 当前报表列分页的列数
							while( true ){	
								if( status.isInterrupted() )
									break;
								
								olapQueryBO.setColumnStartIndex(columnPageRow * columnPage);// 根据当前所在列页数和每页所能展示的列数确定列的起始索引
								result = olapQueryBO.execute();
								
								// The column loop ends at the first block that returns no columns.
								if(result.getColumnSize()==0)
									break;
								
								String postfix1 = "_" + currentPage + "_" + columnPage;
								name = checkSheetName(workbook, name, postfix1);
								HSSFSheet sheet1 = workbook.createSheet(name+postfix1);	
								
								exportPerPageToExcel(workbook, sheet1, clientId, olapQueryBO, result, headerText, tailText, isDisplayChart, isShowHead, isShowTail);
								columnPage++;// 执行完上述循环后导出查询所在行页的所有的列页
							}
							// Resets to the first column block so the next row page starts from
							// column 0 again.
							olapQueryBO.setColumnStartIndex(0);// 将原列的起始索引重置
						}
						
						// When only columns are paged, one row pass covers everything.
						if(!olapQueryBO.isPaging()){
							break;
						}
						
						currentPage++;// 当前页数自动+1，继续循环
						index = perPageRow * (currentPage -1);// 跟上原理，分页每页需要显示的起始索引
						olapQueryBO.setStartIndex(index);// 设置分页时每页行的起始索引
						// The next page is executed here, so the emptiness check below can end the
						// loop before the top of the loop runs again.
						result = olapQueryBO.execute();// 继续执行当前页数对应的查询
						
						if(result.getRowCount() == 0)// 当分页判定条件下的所有数据获取完后，退出分页
							break;
					} catch (QuararixException e) {
						// 若导出的数据量超过可查询的数据最大值，无需抛出异常，只要返回正确的结果，供页面展示为最大数据量即可.
						// 当无需导出整个报表时，只有超过预设的最大行数，只取且导出预设的行数
						if( e.getErrorCode() == OlapErrorCode.OLAP_QUERY_EXCEED_QUERY_MAX_ROW )
							break;
						else
							throw e;
					} 	
				}
			}finally{
				// Restores the caller's view of the query whether the loop ended normally, broke
				// early or threw.
				if(olapQueryBO.isPaging()){
					olapQueryBO.setStartIndex(startIndex);// 执行完分页查询后要将原行的起始索引复原
				}
				if(olapQueryBO.isColumnPaging()){
					olapQueryBO.setColumnStartIndex(columnStartIndex);
				}
			}
		}
	}
	
	/**
	 * Returns the "display" flag of the first entry whose bofId matches, and true when no entry
	 * matches, so hiding a section needs an explicit false entry.
	 */
	public static boolean isDisplay(JSONArray jArray, String bofId){
		for(int i = 0; i < jArray.length(); i++){
			JSONObject jObj = jArray.getJSONObject(i);
			if(StringUtil.equals(bofId, jObj.getString("bofId"))){
				return jObj.getBoolean("display");
			}
		}
		return true;
	}

	/**
	 * Returns a base name for which name+postfix is not yet a sheet. On a clash it tries name_N
	 * with N from 0 to 999, up to 999 times; e.g. when "Sales_1" exists, it may return
	 * "Sales_417", giving sheet "Sales_417_1". After 999 clashes the last tried name is returned.
	 */
	private String checkSheetName(HSSFWorkbook workbook, String name, String postfix){
		String newName = name;
		int maxLoop = 999;
		while(workbook.getSheetIndex(newName + postfix) != -1 && maxLoop > 0) {
			newName = name + "_" + (Math.round(Math.random() * 999));
			maxLoop--;
		}
		return newName;
	}
	
	/**
	 * Lays out one sheet top-down, passing the next free row from step to step: optional header,
	 * parameters, grid, charts (below the grid or to its right), then optional footer.
	 */
	private void exportPerPageToExcel(HSSFWorkbook workbook, HSSFSheet sheet, String clientId, OlapQueryBO olapQueryBO, IResult result, String headerText, String tailText, boolean isDisplayChart, boolean isShowHead, boolean isShowTail) throws Exception {
		OlapTableRenderer olapTableRenderer = new OlapTableRenderer(olapQueryBO);
		int startRow = 0;
		if( isShowHead )
			startRow = exportHeadOrTailToExcel(sheet, headerText, startRow);
	
		startRow = exportParametersToExcel(sheet, olapQueryBO, startRow);
		// Kept so that right-aligned charts start on the same row as the grid instead of below it.
		int paramEndRow = startRow;
		
		// exportGridDataToExcel writes the grid width in columns into intObj.count; that width
		// sets the column widths and the chart start column.
		IntObj intObj = new IntObj();
		startRow = exportGridDataToExcel(olapTableRenderer, result, olapQueryBO.isShowParent(),workbook, sheet, startRow, intObj);
		for(int i=0; i< intObj.count; i++){
			// POI column width is in 1/256 of a character, so 4000 is about 15.6 characters.
			sheet.setColumnWidth((short)i, (short)4000); //设置默认的列宽
		}
			
		String chartAlign = OlapQueryClientService.getInstance().getChartAlign(clientId);
		ExportStatus status = (ExportStatus)OlapQueryService
				.getInstance().getStateModule().getSessionAttribute("ExportStatus");
		// Each sheet sets progress to 0.5, so paged exports do not show progress rising from page
		// to page.
		if( status!=null )
			status.setProgress(0.5);
		//导出图形

		if(isDisplayChart){
			// With "bottom", charts start under the grid at column 0. Otherwise they start at the
			// parameter end row, one column past the grid, and the footer goes below whichever of
			// grid and charts ends lower.
			if(StringUtil.equals(chartAlign, "bottom")){
				startRow = exportChartsToExcel(olapQueryBO, clientId, workbook, sheet, startRow, 0);
			}else{
				int tempRow = exportChartsToExcel(olapQueryBO, clientId, workbook, sheet, paramEndRow, intObj.count + 1);
				if(tempRow > startRow)
					startRow = tempRow;
					
			}
		}
		
		//导出页脚
		if( isShowTail )
			startRow = exportHeadOrTailToExcel(sheet, tailText, startRow);
	}
	
	/**
	 * Renders every chart to image bytes, skipping charts that return null, then stacks the images
	 * down the sheet from startRow. Each image covers a cell range derived from its pixel size,
	 * and the method returns the row after the last image, or startRow unchanged when there are
	 * none.
	 */
	private int exportChartsToExcel(OlapQueryBO report, String clientId,
			HSSFWorkbook workbook, HSSFSheet sheet, int startRow, int startCol) throws Exception {
		int returnStartRow = startRow;
		List<IChartBO> charts = report.getCharts();
		if( charts==null || charts.size()==0 )
			return returnStartRow;
		
		List<ByteArrayOutputStream> chartStreams = new ArrayList<ByteArrayOutputStream>();
		List<int[]> sizes = new ArrayList<int[]>();
		for(IChartBO chart : charts){
		    ChartDefine chartDefine = chart.getChartDefine();
			// Each chart draws from the report's base data for its own chart definition id.
			ByteArrayOutputStream baos = chart.getPng(report.getBaseChartData(chartDefine.getId()));
			if( baos == null )
				continue;
			
			int width = chartDefine.getWidth();
			int height = chartDefine.getHeight();
			sizes.add(new int[]{width, height});
			chartStreams.add(baos);
		}
		
		if( chartStreams.size()==0 )
			return returnStartRow;
		
		// One drawing patriarch per sheet holds all the pictures added below.
		HSSFPatriarch patriarch = sheet.createDrawingPatriarch();
		
		// Assumed on-screen cell size in pixels, used to turn chart pixels into a count of cells.
		int unitWidth = 72; //单元格显示宽度
		int unitHeight = 19;//单元格显示高度
		
		for(int i=0; i<chartStreams.size(); i++){
			ByteArrayOutputStream stream = chartStreams.get(i);
			int width = sizes.get(i)[0];
			int height = sizes.get(i)[1];
			
			// Rounds up: a 400x300 chart gives 300/19 = 15 remainder 15, so 16 rows, and 400/72 =
			// 5 remainder 40, so 6 columns.
			int fixRow = height%unitHeight == 0 ? 0 : 1;
			int fixCol = width%unitWidth == 0 ? 0 : 1;
			
			int rowL = height/unitHeight + fixRow;
			int colL = width/unitWidth + fixCol;
			
			//第一、二个参数数字越大，图表的左上角和起始单元格的边线距离越大,单位固定值
			//第五、六个参数为图片左上角所在的列和行
			//第七、八个参数为图片右下角所在的列和行
			HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 0, 0, 
					(short)(0+startCol), returnStartRow, 
					(short)(colL+startCol), returnStartRow + rowL);
			// The picture bytes are added to the workbook and tied to the anchored cell range.
			patriarch.createPicture(anchor , workbook.addPicture(stream.toByteArray(), HSSFWorkbook.PICTURE_TYPE_JPEG));
			// The next chart starts right under this one, with no gap.
			returnStartRow = returnStartRow + rowL;
		}
		return returnStartRow;
	}
	
	/**
	 * Writes each CRLF-separated line of the text into column 0 of its own new row and returns the
	 * next free row. Null or empty text writes nothing, and text that uses only "\n" stays on one
	 * row.
	 */
	private int exportHeadOrTailToExcel(HSSFSheet sheet, String text, int startRow) {
		int returnStartRow = startRow;
		if( !StringUtil.isNullOrEmpty(text) ){
			String[] sArray = text.split("\r\n");
			short ii = 0;
			for(int i=0; i<sArray.length; i++){
				HSSFRow titleRow = sheet.createRow(returnStartRow++);
				HSSFCell titleCell = titleRow.createCell(ii, HSSFCell.CELL_TYPE_STRING);
				titleCell.setCellValue(new HSSFRichTextString(sArray[i]));
			}
		}
		return returnStartRow;
	}
	
	/**
	 * Runs only when the parameter panel is shown. The layout is a JSON array of rows, each an
	 * array of cells with an "id". Every shown parameter adds a name cell and a value cell, and
	 * the method returns the next free row.
	 */
	private int exportParametersToExcel(HSSFSheet sheet, OlapQueryBO report, int startRow) {
		int returnStartRow = startRow;
		if( !report.getQueryStatus().isShowParamPanel() ) 
			return returnStartRow;
		
		String paramLayout = report.getParamLayout();
		JSONArray rows = JSONArray.fromString(paramLayout);
		for(int i=0; i<rows.length(); i++){
			JSONArray cols = rows.getJSONArray(i);
			
			List<String> fillStrs = new ArrayList<String>();
			boolean isBlankRow = true;
			for(int j=0; j<cols.length(); j++){
				JSONObject cell = cols.getJSONObject(j);

				String paramId = cell.getString("id");
				String paramName = "";	//参数名称
				String paramValue = ""; //参数值
				
				// An "EMPTY" placeholder adds two blank strings so later parameters keep their
				// column positions.
				if( "EMPTY".equals(paramId) ){
					fillStrs.add(paramName);
					fillStrs.add(paramValue);
				}
				else{
					IParameter param = report.getOutputParameterById(paramId);
					
					// Parameters that are neither of these two types add nothing to the row.
					if(param instanceof OutputOlapParameter){
						OutputOlapParameter apParam = (OutputOlapParameter)param;
						if(apParam.isDisplay()){
							//有一个参数显示，不属于空行
							isBlankRow = false;
							// Falls back to the raw current value when no display value exists.
							paramValue = apParam.getCurrentDisplayValue();
							if( StringUtil.isNullOrEmpty(paramValue) )
								paramValue = apParam.getCurrentValue();
							// With no title, the name stays "" but is still added, so the value
							// stays in the second cell of its pair.
							if(!apParam.isNoTitle())
								paramName = !StringUtil.isNullOrEmpty(param.getAlias()) ? param.getAlias() : param.getName();
							fillStrs.add(paramName);
							fillStrs.add(paramValue);
						}						
					}else if (param instanceof ReportParameterBO) {
						ReportParameterBO tpParam = (ReportParameterBO)param;
						if(tpParam.isDisplay()){
							//有一个参数显示，不属于空行
							isBlankRow = false;
							paramValue = tpParam.getDisplayValue();
							if( StringUtil.isNullOrEmpty(paramValue) )
								paramValue = tpParam.getValue();
							
							String componentDefine = tpParam.getComponentDefine();
							// The component definition is parsed as JSON and its "noTitle" flag
							// decides whether the name is written.
							JSONObject jObj = JSONObject.fromString(componentDefine);
							if(!jObj.getBoolean("noTitle")){ //模板未设置不显示参数名称时才输出参数名称
								paramName = !StringUtil.isNullOrEmpty(param.getAlias()) ? param.getAlias() : param.getName();
							}
							fillStrs.add(paramName);
							fillStrs.add(paramValue);
						}
					}
				}
			}
			
			// A row made only of EMPTY placeholders or hidden parameters is not written.
			if( fillStrs.size()>0 && !isBlankRow){
				HSSFRow row = sheet.createRow(returnStartRow++);
				
				int pointer = 0;
				for(int p=0; p<fillStrs.size(); p++){
					HSSFCell paramCell = row.createCell((short)pointer, HSSFCell.CELL_TYPE_STRING);
					paramCell.setCellValue(new HSSFRichTextString(fillStrs.get(p)));
					pointer++;
				}
			}
		}
		
		return returnStartRow;
	}
	
	/**
	 * Walks the rendered cells in order. Each row-header cell starts a new sheet row, spanned
	 * cells are merged and bordered, and data rows are counted against maxRow. It returns the row
	 * index two past the last grid row, which leaves a blank row before the charts or footer.
	 */
	private int exportGridDataToExcel(OlapTableRenderer olapTableRenderer,
			IResult result, boolean showParent, HSSFWorkbook workbook, HSSFSheet sheet, int startRow, IntObj intObj) {
		int returnStartRow = startRow;
		
		Iterator<OlapTableCell> iter = olapTableRenderer.render(result, showParent);
		int row = startRow;
		short column = 0;
		
		// Grid rows are written at row+1, so the first grid row sits one row below startRow.
		HSSFRow headRow = sheet.createRow(row+1);
		returnStartRow++;

		// Continues the count from the first row of the current page so the row limit spans all
		// sheets.
		int dataRowCount = this.realStarRow;//当前导出行数.
		boolean isNotFirstDataRow = false;
		// Every cell shares this one style, so the alignment calls below change the same style
		// object.
		HSSFCellStyle cellStyle = workbook.createCellStyle();//创建cell样式
		this.setCellStyleBorder(cellStyle, HSSFCellStyle.BORDER_THIN, (short)8);//细边框，黑色
		
		while( iter.hasNext() ){
			OlapTableCell tableCell = iter.next();
			
			int colSpan = tableCell.getColSpan();
			int rowSpan = tableCell.getRowSpan();
			
			// A row-header cell opens a new visual row: the row index advances, the column resets
			// to 0, and rows for its row span are created unless an earlier span already made
			// them.
			if( tableCell.isRowHeader() ){
				row++;//这个单元格是行头，需要新建行视图, 表头row索引加1
				// From the second row on, each row header adds one data row; the first data row is
				// counted when its first DATA cell is seen.
				if( isNotFirstDataRow )
					dataRowCount++;
				// Records the width of the first completed row, i.e. the column reached before the
				// first row header. For example, a 5-column header row gives 5.
				if( intObj.count==0 && column != 0 )
					intObj.count = column;
				column = 0; //恢复到初始列
				if( sheet.getRow(row+1)==null ){
					for(int i=0; i<rowSpan; i++){
						sheet.createRow(row+i+1);
						returnStartRow++;
					}
				}
				headRow = sheet.getRow(row+1);
			}
			
			// Stops before writing the cell once the data row count passes maxRow.
			if(isGreatThanMaxRow(dataRowCount))
				break;
			
			// Skips over columns already filled by placeholder cells left by spans from rows
			// above.
			while( headRow.getCell(column)!=null ){
				column++;//当前行头列要一直向后推
			}
			
			// Border-styled placeholders on the same row for a horizontal span, so the merged area
			// shows full borders.
			if( rowSpan==1 && colSpan>1 ){//首先处理行不跨，列跨多个的情况
				HSSFRow temp = sheet.getRow(row+1);
				if( temp!=null ){
					for(int j=1; j<colSpan; j++){
						short cellColumn = (short)(column+j);
						HSSFCell cell = temp.createCell(cellColumn, HSSFCell.CELL_TYPE_STRING);	
						cell.setCellStyle(cellStyle);
					}
				}
			}
			
			// Placeholders in the rows below for a vertical span; later rows then find these cells
			// occupied and step past them.
			for(int i=1; i<rowSpan; i++){//处理行跨多个（列跨1个/多个）的情况
				HSSFRow temp = sheet.getRow(row+i+1);
				if( temp!=null ){
					for(int j=0; j<colSpan; j++){ //一列一列调整
						short cellColumn = (short)(column+j);
						HSSFCell cell = temp.createCell(cellColumn, HSSFCell.CELL_TYPE_STRING);		
						cell.setCellStyle(cellStyle);
					}
				}
			}

			HSSFCell cell = headRow.createCell(column, HSSFCell.CELL_TYPE_STRING);
			cell.setCellStyle(cellStyle);
			// Merges the span using the +1 row offset. A cell at row 4, column 1 with rowSpan 2
			// and colSpan 3 merges rows 5 to 6 and columns 1 to 3.
			if(rowSpan>1 || colSpan>1){
				int toRow = row + rowSpan -1;
				short toCol = (short)(column + colSpan -1);
				Region region = new Region(row+1, column, toRow+1, toCol);
				sheet.addMergedRegion(region);
				//调整合并单元格的边框样式
				for(int i = row+1; i <= toRow+1; i++){
					HSSFRow temp = sheet.getRow(i);
					// Stops at a row that was never created.
					if(temp == null)
						break;
					for(int j = column; j <= toCol; j++){
						HSSFCell tempCell = temp.getCell((short)j);
						if(tempCell==null)
							tempCell = temp.createCell((short)j, HSSFCell.CELL_TYPE_STRING);
						tempCell.setCellStyle(cellStyle);
					}
				}
			}
			// The column moves past the whole span, so the next cell starts after the merged area.
			column += colSpan;//处理完合并单元格，需要向后移列索引
			
			String bofclass =  tableCell.getBofclass();
			if( StringUtil.equals(bofclass, "DATA") ){
				// Counts the first data row when its first DATA cell appears; later data and total
				// rows are counted at their row headers.
				if( !isNotFirstDataRow ){//数据行和后面的合计行都被认为是数据行
					dataRowCount++;
					isNotFirstDataRow = true;
				}
				cell.getCellStyle().setAlignment(HSSFCellStyle.ALIGN_CENTER);//水平居中
				this.setCellValue(cell, tableCell, null);
				
			}else{
				if( StringUtil.equals(bofclass, "MEMBER") ){
					// When the member has properties they are appended as
					// "caption(name:value,...)", e.g. "East(area:12,rank:3)".
					int propsCounts = tableCell.getPropsMap().keySet().size();
					String content;
					if(propsCounts == 0){
						content = tableCell.getTextContent();
					}else{
						StringBuffer sub = new StringBuffer();
						int i = 0;
						for(Iterator<String> it = tableCell.getPropsMap().keySet().iterator(); it.hasNext();){
							if(i++ != 0){
								sub.append(",");
							}
							String propName = it.next();
							sub.append(propName);
							sub.append(":");
							sub.append(tableCell.getPropsMap().get(propName));
						}
						StringBuffer sb = new StringBuffer();
						sb.append(tableCell.getTextContent()).append("(").append(sub.toString()).append(")");
						content = sb.toString();
					}
					cell.getCellStyle().setAlignment(HSSFCellStyle.ALIGN_CENTER);
					cell.getCellStyle().setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
					this.setCellValue(cell, tableCell, content);
					
				}else{
					//其它情况Excel不特殊处理
					cell.getCellStyle().setAlignment(HSSFCellStyle.ALIGN_CENTER);
					cell.getCellStyle().setVerticalAlignment(HSSFCellStyle.VERTICAL_CENTER);
					this.setCellValue(cell, tableCell, tableCell.getTextContent());
					
				}
			}
		}
		
		returnStartRow+=2;
		return returnStartRow;
	}
	
	/**
	 * 设置CellStyle所需的样式参数
	 * @param type 上下左右边线样式
	 * @param color 上下左右边线颜色
	 */
	private void setCellStyleBorder(HSSFCellStyle cellStyle, short type, short color){
		// A null style is ignored.
		if(cellStyle != null){
			cellStyle.setBorderBottom(type);
			cellStyle.setBottomBorderColor(color);
			cellStyle.setBorderLeft(type);
			cellStyle.setLeftBorderColor(color);
			cellStyle.setBorderRight(type);
			cellStyle.setRightBorderColor(color);
			cellStyle.setBorderTop(type);
			cellStyle.setTopBorderColor(color);
		}
	}
	
	/**
	 * 导出多维分析参数到doc格式
	 * @param doc doc文档
	 * @param report 报表对象
	 * @param status 导出状态
	 * @param needHiddenParamIds 需要隐藏的参数ID列表
	 * @throws IOException
	 * @throws DocumentException
	 */
	private void exportParametersToDoc(Document doc, OlapQueryBO report, ExportStatus status, Set<String> needHiddenParamIds) throws IOException, DocumentException{
		// Collects the ids of hidden parameters, then builds one text row per layout row from the
		// "alias: value" strings of visible parameters. It writes them as a borderless table with
		// as many columns as the widest row, followed by a blank paragraph. Returns at once when
		// the report has no output parameters.
		List<IParameter> params = report.getOutputParamemters();
		if( params==null || params.size()==0 )
			return;
		
		//保存需要隐藏的参数
		if( needHiddenParamIds==null )
			needHiddenParamIds = new HashSet<String>();
		for(IParameter param : params){
			if(param instanceof OlapParameter){
				OlapParameter apParam = (OlapParameter)param;
				if(!apParam.isDisplay())
					needHiddenParamIds.add(apParam.getId());
			}else if(param instanceof ReportParameterBO){
				ReportParameterBO tpParam = (ReportParameterBO)param;
				if(!tpParam.isDisplay())
					needHiddenParamIds.add(tpParam.getId());
			}
		}
		
		//首先计算参数导出列数
		List<List<String>> datas = new ArrayList<List<String>>();
		int colCount = 0;
		String paramLayout = report.getParamLayout();
		JSONArray rows = JSONArray.fromString(paramLayout);
		// The user's locale picks the localized colon placed between alias and value.
		Locale locale = CommonUtil.getInstance().getUserLocale(OlapQueryService.getInstance().getStateModule().getRequest());
		for(int i=0; i<rows.length(); i++){
			JSONArray cols = rows.getJSONArray(i);
			
			int cc = 0;
			List<String> data = new ArrayList<String>();
			for(int j=0; j<cols.length(); j++){
				JSONObject cell = cols.getJSONObject(j);

				String paramId = cell.getString("id");
				
				// EMPTY placeholders are dropped here, unlike in the Excel path, so visible
				// parameters close up to the left.
				if( "EMPTY".equals(paramId) ){
					continue;
				}
				else if( needHiddenParamIds.contains(paramId) ){
					//隐藏参数
					continue;
				}
				else{
					//正常参数
					IParameter param = report.getOutputParameterById(paramId);
					
					String alias = !StringUtil.isNullOrEmpty(param.getAlias()) ? param.getAlias() : param.getName();
					String value = "";
					if(param instanceof OutputOlapParameter){
						OutputOlapParameter apParam = (OutputOlapParameter)param;
						value = apParam.getCurrentDisplayValue();
						if( StringUtil.isNullOrEmpty(value) )
							value = apParam.getCurrentValue();
					}else if (param instanceof ReportParameterBO) {
						ReportParameterBO tpParam = (ReportParameterBO)param;
						value = tpParam.getDisplayValue();
					}else{
						// Parameters of other types use their raw parameter value cast to String.
						value = (String)param.getParamValue().getValue();
					}
					data.add(alias + StringUtil.replaceLanguage("${Colon}", locale) + value);
					cc = cc+1;
				}
			}
			
			// Rows with no visible parameter are dropped, and colCount becomes the widest
			// remaining row.
			if( cc!=0 ){
				if( cc>colCount )
					colCount = cc;
				datas.add(data);
			}
		}
		
		if( datas.size()>0 ){
			int tableHAlign = report.getQueryStatus().isAlignCenter() ? Table.ALIGN_CENTER : Table.ALIGN_LEFT;
			// Columns share the table width equally; e.g. 3 columns give 33.33 each.
			double normalWidth = 100.0/colCount;
			int totalCols = colCount * 1; //列数乘以rowSpan
			Table table = new Table(totalCols);
			table.setAlignment(tableHAlign);
			
			/**列宽取平均列宽；表格宽度按每列25%递增，最大100%*/
			float[] widths = new float[totalCols];
			for (int i = 0; i < totalCols; i++) {
				double width = normalWidth;
				widths[i] = (float)width;
			}
			
			float tWidth = 0;
			// Table width grows by 25 per column up to 100: 1 column gives 25, 3 give 75, and 4 or
			// more give 100.
			for(int cc = colCount; cc-- > 0 && tWidth<100; tWidth = tWidth+25);
			
			table.setWidth(tWidth);
			table.setWidths(widths);
			table.setBorderColor(Color.WHITE);
			
			for(int row=0; row<datas.size(); row++){
				List<String> data = datas.get(row);
				int len = data.size();
				
				// Shorter rows are padded with empty cells so each row fills all columns.
				for(int col=0; col<totalCols; col++){
					// On interruption the method returns before the table is added to the
					// document.
					if( status.isInterrupted() )
						return;
					
					String text = col<len && data.get(col)!=null ? data.get(col) : "";
					ExportUtil.QuararixChunk chunk = ExportUtil.getInstance().new QuararixChunk(text);
					Cell cell = new Cell(chunk);
					cell.setBorderColor(Color.WHITE);
					table.addCell(cell);
				}
			}
			
			doc.add(table);
			// A blank paragraph separates the parameter table from what follows.
			doc.add(ExportUtil.getInstance().new QuararixParagraph(" "));
		}
	}
	
	/**
	 * 导出多维分析表格数据到doc格式，报表沿列分页情况导出
	 * @param doc doc文档
	 * @param report 报表对象
	 * @param status 导出状态
	 * @param showGrid 是否显示表格
	 * @param showChart 是否显示图形
	 * @param pageId 页面ID
	 * @throws Exception 
	 */
	private void exportGridDataToDoc(Document doc, OlapQueryBO report, ExportStatus status, boolean showGrid, boolean showChart, String pageId) throws Exception{
		// Runs the row-paged export once per column block. After each pass the column start index
		// moves forward by the page column count, until a pass returns no result or no columns;
		// the caller's column index is restored afterwards.
		int columnStartIndex = report.getColumnStartIndex();// 保存原列的起始索引，执行查询后恢复列的起始索引
		
		if(report.isColumnPaging()){
			report.setColumnStartIndex(0);
		}
		
		int columnPage = 1;// 当前列的页数
		int columnPageRow = report.getPageColumns();// 当前报表列分页的列数
		while( true ){
			//获得有效结果
			IResult result = exportGridDataToDocStub(doc, report, status, showGrid, showChart, pageId);
			
			// A null result, as on interruption, or disabled column paging ends the loop after one
			// pass.
			if(report.isColumnPaging() && result != null && result.getColumnSize() > 0){// 根据设置可跨列进行分页，执行完行的分页后执行列分页，把列给输出
				// With 8 columns per page, the passes start at columns 0, 8 and 16.
				report.setColumnStartIndex(columnPage * columnPageRow);
				columnPage++;
			}else{
				break;
			}// 分页完成后，退出去
		}
		
		if(report.isColumnPaging()){
			report.setColumnStartIndex(columnStartIndex);
		}
	}
	
	
	/**
	 * Exports the row pages for the current column block. For each page it executes the query,
	 * builds a PDF table sized to the visible column count and column widths, fills it and adds
	 * it, then adds the charts. Returns the last result, which may be empty, or null on
	 * interruption.
	 */
	private IResult exportGridDataToDocStub(Document doc, OlapQueryBO report, ExportStatus status, boolean showGrid, boolean showChart, String pageId) throws Exception{
		Table pdfTable = null;// PDF表格模型
		IResult result = null;// 表格模型要展示的结果
		OlapTableRenderer tableRenderer = new OlapTableRenderer(report);
		int currentPage = 1;// 当前页
		Integer dataRowCount = 0;
		boolean showParent = report.isShowParent();
		boolean isPaging = report.isPaging();
		int perPageRow = report.getPageRows();// 分页时，设置每页显示行
		int oldStartIndex = report.getStartIndex();// 保存原行的起始索引，执行查询后恢复行的起始索引
		QueryStatus queryStatus = report.getQueryStatus();
		TableDefine tableDefine = queryStatus.getTableDefine();
		
		try{
			while( true ){
				if( status.isInterrupted() )
					return null;
				
				try{
					if( isPaging ){
						// Page n starts at perPageRow*(n-1); e.g. 20 rows per page puts page 3 at
						// index 40.
						int index = perPageRow * (currentPage -1);
						report.setStartIndex(index);
						result = report.execute();// 开始执行当前页数对应的查询
					}else{
						result = report.execute();
					}
				}catch(QuararixException e){
					//若导出的数据量超过可查询的数据最大值，无需抛出异常，只要返回正确的结果，供页面展示为最大数据量即可.
					//当无需导出整个报表时，只有超过预设的最大行数，只取且导出预设的行数
					if( e.getErrorCode() == OlapErrorCode.OLAP_QUERY_EXCEED_QUERY_MAX_ROW )
						break;
					else
						throw e;
				}
				
				/*行数或列数为0时（如行分页后当前页为空），结束导出*/
				if( result.getRowCount() == 0 || result.getColumnSize() == 0 ){
					// The empty result is returned to exportGridDataToDoc, which checks only the
					// column count to decide whether another column block follows.
					break;
				}
				
				if( showGrid ){
					int tableHAlign = queryStatus.isAlignCenter() ? Table.ALIGN_CENTER : Table.ALIGN_LEFT;
					// Counted by rendering, because merged header cells make the raw result size
					// unusable as a column count.
					int colCount = getResultColumnCount(tableRenderer, result, showParent);
					
					pdfTable = new Table(colCount);
					pdfTable.setPadding(4);
					float[] columnWidth = new float[colCount];
					float totalWidth = 0;
					// Report widths are pixels turned into relative widths; columns beyond the
					// list default to 80 pixels, and a width below that of 1 pixel is replaced
					// with 80.
					List<Integer> colWidths = report.getColumnWidths(result);
					int listSize = colWidths.size();
					float minWidth = ExportUtil.getRelativeWidth(1f);//表格列的最小宽度为1
					for (int i = 0; i < colCount; i++){
						columnWidth[i] = ExportUtil.getRelativeWidth(i<listSize ? colWidths.get(i).intValue() : 80f);
						if(columnWidth[i] < minWidth)
							columnWidth[i] = 80f;
						totalWidth += columnWidth[i];
					}
					// Table width as a percentage of the page width; e.g. widths summing to 300 on
					// a 600-wide page give 50.
					float widthPercent = (float) (totalWidth * 100.0 / doc.getPageSize().getWidth());
					pdfTable.setWidth(widthPercent);//添加这一句标记最后PDF与预览相等，因为PDF默认表格宽度为80%
					pdfTable.setWidths(columnWidth);
					pdfTable.setAlignment(tableHAlign);
					
					status.setMessage(StringUtil.getLanguageValue("ExportingNO") + currentPage + StringUtil.getLanguageValue("PageNo"));
					// Pages after the first pass pageNum > 1, which makes exportPerPageToDoc skip
					// the column headers.
					exportPerPageToDoc(pdfTable, status, tableDefine, 
							tableRenderer, result, showParent, currentPage, dataRowCount, pageId);
					
					doc.add(pdfTable); //将PDF的表格加入到PDF文档
					doc.add(ExportUtil.getInstance().new QuararixParagraph(" "));
				}
				
				// Charts are added after every page's table, so paged exports repeat them.
				if( showChart )
					exportChartsToDoc(doc, report, status);
				
				//判读是否要进行行分页，如果行分页，查询当前页是有数据，有记录，如果当前页没有数据/行为空，则退出循环
				if( result.getRowCount() == 0 || !isPaging )
					break;

				currentPage++;// 当前页数自动+1，继续循环
			}
		}finally{
			//恢复原start索引
			if( isPaging ){
				// Restores the caller's row start index even when a query throws.
				report.setStartIndex(oldStartIndex);
			}
		}
		
		return result;
	}
	
	/**
	 * Works out header, row-header and data styles from a session page theme, from system config
	 * or from the table definition. It then turns each rendered cell into a PDF Cell with font,
	 * colour, alignment and spans, adding them in render order.
	 */
	private void exportPerPageToDoc(Table pdfTable, ExportStatus status, TableDefine tableDefine,
			OlapTableRenderer tableRenderer, IResult result,
			boolean showParent, int pageNum, Integer dataRowCount, String pageId) throws IOException, DocumentException{
		Iterator<OlapTableCell> iterator = tableRenderer.render(result, showParent);
		// Later pages drop hierarchy and level captions and column-axis members, so only data and
		// row headers continue the table.
		boolean ignoreColumnHeader = pageNum>1; //如果不是第一页，则忽略列头
		String text = null;//Cell的文本内容
		int headerRowCount = 0;//表格头行数
		
		int i = 0; //记录单元格创建数量
		
		
		//设置默认的表格样式
		String headerBgColor = tableDefine.getHeaderBackgroundColor();
		String headerFontColor = tableDefine.getHeaderFontColor();
		String headerFontSize = tableDefine.getHeaderFontSize();
		String headerFontStyle = tableDefine.getHeaderFontStyle();
		String dataBgColor = tableDefine.getDataColor();
		String spColor = tableDefine.getDataSplitColor();
		String dataFontColor = tableDefine.getGridDataColor();
		String dataFontSize = tableDefine.getDataFontSize();
		String dataFontStyle = "";
		//设置行头默认样式
		String rowHeaderFontStyle = "";
		String rowHeaderFontColor = "#000000";
		String rowHeaderFontSize = "12";
		String rowHeaderBackgroundColor = "#F4F3F2";
		
		JSONObject gridStyle = new JSONObject();
		JSONObject pageThemeObject = new JSONObject();
		
		// A page theme stored in the session under "pageTheme_" plus the page id replaces the
		// defaults; only keys present with non-empty values override.
		if(!StringUtil.isNullOrEmpty(pageId)){
			pageThemeObject = (JSONObject) OlapQueryService.getInstance().getStateModule().getSessionAttribute("pageTheme_" + pageId);
		}
		
		// System config is consulted only when there is no non-empty theme.
		if(null != pageThemeObject && !pageThemeObject.isEmpty()){
			gridStyle = pageThemeObject.optJSONObject("grid");
			//设置表头背景色
			if(gridStyle.has("headerBackgroundColor")){
				String color = gridStyle.optString("headerBackgroundColor");;
				if(!StringUtil.isNullOrEmpty(color)){
					headerBgColor = color;
				}
			}
			//设置行头背景颜色
			if(gridStyle.has("rowHeaderBackgroundColor")){
				String color = gridStyle.optString("rowHeaderBackgroundColor");;
				if(!StringUtil.isNullOrEmpty(color)){
					rowHeaderBackgroundColor = color;
				}
			}
			//设置表头字体
			if(gridStyle.has("gridHeaderFont")){
				JSONObject font = gridStyle.optJSONObject("gridHeaderFont");
				String color = font.optString("color");
				if(!StringUtil.isNullOrEmpty(color)){
					headerFontColor = color;
				}
				String fontSize = font.optString("fontSize");
				if(!StringUtil.isNullOrEmpty(fontSize)){
					headerFontSize = fontSize;
				}
				String fontWeight = font.optString("fontWeight");
				if(!StringUtil.isNullOrEmpty(fontWeight)){
					headerFontStyle = fontWeight;
				}
			}
			//设置行头字体
			if(gridStyle.has("gridRowHeaderFont")){
				JSONObject font = gridStyle.optJSONObject("gridRowHeaderFont");
				String color = font.optString("color");
				if(!StringUtil.isNullOrEmpty(color)){
					rowHeaderFontColor = color;
				}
				String fontSize = font.optString("fontSize");
				if(!StringUtil.isNullOrEmpty(fontSize)){
					rowHeaderFontSize = fontSize;
				}
				String fontWeight = font.optString("fontWeight");
				if(!StringUtil.isNullOrEmpty(fontWeight)){
					rowHeaderFontStyle = fontWeight;
				}
			}
			//设置数据表格背景
			if(gridStyle.has("bgColor")){
				String color = gridStyle.optString("bgColor");;
				if(!StringUtil.isNullOrEmpty(color)){
					dataBgColor = color;
				}
			}
			//设置交叉行颜色
			if(gridStyle.has("spColor")){
				String color = gridStyle.optString("spColor");;
				if(!StringUtil.isNullOrEmpty(color)){
					spColor = color;
				}
			}
			//设置数据数据字体
			if(gridStyle.has("gridDataFont")){
				JSONObject font = gridStyle.optJSONObject("gridDataFont");
				String color = font.optString("color");
				if(!StringUtil.isNullOrEmpty(color)){
					dataFontColor = color;
				}
				String fontSize = font.optString("fontSize");
				if(!StringUtil.isNullOrEmpty(fontSize)){
					dataFontSize = fontSize;
				}
				String fontWeight = font.optString("fontWeight");
				if(!StringUtil.isNullOrEmpty(fontWeight)){
					dataFontStyle = fontWeight;
				}
			}
			
		}else{//若系统开启了应用系统默认样式的设置，则使用默认的系统配置
			// System defaults apply only when the table definition's flag is the string "true".
			boolean useSystemValue = false;
			if(!StringUtil.isNullOrEmpty(tableDefine.getUseSystemDefaultValue()))
				useSystemValue = tableDefine.getUseSystemDefaultValue().equals("true");
			if(useSystemValue){
				// Each config key falls back to its literal default when the config entry is
				// missing or its value is empty.
				ISystemConfig config = ConfigClientService.getInstance().getSystemConfig("OLAP_HEADER_BACKGROUND");
				headerBgColor = (config == null || StringUtil.isNullOrEmpty(config.getValue())) ? "#F4F3F2" : config.getValue();
				config = ConfigClientService.getInstance().getSystemConfig("OLAP_HEADER_FONT_COLOR");
				headerFontColor = (config == null || StringUtil.isNullOrEmpty(config.getValue())) ? "#000000" : config.getValue();
				config = ConfigClientService.getInstance().getSystemConfig("OLAP_HEADER_FONT_SIZE");
				headerFontSize = (config == null || StringUtil.isNullOrEmpty(config.getValue())) ? "12" : config.getValue();
				config = ConfigClientService.getInstance().getSystemConfig("OLAP_HEADER_FONT");
				headerFontStyle = (config == null || StringUtil.isNullOrEmpty(config.getValue())) ? "" : config.getValue();
				config = ConfigClientService.getInstance().getSystemConfig("OLAP_GRIDDATA_BACKGROUND");
				dataBgColor = (config == null || StringUtil.isNullOrEmpty(config.getValue())) ? "#FFFFFF" : config.getValue();
				config = ConfigClientService.getInstance().getSystemConfig("OLAP_SPACINGLINE_BACKGROUND");
				spColor = (config == null || StringUtil.isNullOrEmpty(config.getValue())) ? "#FDFAF5" : config.getValue();
				config = ConfigClientService.getInstance().getSystemConfig("OLAP_DATA_FONT_COLOR");
				dataFontColor = (config == null || StringUtil.isNullOrEmpty(config.getValue())) ? "#000000" : config.getValue();
				config = ConfigClientService.getInstance().getSystemConfig("OLAP_DATA_FONT_SIZE");
				dataFontSize = (config == null || StringUtil.isNullOrEmpty(config.getValue())) ? "12" : config.getValue();
			}
		}
		while( iterator.hasNext() ){
			OlapTableCell olapCell = iterator.next();
			
			String bofclass = olapCell.getBofclass();
			text = olapCell.getTextContent();
			
			// Each cell starts with header styling; the branches below switch to row-header or
			// data styling by cell class.
			String strColor = headerBgColor;
			String fontColor = headerFontColor;
			String size = headerFontSize;
			String fontStyle = headerFontStyle;
			int hAlign = Element.ALIGN_LEFT;
			
			// Hierarchy and level captions are centred in row-header style and skipped on later
			// pages.
			if( "HIERARCHY".equals(bofclass) || "LEVEL".equals(bofclass) ){
				hAlign = Element.ALIGN_CENTER;
				
				strColor = rowHeaderBackgroundColor;//表头颜色值
				fontColor = rowHeaderFontColor;
				fontStyle = rowHeaderFontStyle;
				size = rowHeaderFontSize;
				if( ignoreColumnHeader )
					continue;
				
				if( olapCell.isRowHeader() )
					headerRowCount = headerRowCount+ (olapCell.getRowSpan()>1 ? olapCell.getRowSpan() : 1);
				
			}else if( "MEMBER".equals(bofclass) ){
				// Column-axis members are centred in header style and skipped on later pages;
				// row-axis members are left-aligned in row-header style and repeat on every page.
				hAlign = olapCell.isInCol() ? Element.ALIGN_CENTER : Element.ALIGN_LEFT;
				
				if( ignoreColumnHeader && olapCell.isInCol() )
					continue;
				if( !olapCell.isInCol() ){
					strColor = rowHeaderBackgroundColor;
					fontColor = rowHeaderFontColor;
					fontStyle = rowHeaderFontStyle;
					size = rowHeaderFontSize;
				}
								
				Map<String, String> propsMap = olapCell.getPropsMap();
				// Properties are appended as "caption(name:value,...)". The length is recorded
				// after "(" so commas go only between pairs, e.g. "East(area:12,rank:3)".
				if( propsMap.keySet().size()>0 ){
					StringBuffer buff = new StringBuffer(text);
					buff.append("(");
					int len = buff.length();
					for(String key : propsMap.keySet()){
						if( buff.length()>len )
							buff.append(",");
						buff.append(key);
						buff.append(":");
						buff.append(propsMap.get(key));
					}
					buff.append(")");
					text = buff.toString();
				}
				
			}else if( "DATA".equals(bofclass) ){
				hAlign = Element.ALIGN_LEFT;//默认靠左对齐
				//根据单元格值类型判断对齐方式
				try{
					// INTEGER, LONG and DOUBLE values align right, other types left. If the data
					// is not an ICell or the type name is unknown, the exception path aligns
					// right.
					ValueType vt =  ValueType.valueOf(((ICell)olapCell.getData()).getValueType());
					
					switch(vt){//数值类型靠右对齐，其它靠左对齐
					case INTEGER:
					case LONG:
					case DOUBLE:
						hAlign = Element.ALIGN_RIGHT;
						break;
					default:
						break;
					}
					
				}catch(Exception e){
					//默认为数值类型
					hAlign = Element.ALIGN_RIGHT;
				}
				
				// A data cell in column index 0 marks a new data row.
				if( olapCell.getColIndex()==0 )
					dataRowCount++;//第一列时，表示为数据行加一
				
				// Rows with an even count use the data background and odd ones the split colour.
				// Starting from 0, the first row counts 1 and gets the split colour.
				boolean isOdd = dataRowCount % 2 ==0;//判断该级联单元格所在行是否为偶数行
				strColor = isOdd ? dataBgColor : spColor;
				fontColor = dataFontColor;
				size = dataFontSize;
				fontStyle = "";
			}
			
			// Sizes are pixel strings converted to points; a non-numeric size throws
			// NumberFormatException.
			float fontSize = ExportUtil.getPointByPixel(Float.parseFloat(size));
			Color textFontColor = StringUtil.parseToColor(fontColor);//获取字体颜色值
			Color bgColor = StringUtil.parseToColor(strColor);//获取表头背景颜色
			// Maps the weight to lowagie font style codes: 3 bold-italic, 1 bold, 2 italic, 0
			// normal.
			int style="bolditalic".equals(fontStyle) ? 3 : "bold".equals(fontStyle) ? 1 : "italic".equals(fontStyle) ? 2 : 0 ;
			ExportUtil.QuararixPhrase phrase = ExportUtil.getInstance().new QuararixPhrase(text, fontSize, style, textFontColor); //创建文本短语
			Cell pdfCell = new Cell(phrase); //PDF单元格
			// Spans are set only above 1, leaving single cells at the default.
			if(olapCell.getRowSpan()>1){//获取待创建单元格合并行数
				pdfCell.setRowspan(olapCell.getRowSpan());
			}
			if(olapCell.getColSpan()>1){//获取待创建单元格合并列数
				pdfCell.setColspan(olapCell.getColSpan());
			}
			pdfCell.setBackgroundColor(bgColor);
			pdfCell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			pdfCell.setHorizontalAlignment(hAlign);
			i++;
			// Table places cells left to right and wraps at its column count, so spans must add up
			// to the count from getResultColumnCount.
			pdfTable.addCell(pdfCell);
		}
	}
	
	/**
	 * 导出多维分析图形到doc格式
	 * @param doc doc文档
	 * @param report 报表对象
	 * @param status 导出状态
	 * @throws Exception 
	 */
	private void exportChartsToDoc(Document doc, OlapQueryBO report, ExportStatus status) throws Exception{
		// Converts each chart to an image, skipping charts that return null. It packs the images
		// left to right into rows that fit the page width, writes each row as a borderless table
		// with the widest row's column count, and adds a blank paragraph after them.
		List<IChartBO> charts = report.getCharts();
		if( charts==null || charts.size()==0 )
			return;
		
		float docWidth = doc.getPageSize().getWidth();
		float offset = 80;
		List<Image> images = new ArrayList<Image>();
		
		for(IChartBO chart : charts){
		    ChartDefine chartDefine = chart.getChartDefine();
			ByteArrayOutputStream baos = chart.getPng(report.getBaseChartData(chartDefine.getId()));
			if( baos == null )
				continue;
			
			int width = chartDefine.getWidth();
			int height = chartDefine.getHeight();
			
			Image image = streamToImage(baos, width, height);
			images.add(image);
		}
		
		if( images.size()>0 ){
			float lastX = 0;
			int colCount = 0;
			float space = 5;
			float pageWidth = doc.getPageSize().getWidth();
			List<List<Image>> imgTable = new ArrayList<List<Image>>();
			List<Image> imgRow = new ArrayList<Image>();
			int len = images.size();
			for(int i=0; i<len; i++){
				Image img = images.get(i);
				float width = img.getWidth();
				
				// Wraps when the next image would pass the page width; an image wider than the
				// page still gets a row of its own.
				if( lastX+width>pageWidth ){
					int cc = imgRow.size();
					if( cc>0 ){
						imgTable.add(imgRow);
						if( cc>colCount )
							colCount = cc;
						
						imgRow = new ArrayList<Image>();
						lastX = 0;
					}
				}
				
				imgRow.add(img);
				// A 5-point gap is counted after each image.
				lastX = lastX+width+space;
				
				// The row in progress is flushed after the last image.
				if( i==len-1 ){
					imgTable.add(imgRow);
					if( imgRow.size()>colCount )
						colCount = imgRow.size();
				}
			}
			
			for(List<Image> imgs : imgTable){
				Table table = new Table(colCount);
				table.setWidth(100);
				table.setAlignment(Table.ALIGN_LEFT);
				table.setBorderColor(Color.WHITE);
				
				// Rows with fewer images are padded with blank cells so every table has colCount
				// cells.
				for(int i=0; i<colCount; i++){
					if( status.isInterrupted() )
						return;
					
					Cell cell = null;
					if(i<imgs.size()){
						Image img = imgs.get(i);
						float w = img.getWidth();
						// Width is capped at page width minus 80 and height scaled to match. For a
						// 500x300 image whose relative width is 600 on a 595-wide page, the width
						// becomes 515 and the height 300*515/500 = 309.
						float newWidth = ExportUtil.getRelativeWidth(w);
						if( newWidth>docWidth-offset )
							newWidth = docWidth-offset;
						
						float h = img.getHeight();
						float newHeight = (float)(h*newWidth*1.0/w);
						img.scaleToFit(newWidth, newHeight);
						cell = new Cell(img);
					}
					else{
						cell = new Cell(" ");
					}
					cell.setBorderColor(Color.WHITE);
					table.addCell(cell);
				}
				doc.add(table);
			}
			doc.add(ExportUtil.getInstance().new QuararixParagraph(" "));
		}
	}
	
	/**
	 * 获取结果的列数，列Header中有合并单元格，无法直接计算可见列数，所以需要遍历得到
	 * @param result
	 * @return
	 */
	private int getResultColumnCount(OlapTableRenderer tableRenderer, IResult result, boolean showParent){
		// Sums the column spans of the first rendered row and stops at the next row-header cell;
		// spans 1, 3 and 2 followed by a row header give 6.
		int count = 0;
		Iterator<OlapTableCell> iter = tableRenderer.render(result, showParent);
		while(iter.hasNext()){
			OlapTableCell cell = iter.next();
			// The count > 0 check lets a row-header cell that comes first be counted.
			if(cell.isRowHeader() && count > 0)//如果出现新的行表头单元，则先前取得的只要第一行列定义
				break;
			if(cell.getColSpan() > 1)
				count += cell.getColSpan();
			else
				count++;
		}
		Logger.getLogger(getClass()).debug("count is " + count);
		return count;
	}
	
	/**
	 * 替换头和尾的所有函数，其格式如"CurrentUserAlias(...)"
	 * @param report 报表对象
	 * @param status 导出状态
	 * @param text 需要处理的文本
	 * @return
	 */
	private String replaceAllFunc(OlapQueryBO report, ExportStatus status, String text){
		// Replaces each call to a known template function in the text with its result from
		// TemplateFunction bound to this report. Returns null if the export is interrupted midway,
		// and null or empty text unchanged.
		if( StringUtil.isNullOrEmpty(text) )
			return text;
		
		TemplateFunction tf = new TemplateFunction();
		tf.setCurrentReport(report);
		
		// The non-greedy match ends at the first closing parenthesis, so arguments that hold ")"
		// are cut short.
		String regex = "(CurrentUserAlias|CurrentUserName|CurrentReportName|CurrentUserGroupName|CurrentUserID|CurrentTime|CurrentDate|GetParamValue|CurrentUserDefaultDepartmentName)\\(.*?\\)";
		StringBuffer sb = new StringBuffer();
		Pattern pattern = Pattern.compile(regex, Pattern.MULTILINE);
		
		Matcher matcher = pattern.matcher(text);
		while(matcher.find()){
			if( status.isInterrupted() )
				return null;
			
			String formula = matcher.group();
			String ret = tf.execute(formula);
			// quoteReplacement keeps "$" and "\" in results literal instead of reading them as
			// group references.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(ret));
		}
		matcher.appendTail(sb);
		
		return sb.toString();
	}
	
	/**
	 * Returns an empty stream whatever the arguments; closing a ByteArrayOutputStream has no
	 * effect on it.
	 */
	private ByteArrayOutputStream chartToStream(String clientId, String chartClientId) throws IOException{
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		result.close();
		return result;
	}
	
	/**
	 * 将图形流转换为Lowagie-PDF图像
	 * @param baos 图形流
	 * @param width 图形宽度
	 * @param height 图形高度
	 * @return
	 * @throws IOException
	 */
	private Image streamToImage(ByteArrayOutputStream baos, int width, int height) throws IOException {
		// A BadElementException is logged and rethrown as IOException, so callers only handle one
		// checked exception type.
		Image result = null;
		try {
			result = Image.getInstance(baos.toByteArray());
			result.scaleAbsolute(width, height);//按照图形原始大小创建,避免太大
			result.scalePercent(100);
			result.setAlignment(Image.ALIGN_LEFT);
			return result;
		} catch (BadElementException e) {
			log.error(e.getMessage(),e);
			throw new IOException(e.getMessage());
		} 			 
	}
	
	/**
	 * In raw-value mode, Double, Long and Integer values become numeric cells and String values
	 * text; for any other value the given content is written, or the cell is blanked when content
	 * is null. Otherwise the content, or the cell's display text when content is null, is written
	 * as text.
	 */
	protected void setCellValue(HSSFCell cell, OlapTableCell tableCell, String content){
		if(isExportRealValue()){
			Object value = tableCell.getValue();
			if(value instanceof Double)
				cell.setCellValue((Double)value);
			else if(value instanceof Long)
				cell.setCellValue((Long)value);
			else if(value instanceof Integer)
				cell.setCellValue((Integer)value);
			else if(value instanceof String){
				cell.setCellValue(new HSSFRichTextString((String)value));
			}else{
				//其它情况
				if(content!=null)
					cell.setCellValue(new HSSFRichTextString(content));
				else
					cell.setCellType(HSSFCell.CELL_TYPE_BLANK);
			}
		}else{
			if(null==content)
				content = tableCell.getTextContent();
			cell.setCellValue(new HSSFRichTextString(content));
		}
	}
	
	/**
	 * Reads "maxRow" from the options. -1, a missing or empty value, or a non-numeric value means
	 * no limit; with "100", row 100 passes and row 101 returns true.
	 */
	private boolean isGreatThanMaxRow(int row){
		if( null!=options ){
			String maxRow = (String)options.get("maxRow");
			if( !StringUtil.isNullOrEmpty(maxRow) ){
				try{
					int iMaxRow = Integer.parseInt(maxRow);
					return -1!=iMaxRow  && row>iMaxRow;
				}catch(NumberFormatException e){
					return false;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Read by setCellValue to choose between raw values and display text.
	 */
	protected boolean isExportRealValue() {
		return exportRealValue;
	}

}
