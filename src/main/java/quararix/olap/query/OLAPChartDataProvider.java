/*
 * Turns the result of an OLAP query into chart data: a list of fields plus rows of cells. init
 * looks up the query by its client id and optionally re-executes it for the current page or all
 * pages, as the chart definition asks. It then restores the paging state and lays out the result
 * with either axis 0 or axis 1 positions as the value columns. getChartFieldFromMembers and
 * hasSubtotalMember share one subtotal test, so dropped fields and dropped cells stay aligned, and
 * getFormatter picks each value field's number format. getDataSet and getDataSetField only read
 * what init built.
 */
package quararix.olap.query;

import com.tonbeller.jpivot.olap.mdxparse.MemberProperty;

import java.util.ArrayList;
import java.util.List;

import quararix.chart.IChartBO;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.data.DataFormat;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.ChartDataUtil;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapQueryService;
import quararix.olap.meta.CubeFormatter;
import quararix.olap.meta.MemberFormatter;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.query.extend.AbstractFunction;
import quararix.param.IParameter;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class OLAPChartDataProvider  {
	/**
	 * Row modes 0 and 2 take the same branch in init, as do column modes 1 and 3.
	 */
	public static final int DrawChartByRow = 0;
	public static final int DrawChartByColumn = 1;
	public static final int DRAW_CHART_BY_ROW_ALL_SELECTED = 2;
	public static final int DRAW_CHART_BY_COLUMN_ALL_SELECTED = 3;
	public static final String PrividerType = "OlapChartDataProvider";
	
	public OLAPChartDataProvider(String olapClientId,int type,boolean drawSubTotal){
		this.olapClientId = olapClientId;
		this.drawChartType=type;
		this.drawSubTotal=drawSubTotal;
	}	
	
	String olapClientId =null;
	int drawChartType;
	boolean drawSubTotal=false;
	BaseChartData data;
	public void close(){
		
	}
	
	public BaseChartData getDataSet(){
		return data;
	}
	
	public List<ChartDataField> getDataSetField(){
		if(data!=null){
			return data.getFields();
		}	else
			return null;
	}
	
	public String getType(){
		return PrividerType;		
	}
	

	/**
	 * olapClientId selects the query to chart, while clientId is the id whose page size is changed
	 * and restored. Before this runs, data is null; if no query is found, data stays an empty
	 * BaseChartData with no field or row lists.
	 */
	public void init(String clientId,String chartId){
		OlapQueryBO bo = OlapQueryService.getInstance().getOlapQueryBO(olapClientId);
		this.data= new BaseChartData();

		if(bo ==null)
			return;
		
		CubeFormatter formatter = OlapDAOFactory.getCubeFormatterDAO().getCubeFormatterByCubeId(bo.getCube().getId());
		List<MemberFormatter> cubeMemberFormatters = (formatter==null?null:formatter.getMemberFormatters());
		List<MemberFormatter> usedCustomMemberFormatters = bo.getUsedCustomMemberFormatters();

		List<IParameter> params = bo.getOutputParamemters();
		
		IChartBO chart=bo.getChart(chartId);
		
		// Saved so the query's paging can be put back after the chart's own execution below.
		int pageRows = bo.getPageRows();
		int startIndex = bo.getQueryStatus().getStartIndex();
		if (chart != null){
			JSONObject chartDefine=chart.getChartDefine().getChartDefineJSONObject();
			if(chartDefine.has("chartex")){
				JSONObject chartEx=chartDefine.getJSONObject("chartex");
				// Both keys must be present. "CurrentPage" re-runs the query with the saved page,
				// while "allPage" re-runs it with an unbounded page starting at row 0 so the chart
				// sees every row; any other value leaves the last executed result in place.
				if ((null!=chartDefine && null!=chartEx && !chartEx.isNullObject() && !chartEx.isEmpty() && chartEx.has("outputDataDynamicCurrentPage")&&chartEx.has("chartDataRows"))){
						String outputDataDynamicCurrentPage = chartEx.getString("outputDataDynamicCurrentPage");					
						if ("CurrentPage".equals(outputDataDynamicCurrentPage)){
							OlapQueryService.getInstance().setPageRows(clientId, pageRows);
							bo.getQueryStatus().setStartIndex(startIndex);
							bo.synPagingParam();
							bo.execute();
						}else if("allPage".equals(outputDataDynamicCurrentPage)){
							OlapQueryService.getInstance().setPageRows(clientId, Integer.MAX_VALUE);
							bo.getQueryStatus().setStartIndex(0);
							bo.synPagingParam();
							bo.execute();
						}
				}
				
			}
						
		}
	
		IResult result = bo.getResult();
				
		// Paging is reset after the result is taken, so the chart keeps its all-pages result while
		// the query's page size and start index return to their saved values; execute is not
		// called again here.
		OlapQueryService.getInstance().setPageRows(clientId, pageRows);
		bo.getQueryStatus().setStartIndex(startIndex);
		bo.synPagingParam();	
		
		if(result==null)
			return;
		// From here on data has non-null field and row lists, even when the result has no cells.
		data.setData(new ArrayList<List<ChartCellData>>());
		data.setFields(new ArrayList<ChartDataField>());
		
		if(result.getCells().size()==0){//结果集cell为0的时候不能继续执行下面代码
			return;
		}
		
		
		if(this.drawChartType==DrawChartByRow||this.drawChartType==DRAW_CHART_BY_ROW_ALL_SELECTED){
			if(result.getAxes().length>0){
				if (result.getAxes().length > 1) {
					// With more than one axis, the first field is an IDColumn header naming the
					// hierarchies of the first axis 1 position.
					ChartDataField field = this.getChartFieldFromHierarchyPosition(result.getAxes()[1].getPositions().get(0));//第二个轴的成员的层次结构
					data.getFields().add(field);
				}
				List<IPosition> positionList = result.getAxes()[0].getPositions();
				
				List<AbstractFunction> funcs = bo.getAllFunction();
				
				for(IPosition position:positionList){
					ChartDataField field = this.getChartFieldFromMembers(position.getMembers());
					if(field!=null){
						data.getFields().add(field);
						DataFormat df = null;
						
						IMember[] members = null;
						if (result.getAxes().length > 1 && result.getAxes()[1].getPositions().size() > 0) {
							members = result.getAxes()[1].getPositions().get(0).getMembers();
						}
						// Without axis 1 members only this position's own members decide the
						// format.
						if (members == null)
							members = new IMember[0];
						
						// Format lookup order is the query's custom member formatters, then the
						// cube's formatters, then the percent rule below.
						df = getFormatter(position.getMembers(), members, params, usedCustomMemberFormatters);
						if (df != null) {
							field.setDataFormat(df);
						} else {
							df = getFormatter(position.getMembers(), members, params, cubeMemberFormatters);
							if (df != null) {
								field.setDataFormat(df);
							} else {
								//100%处理
								for (IMember member : position.getMembers()) {
									for (AbstractFunction func : funcs) {
										String memberName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
										if (StringUtil.equals(memberName, member.getUniqueName())) {
											List<MemberProperty> props = func.getPropertys();
											for (MemberProperty prop : props) {
												if (prop.toMdx().startsWith("FORMAT_STRING")) {
													if (prop.getExp().toMdx().toUpperCase().contains("PERCENT")) {
														df = new DataFormat(ValueType.DOUBLE);
														df.setScale(100);
														df.setSuffix("%");
													}
												}
											}
										}
									}
								}
								for (IMember member : members) {
									for (AbstractFunction func : funcs) {
										String memberName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
										if (StringUtil.equals(memberName, member.getUniqueName())) {
											List<MemberProperty> props = func.getPropertys();
											for (MemberProperty prop : props) {
												if (prop.toMdx().startsWith("FORMAT_STRING")) {
													if (prop.getExp().toMdx().toUpperCase().contains("PERCENT")) {
														df = new DataFormat(ValueType.DOUBLE);
														df.setScale(100);
														df.setSuffix("%");
													}
												}
											}
										}
									}
								}
								if (df != null)
									field.setDataFormat(df);
							}
						}
					}
				}
				// Cells come row by row with one cell per axis 0 position, so each step of
				// columnSize cells is one chart row; with 3 columns and 2 rows, row 1 uses cells 3
				// to 5.
				int columnSize =result.getAxes()[0].getPositions().size();//每一行
				
				List<ICell> cellList = result.getCells();
				List<ChartCellData> list=null;
				for(int i=0;i<cellList.size();i+=columnSize){
					list = new ArrayList<ChartCellData>();				
					if(result.getAxes().length>1){
						IPosition rowPosition = result.getAxes()[1].getPositions().get(i/columnSize);//第二个轴最小层次位置的成员
						ChartDataField field = this.getChartFieldFromMembers(rowPosition.getMembers());
						// A row whose axis 1 member is a dropped subtotal is skipped whole; i
						// still advances by columnSize, so the next row stays aligned.
						if(field==null)
							continue;
						ChartCellData cd = new ChartCellData();
						cd.setValue(field.getId());
						cd.setDisplayValue(field.getAlias());
						list.add(cd);
					}

					for(int j=0;j<columnSize;j++){
						//汇总项也是Height成员，需要跳过，否则列就不对应了
						if(hasSubtotalMember(positionList.get(j).getMembers()))
							continue;
						
						// The index uses the unskipped j, so skipping a subtotal column drops its
						// cell without shifting the others.
						ICell cell = cellList.get(i+j);
						ChartCellData cd =new ChartCellData();
						// Null values and formatted values become empty strings rather than nulls.
						cd.setValue(cell.getValue()==null?"":cell.getValue().toString());
						cd.setDisplayValue(cell.getFormattedValue()==null?"":cell.getFormattedValue().toString());
						list.add(cd);
					}
					data.getData().add(list);					
				}
			}
		}else if((drawChartType==DrawChartByColumn||drawChartType==DRAW_CHART_BY_COLUMN_ALL_SELECTED)&&(result.getAxes().length>1)){
			//列布局
			ChartDataField columnField =this.getChartFieldFromHierarchyPosition(result.getAxes()[0].getPositions().get(0));
			// Column layout needs two axes; its IDColumn header names the hierarchies of the first
			// axis 0 position.
			data.getFields().add(columnField);
			List<IPosition> positionList = result.getAxes()[1].getPositions();
			for(IPosition position:positionList){
				ChartDataField field = this.getChartFieldFromMembers(position.getMembers());//转为图形图段格式字段
				if(field!=null){
					data.getFields().add(field);
					DataFormat df = null;
					// Value fields come from axis 1 positions and are formatted against the first
					// axis 0 position, custom formatters first and cube formatters second; the
					// percent rule of the row layout is not applied here.
					df = getFormatter(position.getMembers(), result.getAxes()[0].getPositions().get(0).getMembers(), params, usedCustomMemberFormatters);
					if (df != null)
						field.setDataFormat(df);
					else {
						df = getFormatter(position.getMembers(), result.getAxes()[0].getPositions().get(0).getMembers(), params, cubeMemberFormatters);
						if (df != null)
							field.setDataFormat(df);
					}
				}				
			}	
			
			int columnSize =result.getAxes()[0].getPositions().size();//行数
			int rowSize = result.getAxes()[1].getPositions().size();//列数
			List<ICell> cellList = result.getCells();
			List<ChartCellData> list=null;
			
			for(int i=0;i<columnSize;i++){//遍历每一行
				list = new ArrayList<ChartCellData>(); //重新构建一行的数据
				IPosition rowPosition = result.getAxes()[0].getPositions().get(i%columnSize);
				ChartDataField field = this.getChartFieldFromMembers(rowPosition.getMembers());
				if(field==null)
					continue;
				ChartCellData idData = new ChartCellData();
				idData.setValue(field.getId());
				idData.setDisplayValue(field.getAlias());
				list.add(idData); //第一列是此行的成员标识
				for(int j=0;j<rowSize;j++){
					//汇总项也是Height成员，需要跳过，否则列就不对应了
					if(hasSubtotalMember(positionList.get(j).getMembers()))
						continue;
					
					// Cells are stored with axis 0 varying fastest, so axis 0 position i and axis
					// 1 position j meet at i + j*columnSize; with 3 axis 0 positions and 2 axis 1
					// positions, row 1 reads cells 1 and 4.
					ICell cell = cellList.get(i+j*columnSize);
					ChartCellData cd =new ChartCellData();
					cd.setValue(cell.getValue()==null?"":cell.getValue().toString());
					cd.setDisplayValue(cell.getFormattedValue()==null?"":cell.getFormattedValue().toString());
					list.add(cd);
				}
				data.getData().add(list);
			}
		}
	}
	
	/**
	 * Builds the first-column header: hierarchy names joined by "[]" with the trailing "[]"
	 * trimmed, id "IDColumn", string-typed; an empty member array gives an empty alias.
	 */
	private ChartDataField getChartFieldFromHierarchyPosition(IPosition position){
		IMember[] members = position.getMembers();
		StringBuilder name = new StringBuilder();
		for(int i=0;i<members.length;i++){
			name.append(members[i].getLevel().getHierarchyName()).append("[]");
		}
		if(name.length()>0){
			name.delete(name.length()-2, name.length());
		}
		
		DataFormat df = new DataFormat(ValueType.STRING);
		ChartDataField field = new ChartDataField(df);
		field.setId("IDColumn");
		field.setAlias(name.toString());
		return field;
	}
	
	/**
	 * Walks the formatters in list order and returns the first whose member name matches a row
	 * member, then a column member, then the current value of a dice customer-member output
	 * parameter. All three are checked for one formatter before moving to the next, and entries
	 * lacking a format or data type are ignored. The last "defaultMember" entry seen is used only
	 * when nothing matched; a null or empty list gives null.
	 */
	private DataFormat getFormatter(IMember[] rowMembers, IMember[] columnMembers, List<IParameter> params, List<MemberFormatter> memberFormatters) {
		DataFormat df = null;
		DataFormat defaultFormatter = null;
		
		if (memberFormatters == null || memberFormatters.size() == 0)
			return null;
			
		for (MemberFormatter memberFormatter : memberFormatters) {
			if (StringUtil.isNullOrEmpty(memberFormatter.getFormatType()) || StringUtil.isNullOrEmpty(memberFormatter.getDataType()))
				continue;
			
			if (rowMembers != null) {
				for (IMember member : rowMembers) {
					if (member.getUniqueName().equals(memberFormatter.getMemberName())) {
						df = ChartDataUtil.toChartDataFormat(
								StringUtil.isNullOrEmpty(memberFormatter.getFormatType()) ? null : (quararix.freequery.repository.DataFormat)FreeQueryDAOFactory.getDataFormatDAO().load(memberFormatter.getFormatType()),
								StringUtil.isNullOrEmpty(memberFormatter.getDataType()) ? ValueType.DOUBLE : ValueType.valueOf(memberFormatter.getDataType()));
						break;
					}
				}				
			}
			if (df != null)
				break;
			
			if (columnMembers != null) {
				for (IMember member : columnMembers) {
					if (member.getUniqueName().equals(memberFormatter.getMemberName())) {
						df = ChartDataUtil.toChartDataFormat((quararix.freequery.repository.DataFormat)FreeQueryDAOFactory.getDataFormatDAO().load(memberFormatter.getFormatType()), ValueType.valueOf(memberFormatter.getDataType()));
						break;
					}
				}
			}
			if (df != null)
				break;
			
			if (params != null) {
				for (IParameter param : params) {
					if (param.getId().indexOf("_QUARARIX_Dice_CustomerMember") >= 0) {
						OutputOlapParameter apParam = (OutputOlapParameter)param;
						// This is a substring test on the parameter's current value, so a name
						// contained in a longer value also matches.
						if (apParam.getCurrentValue().indexOf(memberFormatter.getMemberName()) != -1) {
							df = ChartDataUtil.toChartDataFormat((quararix.freequery.repository.DataFormat)FreeQueryDAOFactory.getDataFormatDAO().load(memberFormatter.getFormatType()), ValueType.valueOf(memberFormatter.getDataType()));
							if (df != null)
								break;
						}
					}
				}
			}
			if (df != null)
				break;
			
			if("defaultMember".equals(memberFormatter.getMemberName())) {
				defaultFormatter = ChartDataUtil.toChartDataFormat((quararix.freequery.repository.DataFormat)FreeQueryDAOFactory.getDataFormatDAO().load(memberFormatter.getFormatType()), ValueType.valueOf(memberFormatter.getDataType()));
			}
		}
		
		if (df == null && defaultFormatter != null)
			df = defaultFormatter;
		
		return df;
	}
	
	/**
	 * Id joins the members' unique names with "[]" and alias joins their captions with "_":
	 * members [A].[x] and [B].[y] captioned x and y give id "[A].[x][][B].[y]" and alias "x_y".
	 */
	private ChartDataField getChartFieldFromMembers(IMember[] members){
		StringBuilder name = new StringBuilder();
		StringBuilder alias = new StringBuilder();
		for(int i=0;i<members.length;i++){
			name.append(members[i].getUniqueName()).append("[]");
			alias.append(members[i].getCaption()).append("_");
		}
		if(name.length()>0){
			name.delete(name.length()-2, name.length());
		}
		if(alias.length()>0){
			alias.deleteCharAt(alias.length()-1);
		}
		
		// When subtotals are hidden, a generated subtotal or function member anywhere in the tuple
		// drops the whole field, and callers skip it.
		if(!drawSubTotal){
			if(name.indexOf(".[QUARARIX_Subtotal_")!=-1 || name.indexOf(".[QUARARIX_Func_")!=-1){
				return null;
			}
		}
		
		ValueType vt = ValueType.DOUBLE;
		DataFormat df = new DataFormat(vt);
		// The first format registered for doubles, if any, replaces the plain double format as the
		// default.
		List<quararix.freequery.repository.DataFormat> dfs = DataSourceService.getInstance().getDataFormatByType(vt);
		if(dfs!=null&&dfs.size()>0){
			df=ChartDataUtil.toChartDataFormat(dfs.get(0),vt);
		}
		
		ChartDataField field =  new ChartDataField(df);
		field.setId(name.toString());
		field.setAlias(alias.toString());
		return field;
	}
	
	/**
	 * Uses the same name markers as getChartFieldFromMembers, so cells are skipped exactly where
	 * fields were dropped; with drawSubTotal on, nothing is skipped.
	 */
	private boolean hasSubtotalMember(IMember[] members){
		if(!drawSubTotal){
			for(int i=0;i<members.length;i++){
				if(members[i].getUniqueName().indexOf(".[QUARARIX_Subtotal_")!=-1 
					|| members[i].getUniqueName().indexOf(".[QUARARIX_Func_")!=-1)
					return true;
			}
		}
		return false;
	}
}
