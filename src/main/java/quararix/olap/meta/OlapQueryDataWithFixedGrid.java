/*
 * Exposes an OLAP report as tabular Java query data. init opens the report named by the ReportId
 * config. It builds output fields from the row-axis hierarchies and from the column members of a
 * first query run, and it collects the report's parameters. getGridData pushes the stored
 * parameter values into the OLAP session and runs the query without paging. It flattens each
 * result row into row captions, then cell values, then calculated fields, and aggregates, sorts
 * and slices that in-memory table. Configs and define must be set before init, the other setters
 * before getGridData, and close releases the session held in clientId.
 */
package quararix.olap.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import quararix.QuararixException;
import quararix.freequery.expression.Expression;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.metadata.JavaQueryParameter;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.OrderByType;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.util.AggregateMethod;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapQueryService;
import quararix.olap.query.ICell;
import quararix.olap.query.IMember;
import quararix.olap.query.IResult;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * Every instance keeps its own mutable session state between init and close, and each capability
 * interface is served by a plain setter that getGridData reads later.
 */
public class OlapQueryDataWithFixedGrid implements IJavaQueryData, IJavaQueryData.IDefineAware, IJavaQueryData.ICalculateFieldSupport,
		IJavaQueryData.IOrderSupport, IJavaQueryData.IAggregateSupport, IJavaQueryData.ISimpleData{

	protected  List<JavaQueryOutputField> outputFields;
	protected  List<JavaQueryParameter> params;
	// 配置参数
	protected Map<String, JavaQueryConfig> configs = new LinkedHashMap<String, JavaQueryConfig>();
	//OLAP查询的ID
	protected String clientId;
	//记录数，由于是全量分页，所以只能从查询后拿到
	protected int rowCount = Integer.MAX_VALUE;
	//计算字段表达式
	protected Map<String, Expression> calcExps = new HashMap<String, Expression>();
	//排序
	protected Map<String, String> orderBy;
	//聚合
	protected Map<String, AggregateMethod> aggregate;
	//参数值
	protected Map<String, String> paramValues = new HashMap<String, String>();
	//参数显示值
	protected Map<String, String> paramDisplayValues = new HashMap<String, String>();

	/**
	 * Read only by init, to choose between the dimension name and the hierarchy caption for each
	 * row field, so it must be set before init to have any effect.
	 */
	protected JavaQueryDefine define;

	public OlapQueryDataWithFixedGrid(){
		// The locale comes from the current request, so construction needs the free query module's
		// request state to be available. ReportId is registered as required and has no default
		// value.
		Locale locale = CommonUtil.getInstance().getUserLocale(FreeQueryModule.getInstance().getStateModule().getRequest());
		//olap查询ID参数
		addConfig("ReportId", StringUtil.replaceLanguage("${ReportNo}", locale), StringUtil.replaceLanguage("${ReportNo}", locale), null, true);
	}

	/**
	 * 添加一个配置
	 * @param name 配置名（唯一）
	 * @param alias 配置别名
	 * @param desc 配置描述
	 * @param defaultValue 默认值
	 * @param notNull 是否非空
	 */
	protected void addConfig(String name, String alias, String desc, String defaultValue, boolean notNull){
		// The map is keyed by name, so a second config with the same name replaces the first.
		// LinkedHashMap keeps the registration order that getConfigs and saveConfigs follow.
		JavaQueryConfig p = new JavaQueryConfig();
		p.setName(name);
		p.setAlias(alias);
		p.setDesc(desc);
		p.setValue(defaultValue);
		p.setNotNull(notNull);
		configs.put(name, p);
	}

	public void close() {
		// closeQuery is called only when a session is open, and clientId is then cleared, so a
		// second close does nothing.
		if (!StringUtil.isNullOrEmpty(clientId)){
			OlapQueryService.getInstance().closeQuery(clientId);
		}
		clientId = null;
	}

	public List<JavaQueryConfig> getConfigs() {
		// The list is new, but it holds the same config objects, so calling setValue on an element
		// changes this instance's configuration.
		return new ArrayList<JavaQueryConfig>(configs.values());
	}

	//用关联参数的默认值设置关联参数，用于参数联动
	protected void setRelatedParamValue(String paramId) {
		// For each parameter linked to paramId, the first row of its default values is read as
		// value at index 0 and display value at index 1. Rows with fewer than two entries leave
		// that parameter unchanged.
		List<String> relatedParamIds = OlapQueryService.getInstance().getOlapQueryBO(clientId).getParameterPanel().getRelatedOutputParameterIdList(paramId);
		for (String relatedParamId : relatedParamIds) {
			ArrayList<ArrayList<String>> values = OlapQueryService.getInstance().getOlapQueryBO(clientId).getParameterPanel().getOlapParamDefaultValue(relatedParamId);
			IParameter param = OlapQueryService.getInstance().getOlapQueryBO(clientId).getParameterPanel().getParameter(relatedParamId);
			if (values != null && values.size() > 0 && values.get(0).size() > 1)
				OlapQueryService.getInstance().setParameterValue(clientId, param.getName(), values.get(0).get(0), values.get(0).get(1));
		}
	}
	
	public GridData getGridData(int from, int count) {
		//设置过滤
		List<IParameter> apParams = OlapQueryService.getInstance().getOutputParamemters(clientId);
		for (IParameter apParam : apParams) {
			String id = apParam.getId();
			String value = paramValues.get(apParam.getName());
			if (value == null) value = paramValues.get(id);
			if (value == null && id.startsWith("APPARAM.")) {
				int index = id.lastIndexOf('.');
				id = id.substring(index + 1);
				value = paramValues.get(id);
			}
			String displayValue;
			if (value != null) {
				// An empty string resets the parameter to its own current value and display value.
				// Any other value takes the display value stored under the parameter's name.
				if("".equals(value)) {//如果是空字符传，默认值
					value = apParam.getValue();
					displayValue = apParam.getDisplayValue();
				}else {//设置其它值
					displayValue = paramDisplayValues.get(apParam.getName());
				}
				OlapQueryService.getInstance().setParameterValue(clientId, apParam.getName(), value, displayValue);
				// Linked parameters are reset to their defaults right after each set. A linked
				// parameter that comes later in apParams with its own stored value overrides that
				// default, while one that comes earlier is overwritten by it.
				setRelatedParamValue(apParam.getId());
			}
		}
		GridData rtn = new GridData();
		// Headers are the output field names followed by the calculated field names in calcExps
		// iteration order. Aggregation and sorting find their column positions by matching names
		// against this list.
		List<String> headers = new ArrayList<String>();
		for (JavaQueryOutputField f : outputFields) {
			headers.add(f.getName());
		}
		for (String calc : calcExps.keySet()) {
			headers.add(calc);
		}
		rtn.setStringHeaders(headers);
		//设置不分页，目前的实现方式才能获取全部数据，而且暂时定的实现方案是全量加载数据到内存中再来计算
		OlapQueryService.getInstance().setColumnPaging(clientId, 0);
		OlapQueryService.getInstance().setPaging(clientId, 0);
		//执行查询
		IResult result = OlapQueryService.getInstance().executeQuery(clientId);
		//获得执行结果的数据，构造成CellData的table
		List<List<CellData>> data = new ArrayList<List<CellData>>();
		//没有结果集，是单个值的情况
		if (result.getAxes().length == 0){
			ICell c = (ICell)result.getCells().get(0);
			ArrayList<CellData> row = new ArrayList<CellData>();
			CellData cell = new CellData();
			cell.setDoubleValue(c.getDouble());
			row.add(cell);
			data.add(row);
			rtn.setData(data);
			return rtn;
		}
		int colCount = result.getColumnSize(); //取得列数
		// This local shadows the rowCount field, which is updated only after paging.
		int rowCount = result.getRowCount();   //取得行数
		for (int i=0;i<rowCount;i++) {
			ArrayList<CellData> row = new ArrayList<CellData>();
			for(int j=0;j<colCount;j++) {
				// Cells are stored row by row, so row i and column j sit at colCount*i+j. With 3
				// columns, row 2 and column 1 is cell 7.
				ICell c = (ICell)result.getCells().get(colCount*i+j);
				// Only the first cell of a row adds the row-axis member captions, one per member,
				// ahead of the values. This matches init, which puts the row hierarchy fields
				// before the column fields.
				if(j==0 && c.getRowsPosition()!= null){
					for(IMember mem : c.getRowsPosition().getMembers()){
						CellData cell = new CellData();
						String caption = mem.getCaption();
						//如果是计算成员并且包含换行标签，则去掉换行标签
						if (mem.isCalculated() && caption.contains("<br>"))
							caption = StringUtil.replace(caption, "<br>", "");
						cell.setStringValue(caption);
						cell.setDisplayValue(caption);
						row.add(cell);
					}
				}
				CellData cell = new CellData();
				// A null value becomes NaN with no display text. DOUBLE and "LONG" values are
				// stored as numbers and everything else as text, and a formatted value, when
				// present, replaces the display text.
				if (c.getValue() == null) {
					cell.setDoubleValue(Double.NaN);
					cell.setDisplayValue(null);
				} else if (c.getValueType().equals(ValueType.DOUBLE.name())) {
					cell.setDoubleValue(c.getDouble());
				}
				else if (c.getValueType().equals("LONG")) {
					cell.setDoubleValue(c.getLong());
				}
				else {
					cell.setStringValue(c.getText());
				}
				if(c.getFormattedValue() != null){
					String str = String.valueOf(c.getFormattedValue());
					cell.setDisplayValue(str);
				}
				row.add(cell);
			}
			// Calculated fields are appended after the cell values and use the row position of the
			// row's first cell.
			OlapQueryData.addCalcExps(calcExps, row, null, ((ICell) result.getCells().get(colCount*i)).getRowsPosition(), null);
			data.add(row);
		}
		
		//聚合
		if (aggregate != null && aggregate.size() != 0){
			int[] numFieldsIndex = new int[aggregate.size()];
			AggregateMethod[] methods = new AggregateMethod[aggregate.size()];
			int indexData = 0;
			// Aggregated columns are collected in header order, so numFieldsIndex and methods line
			// up slot by slot.
			for (int i = 0; i < headers.size(); i++) {
				AggregateMethod method = aggregate.get(headers.get(i));
				if (method != null) {
					numFieldsIndex[indexData] = i;
					methods[indexData] = method;
					indexData++;
				}
			}
			
			// row.set blanks each aggregated cell and returns its old value, so what remains of
			// the row becomes the group key. For example, rows [A,1,5] and [A,1,7] summing column
			// 2 both give the key [A,1,null] and a sum of 12. LinkedHashMap keeps the groups in
			// the order they first appear.
			Map<List<CellData>, Object[]> groupDatas = new LinkedHashMap<List<CellData>, Object[]>();
			for (List<CellData> row : data) {
				CellData[] rowData = new CellData[numFieldsIndex.length];
				for (int i = 0; i < numFieldsIndex.length; i++) {
					rowData[i] = row.set(numFieldsIndex[i], null);
				}
				Object[] group = groupDatas.get(row);
				// The first row of a group seeds each accumulator. SUM holds a number, AVG holds a
				// {sum, count} pair, COUNT holds 1, DISTINCT_COUNT holds a set, and MAX and MIN
				// hold the first value as a number or as text, depending on the cell type.
				if (group == null) {
					group = new Object[numFieldsIndex.length];
					for (int i = 0; i < numFieldsIndex.length; i++) {
						switch (methods[i]) {
						case SUM:
							group[i] = rowData[i].getDoubleValue();
							break;
						case AVG:
							group[i] = new double[] { rowData[i].getDoubleValue(), 1 };
							break;
						case COUNT:
							group[i] = 1;
							break;
						case DISTINCT_COUNT:
							if (rowData[i].getType() == ValueType.DOUBLE) {
								Set<Double> set = new HashSet<Double>();
								set.add(rowData[i].getDoubleValue());
								group[i] = set;
							} else {
								Set<String> set = new HashSet<String>();
								set.add(rowData[i].getStringValue());
								group[i] = set;
							}
							break;
						case MAX:
						case MIN:
							if (rowData[i].getType() == ValueType.DOUBLE) {
								group[i] = rowData[i].getDoubleValue();
							} else {
								group[i] = rowData[i].getStringValue();
							}
							break;
					}
				 }
					groupDatas.put(row, group);
				} else {
					// Each later row of the same group is folded into the existing accumulators.
					for (int i = 0; i < numFieldsIndex.length; i++) {
						switch (methods[i]) {
						case SUM:
							group[i] = (Double) group[i] + rowData[i].getDoubleValue();
							break;
						case AVG:
							double[] g = (double[]) group[i];
							g[0] += rowData[i].getDoubleValue();
							g[1]++;
							break;
						case COUNT:
							group[i] = (Integer) group[i] + 1;
							break;
						case DISTINCT_COUNT:
							if (rowData[i].getType() == ValueType.DOUBLE) {
								Set<Double> set = (Set<Double>) group[i];
								set.add(rowData[i].getDoubleValue());
							} else {
								Set<String> set = (Set<String>) group[i];
								set.add(rowData[i].getStringValue());
							}
							break;
						case MAX:
							// Text maximum and minimum use String.compareTo, which is
							// lexicographic, so "b" beats "abc".
							if (rowData[i].getType() == ValueType.DOUBLE) {
								group[i] = Math.max(rowData[i].getDoubleValue(), (Double) group[i]);
							} else {
								if (group[i] == null) {
									group[i] = rowData[i].getStringValue();
								} else {
									if (((String) group[i]).compareTo(rowData[i].getStringValue()) < 0) {
										group[i] = rowData[i].getStringValue();
									}
								}
							}
							break;
						case MIN:
							if (rowData[i].getType() == ValueType.DOUBLE) {
								group[i] = Math.min(rowData[i].getDoubleValue(), (Double) group[i]);
							} else {
								if (group[i] == null) {
									group[i] = rowData[i].getStringValue();
								} else {
									if (((String) group[i]).compareTo(rowData[i].getStringValue()) > 0) {
										group[i] = rowData[i].getStringValue();
									}
								}
							}
							break;
						}
					}
				}
			}
			
			// The first row of each group, which is also its map key, is reused as the output row.
			// Its blanked positions are filled with the final values: AVG {12, 2} gives 6, and
			// DISTINCT_COUNT gives the set size.
			data = new ArrayList<List<CellData>>(groupDatas.size());
			for (Map.Entry<List<CellData>, Object[]> entry : groupDatas.entrySet()) {
				List<CellData> row = entry.getKey();
				Object[] values = entry.getValue();
				for (int i = 0; i < methods.length; i++) {
					CellData c = new CellData();
					switch (methods[i]) {
					case SUM:
						c.setDoubleValue((Double) values[i]);
						break;
					case AVG:
						double[] g = (double[]) values[i];
						c.setDoubleValue(g[0] / g[1]);
						break;
					case COUNT:
						c.setDoubleValue((Integer) values[i]);
						break;
					case DISTINCT_COUNT:
						c.setDoubleValue(((Set<?>) values[i]).size());
						break;
					case MAX:
					case MIN:
						if (values[i] instanceof Double) {
							c.setDoubleValue((Double) values[i]);
						} else {
							c.setStringValue((String) values[i]);
						}
						break;
					}
					row.set(numFieldsIndex[i], c);
				}
				data.add(row);
			}
		}
		
		//排序
		if (orderBy != null && orderBy.size() != 0){
			int[] fieldsIndex = new int[orderBy.size()];
			String[] orderIndex = new String[orderBy.size()];
			int index = 0;
			// Sort keys are matched to header positions in the iteration order of orderBy, and
			// that order sets their priority.
			for (String key : orderBy.keySet()) {
				for (int i = 0; i < headers.size(); i++) {
					if(key.equals(headers.get(i))) {
						fieldsIndex[index] = i;
						orderIndex[index] = orderBy.get(key);
						index++;
						break;
					}
				}
			}
			// Cells are compared by their string or double value. The first non-zero result
			// decides the order, and it is negated when the direction equals DESC.
			// Collections.sort is stable, so rows that tie keep their earlier order.
			Collections.sort(data, new Comparator<List<CellData>>() {
				@SuppressWarnings("unchecked")
				public int compare(List<CellData> l1, List<CellData> l2) {
					for (int i=0; i<fieldsIndex.length; i++) {
						int index = fieldsIndex[i];
						CellData c1 = l1.get(index);
						CellData c2 = l2.get(index);
						Object o1 = null, o2 = null;
						switch(c1.getType()) {
						case STRING:
							o1 = c1.getStringValue();
							break;
						case DOUBLE:
							o1 = c1.getDoubleValue();
							break;
						}
						switch(c2.getType()) {
						case STRING:
							o2 = c2.getStringValue();
							break;
						case DOUBLE:
							o2 = c2.getDoubleValue();
							break;
						}
						int ret = ((Comparable<Object>)o1).compareTo(o2);
						if (StringUtil.equals(orderIndex[i], OrderByType.DESC.name())) ret = -ret;
						if (ret != 0) return ret;
					}
					return 0;
				}
			});
		}
		//数据分页
		int to = Math.min(data.size(), from + count);
		this.rowCount = data.size();
		rtn.setTotalRowsCount(data.size());
		if (to > from) {
			rtn.setData(data.subList(from, to));
		} else {
			rtn.setData(new ArrayList<List<CellData>>());
		}
		
		return rtn;
	}

	public List<JavaQueryOutputField> getOutputFields() {
		return this.outputFields;
	}

	public List<JavaQueryParameter> getParameters() {
		return this.params;
	}

	/**
	 * This returns Integer.MAX_VALUE until getGridData has paged a result.
	 */
	public int getRowCount() {
		return rowCount;
	}

	@SuppressWarnings("unchecked")
	public void init() {
		// A missing or empty ReportId fails with OLAP_QUERY_NOT_EXISTS before any session is
		// opened.
		String reportId = configs.get("ReportId").getValue();
		if (StringUtil.isNullOrEmpty(reportId)){
			throw new QuararixException(OlapErrorCode.OLAP_QUERY_NOT_EXISTS);
		}
		clientId = OlapQueryService.getInstance().openOlapReport(reportId);
		
		outputFields = new ArrayList<JavaQueryOutputField>();
		
		OlapQueryDefine queryDefine = OlapQueryService.getInstance().getCurrentQueryState(clientId);
		// Axis 1 is treated as the row axis, and each of its hierarchies becomes a leading STRING
		// field. The field is named after its dimension when define has a field with that
		// dimension name, and after the hierarchy caption otherwise.
		if (queryDefine.getAxisList().size() > 1){
			OlapQueryAxisDefine axisDefine = (OlapQueryAxisDefine) queryDefine.getAxisList().get(1);
			for (HierarchyDefine hierarchyDefine : axisDefine.getHierarchys()) {
				JavaQueryOutputField field = new JavaQueryOutputField();
				//需要判断取维度还是层次的名字
				boolean useDimension = false;
				if (define != null) {
					List<JavaQueryDefineField> fields = define.getFields();
					for (JavaQueryDefineField temField : fields) {
						if (hierarchyDefine.getDimensionName().equals(temField.getName())) {
							useDimension = true;
							break;
						}
					}
				}
				if (useDimension) {
					//这是维度层次
					field.setName(hierarchyDefine.getDimensionName());
					field.setAlias(hierarchyDefine.getDimensionCaption());
				}else {
					//这是普通层次
					field.setName(hierarchyDefine.getCaption());
					field.setAlias(hierarchyDefine.getCaption());
				}
				field.setDataType(ValueType.STRING);
				outputFields.add(field);
			}			
		}

		// This first run exists only to read column members. Because cells come row by row, the
		// first columnSize cells that have a column position describe every column once.
		IResult result = OlapQueryService.getInstance().executeQuery(clientId);
		int resultSize = result.getCells().size();
		int columnSize = result.getColumnSize();
		int count = 0;
		
		// A column name joins its member captions with "_", so "Sales" and "Q1" give "Sales_Q1".
		// The loop stops as soon as columnSize fields exist.
		for (int i = 0; i < resultSize; i++) {
			ICell c = (ICell) result.getCells().get(i);
			StringBuffer columnName = new StringBuffer();
			//column position 不为null，说明有列
			if (c.getColumnsPosition() != null) {
				for (IMember mem : c.getColumnsPosition().getMembers()) {
					String caption = mem.getCaption();
					//如果是计算成员并且包含换行标签，则去掉换行标签
					if (mem.isCalculated() && caption.contains("<br>"))
						caption = StringUtil.replace(caption, "<br>", "");
					columnName.append(caption).append("_");
				}
				if(columnName.length()>0) {
					columnName.deleteCharAt(columnName.length()-1);
					count++;
					JavaQueryOutputField field = new JavaQueryOutputField();
					//名字里面的特殊字符处理一下,js重名会带来影响
					String name = columnName.toString(); 
					// Parentheses and hyphens in the name become "_", while the alias keeps the
					// original text, so "Net(A-B)" becomes "Net_A_B_".
					name = name.replace("(", "_");
					name = name.replace(")", "_");
					name = name.replace("-", "_");
					field.setName(name);
					field.setAlias(columnName.toString());
					field.setDataType(ValueType.DOUBLE);
					outputFields.add(field);
				}
			}
			//列字段已经全部生成
			if(columnSize == count)
				break;
		}
		List<IParameter> paramList = OlapQueryService.getInstance().getOutputParamemters(clientId);
		params = new ArrayList<JavaQueryParameter>();
		// Only report parameters, typed from the parameter, and OLAP output parameters, typed as
		// STRING, are exposed. Both use the parameter name as id and as name, so the name lookup
		// in getGridData finds them.
		for (IParameter p : paramList) {
			if (p instanceof ReportParameterBO){ // 数据集参数
				JavaQueryParameter param = new JavaQueryParameter();
				param.setId(p.getName());
				param.setName(p.getName());
				param.setAlias(p.getAlias());
				param.setDataType(((ReportParameterBO)p).getType());
				params.add(param);
			}else if (p instanceof OutputOlapParameter){
				JavaQueryParameter param = new JavaQueryParameter();
				param.setId(p.getName());
				param.setName(p.getName());
				param.setAlias(p.getAlias());
				param.setDataType(ValueType.STRING);
				params.add(param);
			}
		}
	}

	@SuppressWarnings({ "rawtypes"})
	public void loadConfigs(String configStr) {
		// Empty input leaves the configs unchanged. Otherwise ReportId takes the JSON value, or
		// null when the key is absent, and any other keys are ignored.
		if (StringUtil.isNullOrEmpty(configStr)) {
			return;
		}
		JSONObject obj = JSONObject.fromString(configStr);
		//olap查询ID
		configs.get("ReportId").setValue(obj.has("ReportId") ? obj.getString("ReportId") : null);
	}

	public String saveConfigs() {
		// Every config is written as name and value, and loadConfigs reads ReportId back from this
		// form.
		JSONObject json = new JSONObject();
		for(JavaQueryConfig config : configs.values()) {
			json.put(config.getName(), config.getValue());
		}
		return json.toString();
	}

	public void setConfigValue(String key, String value) {
		// A key that was never registered through addConfig gives a null lookup and a
		// NullPointerException.
		configs.get(key).setValue(value);
	}

	public void setConfigValues(Map<String, String> configValues) {
		for(Map.Entry<String, String> config : configValues.entrySet()) {
			configs.get(config.getKey()).setValue(config.getValue());
		}
	}

	public void setParameterValue(String id, String value, String displayValue) {
		// Both values are stored under id. getGridData may find the value by name, id or suffix,
		// but it reads the display value only by parameter name.
		paramValues.put(id, value);
		paramDisplayValues.put(id, displayValue);
	}

	public void addCalcField(String name, Expression exp) {
		// A repeated name replaces the earlier expression. Each name becomes a column after the
		// output fields.
		calcExps.put(name, exp);
	}

	public void setOrderBy(Map<String, String> orderBy) {
		// Keys are header names and values are directions compared with DESC. The map is held by
		// reference and read when getGridData sorts.
		this.orderBy = orderBy;
	}

	public void setAggregate(Map<String, AggregateMethod> aggregate) {
		// Keys are header names. Every other column is used to group the rows.
		this.aggregate = aggregate;
	}

	public void setJavaQueryDefine(JavaQueryDefine define) {
		this.define = define;
	}

}
