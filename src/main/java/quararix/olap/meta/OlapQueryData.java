/*
 * Exposes an OLAP report as tabular Java query data. A ReportId config names the report, and init
 * opens it through OlapQueryService, keeps the returned client id and derives output fields
 * (slicer dimensions, axis dimensions, then a numeric Data column) and parameters. getGridData
 * pushes stored parameter values to the open query and executes it. It turns each result cell into
 * one row of slicer captions, column and row member captions, the cell value and calculated-field
 * values. When ordering or aggregation is set, every cell is read, then grouped and sorted in
 * memory before the requested page is cut. Configs must be set before init, init must run before
 * getGridData, and close releases the server-side query.
 */
package quararix.olap.meta;

import com.tonbeller.jpivot.olap.model.Axis;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_Result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import quararix.QuararixException;
import quararix.freequery.expression.Expression;
import quararix.freequery.expression.IExpressionItem;
import quararix.freequery.expression.TextExpressionItem;
import quararix.freequery.metadata.BusinessViewCalcFieldBO;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.freequery.metadata.JavaQueryFieldBO;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.metadata.JavaQueryParameter;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.OrderByType;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.util.AggregateMethod;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapQueryService;
import quararix.olap.query.ICell;
import quararix.olap.query.IMember;
import quararix.olap.query.IPosition;
import quararix.olap.query.IResult;
import quararix.olap.query.Result;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * The three optional interfaces only store their settings here; getGridData applies them on its
 * next call.
 */
public class OlapQueryData implements IJavaQueryData, IJavaQueryData.ICalculateFieldSupport,
		IJavaQueryData.IOrderSupport, IJavaQueryData.IAggregateSupport {
	/**
	 * Filled by init; getGridData takes its headers from these names, so their positions must line
	 * up with the cells each row receives.
	 */
	private List<JavaQueryOutputField> outputFields;
	/**
	 * Insertion order also decides the order of the slicer caption cells at the front of every
	 * row.
	 */
	private Set<String> slicerHiers = new LinkedHashSet<String>();//定义切片器里的hierName，后面判断切片器时使用
	private List<JavaQueryParameter> params;
	/**
	 * The constructor registers only ReportId, so lookups by any other key return null.
	 */
	private Map<String, JavaQueryConfig> configs = new LinkedHashMap<String, JavaQueryConfig>();
	/**
	 * Handle of the report opened in OlapQueryService; null before init and after close.
	 */
	private String clientId;
	/**
	 * Integer.MAX_VALUE until the first getGridData, then the number of result cells, counted
	 * before any grouping.
	 */
	private int rowCount = Integer.MAX_VALUE;
	/**
	 * Calculated columns are emitted by iterating this map, both for headers and for row cells;
	 * both use the same unchanged map, so the two orders agree.
	 */
	private Map<String, Expression> calcExps = new HashMap<String, Expression>();
	private Map<String, String> orderBy;
	private Map<String, AggregateMethod> aggregate;
	/**
	 * Keyed by whatever id the caller passes to setParameterValue; getGridData tries the full
	 * parameter id, then its last dot segment.
	 */
	private Map<String, String> paramValues = new HashMap<String, String>();
	/**
	 * Written under the same id as paramValues, but getGridData reads it by parameter name.
	 */
	private Map<String, String> paramDisplayValues = new HashMap<String, String>();
	
	/**
	 * Needs the current request from FreeQueryModule's state module to pick the locale for the
	 * ReportId label.
	 */
	public OlapQueryData() {
		Locale locale = CommonUtil.getInstance().getUserLocale(FreeQueryModule.getInstance().getStateModule().getRequest());
		addConfig("ReportId", StringUtil.replaceLanguage("${ReportNo}", locale), StringUtil.replaceLanguage("${ReportNo}", locale), null, true);
	}
	
	private void addConfig(String name, String alias, String desc, 
			String defaultValue, boolean notNull) {
		JavaQueryConfig p = new JavaQueryConfig();
		p.setName(name);
		p.setAlias(alias);
		p.setDesc(desc);
		p.setValue(defaultValue);
		p.setNotNull(notNull);
		configs.put(name, p);
	}
	
	/**
	 * Clearing clientId makes a second close a no-op.
	 */
	public void close() {
		if (!StringUtil.isNullOrEmpty(clientId)) {
			OlapQueryService.getInstance().closeQuery(clientId);
		}
		clientId = null;
	}

	/**
	 * A new list, so callers cannot change which configs exist, though they share the config
	 * objects.
	 */
	public List<JavaQueryConfig> getConfigs() {
		return new ArrayList<JavaQueryConfig>(configs.values());
	}
	/**
	 * 设置级联参数中子参数的值（取子参数的默认值）
	 * @param paramId 父参数Id
	 */
	private void setRelatedParamValue(String paramId){
		// Each child parameter takes the first row of its default values, with index 0 as the
		// value and index 1 as the display text; rows with fewer than two entries leave the child
		// unchanged.
		List<String> relatedParamIds=OlapQueryService.getInstance().getOlapQueryBO(clientId).getParameterPanel().getRelatedOutputParameterIdList(paramId);
		for (String relatedParamId:relatedParamIds) {
			ArrayList<ArrayList<String>> values= OlapQueryService.getInstance().getOlapQueryBO(clientId).getParameterPanel().getOlapParamDefaultValue(relatedParamId);
			IParameter param= OlapQueryService.getInstance().getOlapQueryBO(clientId).getParameterPanel().getParameter(relatedParamId);
			if(values.size()>0 && values.get(0).size()>1){
				OlapQueryService.getInstance().setParameterValue(clientId, param.getName(), values.get(0).get(0),values.get(0).get(1));	
			}
		}
	}
	/**
	 * from and count select a window of result cells, or of grouped and sorted rows when ordering
	 * or aggregation is set.
	 */
	public GridData getGridData(int from, int count) {
		List<IParameter> apParams = OlapQueryService.getInstance().getOutputParamemters(clientId);
		for (IParameter apParam : apParams) {
			String id = apParam.getId();
			String value = paramValues.get(id);
			// Fallback for prefixed ids, e.g. "APPARAM.x.region" retries with "region".
			if (value == null && id.startsWith("APPARAM.")) {
				int index = id.lastIndexOf('.');
				id = id.substring(index + 1);
				value = paramValues.get(id);
			}
			if (value != null) {
				String displayValue = paramDisplayValues.get(apParam.getName());
				OlapQueryService.getInstance().setParameterValue(clientId , 
						apParam.getName(),
						value,
						displayValue);
				// Runs right after the parent is set; a child handled later in this loop with its
				// own stored value overrides the default written here.
				setRelatedParamValue(apParam.getId());
			}
		}
		IResult result = OlapQueryService.getInstance().executeQuery(clientId);
		List<List<CellData>> data = new ArrayList<List<CellData>>();
		// Assumes the query runs over XMLA; any other result type fails on this cast.
		XMLA_Result jpResult = (XMLA_Result) ((Result)result).getJpivotResult();
		Axis slicer = jpResult.getSlicer();
		ArrayList<CellData> slicerRow = null;
		IPosition slicerPosition = null;
		if (slicer != null) {
			quararix.olap.query.Axis slicerAxis = new quararix.olap.query.Axis(slicer);
			// Only the first slicer position is used for captions.
			slicerPosition = slicerAxis.getPositions().size() > 0 ? (IPosition) slicerAxis.getPositions().get(0) : null;
			slicerRow = new ArrayList<CellData>();
			// Walks a copy so the slicer cells come out in the order init recorded the dice
			// hierarchies.
			Set<String> tmp = new LinkedHashSet<String>(slicerHiers);
			for (String hierName : tmp) {
				boolean found = false;
				for (IMember mem : slicerPosition.getMembers()) {
					if (mem.getLevel().getHierarchyName().equals(hierName)) {
						CellData cell = new CellData();
						cell.setStringValue(mem.getCaption());
						slicerRow.add(cell);
						found = true;
						break;
					}
				}
				// A hierarchy absent from the slicer shows its default member; the member is
				// fetched from the server only when the model has not cached it yet.
				if (!found) {
					CellData cell = new CellData();
					XMLA_Model model = (XMLA_Model) jpResult.getModel();
					String name = model.lookupHierByUName(hierName).getDefaultMember();
					XMLA_Member m = (XMLA_Member) model.lookupMemberByUName(name);
					if (m == null) {
						try {
							model.retrieveMember(name);
						} catch (OlapException e) {
							throw new QuararixException(OlapErrorCode.EXECUTE_SCRIPT_ERROR, e);
						}
						m = (XMLA_Member) model.lookupMemberByUName(name);
					}
					cell.setStringValue(m.getCaption());
					slicerRow.add(cell);
				}
			}
		}
		
		// Clamps the page to the cell count, e.g. 100 cells with from=90, count=20 give indexes 90
		// to 100.
		int fromIndex = Math.min(result.getCells().size(), from);
		int end = Math.min(result.getCells().size(), from + count);
		int endIndex = end;
		
		// Ordering or aggregation need every row, so the page is applied only after grouping and
		// sorting.
		boolean getAllData = (orderBy != null && orderBy.size() != 0) ||
			(aggregate != null && aggregate.size() > 0);
			
		if (getAllData) {
			fromIndex = 0;
			endIndex = result.getCells().size();
		}
		
		for (int i = fromIndex; i < endIndex; i++) {
			ICell c = (ICell) result.getCells().get(i);
			// Each row starts from a shallow clone of the slicer prefix, so rows have their own
			// lists but share those slicer CellData objects.
			ArrayList<CellData> row = (ArrayList<CellData>) (slicerRow == null ? new ArrayList<CellData>() : slicerRow.clone());
			if (c.getColumnsPosition() != null) {
				for (IMember mem : c.getColumnsPosition().getMembers()) {
					CellData cell = new CellData();
					String caption = mem.getCaption();
					// Line break markup is removed from calculated member captions so the caption
					// stays plain text.
					if (mem.isCalculated() && caption.contains("<br>")) {
						caption = StringUtil.replace(caption, "<br>", "");
					}
					cell.setStringValue(caption);
					row.add(cell);
				}
			}
			if (c.getRowsPosition() != null) {
				for (IMember mem: c.getRowsPosition().getMembers()) {
					CellData cell = new CellData();
					String caption = mem.getCaption();
					if (mem.isCalculated() && caption.contains("<br>")) {
						caption = StringUtil.replace(caption, "<br>", "");
					}
					cell.setStringValue(caption);
					row.add(cell);
				}
			}
			CellData cell = new CellData();
			// An empty cell becomes NaN with no display text.
			if (c.getValue() == null) {
				cell.setDoubleValue(Double.NaN);
				cell.setDisplayValue(null);
			} else if (c.getValueType().equals("DOUBLE")) {
				cell.setDoubleValue(c.getDouble());
			} else if (c.getValueType().equals("LONG")) {
				cell.setDoubleValue(c.getLong());
			} else {
				cell.setStringValue(c.getText());
			}
			if (c.getFormattedValue() != null) {
				String str = String.valueOf(c.getFormattedValue());
				cell.setDisplayValue(str);
				// A percentage format means the raw value is a fraction, e.g. 0.25 shown as "25%"
				// is stored as 25.0 to match the displayed number.
				if (cell.getType() == ValueType.DOUBLE && str.endsWith("%")) {
					cell.setDoubleValue(cell.getDoubleValue() * 100.0);
				}
			}
			row.add(cell);
			// Calculated-field cells go after the value cell, matching the header order built
			// below.
			addCalcExps(calcExps, row, slicerPosition, c.getRowsPosition(), c.getColumnsPosition());
			data.add(row);
		}
		
		GridData rtn = new GridData();
		List<String> headers = new ArrayList<String>();
		for (JavaQueryOutputField f : outputFields) {
			headers.add(f.getName());
		}
		for (String calc : calcExps.keySet()) {
			headers.add(calc);
		}
		rtn.setStringHeaders(headers);
		
		// Reports the number of raw cells even when grouping returns fewer rows.
		rowCount = result.getCells().size();
		if (!getAllData) {
			rtn.setData(data);
		} else {
			//分组汇总
			if (aggregate != null && aggregate.size() != 0) {
				int[] numFieldsIndex = new int[aggregate.size()];
				AggregateMethod[] methods = new AggregateMethod[aggregate.size()];
				int indexData = 0;
				//设置需聚合字段的index和对应的聚合方法
				for (int i = 0; i < headers.size(); i++) {
					AggregateMethod method = aggregate.get(headers.get(i));
					if (method != null) {
						numFieldsIndex[indexData] = i;
						methods[indexData] = method;
						indexData++;
					}
				}
				// The key is the row itself with the aggregated columns set to null, so rows equal
				// in every other column fall into one group; grouping depends on how CellData
				// compares for equality. LinkedHashMap keeps groups in the order they first
				// appear.
				Map<List<CellData>,Object[]> groupDatas = new LinkedHashMap<List<CellData>, Object[]>();
				for (List<CellData> row : data) {
					CellData[] rowData = new CellData[numFieldsIndex.length];//分组时的每行数据的数值（需聚合的字段），先存到单独的字段中，然后在row中置为null。
					for (int i = 0; i < numFieldsIndex.length; i++) {
						// List.set returns the old cell, so the value is saved while its slot is
						// cleared for the key.
						rowData[i] = row.set(numFieldsIndex[i], null);
					}
					Object[] group = groupDatas.get(row);
					if (group == null) {
						group = new Object[numFieldsIndex.length];
						for (int i = 0; i < numFieldsIndex.length; i++) {
							switch (methods[i]) {
							case SUM:
								group[i] = rowData[i].getDoubleValue();
								break;
							case AVG:
								// AVG keeps a running sum and count, divided only at the end.
								group[i] = new double[] {rowData[i].getDoubleValue(), 1};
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
						// Folds each further row into the group, e.g. SUM of 3 then 4 gives 7, and
						// AVG goes from {3,1} to {7,2}.
						for (int i = 0; i < numFieldsIndex.length; i++) {
							switch (methods[i]) {
							case SUM:
								group[i] = (Double)group[i] + rowData[i].getDoubleValue();
								break;
							case AVG:
								double[] g = (double[])group[i];
								g[0] += rowData[i].getDoubleValue();
								g[1]++;
								break;
							case COUNT:
								group[i] = (Integer)group[i] + 1;
								break;
							case DISTINCT_COUNT:
								if (rowData[i].getType() == ValueType.DOUBLE) {
									Set<Double> set = (Set<Double>)group[i];
									set.add(rowData[i].getDoubleValue());
								} else {
									Set<String> set = (Set<String>)group[i];
									set.add(rowData[i].getStringValue());
								}
								break;
							case MAX:
								if (rowData[i].getType() == ValueType.DOUBLE) {
									group[i] = Math.max(rowData[i].getDoubleValue(), (Double)group[i]);
								} else {
									// Text MAX and MIN compare strings lexicographically.
									if (group[i] == null) {
										group[i] = rowData[i].getStringValue();
									} else if (((String)group[i]).compareTo(rowData[i].getStringValue()) < 0) {
										group[i] = rowData[i].getStringValue();
									}
								}
								break;
							case MIN:
								if (rowData[i].getType() == ValueType.DOUBLE) {
									group[i] = Math.min(rowData[i].getDoubleValue(), (Double)group[i]);
								} else {
									if (group[i] == null) {
										group[i] = rowData[i].getStringValue();
									} else if (((String)group[i]).compareTo(rowData[i].getStringValue()) > 0) {
										group[i] = rowData[i].getStringValue();
									}
								}
								break;
							}
						}
					}
				}
				// The key lists are reused as output rows, and their null slots are filled with
				// the final results.
				data = new ArrayList<List<CellData>>(groupDatas.size());
				
				for (Map.Entry<List<CellData>, Object[]> entry : groupDatas.entrySet()) {
					List<CellData> row = entry.getKey();
					Object[] values = entry.getValue();
					
					//计算各方法的结果，放回到row中
					for (int i = 0; i < methods.length; i++) {
						CellData c = new CellData();
						
						switch (methods[i]) {
						case SUM:
							c.setDoubleValue((Double)values[i]);
							break;
						case AVG:
							double[] g = (double[])values[i];
							// Example: accumulated {7,2} yields 3.5.
							c.setDoubleValue(g[0] / g[1]);
							break;
						case COUNT:
							c.setDoubleValue((Integer)values[i]);
							break;
						case DISTINCT_COUNT:
							c.setDoubleValue(((Set<?>)values[i]).size());
							break;
						case MAX:
						case MIN:
							if (values[i] instanceof Double) {
								c.setDoubleValue((Double)values[i]);
							} else {
								c.setStringValue((String)values[i]);
							}
							break;
						}
						// Puts the result back into the column cleared during grouping.
						row.set(numFieldsIndex[i], c);
					}
					
					data.add(row);
				}
			}
			
			//排序
			if (orderBy != null && orderBy.size() != 0) {
				final int[] fieldsIndex = new int[orderBy.size()];
				final String[] orderIndex = new String[orderBy.size()];
				int index = 0;
				// Sort keys take priority in the iteration order of the orderBy map.
				for (String key : orderBy.keySet()){
					for (int i = 0; i < headers.size(); i++) {
						if (key.equals(headers.get(i))) {
							fieldsIndex[index] = i;
							orderIndex[index] = orderBy.get(key);
							index++;
							break;
						}
					}
				}
				// Compares rows key by key; the first non-zero comparison decides, and a DESC
				// direction negates it.
				Collections.sort(data, new Comparator<List<CellData>>() {
					public int compare(List<CellData> l1, List<CellData> l2) {
						for (int i = 0; i < fieldsIndex.length; i++) {
							int index = fieldsIndex[i];
							CellData c1 = l1.get(index);
							CellData c2 = l2.get(index);
							Object o1 = null, o2 = null;
							// STRING and DOUBLE cells compare by their typed value, so numbers
							// sort numerically.
							switch (c1.getType()) {
							case STRING:
								o1 = c1.getStringValue();
								break;
							case DOUBLE:
								o1 = c1.getDoubleValue();
							}
							switch (c2.getType()) {
							case STRING:
								o2 = c2.getStringValue();
								break;
							case DOUBLE:
								o2 = c2.getDoubleValue();
							}
							@SuppressWarnings("unchecked")
							int ret = ((Comparable<Object>)o1).compareTo(o2);
							if (StringUtil.equals(orderIndex[i], OrderByType.DESC.name())) {
								ret = -ret;
							}
							if (ret != 0) {
								return ret;
							}
						}
						return 0;
					}
				});
			}
			
			// Pages the processed rows, e.g. 5 groups with from=3, count=10 give rows 3 to 5.
			fromIndex = Math.min(from, data.size());
			endIndex = fromIndex + Math.min(count, data.size() - fromIndex);
			rtn.setData(data.subList(fromIndex, endIndex));
		}
		
		return rtn;
	}
	
	/**
	 * Adds one text cell per expression: a member gives its caption, literal text is kept, and any
	 * other result gives a null string.
	 */
	static void addCalcExps(Map<String, Expression> calcExps, ArrayList<CellData> row, 
			IPosition slicerPosition, IPosition rowsPosition, IPosition columnsPosition) {
		for (Expression exp : calcExps.values()) {
			Object currentValue = addCalcExp(exp, slicerPosition, rowsPosition, columnsPosition);
			String str = null;
			if (currentValue instanceof quararix.olap.query.Member) {
				str = ((quararix.olap.query.Member)currentValue).getCaption();
			} else if (currentValue instanceof String){
				str = currentValue.toString();
			}
			CellData cell = new CellData();
			cell.setStringValue(str);
			row.add(cell);
		}
	}
	
	/**
	 * Evaluates items left to right into one running value. A field item selects the member whose
	 * hierarchy alias equals the field name, searching slicer, then rows, then columns. A text
	 * item either walks parents of the current member or becomes the literal value. A nested
	 * calculated field is evaluated recursively with the same positions.
	 */
	private static Object addCalcExp(Expression exp, IPosition slicerPosition, 
			IPosition rowsPosition, IPosition columnsPosition) {
		Object currentValue = null;
		for (IExpressionItem item : exp.getExpressionItems()) {
			if (item instanceof JavaQueryFieldBO) {
				String hierName = ((JavaQueryFieldBO) item).getName();
				boolean found = false;
				if (slicerPosition != null) {
					for (IMember m : slicerPosition.getMembers()) {
						quararix.olap.query.Member member = (quararix.olap.query.Member)m;
						if (hierName.equals(member.getHierarchyAlias())) {
							currentValue = member;
							found = true;
							break;
						}
					}
				}
				if (!found && rowsPosition != null) {
					for (IMember m : rowsPosition.getMembers()) {
						quararix.olap.query.Member member = (quararix.olap.query.Member)m;
						if (hierName.equals(member.getHierarchyAlias())) {
							currentValue = member;
							found = true;
							break;
						}
					}
				}
				// When no position holds the hierarchy, the value from earlier items is kept.
				if (!found && columnsPosition != null) {
					for (IMember m : columnsPosition.getMembers()) {
						quararix.olap.query.Member member = (quararix.olap.query.Member)m;
						if (hierName.equals(member.getHierarchyAlias())) {
							currentValue = member;
							break;
						}
					}
				}
			} else if (item instanceof TextExpressionItem) {
				if (currentValue != null) {
					String text = item.getSQLPart().getSqlStr().trim();
					// Splits on dots, e.g. "parent.parent" after a field moves two levels up; any
					// other segment is ignored.
					List<String> funcList = StringUtil.split(text, ".");
					for (String func : funcList) {
						func = func.trim();
						if (func.equalsIgnoreCase("parentmember") || 
								func.equalsIgnoreCase("parent")) {
							currentValue = (quararix.olap.query.Member) ((quararix.olap.query.Member)currentValue).getParent();
						}
					}
				} else {
					// Text before any member sets the running value to that trimmed text.
					currentValue = item.getSQLPart().getSqlStr().trim();
				}
			} else if (item instanceof BusinessViewCalcFieldBO) {
				BusinessViewCalcFieldBO calcField = (BusinessViewCalcFieldBO) item;
				currentValue = addCalcExp(calcField.getExpression(), slicerPosition, rowsPosition, columnsPosition);
			}
		}
		return currentValue;
	}

	public List<JavaQueryOutputField> getOutputFields() {
		return outputFields;
	}

	public List<JavaQueryParameter> getParameters() {
		return params;
	}

	public int getRowCount() {
		return rowCount;
	}

	/**
	 * A missing or empty ReportId stops init before a report is opened.
	 */
	public void init() {
		String reportId = configs.get("ReportId").getValue();
		if (StringUtil.isNullOrEmpty(reportId)) {
			throw new QuararixException(OlapErrorCode.OLAP_QUERY_NOT_EXISTS);
		}
		clientId = OlapQueryService.getInstance().openOlapReport(reportId);
		
		outputFields = new ArrayList<JavaQueryOutputField>();
		OlapQueryDefine queryDefine = OlapQueryService.getInstance().getCurrentQueryState(clientId);
		// Dice hierarchies are recorded for slicer captions and also become leading string fields.
		if (queryDefine.getDice() != null) {
			for (HierarchyDefine hierarchyDefine : queryDefine.getDice().getHierarchys()) {
				JavaQueryOutputField field = new JavaQueryOutputField();
				slicerHiers.add(hierarchyDefine.getName());
				field.setName(hierarchyDefine.getDimensionName());
				field.setAlias(hierarchyDefine.getDimensionCaption());
				field.setDataType(ValueType.STRING);
				outputFields.add(field);
			}
		}
		for (OlapQueryAxisDefine axisDefine : queryDefine.getAxisList()) {
			for (HierarchyDefine hierarchyDefine : axisDefine.getHierarchys()) {
				JavaQueryOutputField field = new JavaQueryOutputField();
				field.setName(hierarchyDefine.getDimensionName());
				field.setAlias(hierarchyDefine.getDimensionCaption());
				field.setDataType(ValueType.STRING);
				outputFields.add(field);
			}
		}
		// Last column, holding each cell's value.
		JavaQueryOutputField field = new JavaQueryOutputField();
		field.setName("Data");
		field.setAlias("Data");
		field.setDataType(ValueType.DOUBLE);
		outputFields.add(field);
		
		List<IParameter> paramList = OlapQueryService.getInstance().getOutputParamemters(clientId);
		params = new ArrayList<JavaQueryParameter>();
		for (IParameter p : paramList) {
			// Report parameters keep their declared type; OLAP output parameters are exposed as
			// strings; other kinds are not exposed. In both cases the exposed id is the parameter
			// name.
			if (p instanceof ReportParameterBO) {
				JavaQueryParameter param = new JavaQueryParameter();
				param.setId(p.getName());
				param.setName(p.getName());
				param.setAlias(p.getAlias());
				param.setDataType(((ReportParameterBO)p).getType());
				params.add(param);
			} else if (p instanceof OutputOlapParameter) {
				JavaQueryParameter param = new JavaQueryParameter();
				param.setId(p.getName());
				param.setName(p.getName());
				param.setAlias(p.getAlias());
				param.setDataType(ValueType.STRING);
				params.add(param);
			}
		}
	}

	/**
	 * An empty string leaves the current config untouched; JSON without ReportId clears it, so
	 * init would then fail.
	 */
	public void loadConfigs(String configStr) {
		if (StringUtil.isNullOrEmpty(configStr))
			return;
		JSONObject obj = JSONObject.fromString(configStr);
		configs.get("ReportId").setValue(obj.has("ReportId") ? obj.getString("ReportId") : null);
	}

	/**
	 * Writes every config value by name, producing the JSON that loadConfigs reads back.
	 */
	public String saveConfigs() {
		JSONObject json = new JSONObject();
		for (JavaQueryConfig config : configs.values()) {
			json.put(config.getName(), config.getValue());
		}
		return json.toString();
	}

	public void setConfigValue(String key, String value) {
		configs.get(key).setValue(value);
	}
	
	public void setConfigValues(Map<String, String> configValues) {
		for (Map.Entry<String, String> config : configValues.entrySet()) {
			configs.get(config.getKey()).setValue(config.getValue());
		}
	}

	/**
	 * Values only take effect when getGridData next pushes them to the open query.
	 */
	public void setParameterValue(String id, String value, String displayValue) {
		paramValues.put(id, value);
		paramDisplayValues.put(id, displayValue);
	}

	@Override
	public void addCalcField(String name, Expression exp) {
		// Reusing a name replaces the earlier expression.
		calcExps.put(name, exp);
	}

	@Override
	public void setOrderBy(Map<String, String> orderBy) {
		// Stored as given; the map's key order sets sort priority.
		this.orderBy = orderBy;
	}

	@Override
	public void setAggregate(Map<String, AggregateMethod> aggregate) {
		// Stored as given and applied in memory on the next getGridData.
		this.aggregate = aggregate;
	}

}
