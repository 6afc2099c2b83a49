/*
 * Builds an HTML export of an OLAP query report as one string: header, parameter panel, one or
 * more grid/chart rows, and tail, all nested inside layout tables. Both generate overloads funnel
 * into generateInPage, which reads the client setting and the view-visibility JSON, then calls
 * generatePerPage once for an unpaged report or repeatedly while walking row and column pages.
 * Paging temporarily changes the report's start indexes and re-queries data, and a finally block
 * restores them. Chart SVGs go into the caller's map under a key built from chart id and page
 * indexes, and the HTML refers to that same key as a .png file. A JSON config string, set through
 * setConfig, can hide the grid or limit output to the first chart.
 */
package quararix.olap.export;

import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.QuararixException;
import quararix.chart.IChartBO;
import quararix.config.ISystemConfig;
import quararix.freequery.client.config.ConfigClientService;
import quararix.freequery.export.ExportStatus;
import quararix.freequery.report.ReportParameterBO;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapQueryService;
import quararix.olap.client.OlapQueryClientService;
import quararix.olap.client.OlapQueryClientSetting;
import quararix.olap.client.OlapTableBean;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.meta.TableDefine;
import quararix.olap.query.OlapQueryBO;
import quararix.param.IParameter;
import quararix.util.StringUtil;

/**
 * OLAP 导出HTML.
 */
public class OlapQueryHTMLGenerator {
	/**
	 * JSON text parsed on every hideTable or onlyFirstChart call; null or empty leaves both flags
	 * false.
	 */
	private String config = null;
	/**
	 * Overwritten at the start of each generateInPage call and read again later in that call when
	 * choosing the background colour.
	 */
	private OlapQueryClientSetting setting = null;
	
	/**
	 * 导出HTML文档.
	 * @param clientId 客户端标识
	 * @param report 报表
	 * @param headHTML 报表头部（为空则使用数据库配置）
	 * @param tailHTML 报表尾部（为空则使用数据库配置）
	 * @param imgSvgs 图表图片标识到SVG的映射，生成过程中填入
	 * @return 完整的HTML文档
	 */
	public String generate(String clientId, OlapQueryBO report, String headHTML, String tailHTML, Map<String, String> imgSvgs){
		// Delegates with contentOnly false and a null hidden-id set, so a full document is
		// produced and no parameter is hidden by id.
		return generate(clientId, report, headHTML, tailHTML, false, null, imgSvgs);
	}
	
	/**
	 * 导出HTML文档.
	 * @param clientId 客户端标识
	 * @param report 报表
	 * @param headHTML 报表头部（为空则使用数据库配置）
	 * @param tailHTML 报表尾部（为空则使用数据库配置）
	 * @param contentOnly 是否只返回内容（不含HTML文档头尾），true：表示只返回内容
	 * @param hiddenParamIdSet 要隐藏的参数的id集合
	 * @param imgSvgs 图表图片标识到SVG的映射，生成过程中填入
	 * @return 完整的HTML文档
	 */
	public String generate(String clientId, OlapQueryBO report, String headHTML, String tailHTML, boolean contentOnly, Set<String> hiddenParamIdSet, Map<String, String> imgSvgs){
		// A null pageId skips the page-theme lookup, so the background comes from the table define
		// or the system config.
		return generateInPage(clientId, report, headHTML, tailHTML, contentOnly, hiddenParamIdSet, null, imgSvgs);
	}
	
	/**
	 * 导出HTML文档.
	 * @param clientId 客户端标识
	 * @param report 报表
	 * @param headHTML 报表头部（为空则使用数据库配置）
	 * @param tailHTML 报表尾部（为空则使用数据库配置）
	 * @param contentOnly 是否只返回内容（不含HTML文档头尾），true：表示只返回内容
	 * @param hiddenParamIdSet 要隐藏的参数的id集合
	 * @param pageId 报表所在看板的标识，可为null
	 * @param imgSvgs 图表图片标识到SVG的映射，生成过程中填入
	 * @return 完整的HTML文档
	 */
	public String generateInPage(String clientId, OlapQueryBO report, String headHTML, String tailHTML, boolean contentOnly, Set<String> hiddenParamIdSet, String pageId, Map<String, String> imgSvgs){
		setting = OlapQueryClientService.getInstance().getClientSetting(clientId);
		String reportHeader;
		if (StringUtil.isNullOrEmpty(headHTML)) {			
			reportHeader =  setting.getFormatHead();
		}else {
			reportHeader = headHTML;
		}
		// The view settings are a JSON array of objects with bofId and display; a missing or empty
		// string yields an empty array, so every section falls back to its default in isDisplay.
		String viewSettings = OlapQueryClientService.getInstance().getViewSetting(clientId);
		JSONArray jArray;
		if (StringUtil.isNullOrEmpty(viewSettings)){
			//默认全部显示
			jArray = new JSONArray();
		}else {
			jArray = JSONArray.fromString(viewSettings);
		}
		// The parameter panel is built before any output even if its row is hidden later.
		String parameters = generateParameters(report, hiddenParamIdSet);
		String reportTail;
		if (StringUtil.isNullOrEmpty(tailHTML)) {
			reportTail =  setting.getFormatTail();
		}else {
			reportTail = tailHTML;
		}
		
		StringBuilder buff = new StringBuilder();
		// A report with an empty id always gets the localized default title; a saved report uses
		// its alias unless that is empty.
		String alias = StringUtil.getLanguageValue("Newreport");
		if (!StringUtil.isNullOrEmpty(report.getId())){
			alias = report.getAlias();
			if (StringUtil.isNullOrEmpty(alias)){
				alias = StringUtil.getLanguageValue("Newreport");
			}
		}
		// With contentOnly the html/head/body wrapper and the container div are skipped; the
		// matching closing tags are skipped again at the end.
		if (!contentOnly) {
			buff.append(generateHTMLHeader(alias,pageId));
			buff.append("<div id='container'>");
		}
		buff.append("<div class='_contentDiv searchResult' style='overflow:auto'>");
		String align = "left";
		if (OlapQueryClientService.getInstance().isAlignCenter(clientId)){
			align = "center";
		}
		// Left padding is in pixels and defaults to 12 when the table define has none.
		String paddingLeft = OlapQueryClientService.getInstance().getClientSetting(clientId).getTableDefine().getLeftPadding();
		if (StringUtil.isNullOrEmpty(paddingLeft)){
			paddingLeft = "12";
		}
		String bgColor = "";
		JSONObject gridStyle = new JSONObject();
		JSONObject pageThemeObject = new JSONObject();
		// The page theme is a session attribute named pageTheme_ plus the page id; a null result
		// is treated like no theme.
		if (!StringUtil.isNullOrEmpty(pageId)){
			pageThemeObject = (JSONObject)OlapQueryService.getInstance().getStateModule().getSessionAttribute("pageTheme_"+pageId);
		}
		// A non-empty theme takes precedence over the table define; a missing grid object or key
		// leaves the background empty.
		if(pageThemeObject != null && !pageThemeObject.isEmpty())
		{
			gridStyle = pageThemeObject.optJSONObject("grid");
			if(gridStyle != null && gridStyle.has("queryViewBackgroundColor"))
			{
				bgColor = gridStyle.optString("queryViewBackgroundColor");
			}
		}
		else
		{
			String useSystemDefaultValue = "false";
			TableDefine define = null;
			if (setting != null) {
				define = setting.getTableDefine();
				if (define != null) {
					useSystemDefaultValue = define.getUseSystemDefaultValue();
				}
			}
			//如果是系统的默认的值
			if ("true".equals(useSystemDefaultValue)) {
				ISystemConfig config = ConfigClientService.getInstance().getSystemConfig("OLAP_REPORT_BACKGROUND");
				bgColor = config != null ? config.getValue() : "";
			}else {
				bgColor = define != null ? define.getBackgroundColor() : "";
			}
		}
		buff.append("<table width=\"100%\" border=\"0\" style=\"background: " + bgColor + "\"");
		buff.append("><tr>");
		buff.append("<td align=\"" + align + "\" style=\"PADDING-LEFT: " + paddingLeft + "px\">");
		buff.append("<table><tbody>");
		
		if (isDisplay(jArray, "reportHeaderTr")){			
			buff.append("<tr class='_trHeader'><td colSpan='2'><div class='_reportHeader'>");
			buff.append(reportHeader);
			buff.append("</div></td></tr>");
		}
		if (isDisplay(jArray, "paramDivTr")){
			buff.append("<tr class='_trParam'><td colSpan='2'><div class='_param'>");
			buff.append(parameters);
			buff.append("</div></td></tr>");
		}
		
		// Row paging, column paging or both send the export down the paged branch.
		boolean isPaging = report.isPaging() || report.isColumnPaging(); 	

		if (!isPaging){
			// Unpaged reports render once from a fresh refresh, using page indexes 0 and 0 for
			// chart keys.
			OlapTableBean bean = OlapQueryClientService.getInstance().refreshData(clientId);
			generatePerPage(buff, jArray, clientId, report, bean,imgSvgs, 0, 0);
		}
		else{
			// Saved so the finally block can put the report back as the user left it.
			int startIndex = report.getStartIndex();
			int columnStartIndex = report.getColumnStartIndex();
			try{
				int currentPage = 1;
				int perPageRow = report.getPageRows();
				// Page n starts at pageRows*(n-1); with 50 rows per page, page 1 starts at 0 and
				// page 3 at 100.
				int index = perPageRow * (currentPage - 1);
				//设置查询参数
				if (report.isPaging()) {	
					report.setStartIndex(index);
				}			
				if (report.isColumnPaging()) {	
					report.setColumnStartIndex(0);			
				}
				// The first page is fetched with the page id; later pages are fetched with
				// refreshData.
				OlapTableBean bean = OlapQueryClientService.getInstance().refreshDataInPage(clientId,pageId);
				// The ExportStatus comes from the session and is checked before each row page and
				// each extra column page, so an interruption stops the export between pages while
				// keeping what was written.
				ExportStatus status = (ExportStatus)OlapQueryService.getInstance().getStateModule().getSessionAttribute("ExportStatus");
				while(!status.isInterrupted()){
					try {
						status.setMessage(StringUtil.getLanguageValue("ExportingNO") + currentPage + StringUtil.getLanguageValue("PageNo"));
						int columnPage = 1;
						generatePerPage(buff, jArray, clientId, report, bean,imgSvgs, currentPage - 1, columnPage-1);
						// An empty first result is still written once, then the loop ends.
						if (bean.getRowCount() == 0){
							break;
						}
						//列分页
						if (report.isColumnPaging()) {
							// Column page k starts at pageColumns*k; with 20 columns, the second
							// column page (k=1) starts at 20. Pages continue until the result has
							// no columns, and chart keys use k as the column index after the first
							// call used 0.
							int columnPageRow = report.getPageColumns();
							while(!status.isInterrupted()){
								report.setColumnStartIndex(columnPageRow * columnPage);			
								bean = OlapQueryClientService.getInstance().refreshData(clientId);
								if (report.getResult().getColumnSize() == 0){
									break;
								}
								generatePerPage(buff, jArray, clientId, report, bean, imgSvgs, currentPage - 1,columnPage);
								++columnPage;
							}
							// Resetting to the first column block means the next row page starts
							// again from the leftmost columns.
							report.setColumnStartIndex(0);	
						}
						// Column-only paging finishes after a single row pass.
						if (!report.isPaging()){
							break;
						}
						else{
							currentPage++;
							// Advances to the next row page and re-queries; an empty result ends
							// the export without writing an empty page.
							index = perPageRow * (currentPage - 1);
							report.setStartIndex(index);		
							bean = OlapQueryClientService.getInstance().refreshData(clientId);
							if (bean.getRowCount() == 0){
								break;
							}
						}
					} catch (QuararixException e) {
						// Hitting the query row limit ends the export quietly with the pages
						// written so far; other errors propagate after the finally block runs.
						if (e.getErrorCode() == OlapErrorCode.OLAP_QUERY_EXCEED_QUERY_MAX_ROW){
							break;
						}
						else{
							throw e;
						}
					}
				}
			}finally{
				//恢复原来的查询参数
				if (report.isPaging()) {
					report.setStartIndex(startIndex);
				}
				if (report.isColumnPaging()) {
					report.setColumnStartIndex(columnStartIndex);
				}
								
				// Re-querying makes the client's cached data match the restored indexes.
				OlapQueryClientService.getInstance().refreshData(clientId);
			}
		}

	
		
		if (isDisplay(jArray, "reportTailTr")){
			buff.append("<tr class='_trTail'><td colSpan='2'><div class='_reportTail'>");
			buff.append(reportTail);
			buff.append("</div></td></tr>");
		}
		buff.append("</tbody></table>");
		buff.append("</td></tr></table>");
		buff.append("</div>");
		if (!contentOnly) {
			buff.append("</div>");
			buff.append("<script type='text/javascript'>");
			buff.append("</script>");
			buff.append(generateHTMLTail());
		}
		
		return buff.toString();
	}
	
	//生成每页
	private void generatePerPage(StringBuilder sb, JSONArray jArray, String clientId, OlapQueryBO report, OlapTableBean bean,Map<String, String> imgSvgs, int rowPageIndex, int colPageIndex){
		// "scrollDivTr" defaults to false, so this fixed 840x440 .jpg image row appears only when
		// the view settings enable it explicitly and the query status lists at least one chart
		// client id.
		if (isDisplay(jArray, "scrollDivTr", false) && report.getQueryStatus().getChartClientIdList().size() > 0){
			int width = 840;
			int height = 440;
			String chartClientId = (String) report.getQueryStatus().getChartClientIdList().get(0);
			sb.append("<tr class='_trGrid'><td colSpan='2'>");
			sb.append("<span id='");
			sb.append(chartClientId);
			sb.append("' style='width:");
			sb.append(width);
			sb.append("px;height:");
			sb.append(height);
			sb.append("px'>");
			String imageName = chartClientId + ".jpg";
			sb.append("<img src='" + imageName + "'></img>");
			sb.append("</span></td></tr>");
		}
		String html = bean.getHtml();
		// Removes the column-paging arrow buttons from the grid HTML by exact text match; markup
		// that differs in any detail is left in place.
		html = StringUtil.replace(html, "<img bofclass='nextColumnPage' src='img/button/button_right_move_gray.gif' style='width:16px;height:16px;cursor:pointer'>", "");
		html = StringUtil.replace(html, "<img bofclass='prevColumnPage' src='img/button/button_left_move_gray.gif' style='width:16px;height:16px;cursor:pointer'>", "");
		//图表在表格右方还是下方
		String chartAlign = OlapQueryClientService.getInstance().getChartAlign(clientId);
		// With "bottom" the grid and charts get separate rows; any other alignment places them
		// side by side in one row when both are shown.
		if (StringUtil.equals(chartAlign, "bottom")){
			// In this layout the grid row is left out entirely when hideTable is set.
			if (isDisplay(jArray, "olapTableTr") && !this.hideTable()){
				sb.append("<tr class='_trGrid'><td colSpan='2'>");
				sb.append("<div class='_grid'>");
				if (!hideTable()){
					sb.append(html);
				}
				sb.append("</div></td></tr>");				
			}
			if (isDisplay(jArray, "chartTr")){
				sb.append("<tr class='_trGraph'><td colSpan='2'>");
				sb.append("<div class='_graph'>");
				sb.append(generateCharts(clientId, report, imgSvgs, rowPageIndex, colPageIndex));
				sb.append("</div></td></tr>");
			}
		}
		else{
			// In the side-by-side layout a hidden table still gets its cell, just with no grid
			// HTML inside.
			if (isDisplay(jArray, "olapTableTr") && isDisplay(jArray, "chartTr")){
				sb.append("<tr class='_trGrid'><td valign='top'><div class='_grid'>");
				if (!hideTable()){
					sb.append(html);
				}
				sb.append("</div></td><td valign='top'><div class='_graph'>");
				sb.append(generateCharts(clientId, report, imgSvgs, rowPageIndex, colPageIndex));
				sb.append("</div></td></tr>");
				sb.append("<tr class='_trGraph'></tr>");
			}
			else if (isDisplay(jArray, "olapTableTr")){
				sb.append("<tr class='_trGrid'><td valign='top' colSpan='2'><div class='_grid'>");
				if (!hideTable()){
					sb.append(html);
				}
				sb.append("</div></td></tr>");
				sb.append("<tr class='_trGraph'></tr>");
			}
			else if (isDisplay(jArray, "chartTr")){
				sb.append("<tr class='_trGrid'><td valign='top' colSpan='2'><div class='_graph'>");
				sb.append(generateCharts(clientId, report, imgSvgs, rowPageIndex, colPageIndex));
				sb.append("</div></td></tr>");
				sb.append("<tr class='_trGraph'></tr>");
			}
		}
	}
	
	private String generateCharts(String clientId, OlapQueryBO report, Map<String, String> imgSvgs, int rowPageIndex, int colPageIndex){
		// For each chart, stores its SVG under id_row_col and writes a span of the chart's defined
		// size holding an img with that key; e.g. chart c1 on row page 2, column page 0 gives key
		// c1_1_0. A line break follows every second chart.
		StringBuilder buff = new StringBuilder();
		int count = 0;
		List<IChartBO> charts = report.getCharts();
		for (IChartBO chart : charts){
			String chartId = chart.getChartDefine().getId();
			String imgChartId = chartId + "_" + rowPageIndex + "_" + colPageIndex;
			//先把SVG存到map里面去，以供导出时生成图片
		    try {
			    // A failure to render the SVG is swallowed, so the img tag is still written but
			    // the map gets no entry for that key.
			    String svg = chart.getSvg(report.getBaseChartData(chartId));	
			    imgSvgs.put(imgChartId, svg);
		    } catch (Exception e) {	
		    }
		    buff.append("<span id='");
		    buff.append(chartId);
		    buff.append("' style='width:");
		    buff.append(chart.getChartDefine().getWidth());
		    buff.append("px;height:");
		    buff.append(chart.getChartDefine().getHeight());
		    buff.append("px'>");
			buff.append(generateChart(imgChartId, imgSvgs));
			buff.append("</span>");
			count++;
			if (count % 2 == 0){
				buff.append("<br>");
			}
			// Stops after the first chart when the config's onlyFirstChart flag is true.
			if(onlyFirstChart()){
				break;
			}
		}
		return buff.toString();
	}
	
	private boolean isDisplay(JSONArray jArray,String bofId){
		return isDisplay(jArray, bofId, true);
	}
	
	/**
	 * The first entry whose bofId matches decides, using its display boolean; with no match the
	 * given default applies.
	 */
	private boolean isDisplay(JSONArray jArray,String bofId, boolean defaultValue){
		for (int i = 0; i < jArray.length(); i++){
			JSONObject jObj = jArray.getJSONObject(i);
			if (StringUtil.equals(bofId, jObj.getString("bofId"))){
				return jObj.getBoolean("display");
			}
		}
		return defaultValue;
	}
	
	/**
	 * 生成Chart对应的Image对象.
	 * @param chartId 图表对象id
	 * @return 返回仅包含<img>标签的HTML文档
	 */
	private String generateChart(String chartId, Map<String, String> imgSvgs){
		// Uses the same key that generateCharts stored the SVG under, plus a .png extension.
		String imageName = chartId + ".png";
		String imageHtml = "<img src='" + imageName + "' />";
		return imageHtml;

	}
	
	/**
	 * The layout JSON is an array of rows, each an array of cells with an id and an optional
	 * colspan. Cells are skipped when the id is "EMPTY", is in the hidden set, or is an OLAP
	 * parameter with display off, and a row with no remaining cells is dropped. The caption falls
	 * back from alias to name, and the value falls back from display value to raw value.
	 */
	private String generateParameters(OlapQueryBO report, Set<String> hiddenParamIdSet){
		StringBuilder buff = new StringBuilder();
		String paramLayout = report.getParamLayout();
		JSONArray rows = JSONArray.fromString(paramLayout);
		
		buff.append("<table class='layoutTable' cellSpacing='0' cellPadding='0' border='0'><tbody>");
		int ii = rows.length();
		for(int i = 0; i < ii; i++){
			boolean isBlankRow = true;
			JSONArray cols = rows.getJSONArray(i);
			StringBuffer sb = new StringBuffer();
			int jj = cols.length();
			for(int j = 0; j < jj; j++){
				JSONObject cell = cols.getJSONObject(j);
				String paramId = cell.getString("id");
				if ("EMPTY".equals(paramId)){
					continue;
				}
				if (hiddenParamIdSet != null && hiddenParamIdSet.contains(paramId)) {
					continue;
				}

				IParameter param = report.getOutputParameterById(paramId);
				String caption = param.getAlias();
				if (StringUtil.isNullOrEmpty(caption)){
					caption = param.getName();
				}
				String value = null;
				boolean noTitle = false;
				if (param instanceof OutputOlapParameter){
					OutputOlapParameter apParam = (OutputOlapParameter)param;
					if (!apParam.isDisplay()) {
						continue;
					}
					value = apParam.getCurrentDisplayValue();
					if (StringUtil.isNullOrEmpty(value)){
						value = apParam.getCurrentValue();
					}
					if (apParam.isNoTitle()) {
						noTitle = true;
					}
				}
				else if (param instanceof ReportParameterBO){
					ReportParameterBO tpParam = (ReportParameterBO)param;
					value = tpParam.getDisplayValue();
					if (StringUtil.isNullOrEmpty(value)){
						value = tpParam.getValue();
					}
					String componentDefine = tpParam.getComponentDefine();
					// The noTitle flag comes from the parameter's component-definition JSON; when
					// it is set, the caption cell is omitted.
					JSONObject jObj = JSONObject.fromString(componentDefine);
					if (jObj.getBoolean("noTitle")) {
						noTitle = true;
					}
				}
				
				// A row counts as non-blank once any cell survives the filters.
				if (isBlankRow){
					isBlankRow = false;
				}
				int colspan = 1;
				// A missing or non-integer colspan falls back to 1, and only values above 1 are
				// written.
				try{
					colspan = cell.getInt("colspan");
				} catch(Exception ex){
				}
				sb.append("<td class=' _mt_cell'");
				if (colspan > 1){
					sb.append(" colspan='").append(colspan).append("'");
				}
				sb.append(">");
				sb.append("<table class='cellTable' style='width:100%'><tbody><tr>");
				if (!noTitle) {
					sb.append("<td class='cellAlias' style='width:50%'><span class='aliasSpan'>");
					sb.append(escapeHtml(caption));
					sb.append("</span></td>");
				}
				sb.append("<td class='cellControl'><div class='combobox-panel' style='width:150px;height:16px'>");
				// The value is shown in a read-only input and escaped, so quotes cannot end the
				// attribute early.
				sb.append("<input class='combobox-edit' style='width:100%;height:20px' readOnly=true value='");
				sb.append(escapeHtml(value));
				sb.append("'/></div></td>");
				sb.append("</tr></tbody></table></td>");
			}
			if (!isBlankRow){
				buff.append("<tr>").append(sb).append("</tr>");
			}
		}
		buff.append("</tbody></table>");
		return buff.toString();
	}
	
	private String generateHTMLHeader(String alias,String pageId){
		StringBuilder buff = new StringBuilder();
		buff.append("<html>");
		buff.append("<head>");
		
		
		buff.append("<meta http-equiv=Content-Type content='text/html; charset=UTF-8'>");
		// The alias is escaped for the title, while stylesheet and script paths are relative to
		// wherever the document is opened.
		buff.append("<title>").append(escapeHtml(alias)).append("</title>");
		
		buff.append("<link href='css/base.css' type=text/css rel=stylesheet>");
		buff.append("<link href='css/OlapQuery.css' type=text/css rel=stylesheet>");
		buff.append("<style>body,td{font-size:12px;}</style>");
		buff.append("<script src='js/bof/baseajax/common/FusionChart.js' type=text/javascript></script>");
		
		buff.append("</head>");
		buff.append("<body>");
		return buff.toString();
	}
	
	/**
	 * Escapes the five HTML-special characters, for example a<b becomes a&lt;b and it's becomes
	 * it&#39;s; null returns null.
	 */
	private static String escapeHtml(String text){
		if (text == null){
			return null;
		}
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++){
			char c = text.charAt(i);
			switch (c){
			case '&': out.append("&amp;"); break;
			case '<': out.append("&lt;"); break;
			case '>': out.append("&gt;"); break;
			case '"': out.append("&quot;"); break;
			case '\'': out.append("&#39;"); break;
			default: out.append(c);
			}
		}
		return out.toString();
	}
	
	private String generateHTMLTail(){
		StringBuilder buff = new StringBuilder();
		buff.append("</body>");
		buff.append("</html>");
		return buff.toString();
	}
	
	private boolean hideTable(){
		return getBooleanFromConfig("hideTable", false);
	}
	
	private boolean onlyFirstChart(){
		return getBooleanFromConfig("onlyFirstChart", false);
	}
	
	/**
	 * The config is parsed on each call; a present key supplies its boolean, otherwise the default
	 * is used.
	 */
	private boolean getBooleanFromConfig(String attrName, boolean defaultValue){
		boolean ret = defaultValue;
		if (!StringUtil.isNullOrEmpty(config)){
			JSONObject jsonConfig = new JSONObject(config);
			if (jsonConfig.has(attrName)){
				ret = jsonConfig.getBoolean(attrName);
			}
		}
		return ret;
	}

	public String getConfig() {
		return config;
	}

	/**
	 * Affects hideTable and onlyFirstChart on later generate calls made with this instance.
	 */
	public void setConfig(String config) {
		this.config = config;
	}
}
