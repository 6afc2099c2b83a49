/*
 * Turns an OLAP report into a flat row/column grid. init opens the report by its ReportId and
 * stores the session in clientId, which every later service call uses. It then builds string
 * output fields from the row-axis levels and typed fields from the column positions, and lists the
 * report's parameters. getGridData copies the supplied parameter values into that session and runs
 * the query. It expands each row position's members into one column per hierarchy level, with
 * ancestor captions drawn from a parent map that initParentMember fills through extra MDX queries.
 * The rows then go through optional aggregation and sorting, and the requested slice is cut
 * locally.
 */
package quararix.olap.meta;

import com.tonbeller.jpivot.olap.model.Axis;
import com.tonbeller.jpivot.olap.model.Level;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_Cell;
import com.tonbeller.jpivot.xmla.XMLA_Dimension;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_Position;
import com.tonbeller.jpivot.xmla.XMLA_Result;
import com.tonbeller.jpivot.xmla.XMLA_SOAP;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.metadata.JavaQueryParameter;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.report.OrderByType;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.util.AggregateMethod;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.OlapQueryService;
import quararix.olap.query.Hierarchy;
import quararix.olap.query.ICell;
import quararix.olap.query.IMember;
import quararix.olap.query.IPosition;
import quararix.olap.query.IResult;
import quararix.olap.query.OlapQueryBO;
import quararix.olap.query.Result;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.LevelDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.util.OlapDataSourceType;
import quararix.param.IParameter;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * Olap即席查询ResultSet处理
 *
 */
public class OlapDatasetWithFixedGrid extends OlapQueryDataWithFixedGrid {

    private static Logger log = Logger.getLogger(OlapDatasetWithFixedGrid.class);

    /**
     * from is a zero-based row offset into the final, aggregated and sorted rows, and count is the
     * largest number of rows to return.
     */
    @Override
    public GridData getGridData(int from, int count) {

        GridData rtn = getGridDataInnner(from, count);

        return rtn;
    }

    public GridData getGridDataInnner(int from, int count) {
        // 设置参数
        List<IParameter> apParams = OlapQueryService.getInstance().getOutputParamemters(clientId);
        for (IParameter apParam : apParams) {
            // 依次按参数名、id取值
            String id = apParam.getId();
            // A value is looked up by the parameter's name first and by its id only when the name
            // gives nothing.
            String value = paramValues.get(apParam.getName());
            if (value == null) value = paramValues.get(id);

            // When neither key matches an id starting with "APPARAM.", the last dotted segment is
            // tried as well, so an id such as "APPARAM.sales.region" is looked up as "region".
            if (value == null && id.startsWith("APPARAM.")) {
                int index = id.lastIndexOf('.');
                id = id.substring(index + 1);
                value = paramValues.get(id);
            }
            if (value != null) {
                // The display value is looked up by name only, so it may be null even when a value
                // was found by id.
                String displayValue = paramDisplayValues.get(apParam.getName());
                OlapQueryService.getInstance().setParameterValue(clientId, apParam.getName(), value, displayValue);
                // This receives the parameter's full id, not the shortened id used for the lookup
                // above.
                setRelatedParamValue(apParam.getId());
            }
        }


        GridData rtn = new GridData();
        // Headers list the output fields first and the calculated-expression keys after them.
        // initAggregate and initSort find columns by position in this same list.
        List<String> headers = new ArrayList<String>();
        for (JavaQueryOutputField f : outputFields) {
            headers.add(f.getName());
        }
        for (String calc : calcExps.keySet()) {
            headers.add(calc);
        }
        rtn.setStringHeaders(headers);

        // Both pagings are set to 0 before execution, and the from/count slice is cut from the
        // complete local row list at the end.
        OlapQueryService.getInstance().setColumnPaging(clientId, 0);
        OlapQueryService.getInstance().setPaging(clientId, 0);
        IResult result = OlapQueryService.getInstance().executeQuery(clientId);
        List<List<CellData>> data = new ArrayList<List<CellData>>();

        //结果只有一个Cell
        if (result.getAxes().length == 0) {
            ICell c = result.getCells().get(0);
            ArrayList<CellData> row = new ArrayList<CellData>();
            CellData cell = new CellData();
            cell.setDoubleValue(c.getDouble());
            row.add(cell);
            data.add(row);

            rtn.setData(data);

            return rtn;
        }

        // The map is keyed by member unique name. Each value is a JSON object whose "ca" holds the
        // parent's caption and whose "un" holds the parent's unique name, so entries chain upward.
        Map<String, JSONObject> memberToParentMap = new HashMap<String, JSONObject>();
        initParentMember(result, memberToParentMap);

        int colCount = result.getColumnSize();
        int rowCount = result.getRowCount();

        // The stored row count is taken before aggregation, which may merge rows.
        this.rowCount = rowCount;
        for (int i = 0; i < rowCount; i++) {
            ArrayList<CellData> row = new ArrayList<CellData>();

            for (int j = 0; j < colCount; j++) {
                // Cells are stored row by row. With colCount 3, the cell in row 2, column 1 is at
                // index 3*2+1 = 7.
                ICell c = result.getCells().get(colCount * i + j);

                // Level columns are written once per row, just before the first measure cell, from
                // that cell's row position.
                if (j == 0 && c.getRowsPosition() != null) {

                    // fixIndex is the row column where the current hierarchy's level block starts.
                    // With two hierarchies of 3 and 2 levels, they fill columns 0-2 and 3-4, and
                    // measures start at column 5.
                    int fixIndex = 0;
                    for (IMember mem : c.getRowsPosition().getMembers()) {
                        Hierarchy h = (Hierarchy) mem.getLevel().getHierarchy();
                        Level[] levels = h.getHierachyObject().getLevels();
                        int len = h.getHierachyObject().getLevels().length;
                        String levelName = mem.getLevel().getUniqueName();
                        // curCellIndex becomes the position of the member's own level within its
                        // hierarchy. If no level's unique name matches, it stays 0.
                        int curCellIndex = 0;
                        // One blank cell is added for every level, so levels below the member's
                        // own level stay empty.
                        for (int lvIndex = 0; lvIndex < len; lvIndex++) {
                            CellData cell = new CellData();
                            cell.setStringValue("");
                            row.add(cell);

                            XMLA_Level xmlaLevel = (XMLA_Level) levels[lvIndex];
                            if (StringUtil.equals(xmlaLevel.getUniqueName(), levelName)) {
                                curCellIndex = lvIndex;
                            }
                        }

                        //填充父层级
                        IMember parent = mem;
                        JSONObject parentJObj = null;
                        // Walks from the member's level up to the top level. While no map entry
                        // has been reached, captions come from the IMember. Once an entry is
                        // found, the walk follows the JSON chain. For a member at level 2, the
                        // caption goes in column 2, its mapped parent's caption in column 1, and
                        // that parent's mapped parent in column 0.
                        for (int lvIndex = curCellIndex; lvIndex >= 0; lvIndex--) {
                            int cIndex = lvIndex + fixIndex;
                            if (parentJObj == null) {
                                // Without a parent, the remaining higher-level columns keep their
                                // blank strings.
                                if (parent == null) break;
                                row.get(cIndex).setStringValue(parent.getCaption());

                                //从map中取父成员
                                String uName = parent.getUniqueName();
                                JSONObject jObj = memberToParentMap.get(uName);

                                // If no entry exists below the top level, the parent is fetched
                                // directly from the member. It is also cached under the child's
                                // name so later rows find it in the map, and the next iteration
                                // writes its caption from the IMember.
                                if (jObj == null) {
                                    if (lvIndex != 0) {
                                        log.error(" member " + uName + "can not load by mdx!");
                                        parent = getMemberParent(parent);
                                        if (parent != null) {
                                            jObj = new JSONObject();
                                            jObj.put("ca", parent.getCaption());
                                            jObj.put("un", parent.getUniqueName());
                                            memberToParentMap.put(uName, jObj);
                                        }
                                    }
                                } else {
                                    parentJObj = jObj;
                                }
                            } else {
                                // Writes the cached parent's caption, then moves to that parent's
                                // own entry. The entry is null when the chain has no further step.
                                String uName = parentJObj.optString("un");
                                String caption = parentJObj.optString("ca");

                                row.get(cIndex).setStringValue(caption);
                                parentJObj = memberToParentMap.get(uName);
                            }
                        }

                        fixIndex += len;
                    }
                }
                CellData cell = new CellData();
                // A null cell value becomes NaN with no display text. Numbers are read by the
                // "DOUBLE" or "LONG" value type, and every other type is kept as text.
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

                    // A formatted value replaces the display text. When a numeric cell's display
                    // ends in "%", the stored number is scaled to match, so 0.25 shown as "25%" is
                    // kept as 25.
                    if (cell.getType() == ValueType.DOUBLE && str.endsWith("%")) {
                        cell.setDoubleValue(cell.getDoubleValue() * 100);
                    }
                }
                row.add(cell);
            }
            // Calculated-expression cells are appended after the measures, using the row position
            // of the row's first cell.
            OlapQueryData.addCalcExps(calcExps, row, null, result.getCells().get(colCount * i).getRowsPosition(), null);

            data.add(row);
        }

        // Aggregation runs before sorting, and both run before slicing, so from/count index the
        // grouped and ordered rows.
        initAggregate(data, headers);
        initSort(data, headers);

        // With 50 rows, from 40 and count 20 give to 50, so rows 40-49 are returned. With from 60,
        // to stays 50, which is not above from, so the result is empty. subList returns a view of
        // data, not a copy.
        int to = Math.min(data.size(), from + count);
        if (to > from) {
            rtn.setData(data.subList(from, to));
        } else {
            rtn.setData(new ArrayList<List<CellData>>());
        }
        return rtn;
    }

    @Override
    public void init() {
        // A null or empty ReportId stops init before any session is opened.
        String reportId = configs.get("ReportId").getValue();
        if (StringUtil.isNullOrEmpty(reportId)) {
            throw new QuararixException(OlapErrorCode.OLAP_QUERY_NOT_EXISTS);
        }

        // The returned clientId identifies the open query session and must be set before
        // getGridData runs.
        clientId = OlapQueryService.getInstance().openOlapReport(reportId);

        //获取字段
        outputFields = new ArrayList<JavaQueryOutputField>();
        OlapQueryDefine queryDefine = OlapQueryService.getInstance().getCurrentQueryState(clientId);
        // Axis 1 holds the row hierarchies. Each of its levels becomes one string output field,
        // and these match the per-level columns getGridDataInnner writes first.
        if (queryDefine.getAxisList().size() > 1) {
            OlapQueryAxisDefine axisDefine = queryDefine.getAxisList().get(1);
            for (HierarchyDefine hierarchyDefine : axisDefine.getHierarchys()) {
                List<LevelDefine> lld = hierarchyDefine.getLevels();
                Iterator<LevelDefine> ite = lld.iterator();
                while (ite.hasNext()) {
                    JavaQueryOutputField field = new JavaQueryOutputField();
                    LevelDefine ld = ite.next();

                    //编码
                    String name = ld.getName();
                    // Level names are made field-safe: parentheses become underscores, and
                    // brackets, commas and dots are removed. "[Time].[Year (FY)]" becomes
                    // "TimeYear _FY_".
                    if (name.contains("(") || name.contains(")")) {
                        name = name.replace("(", "_");
                        name = name.replace(")", "_");
                    }
                    if (name.contains("[") || name.contains("]")) {
                        name = name.replace("[", "");
                        name = name.replace("]", "");
                    }
                    if (name.contains(",")) name = name.replace(",", "");
                    if (name.contains(".")) name = name.replace(".", "");

                    //添加输出字段
                    field.setName(name);
                    field.setAlias(ld.getCaption());
                    field.setDataType(ValueType.STRING);


                    outputFields.add(field);
                }
            }
            //此处对field进行处理
            outputFields = this.distinctOutputField(outputFields);
        }


        // The query is executed here only to learn the column positions and the cell value types.
        IResult result = OlapQueryService.getInstance().executeQuery(clientId);

        int resultSize = result.getCells().size();
        int columnSize = result.getColumnSize();
        int count = 0;

        // With no cells but at least two axes, each column position still yields a DOUBLE field,
        // so the grid keeps its measure columns.
        if (resultSize == 0 && result.getAxes().length > 1) {
            //无数据时，按列轴成员添加输出字段
            for (IPosition pos : result.getAxes()[0].getPositions()) {
                StringBuffer columnName = new StringBuffer();
                for (IMember mem : pos.getMembers()) {
                    String caption = mem.getCaption();
                    // The "<br>" marker is removed only from calculated members' captions. The
                    // captions of all members in a position are joined with "_", so "Sales" and
                    // "East" give "Sales_East".
                    if (mem.isCalculated() && caption.contains("<br>")) {
                        caption = StringUtil.replace(caption, "<br>", "");
                    }
                    columnName.append(caption).append("_");
                }

                if (columnName.length() > 0) {
                    columnName.deleteCharAt(columnName.length() - 1);
                    count++;

                    JavaQueryOutputField field = new JavaQueryOutputField();
                    field.setName(columnName.toString());
                    field.setAlias(columnName.toString());
                    field.setDataType(ValueType.DOUBLE);

                    outputFields.add(field);
                }
            }
        }

        // Cells are scanned in row-major order, so the first row's cells carry each column
        // position once. The loop stops when count reaches the column count. count is still 0
        // here, because the branch above runs only when there are no cells.
        for (int i = 0; i < resultSize; i++) {
            ICell c = result.getCells().get(i);
            StringBuffer columnName = new StringBuffer();
            if (c.getColumnsPosition() != null) {
                for (IMember mem : c.getColumnsPosition().getMembers()) {
                    String caption = mem.getCaption();
                    if (mem.isCalculated() && caption.contains("<br>")) {
                        caption = StringUtil.replace(caption, "<br>", "");
                    }
                    columnName.append(caption).append("_");
                }

                if (columnName.length() > 0) {
                    columnName.deleteCharAt(columnName.length() - 1);
                    count++;

                    JavaQueryOutputField field = new JavaQueryOutputField();
                    field.setName(columnName.toString());
                    field.setAlias(columnName.toString());
                    ValueType valType = ValueType.DOUBLE;
                    // The field type is the cell's value type name resolved through
                    // ValueType.valueOf. An unknown name is logged, and the field keeps DOUBLE.
                    try {
                        if (c.getValueType() != null) {
                            valType = ValueType.valueOf(c.getValueType());
                        }
                    } catch (Exception e) {
                        log.error(e.getMessage(), e);
                    }
                    field.setDataType(valType);

                    outputFields.add(field);
                }
            }

            if (columnSize == count) {
                break;
            }
        }

        //获取参数
        List<IParameter> paramList = OlapQueryService.getInstance().getOutputParamemters(clientId);

        params = new ArrayList<JavaQueryParameter>();
        // Only ReportParameterBO and OutputOlapParameter entries become query parameters. Both use
        // the parameter name as id and name, which matches the by-name lookup in
        // getGridDataInnner.
        for (IParameter p : paramList) {
            if (p instanceof ReportParameterBO) {
                JavaQueryParameter param = new JavaQueryParameter();
                param.setId(p.getName());
                param.setName(p.getName());
                param.setAlias(p.getAlias());
                param.setDataType(((ReportParameterBO) p).getType());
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
     * 返回父成员（用于填充层级列）。
     */
    public IMember getMemberParent(IMember m) {
        // Fallback used while filling level columns when the MDX-built parent map has no entry for
        // a member.
        return m.getParent();
    }

    /**
     * Groups rows that are equal on every non-aggregated column and folds each aggregated column
     * with its method. The LinkedHashMap keeps groups in the order their first row appeared. Each
     * row list, with its aggregated cells set to null, is used as the map key, so grouping follows
     * List equality over the remaining cells.
     */
    public void initAggregate(List<List<CellData>> data, List<String> headers) {
        if (aggregate == null || aggregate.size() == 0) {
            return;
        }

        // Aggregated column indexes are gathered in header order, so slot k of numFieldsIndex and
        // methods describes the k-th aggregated header.
        int[] numFieldsIndex = new int[aggregate.size()];
        AggregateMethod[] methods = new AggregateMethod[aggregate.size()];
        int indexData = 0;
        for (int i = 0; i < headers.size(); i++) {
            AggregateMethod method = aggregate.get(headers.get(i));
            if (method != null) {
                numFieldsIndex[indexData] = i;
                methods[indexData] = method;
                indexData++;
            }
        }

        Map<List<CellData>, Object[]> groupDatas = new LinkedHashMap<List<CellData>, Object[]>();
        for (List<CellData> row : data) {
            CellData[] rowData = new CellData[numFieldsIndex.length];
            for (int i = 0; i < numFieldsIndex.length; i++) {
                // row.set returns the old cell, so the measure is taken out of the row. The nulled
                // row then serves as the group key.
                rowData[i] = row.set(numFieldsIndex[i], null);
            }

            Object[] group = groupDatas.get(row);
            if (group == null) {
                group = new Object[numFieldsIndex.length];
                for (int i = 0; i < numFieldsIndex.length; i++) {
                    // The first row of a group seeds the state. SUM keeps a Double, AVG a [sum,
                    // count] pair, COUNT an Integer 1, DISTINCT_COUNT a set of values, and MAX/MIN
                    // the first value.
                    switch (methods[i]) {
                        case SUM:
                            group[i] = rowData[i].getDoubleValue();
                            break;
                        case AVG:
                            group[i] = new double[]{rowData[i].getDoubleValue(), 1};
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

                // The first row of each group becomes both the key and, later, the output row.
                groupDatas.put(row, group);
            } else {
                for (int i = 0; i < numFieldsIndex.length; i++) {
                    switch (methods[i]) {
                        case SUM:
                            group[i] = (Double) group[i] + rowData[i].getDoubleValue();
                            break;
                        case AVG:
                            // AVG keeps a running sum and count. Values 4 and 6 give [10, 2],
                            // which is written out as 5.
                            double[] g = (double[]) group[i];
                            g[0] += rowData[i].getDoubleValue();
                            g[1]++;
                            break;
                        case COUNT:
                            group[i] = (Integer) group[i] + 1;
                            break;
                        case DISTINCT_COUNT:
                            if (rowData[i].getType() == ValueType.DOUBLE) {
                                @SuppressWarnings("unchecked")
                                Set<Double> set = (Set<Double>) group[i];
                                set.add(rowData[i].getDoubleValue());
                            } else {
                                @SuppressWarnings("unchecked")
                                Set<String> set = (Set<String>) group[i];
                                set.add(rowData[i].getStringValue());
                            }
                            break;
                        case MAX:
                            if (rowData[i].getType() == ValueType.DOUBLE) {
                                group[i] = Math.max(rowData[i].getDoubleValue(), (Double) group[i]);
                            } else {
                                // String MAX/MIN compares lexicographically with compareTo, so "B"
                                // beats "A" for MAX.
                                if (group[i] == null) {
                                    group[i] = rowData[i].getStringValue();
                                } else if (((String) group[i]).compareTo(rowData[i].getStringValue()) < 0) {
                                    group[i] = rowData[i].getStringValue();
                                }
                            }
                            break;
                        case MIN:
                            if (rowData[i].getType() == ValueType.DOUBLE) {
                                group[i] = Math.min(rowData[i].getDoubleValue(), (Double) group[i]);
                            } else {
                                if (group[i] == null) {
                                    group[i] = rowData[i].getStringValue();
                                } else if (((String) group[i]).compareTo(rowData[i].getStringValue()) > 0) {
                                    group[i] = rowData[i].getStringValue();
                                }
                            }
                            break;
                    }
                }
            }
        }

        // 用汇总后的行替换原数据
        data.clear();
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
                        @SuppressWarnings("unchecked")
                        Set<Double> set = (Set<Double>) values[i];
                        // DISTINCT_COUNT writes the size of its set, so values 3, 3 and 5 give 2.
                        c.setDoubleValue(set.size());
                        break;
                    case MAX:
                    case MIN:
                        // MAX/MIN keep a number or a string depending on the type first seen in
                        // the group.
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

    /**
     * orderBy maps a header name to a direction string. Keys with no matching header are skipped,
     * and matched keys are tried in the map's iteration order.
     */
    public void initSort(List<List<CellData>> data, List<String> headers) {
        if (orderBy == null || orderBy.size() == 0) {
            return;
        }

        int[] fieldsIndex = new int[orderBy.size()];
        String[] orderIndex = new String[orderBy.size()];
        int index = 0;
        for (String key : orderBy.keySet()) {
            for (int i = 0; i < headers.size(); i++) {
                if (key.equals(headers.get(i))) {
                    fieldsIndex[index] = i;
                    orderIndex[index] = orderBy.get(key);
                    index++;
                    break;
                }
            }
        }

        // Collections.sort is stable, so rows that tie on every key keep their aggregated order.
        // The first key with a nonzero comparison decides, and a DESC direction negates that
        // result.
        Collections.sort(data, new Comparator<List<CellData>>() {
            public int compare(List<CellData> l1, List<CellData> l2) {
                for (int i = 0; i < fieldsIndex.length; i++) {
                    int index = fieldsIndex[i];

                    CellData c1 = l1.get(index);
                    CellData c2 = l2.get(index);

                    Object o1 = null;
                    Object o2 = null;
                    // Only STRING and DOUBLE cells give a comparable value.
                    switch (c1.getType()) {
                        case STRING:
                            o1 = c1.getStringValue();
                            break;
                        case DOUBLE:
                            o1 = c1.getDoubleValue();
                            break;
                    }

                    switch (c2.getType()) {
                        case STRING:
                            o2 = c2.getStringValue();
                            break;
                        case DOUBLE:
                            o2 = c2.getDoubleValue();
                            break;
                    }

                    @SuppressWarnings("unchecked")
                    int ret = ((Comparable<Object>) o1).compareTo(o2);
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

    /**
     * For each hierarchy on the row axis, collects the unique names of members that have a parent,
     * then asks initParentMemberByMdx to map those members to their ancestors. SAP data sources
     * are skipped. The model comes from the query object's getOlapModel through reflection. If
     * that call fails, it is logged and the result's own model is used.
     */
    public void initParentMember(IResult result, Map<String, JSONObject> memberToParentMap) {
        OlapQueryBO olapQueryBO = OlapQueryService.getInstance().getOlapQueryBO(clientId);
        XMLA_Result xmlaResult = (XMLA_Result) ((Result) result).getJpivotResult();

        XMLA_Model m = (XMLA_Model) (Object) xmlaResult.getModel();
        try {
            Method method = olapQueryBO.getClass().getMethod("getOlapModel");
            m = (XMLA_Model) method.invoke(olapQueryBO);
        } catch (Exception ex) {
            Logger.getLogger(this.getClass()).fatal(ex.getMessage(), ex);
        }

        // isColsAxis is fixed to false, so axis 1, the row axis, is always examined.
        boolean isColsAxis = false;
        int axisOrdinal = isColsAxis ? 0 : 1;
        if (result.getAxes().length <= axisOrdinal) {
            return;
        }
        List<IPosition> positions = result.getAxes()[axisOrdinal].getPositions();
        int posCount = positions.size();
        // The number of hierarchies is read from the first position. Position j's member at index
        // i belongs to hierarchy i.
        int hierCount = posCount > 0 ? positions.get(0).getMembers().length : 0;
        for (int i = 0; i < hierCount; i++) {
            Set<String> nonParentUniqueNameList = new HashSet<String>();
            String nonHierName = posCount > 0 ? positions.get(0).getMembers()[i].getLevel().getHierarchyName() : null;
            for (int j = 0; j < posCount; j++) {
                IMember member = positions.get(j).getMembers()[i];
                if (member.isHasParent()) {
                    nonParentUniqueNameList.add(member.getUniqueName());
                }
            }

            if (nonParentUniqueNameList.size() > 0 && !StringUtil.equals(m.getDsType(), OlapDataSourceType.SAP.name())) {
                // otherHier is the first cube hierarchy whose unique name differs from the
                // examined one. The calculated parent members are defined on it, apart from the
                // hierarchy placed on columns.
                String otherHier = null;
                O:
                for (int z = 0; z < m.getDimensions().length; z++) {
                    XMLA_Dimension d = (XMLA_Dimension) m.getDimensions()[z];
                    for (int zz = 0; zz < d.getHierarchies().length; zz++) {
                        XMLA_Hierarchy h = (XMLA_Hierarchy) d.getHierarchies()[zz];
                        if (!h.getUniqueName().equals(nonHierName)) {
                            otherHier = h.getUniqueName();
                            break O;
                        }
                    }
                }

                initParentMemberByMdx(m, nonParentUniqueNameList,
                        otherHier, nonHierName, memberToParentMap);
            }
        }
    }

    /**
     * Builds an MDX query with the given members on columns and two calculated members on rows,
     * which return each member's parent unique name and parent caption. The answers are stored in
     * memberToParentMap. Parents that have parents of their own are queried again by recursion.
     */
    public void initParentMemberByMdx(XMLA_Model m, Set<String> nonParentUniqueNameList, String otherHier,
                                      String nonHierName, Map<String, JSONObject> memberToParentMap) {
        StringBuilder buff = new StringBuilder();
        buff.append("with member ").append(otherHier).append(".[__QUARARIX_ParentUniqueName] as '");
        buff.append(nonHierName).append(".CurrentMember.Parent.UniqueName' ");

        buff.append(" member ").append(otherHier).append(".[__QUARARIX_ParentCaption] as '");
        // For data sources whose type starts with "MSSQL", the caption is read through
        // PROPERTIES("caption") instead of the Caption property.
        if (m.getDsType().startsWith("MSSQL")) {
            buff.append(nonHierName).append(".CurrentMember.Parent.PROPERTIES(\"caption\")' ");
        } else {
            buff.append(nonHierName).append(".CurrentMember.Parent.Caption' ");
        }


        buff.append(" select {");
        for (String mem : nonParentUniqueNameList) {
            buff.append(mem).append(',');
        }
        // Removes the trailing comma. Both callers pass only non-empty sets, so at least one
        // member and its comma were appended.
        buff.setLength(buff.length() - 1);
        buff.append("} on columns, {").append(otherHier).append(".[__QUARARIX_ParentUniqueName], ").append(otherHier).append(".[__QUARARIX_ParentCaption]")
                .append("} on rows from [");
        buff.append(m.getCube()).append("]");

        String mdx = buff.toString();

        try {
            // A separate SOAP connection is opened with the model's URI, credentials, data source
            // and type, so this query runs outside the report session.
            XMLA_SOAP soap = new XMLA_SOAP(m.getUri(), m.getUser(), m.getPassword(), m.getDataSource(), true,
                    m.getDsType(), OlapMetadataService.getInstance().getLocale());
            soap.setDsId(m.getDsId());
            XMLA_Result pr = new XMLA_Result(m, soap, m.getCatalog(), mdx);

            Set<String> newMemberSet = new HashSet<String>();

            Axis[] axes = pr.getAxes();
            List axes0Pos = axes[0].getPositions();
            List cells = pr.getCells();
            for (int z = 0; z < axes0Pos.size(); z++) {
                XMLA_Cell uCell = (XMLA_Cell) cells.get(z);
                // The cell grid is row-major with two rows. Column z's parent unique name is at z,
                // and its caption is at z plus the column count.
                XMLA_Cell cCell = (XMLA_Cell) cells.get(z + axes0Pos.size());

                if (uCell.getValue() == null || cCell.getValue() == null) {
                    continue;
                }

                XMLA_Position pos = (XMLA_Position) axes0Pos.get(z);
                XMLA_Member member = (XMLA_Member) pos.getMembers()[0];
                String memberUName = member.getUniqueName();

                String parentUName = uCell.getValue().toString();
                String parentCaption = cCell.getValue().toString();
                XMLA_Level level = (XMLA_Level) member.getLevel();


                // Depth 0 members have no parent to record. A depth above 1 means the parent has a
                // parent too, so it is queued. A depth-3 member takes three rounds: its depth-2
                // parent, then the depth-1 one, then the root, which is recorded but not queued.
                if (level.getDepth() != 0) {
                    JSONObject jObj = new JSONObject();
                    jObj.put("ca", parentCaption);
                    jObj.put("un", parentUName);
                    memberToParentMap.put(memberUName, jObj);

                    if (level.getDepth() > 1) {
                        newMemberSet.add(parentUName);
                    }
                }
            }

            //有新的成员添加，mdx继续查询
            if (newMemberSet.size() > 0) {
                initParentMemberByMdx(m, newMemberSet, otherHier, nonHierName, memberToParentMap);
            }

        } catch (OlapException e) {
            // A failed query is rethrown as a QuararixException, which aborts grid building.
            throw new QuararixException(OlapErrorCode.EXECUTE_SCRIPT_ERROR, e);
        }
    }

    /**
     * Where several fields share an alias, both the current field and the earlier clashing one get
     * an alias made from their own names, with brackets, dots and commas removed. The same list is
     * changed in place and returned.
     */
    public List<JavaQueryOutputField> distinctOutputField(List<JavaQueryOutputField> fields) {
        List<String> list = new ArrayList<String>();
        String fAlias = "";
        for (JavaQueryOutputField jqof : fields) {
            fAlias = jqof.getAlias();
            if (list.contains(fAlias)) {
                //如果出现了不同的字段，但其alias出现相同情况的处理
                //如果当前字段的乱码name中包含特殊字符则将其特殊字符去除
                String oname = jqof.getName();
                if (oname.contains("[") || oname.contains("]")) {
                    oname = oname.replace("[", "");
                    oname = oname.replace("]", "");
                }
                if (oname.contains(".")) oname = oname.replace(".", "");
                if (oname.contains(",")) oname = oname.replace(",", "");
                jqof.setAlias(oname);
                //再将出现冲突的另一个字段也进行处理
                int position = 0;
                // position counts the distinct aliases seen before the clashing one and is then
                // used as an index into fields.
                for (String doubAlias : list) {
                    if (doubAlias.equals(fAlias)) break;
                    position++;
                }
                JavaQueryOutputField oldField = fields.get(position);
                String nname = oldField.getName();
                if (nname.contains("[") || nname.contains("]")) {
                    nname = nname.replace("[", "");
                    nname = nname.replace("]", "");
                }
                if (nname.contains(".")) nname = nname.replace(".", "");
                if (nname.contains(",")) nname = nname.replace(",", "");
                oldField.setAlias(nname);
            } else
                list.add(fAlias);
        }
        return fields;
    }

}
