package quararix.olap.query;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.chart.IChartBO;
import quararix.chart.IChartService;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartDataField;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.OlapQueryService;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.HiddenSetting;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapQuery;
import quararix.olap.query.navi.PlaceExpressionsOnDice;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.util.CatalogElementType;
import quararix.util.JSONUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * IOlapQueryBO 接口实现类
 */
public class OlapQueryBO implements IOlapQueryBO {
    private static Logger log = Logger.getLogger(OlapQueryBO.class);
	
	/**OLAP查询*/
	private OlapQuery olapQuery=null;
	
	/**XMLA Model**/
	private XMLA_Model olapModel;
	/**最后一次执行得到的结果**/
	private Result result;

	/** 当前执行的MDX,若有参数，则是带参数的mdx */
	private String currentMdx;
	/**OLAP查询的定义信息，如度量、行、列、切面、已选成员、全局变量**/
	OlapQueryDefine queryDefine=new OlapQueryDefine();

	/**最后一次执行得到的结果**/
	private com.tonbeller.jpivot.olap.model.Axis[] axes=null;
	
	/**olap查询的执行状态**/
	private QueryStatus queryStatus=new QueryStatus(this);
	

	private ParsedQuery parsedQuery=null;


	private String clientId= null;

    /**
     * 对应的图形实例
     */
    private List<IChartBO> charts = new ArrayList<IChartBO>();

    /**
     * 被删除的图形
     */
    private List<IChartBO> deletedCharts = new ArrayList<IChartBO>();

    private String pageId = null;

	
	@Override
	public String getWarningAlign(){
		return queryStatus.getWarningAlign();
	}


	@Override
	public void setWarningAlign(String warningAlign) {
		queryStatus.setWarningAlign(warningAlign);
	}

	

	@Override
	public boolean isFrozenColumnHeader(){
		return queryStatus.isFrozenColumnHeader();
	}
	
	@Override
	public void setFrozenColumnHeader(boolean frozenColumnHeader){
		queryStatus.setFrozenColumnHeader(frozenColumnHeader);
	}
	
	

	@Override
	public boolean isFrozenRowHeader(){
		return queryStatus.isFrozenRowHeader();
	}
	
	@Override
	public void setFrozenRowHeader(boolean frozenRowHeader){
		queryStatus.setFrozenRowHeader(frozenRowHeader);
	}
	
	@Override
	public void addHiddenSetting(HiddenSetting hiddenSetting) {
		queryStatus.getHiddenSettings().add(hiddenSetting);
	}

	@Override
	public void clearHiddenSettings() {
		queryStatus.getHiddenSettings().clear();;
		
	}

	@Override
	public void exchangeHiddenSettings() {
		Iterator<HiddenSetting> it=queryStatus.getHiddenSettings().iterator();
		while (it.hasNext()) {
			HiddenSetting hiddenSetting=it.next();

			// 如果原来的是行号表头，修改为列号表头
			if(StringUtil.equals("ROW", hiddenSetting.getAxis())) {
				hiddenSetting.setAxis("COLUMN");
			}
			// 如果原来的是列号表头，修改为行号表头
			else if(StringUtil.equals("COLUMN", hiddenSetting.getAxis())) {
				hiddenSetting.setAxis("ROW");
			}
			
		}
	}


	@Override
	public void clearRowHiddenSettings() {
		Iterator<HiddenSetting> it=queryStatus.getHiddenSettings().iterator();
		while (it.hasNext()) {
			HiddenSetting hiddenSetting=it.next();
			if(StringUtil.equals("ROW", hiddenSetting.getAxis())) {
				// Removing through the iterator avoids a ConcurrentModificationException while the
				// list is being filtered.
				it.remove();
			}
		}
		
	}

	@Override
	public void clearColumnHiddenSettings() {
		Iterator<HiddenSetting> it=queryStatus.getHiddenSettings().iterator();
		while (it.hasNext()) {
			HiddenSetting hiddenSetting=it.next();
			if(StringUtil.equals("COLUMN", hiddenSetting.getAxis())) {
				it.remove();
			}
		}
	}
	

	
	/**
	 * Returns the raw current MDX until a parsed query exists; after that the MDX is regenerated
	 * from the parsed tree.
	 */
	@Override
	public String getExecutedMdx(){
		//没有解析后的查询时，直接返回当前的MDX
		if(parsedQuery==null){
			return this.currentMdx;
		}
		
		// 分页时，执行的MDX语句去掉行轴上的SubSet
		QueryAxis[] axes=parsedQuery.getAxes();
		// Paging only applies when there is a row axis (index 1); with a single axis the parsed
		// query is rendered unchanged.
		if(axes.length>1 && isPaging()){
			QueryAxis axisRow=axes[1];
			Exp exp=axisRow.getExp();
			// Unwrapping SubSet to its first argument modifies the cached parsed query itself, so
			// later calls and toMdx see the row axis without the SubSet too.
			if(isExpCallto(exp,"SubSet")){
				Exp subSetArg0=((FunCall)exp).getArgs()[0];
				axisRow.setExp(subSetArg0);
			}
		}
		return this.parsedQuery.toMdx();
	}
	
	private boolean isExpCallto(Exp exp,String funName) {
		if (exp instanceof FunCall) {
			FunCall funCall=(FunCall)exp;
			if (funCall.isCallTo(funName)){
				return true;
			}
		}
		return false;
	}
	
	public void updateGlobalCustomMember(String id){	
		reloadGlobalCustomMember();	
		
		// Does nothing when this query does not use the member; the global definition was already
		// reloaded above either way.
		if (getUsedCustomMemberById(id) != null)
		{	
			CustomMember usedCustomMember = getUsedCustomMemberById(id);
			String oldMdxDefine = usedCustomMember.getMdxDefine();
		
			CustomMember globalCustomMember = getGlobalCustomMember(id);
		
			// The used member keeps its identity but takes the global MDX and component
			// definitions; the old MDX is saved first because the parameter cleanup below needs
			// it.
			usedCustomMember.setMdxDefine(globalCustomMember.getMdxDefine());
			usedCustomMember.setComponentDefine(globalCustomMember.getComponentDefine());
			//先删除计算成员，再去掉旧定义中的参数，最后重新新建计算成员
		
			dropCustomMember(globalCustomMember.getUniqueName());
			
			// Parameters are removed based on the old definition after the member is dropped and
			// before it is recreated, so parameters still referenced by the new definition come
			// back with it.
			processRemoveParam(oldMdxDefine);
			
			//重新新建计算成员
			createCustomMember(globalCustomMember);
		}
	}
	
	
	public void updateGlobalNamedSet(String id){
		reloadGlobalNamedSet();
		if (getUsedNamedSetById(id) != null)
		{	
			
			NamedSet newNamedSet = getGlobalNamedSet(id);	
			NamedSet usedNamedSet = getUsedNamedSetById(id);			
			
			// The named set is dropped by its bracketed name, for example name Top10 becomes
			// [Top10].
			String uniqueName = "["+usedNamedSet.getName()+"]";
			String oldMdxDefine = usedNamedSet.getMdxDefine();
			
			//去掉原有的NamedSet，再把它对应的参数去掉			
			dropNamedSet(uniqueName);
			// Same order as for custom members: drop, remove the old definition's parameters, then
			// recreate from the global definition.
			processRemoveParam(oldMdxDefine);
			
			//重新新建命名集
			createNamedSet(newNamedSet);
			
		}
	}
	
	@Override
	public List<quararix.olap.meta.Member> getChildren(String hierarchyId,String memberName,int from,int count){
		return OlapMetadataService.getInstance().getChildrenByFilter(hierarchyId, memberName, from, count, getFilters());
	}

	
	@Override
	public List<quararix.olap.meta.Member> getHierarchyRootMembers(String hierarchyId,String levelName,int from,int count){
		return OlapMetadataService.getInstance().getHierarchyRootMembersByFilter(hierarchyId, levelName, from, count, getFilters());
	}

	
	@Override
	public List<quararix.olap.meta.Member> getLevelMembers(String hierarchyId,String levelName,int from,int count){
		return OlapMetadataService.getInstance().getLevelMembersByFilter(hierarchyId, levelName, from, count,getFilters());
	}
	
	 /**
	  * Widths come from the client config. An empty list is returned when the config is missing or
	  * has no columnWidthSettings.
	  */
	 @Override
	public List<Integer> getColumnWidths(IResult result){
		 List<Integer> widths=new ArrayList<Integer>();
		 String configString=getClientConfig(); 
		 JSONObject jObj = JSONObject.fromString(configString);
			if(jObj.isNullObject() || !jObj.has("columnWidthSettings")){
				return widths;
			}
		 JSONArray jArray= jObj.getJSONArray("columnWidthSettings");
		 for(int i=0;i<jArray.length();i++){
			 JSONObject settingObj=jArray.getJSONObject(i);
			 // Entries without uniqueName stop the scan, so positional widths are only read up to
			 // the first old-style entry.
			 if(!settingObj.has("uniqueName")){
				 //老的序列化方式，不再读取宽度
				 break;
			 }
			 widths.add(settingObj.getInt("width"));
		 }
		 
		 // One extra width is added for each position on the column axis (axis 0); it is 0 when no
		 // setting matches its member path.
		 if(result.getAxes().length>0){
			List<IPosition> positions=result.getAxes()[0].getPositions();
			for(IPosition position:positions){
				 IMember[] members=position.getMembers();
				 widths.add(getWidthByMemberPath(jArray,members));
			}
		 }
		 
		 return widths;
	}
	 
	/**
	 * A setting matches only when its memberPath has the same length as the position's members and
	 * every unique name is equal in order. The first match wins, and 0 means there is no match.
	 */
	private  int getWidthByMemberPath(JSONArray jArray,IMember[] members){
		 for(int i=0;i<jArray.length();i++){
			 JSONObject settingObj=jArray.getJSONObject(i);
			 if(!settingObj.has("memberPath")){
				 continue;
			 }
			 JSONArray memberJArray=settingObj.getJSONArray("memberPath");
			 if(memberJArray.length()!=members.length){
				 continue;
			 }
			 boolean equalFlag=true;
			 for(int j=0;j<members.length;j++){
				 if(!StringUtil.equals(memberJArray.getString(j), members[j].getUniqueName())){
					 equalFlag=false;
				 }
			 }
			 if(equalFlag){
				return settingObj.getInt("width");
			 }
		 }
		 return 0;
	 }

	@Override
	public void clearAllHiddenSettings() {
		queryStatus.getHiddenSettings().clear();
	}

	@Override 
	public IChartBO createChart(String chartType, String chartDefine, String externalDefine) {
		IChartService chartService = OlapQueryService.getInstance().getChartService();
		ChartDefine define = new ChartDefine();
		String chartId = UUIDGenerator.generate();
		define.setId(chartId);
		define.setResId(getId());
		define.setChartType(chartType);
		define.setChartDefine(chartDefine);
		define.setExternalDefine(externalDefine);
		
		// The chart service issues a client id that is different from the chart define id; lookups
		// in this class use the define id.
		String chartClientId= chartService.createChartBO(define);		
				
		IChartBO chart = chartService.getChartBO(chartClientId);
		charts.add(chart);
		
		return chart;
		
	}

	@Override
	public void updateChart(String chartId, String chartType, String chartDefine, String externalDefine) {
		IChartBO chartBO = getChart(chartId);
		if (null == chartBO) {
            log.error(StringUtil.getLanguageValue("Graphicobjectdoesnotexist") + ":" + chartId);
			return;
		}
		
		ChartDefine define = chartBO.getChartDefine();
		define.setChartType(chartType);
		define.setChartDefine(chartDefine);
		define.setExternalDefine(externalDefine);
	}

	@Override
	public IChartBO getChart(String chartId) {
		for (IChartBO chart : charts) {
			// Matches on the chart define id, not on the client id returned by the chart service.
			if (chart.getChartDefine().getId().equals(chartId)) {
				return chart;
			}
		}
		return null;
	}

	@Override
	public String getChartOptions(String chartId) {
		IChartBO chartBO = getChart(chartId);
		//图形所属报表、立方体和数据源的信息
		JSONObject addObj =new JSONObject();
		// The report id is only added once the query has been saved and has an id; the cube and
		// data source ids are always added.
		if(olapQuery!=null && olapQuery.getId()!=null){
			addObj.put("REPORTID", olapQuery.getId());
		}
		addObj.put("CUBEID",getCube().getId());
		addObj.put("DATASOURCEID", getCube().getDataSource().getId());
		addObj.put("reportType",CatalogElementType.OLAP_REPORT);
		
		ChartDefine cd=chartBO.getChartDefine();
    	String oldChartDefine=cd.getChartDefine();
    	// parentInfo is written back into the stored chart define before data is fetched, so it
    	// persists even when this method returns null.
    	JSONObject oldJObj=new JSONObject(oldChartDefine);
    	oldJObj.put("parentInfo", addObj);
    	cd.setChartDefine(oldJObj.toString());
    	chartBO.setChartDefine(cd);
    	
		BaseChartData data=getBaseChartData(chartId);
		if(data==null){
			return null;
		}
		
		//获取皮肤
		JSONObject pageThemeChartOptions = new JSONObject();
        JSONObject pageThemeObj = getPageTheme();        
        if (null != pageThemeObj) {        	
            // If the theme has no chart entry, optJSONObject returns null and that null is what
            // the chart receives.
            pageThemeChartOptions = pageThemeObj.optJSONObject("chart");
        }
        
        chartBO.setPageThemeChartOptions(pageThemeChartOptions);
	    //宽高暂定为-1
		String chartOption = chartBO.getChartOptionsFromView(data,-1,-1);
		return chartOption;
	}

	@Override
	public BaseChartData getBaseChartData(String chartId) {
        IChartBO chartBO = getChart(chartId);
        if (null == chartBO) {
            log.error(StringUtil.getLanguageValue("Graphicobjectdoesnotexist") + ":" + chartId);
            return null;
        }
        ChartDefine chartDefine = chartBO.getChartDefine();
        JSONObject externalDefine = JSONObject.fromString(chartDefine.getExternalDefine());
        //获取OLAP图形的扩展定义
        if (externalDefine == null || !externalDefine.has("olapChartExtendDefine")) {
            return null;
        }
        String olapChartExtendDefineString = externalDefine.getString("olapChartExtendDefine");
        JSONObject olapChartExtendDefine = JSONObject.fromString(olapChartExtendDefineString);
        String renderType = olapChartExtendDefine.getString("RenderType");
        String subTotalNode = olapChartExtendDefine.getString("DrawSubTotal");
       //原来的所有序列的属性的设置，对所有序列起作用
        JSONObject allSeriesOptions = olapChartExtendDefine.optJSONObject("seriesOptions"); 
        //获取globalSeriesSetting里配置的，该属性也对所有序列起作用，两者都存在时合并后再赋值给series.
        JSONObject globalSeriesSetting = chartDefine.getChartDefineJSONObject().optJSONObject("globalSeriesSetting");
        Map<String, Object> allSeriesMap = new LinkedHashMap<String, Object>();
        // When both option sets exist, they are deep-merged with globalSeriesSetting applied last,
        // so its values win on conflicting keys.
        if(allSeriesOptions!=null && globalSeriesSetting!=null){
        	JSONObject extend = JSONUtil.extend(true, new JSONObject(), new JSONObject[]{allSeriesOptions,globalSeriesSetting});    
            Iterator keys = extend.keys();
        	while (keys.hasNext()) {
        		String key = (String) keys.next();
        		allSeriesMap.put(key, extend.opt(key));
        	} 
        }else if(globalSeriesSetting!=null){
        	 Iterator keys = globalSeriesSetting.keys();
        	 while (keys.hasNext()) {
        		String key = (String) keys.next();
        		allSeriesMap.put(key, globalSeriesSetting.opt(key));
        	} 
        }else if(allSeriesOptions!=null){
        	Iterator keys = allSeriesOptions.keys();
        	while (keys.hasNext()) {
        		String key = (String) keys.next();
        		allSeriesMap.put(key, allSeriesOptions.opt(key));
        	} 
        }
        //进行单序列的配置的设置
        List<String> fieldIdList = new ArrayList<String>();    //用来记录那些字段设置为了序列度量
        Map<String,String> renderAs=new HashMap<String, String>();  //单独序列的类型
        Map<String,String> leftOrRight=new HashMap<String, String>(); //单独序列的显示在左轴还是右轴
        Map<String, Map<String, Object>> seriesOptionsMap = new HashMap<String, Map<String, Object>>();//序列的属性设置
        
        //判断是按单序列作为图表的序列还是所有选择的作为图表的序列
        if(StringUtil.equals(renderType, "column") || StringUtil.equals(renderType, "row")){
	        if (olapChartExtendDefine.has("fieldList")) {
	            JSONArray fieldList = olapChartExtendDefine.getJSONArray("fieldList");
	            for (int i = 0; i < fieldList.length(); i++) {
	                JSONObject olapField = fieldList.getJSONObject(i);
	                String id = olapField.getString("id");
	                fieldIdList.add(id);
	                //添加字段对应的配置信息
	                JSONObject seriesOptions = olapField.optJSONObject("seriesOptions");
	                if(null != seriesOptions){
	                	Iterator keys = seriesOptions.keys();
	                	Map<String, Object> sMap = new LinkedHashMap<String, Object>();
	                	while (keys.hasNext()) {
	                		String key = (String) keys.next();
	                		sMap.put(key, seriesOptions.opt(key));
	                	} 
						seriesOptionsMap.put(id,sMap);
                    }
	                
	                if(olapField.has("renderAs")){
	                	renderAs.put(id, olapField.getString("renderAs"));
	                } 
	                if(olapField.has("leftOrRight")){
	                	leftOrRight.put(id, olapField.getString("leftOrRight"));
	                } 
	                
	            }
	        }
        }else if(StringUtil.equals(renderType, "columnallselected")){
	        Result result = getResult();
	        if (result != null && result.getAxes().length > 1) {
	        	 fieldIdList.addAll(OlapQueryService.getInstance().generateChartFieldIds(result.getAxes()[1]));
	        }
        }else if(StringUtil.equals(renderType, "rowallselected")){
	        Result result = getResult();
	        if (result != null && result.getAxes().length > 0) {
	        	 fieldIdList.addAll(OlapQueryService.getInstance().generateChartFieldIds(result.getAxes()[0]));
	        }
        }
        
        // drawType codes: 0 for row or anything else, 1 for column, 2 for rowallselected, 3 for
        // columnallselected.
        int drawType = 0;
        if ("column".equals(renderType)) {
            drawType = 1;
        }else if(StringUtil.equals(renderType, "rowallselected")){
        	drawType = 2;
        }else if(StringUtil.equals(renderType, "columnallselected")){
        	drawType = 3;
        }
        //是否是绘制小计
        boolean subTotal = false;
        if ("Y".equals(subTotalNode)) {
            subTotal = true;
        }
        OLAPChartDataProvider provider=new OLAPChartDataProvider(this.clientId,drawType,subTotal);


		provider.init(clientId, chartId);

        ChartDefine define = chartDefine;
        List<ChartDataField> chartDataField = provider.getDataSetField();
        // Chart fields are rebuilt from scratch on each call. When the provider returns no fields,
        // the existing fields are kept.
        if(chartDataField!=null && chartDataField.size()>0) {
            // 按数据集字段重建图形的字段
            if (define.getChartFields() == null) {
                define.setChartFields(new ArrayList<ChartField>());
            } else {
                define.getChartFields().clear();
            }

            for (ChartDataField field : chartDataField) {
                ChartField cField = new ChartField();
                cField.setId(field.getId());
                cField.setAlias(field.getAlias());
                
                // IDColumn is always the category axis. Other fields are included only if they
                // were chosen as series, because fields without an axis type are skipped below.
                if (field.getId().equals("IDColumn")) {
                    cField.setAxisType(AxisTypeEnum.CATEGORIES);
                } else {
                	if(fieldIdList.contains(field.getId())){
                		 cField.setAxisType(AxisTypeEnum.YAXIS);
                	}
                	if(renderAs.containsKey(field.getId())){
                		String type = renderAs.get(field.getId());
                		cField.setChartType(type);
                		
                	}
                	Map<String, Object> fieldseriesOptions = seriesOptionsMap.get(field.getId());
                	//单独指定序列的配置优先
                	if(fieldseriesOptions!=null && fieldseriesOptions.values().size()>0){
                		 cField.setSeriesOptions(seriesOptionsMap.get(field.getId()));
                	}else if(allSeriesMap.values().size()>0){
               		 cField.setSeriesOptions(allSeriesMap);
               	    }
                	// leftOrRight = right moves the field to the secondary Y axis. This also
                	// applies to fields not in fieldIdList, which adds them to the chart.
                	if(leftOrRight.containsKey(field.getId())){
                		String type = leftOrRight.get(field.getId());
                		if("right".equals(type)){
                			cField.setAxisType(AxisTypeEnum.SYAXIS);
                		}
               		 
                	}
                }
                if (cField.getAxisType() != null) {
                    define.getChartFields().add(cField);
                }
            }

        }
		
		return provider.getDataSet();
	}

	@Override
	public void removeChart(String chartId) {
		// Deleted charts are kept in deletedCharts after their BO is removed from the chart
		// service.
		Iterator<IChartBO> it = charts.iterator();
		while (it.hasNext()) {
			IChartBO chart = it.next();
			String cid = chart.getChartDefine().getId();
			if (cid.equals(chartId)) {
				OlapQueryService.getInstance().getChartService().deleteChartBO(chart.getClientId());
				deletedCharts.add(chart);
				it.remove();
			}
		}
	}

	@Override
	public List<String> getAllChartOptions() {

		List<String> result = new ArrayList<String>();
		//获取皮肤
		JSONObject pageThemeChartOptions = new JSONObject();
        JSONObject pageThemeObj = getPageTheme();        
        if (null != pageThemeObj) {        	
            pageThemeChartOptions = pageThemeObj.optJSONObject("chart");
        }
        
		// The theme set here is overwritten again inside getChartOptions; entries are null for
		// charts without OLAP data.
		for (IChartBO chart : charts) {   
			
			chart.setPageThemeChartOptions(pageThemeChartOptions);
			
			String chartOption = getChartOptions(chart.getChartDefine().getId());
			result.add(chartOption);
		}
		return result;
	}

	@Override
	public List<IChartBO> getCharts() {
		// Returns the live list, so callers' changes affect this query's charts.
		return charts;
	}


	@Override
	public String getOpenMode(){
		return queryStatus.getOpenMode();
	}

	@Override
	public void setOpenMode(String openMode){
		queryStatus.setOpenMode(openMode);
	}

	public JSONObject getPageTheme() {
	     // The theme is stored per page in the session under the key pageTheme_ followed by the
	     // page id. Null means no theme or no page id.
	     JSONObject pageThemeObj = (JSONObject) OlapQueryService.getInstance().getStateModule().getSessionAttribute("pageTheme_" + this.pageId);     
	     return pageThemeObj;
	}

	@Override
	public String getPageId() {
		return this.pageId;
	}
	
	public String setPageId(String pageId) {
		this.pageId = pageId;
		return this.pageId;
	}
	
	@Override
	public boolean isAdaptWidth(){
		return queryStatus.isAdaptWidth();
	}
	
	@Override
	public void setAdaptWidth(boolean isAdaptWidth){
		queryStatus.setAdaptWidth(isAdaptWidth);
	}
	

	@Override
	public void setUseAggregate(boolean useAggregate){
		queryStatus.setUseAggregate(useAggregate);
		// The dice placement is re-run with no expressions so that the aggregate flag takes
		// effect; the query definition and memo are then refreshed from the new state.
		PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel.getExtension("expressionsOnDice");
		placeExpressionsOnDice.setUseAggregate(isUseAggregate());
		placeExpressionsOnDice.place(new String[0],this,false);
		queryDefine=getCurrentQueryState();
		updateMemoFromQuaxs();

	}


	@Override
	public boolean isUseAggregate(){
		return queryStatus.isUseAggregate();
	}
	
	
	/**
	 * The detail includes the root cause's class and message when it differs from e itself.
	 */
	private QuararixException newQuararixException(OlapErrorCode code,OlapException e){
		Throwable ex = e;
		while(ex.getCause() != null){
			ex = ex.getCause();
		}
		
		if (ex == e){
			return new QuararixException(code,e).setDetail(e.getMessage());
		}else{
			return new QuararixException(code,e).setDetail(e.getMessage() + "\r\n" + ex.getClass().getName() + ":" + ex.getMessage());
		}
	}
	
	public String getMdxWithParam() {
		String parameterMdx = this.olapModel.getPQuery().toParameterMdx();
		return parameterMdx;
	}
}
