/*
 * Turns a saved OLAP query into a tabular query-data source. init() loads the stored query named
 * by the ReportId config. It makes string parameters from the Parameter(...) placeholders in the
 * parameterised MDX and from the cube's variables, and output fields from the saved grid headers.
 * Callers then supply values through setParameterValue. getGridData puts those values into the
 * MDX, appends a variables clause, runs the query and flattens the result into rows: row-member
 * captions first, then measure cells placed by matching column labels to output-field aliases.
 * init must run before getGridData, because outputFields is only assigned in init.
 */
package quararix.olap.meta;

import com.tonbeller.jpivot.olap.model.Axis;
import com.tonbeller.jpivot.olap.model.Cell;
import com.tonbeller.jpivot.olap.model.Position;
import com.tonbeller.jpivot.olap.model.Result;
import com.tonbeller.jpivot.xmla.XMLA_Member;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.freequery.expression.Expression;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.metadata.JavaQueryParameter;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.util.AggregateMethod;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.query.IPosition;
import quararix.olap.query.MDXUtil;
import quararix.olap.query.OlapQueryBO;
import quararix.oltp.FreeQueryModule;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class OlapQueryDataWithMDX implements
		IJavaQueryData, IJavaQueryData.ICalculateFieldSupport, IJavaQueryData.IOrderSupport, IJavaQueryData.IAggregateSupport 
{
	private Logger log = Logger.getLogger(((Object) this).getClass());
	
	protected List<JavaQueryOutputField> outputFields;
	protected List<JavaQueryParameter> params;
	/**
	 * A LinkedHashMap keeps configs in the order addConfig registered them, so getConfigs and
	 * saveConfigs list them in that order.
	 */
	protected Map<String, JavaQueryConfig> configs = new LinkedHashMap<String, JavaQueryConfig>();

	private int rowCount = Integer.MAX_VALUE;

	/**
	 * Calculated fields are keyed by name, and their header columns follow this map's iteration
	 * order.
	 */
	protected Map<String,Expression> calcExps = new HashMap<String, Expression>();
	protected Map<String, String> orderBy;
	protected Map<String, quararix.freequery.util.AggregateMethod> aggregate;
	
	/**
	 * Keyed by parameter id: placeholder names, or processed variable aliases, as built in init.
	 * The stored value is what gets substituted into the MDX.
	 */
	protected Map<String, String> paramValues = new HashMap<String, String>();
	protected Map<String, String> paramDisplayValues = new HashMap<String, String>();

	/**
	 * Needs an active request in the module's state to resolve the user locale. ReportId is
	 * registered as required with no default, and its alias and description are both the localized
	 * ${ReportNo} text.
	 */
	public OlapQueryDataWithMDX() {
		Locale locale = CommonUtil.getInstance().getUserLocale(FreeQueryModule.getInstance().getStateModule().getRequest());
		
		addConfig("ReportId",
				  StringUtil.replaceLanguage("${ReportNo}", locale), 
				  StringUtil.replaceLanguage("${ReportNo}", locale),
                  null,
                  true);
	}
	
	/**
	 * Registering a name again replaces its config but keeps its first position in the map.
	 */
	protected void addConfig(String name, String alias, String desc, String defaultValue, boolean notNull) {
		JavaQueryConfig p = new JavaQueryConfig();
		p.setName(name);
		p.setAlias(alias);
		p.setDesc(desc);
		p.setValue(defaultValue);
		p.setNotNull(notNull);
		configs.put(name, p);
	}
	public void close() {
	}

	public List<JavaQueryConfig> getConfigs() {
		return new ArrayList<JavaQueryConfig>(configs.values());
	}

	protected void setRelatedParamValue(String paramId) {
	}
	
	public GridData getGridData(int from, int count) {
		GridData rtn = new GridData();
		List<String> headers = new ArrayList<String>();
		for(JavaQueryOutputField f : this.outputFields){
			headers.add(f.getName());
		}
		for(String calc : this.calcExps.keySet()){
			headers.add(calc);
		}
		rtn.setStringHeaders(headers);		
		
		// ReportId must already be set through loadConfigs or setConfigValue(s); when it is empty,
		// OLAP_QUERY_NOT_EXISTS is thrown before any query is opened.
		String reportId = (String)configs.get("ReportId").getValue();
		if (StringUtil.isNullOrEmpty(reportId)) {
			throw new QuararixException(OlapErrorCode.OLAP_QUERY_NOT_EXISTS);
		}
		OlapQueryBO queryBO = new OlapQueryBO();
		queryBO.openWithoutInit(reportId);
		
		String parameterMDX = queryBO.getQueryStatus().getParameterMDX();
		
		StringBuffer execMdx = new StringBuffer();
		String parameterKeyStr = "Parameter(";
		String variablesKeyStr = "SAP VARIABLES";//SAP BW的过滤条件用variables来处理
		
		// Cuts at the first case-insensitive match of the variables keyword, so stored variable
		// values are dropped and rebuilt further down from the current parameter values.
		int varIndex = parameterMDX.toUpperCase().indexOf(variablesKeyStr);
		if (varIndex >= 0) {
			parameterMDX = parameterMDX.substring(0, varIndex);
		}
		
		// Each placeholder is replaced in place. For text a Parameter("Year") b with Year=2020,
		// the loop copies "a ", reads the name up to the first ")", strips the quotes, appends
		// 2020, then moves endIndex past ")" so the next copy resumes at " b".
		int startIndex = parameterMDX.indexOf(parameterKeyStr);
		int endIndex = 0;
		while (startIndex >= 0) {
			execMdx.append(parameterMDX.substring(endIndex, startIndex));
			endIndex = parameterMDX.indexOf(")", startIndex);
			String paramName = parameterMDX.substring(startIndex + parameterKeyStr.length(), endIndex);
			
			paramName = paramName.trim();
			if (paramName.startsWith("\"") && paramName.endsWith("\"")) {
				paramName = paramName.substring(1, paramName.length() - 1);
			}
			String paramValue = paramValues.get(paramName);
			
			// 如果是多选参数，需要特殊处理
			//
			try {
				// A value that is a JSON string array, such as ["x","y"], is joined into x,y; if
				// parsing fails, the value is kept as it is.
				if (paramValue.startsWith("[\"") && paramValue.endsWith("\"]")) {
					JSONArray jParams = JSONArray.fromString(paramValue);
					paramValue = "";
					for (int i = 0; i < jParams.length(); i++) {
						if (i != 0) {
							paramValue += ",";
						}
						paramValue += jParams.optString(i);
					}
				}
			}
			catch (Exception e) {
			}
			execMdx.append(paramValue);
			endIndex ++;
			startIndex = parameterMDX.indexOf(parameterKeyStr, endIndex);
		}
		// Appends the text after the last placeholder, or the whole string when there was none,
		// since endIndex is still 0.
		execMdx.append(parameterMDX.substring(endIndex));
		
		Cube cube = queryBO.getCube();
		List<Variable> variableList = OlapDAOFactory.getVariableDAO().getVariableByCubeId(cube.getId());
		String exp = "";
		// Only variables whose processed alias has a non-empty value add "name INCLUDING value";
		// if none do, no variables clause is appended.
		for (Variable v : variableList) {
			String key = v.getName();
			String alias = processName(v.getAlias());
			String paramValue = paramValues.get(alias);
			
			if (!StringUtil.isNullOrEmpty(paramValue)) {
				exp += " " + key + " INCLUDING " + paramValue + " ";
			}
		}
		if (!StringUtil.isNullOrEmpty(exp)) {
			execMdx.append(" SAP VARIABLES " + exp);
		}

	   	List<List<CellData>> data = new ArrayList<List<CellData>>();
	   	rtn.setData(data);
	   	
	   	try {
    	    Result modelResult = MDXUtil.getResultByMdx(cube, execMdx.toString(), false);
    	    int rowPositionCount = 0;
    	    // With a row axis, each row starts with the captions of its row members.
    	    // rowPositionCount ends up as the member count of the last row position, and stays 0
    	    // for a single-axis result.
    	    if( modelResult.getAxes().length == 2 ){
    	    	Axis axis1 = modelResult.getAxes()[1];
    	    	for (Position item : axis1.getPositions()) {
    	    		List<CellData> row = new ArrayList<CellData>();
    	    		data.add(row);
					for (com.tonbeller.jpivot.olap.model.Member mem : item.getMembers()) {
						CellData cellData = new CellData();
						XMLA_Member xmlaMember =(XMLA_Member)mem;
						cellData.setStringValue(xmlaMember.getCaption());
						row.add(cellData);
					}
					rowPositionCount = row.size();
				}
    	    }
    	    Axis axis0 = modelResult.getAxes()[0];
    		List axis0Positions = axis0.getPositions();
    		
    		int colCount = axis0Positions.size();
    		List cells = modelResult.getCells(); 
    		//预先把需要的列位置都定义好，不用每个单元格都去做大量的查找
    		int[] outputFieldsIndex = new int[this.outputFields.size()];
    		Map<String, Integer> resultPositionsIndexMap = new HashMap<String, Integer>();
    		String key;
    		StringBuilder buff = new StringBuilder();
    		// Each column key is its members' labels joined by '_' and passed through
    		// JavaBeanStringUtil.processName, mapped to the column's position.
    		for (int i = 0; i < colCount; i++)
    		{
    			Position position = (Position)axis0Positions.get(i);
    			for (com.tonbeller.jpivot.olap.model.Member member : position.getMembers())
    			{
    				buff.append(member.getLabel()).append('_');
    			}
    			if (buff.length() > 0) buff.setLength(buff.length() - 1);
    			key = JavaBeanStringUtil.processName(buff.toString());
    			resultPositionsIndexMap.put(key, resultPositionsIndexMap.size());
    			buff.setLength(0);
    		}
    		// Maps each output field after the caption columns to its target slot. With 2 caption
    		// columns and an alias found at result column 0, the slot is 2; an alias that is not
    		// found gives -1.
    		for (int i = rowPositionCount; i < this.outputFields.size(); i++) {
    			JavaQueryOutputField outputField = this.outputFields.get(i);
    			Integer idx = resultPositionsIndexMap.get(outputField.getAlias());
    			//idx == null表示mdx查询结果中找不到指定的别名(outputField alias)的值，只能使用"-1"，也就是对应到单元格中的数值为"空"
    			outputFieldsIndex[i] = idx == null ? -1 : idx + rowPositionCount;
    		}
			CellData nullValue = new CellData();
			nullValue.setNull(true);
    		nullValue.setType(ValueType.DOUBLE);
    		
    		// Cells arrive row-major: with colCount 3, cell 4 is row 1, column 1. Rows are padded
    		// with the shared DOUBLE null cell up to the output-field count, so row.set(idx) stays
    		// in range.
    		for (int i = 0; i < cells.size(); i++) {
        		int rowIndex = i / colCount;
					List<CellData> row = null;
					if (data.size() >= rowIndex && data.size()!= 0) {
						row = data.get(rowIndex);
					} else {
						row = new ArrayList<CellData>();
						data.add(row);
					}
					while (row.size() < outputFieldsIndex.length) {
						row.add(nullValue);
					}

					int columnIndex = i % colCount;
					// Column c takes the slot resolved for output field rowPositionCount + c. This
					// relies on the output fields after the captions following the result's column
					// order.
					int idx = outputFieldsIndex[rowPositionCount + columnIndex];
					if (idx >= 0) {
						Cell jpivotCell = (Cell) cells.get(i);
						CellData cellData = new CellData();
						// A cell with no value becomes a NaN double rather than the null
						// placeholder.
						if (jpivotCell.getValue() == null) {
							cellData.setDoubleValue(Double.NaN);
						} else {
							cellData.setValue(jpivotCell.getValue());
						}
						row.set(idx, cellData);
					}
			}
			// Row positions are wrapped in the module's Axis so each calculated expression can see
			// its row's position; they are null when there is only a column axis.
			List<IPosition> rowPositions = modelResult.getAxes().length == 2 ? new quararix.olap.query.Axis(modelResult.getAxes()[1]).getPositions() : null;
			for (int i = 0; i < data.size(); i++)
				OlapQueryData.addCalcExps(calcExps, (ArrayList<CellData>) data.get(i), null, rowPositions == null ? null : rowPositions.get(i), null);
		} catch (Exception e) {
			throw new QuararixException(OlapErrorCode.OLAP_QUERY_EXECUTE_ERROR, e);
		}
		return rtn;
	}

	public List<JavaQueryOutputField> getOutputFields() {
		return this.outputFields;
	}

	public List<JavaQueryParameter> getParameters() {
		return params;
	}

	public int getRowCount() {
		return rowCount;
	}

	/**
	 * Requires both the MDX and the parameterised MDX to be non-empty. Each placeholder occurrence
	 * adds a parameter, so a name used twice yields two parameters with the same id.
	 */
	public void init() {
		String reportId = configs.get("ReportId").getValue();
		if (StringUtil.isNullOrEmpty(reportId)) {
			throw new QuararixException(OlapErrorCode.OLAP_QUERY_NOT_EXISTS);
		}
		
		OlapQueryBO queryBO = new OlapQueryBO();
		queryBO.openWithoutInit(reportId);
		
		String mdx = queryBO.getQueryStatus().getMdx();
		String parameterMDX = queryBO.getQueryStatus().getParameterMDX();
		log.debug("parameterMDX is " + parameterMDX);
		
		if (StringUtil.isNullOrEmpty(mdx) || StringUtil.isNullOrEmpty(parameterMDX)) {
			throw new QuararixException(OlapErrorCode.OLAP_QUERY_MDX_NOT_EXISTS);
		}
		
		params = new ArrayList<JavaQueryParameter>();
		
		String parameterKeyStr = "Parameter(";
		String variablesKeyStr = "SAP VARIABLES";//SAP BW的过滤条件用variables来处理
		
		// 只解析SAP VARIABLES之前的部分
		int varIndex = parameterMDX.toUpperCase().indexOf(variablesKeyStr);
		if (varIndex >= 0) {
			parameterMDX = parameterMDX.substring(0, varIndex);
		}
		
		int startIndex = parameterMDX.indexOf(parameterKeyStr);
		int endIndex = 0;
		
		while (startIndex >= 0) {
			endIndex = parameterMDX.indexOf(")", startIndex);
			
			String paramName = parameterMDX.substring(startIndex + parameterKeyStr.length(), endIndex);
			paramName = paramName.trim();
			
			// 参数名可能带有双引号，需要去掉
			if (paramName.startsWith("\"") && paramName.endsWith("\"")) {
				paramName = paramName.substring(1, paramName.length() - 1);
			}
			
			String paramAlias = paramName;
			// 自定义成员参数，将层次名称还原成层次的别名
			if (paramName.startsWith("_QUARARIX_Dice_CustomerMember_")) {
				paramAlias = paramAlias.replace("_QUARARIX_Dice_CustomerMember_", "");
				
				for (Dimension dim : queryBO.getCube().getDims()) {
					for (DimensionHierarchy hier : dim.getHierarchies()) {
						String hierName = hier.getName();
						hierName = hierName.replaceAll("\\[", "_");
						hierName = hierName.replaceAll("\\]", "_");
						if (StringUtil.equals(paramAlias, hierName)) {
							paramAlias = hier.getAlias();
						}
					}
				}
			}
			
			JavaQueryParameter param = new JavaQueryParameter();
			param.setId(paramName);
			param.setName(paramName);
			param.setAlias(paramAlias);
			param.setDataType(ValueType.STRING);
			
			params.add(param);
			
			startIndex = parameterMDX.indexOf(parameterKeyStr, endIndex);
		}

		// Variable parameters use the processed alias as id, name and alias, which is the same key
		// getGridData looks up. Their nullability follows isOptional.
		List<Variable> variableList = OlapDAOFactory.getVariableDAO().getVariableByCubeId(queryBO.getCube().getId());
		for (Variable v : variableList) {
			String alias = v.getAlias();
			alias = processName(alias);
			
			JavaQueryParameter param = new JavaQueryParameter();
			param.setId(alias);
			param.setName(alias);
			param.setAlias(alias);
			param.setDataType(ValueType.STRING);
			param.setNullable(v.isOptional());
			
			params.add(param);
		}

		outputFields = new ArrayList<JavaQueryOutputField>();
		// Adds one field per grid header, with the processed caption as both name and alias. A
		// type of "string" in any case gives STRING; anything else gives DOUBLE.
		JSONArray gridHeaders = queryBO.getQueryStatus().getGridHeaders();
		for( int i = 0 ; i < gridHeaders.length(); i++ ){
			JSONObject header = gridHeaders.optJSONObject(i);
			JavaQueryOutputField field = new JavaQueryOutputField();
			String caption = header.optString("caption");
			caption = processName(caption);
			String type = header.optString("type");
			field.setName(caption);
			field.setAlias(caption);
			if( StringUtil.equalsIgnoreCase("string", type) ){
				field.setDataType(ValueType.STRING);
			}else{
				field.setDataType(ValueType.DOUBLE);
			}
			outputFields.add(field);
		}
	}
	
	/**
	 * Strips parentheses, line breaks, square brackets and hyphens, so [Sales-Amount] (USD)
	 * becomes SalesAmount USD.
	 */
	public String processName(String caption) {
		caption = caption.replaceAll("\\(", "").replaceAll("\\)", "");
		caption = caption.replaceAll("\\\n", "").replaceAll("\\\r", "");
		caption = caption.replaceAll("\\[", "");
		caption = caption.replaceAll("\\]", "");
		caption = caption.replaceAll("-", "");
		
		return caption;
	}

	/**
	 * Reads only ReportId. An empty input leaves configs untouched, while JSON without the key
	 * resets ReportId to null.
	 */
	public void loadConfigs(String configStr) {
		if (StringUtil.isNullOrEmpty(configStr)) {
			return;
		}
		
		JSONObject obj = JSONObject.fromString(configStr);
		configs.get("ReportId").setValue(obj.has("ReportId") ? (String)obj.getString("ReportId") : null);
	}
	/**
	 * Writes every config as a name-to-value pair, in the form loadConfigs reads back.
	 */
	public String saveConfigs() {
		JSONObject json = new JSONObject();
		for(JavaQueryConfig config: configs.values()){
			json.put(config.getName(), config.getValue());
		}
		return json.toString();
	}

	/**
	 * The key must be a registered config name, because an unknown key makes configs.get return
	 * null before setValue is called.
	 */
	public void setConfigValue(String key, String value) {
		configs.get(key).setValue(value);
	}

	public void setConfigValues(Map<String, String> configValues) {
		for(Map.Entry<String,String> config : configValues.entrySet()){
			configs.get(config.getKey()).setValue(config.getValue());
		}
	}

	/**
	 * Only the value is used in the MDX; the display value is stored alongside it.
	 */
	public void setParameterValue(String id, String value, String displayValue) {
		paramValues.put(id, value);
		paramDisplayValues.put(id, displayValue);
	}

	public void addCalcField(String name, Expression exp)
	{
		this.calcExps.put(name, exp);
	}

	public void setOrderBy(Map<String, String> orderBy)
	{
		this.orderBy = orderBy;
	}

	public void setAggregate(Map<String, AggregateMethod> aggregate)
	{
		this.aggregate = aggregate;
	}
}
