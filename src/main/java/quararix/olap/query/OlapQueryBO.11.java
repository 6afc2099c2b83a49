package quararix.olap.query;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Model;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.metadata.DataFormatBO;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.DimensionHierarchy;
import quararix.olap.meta.MemberFormatter;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.util.StringUtil;
import quararix.util.ValueType;

/**
 * OLAP查询BO对象
 *
 */
public class OlapQueryBO implements IOlapQueryBO
{
    private static Logger log = Logger.getLogger(OlapQueryBO.class);
    
    /** 模型对象 */

    private XMLA_Model olapModel;
    private Result result;

    
    private IParameterPanel parameterPanel;

    /** WarningHelper*/
    private WarningHelper warningHelper = new WarningHelper();


    private Map<String, String> paramsValue = new HashMap<>();

    /**
     *  querystatus类
     */
    private QueryStatus queryStatus = new QueryStatus(this);

    /**
     * 轴间拖动

     * @param sourceAxis
     * @param hierarchy
     * @param targetAxis
     * @param hierarchyDefines
     */
    public void moveMembers(int sourceAxis,HierarchyDefine hierarchy,int targetAxis,
            List<HierarchyDefine> hierarchyDefines)
    {
        // Every panel parameter must have a value before the axes are rebuilt; the first null
        // stops the move before any axis state changes.
        Map<String, ParamValue> paramsValue =  parameterPanel.getParamValues();
        Iterator<String> it = paramsValue.keySet().iterator();
        while (it.hasNext())
        {
            String key = it.next();
            ParamValue paramValue = paramsValue.get(key);
            if (paramValue == null)
            {
                throw new QuararixException(OlapErrorCode.OLAP_QUERY_PARAM_HAVE_NO_VALUE);
            }
        }
        tempParams.clear();
        Map<String, String> customMemberSolveOrderMap = new HashMap<>();
        // Axis state and custom-member solve orders are saved before the hierarchy leaves the
        // source axis, then put back once the target axis is rebuilt.
        saveAxisState(tempParams, customMemberSolveOrderMap);
        removeHierarchyDefineFromAxis(sourceAxis, hierarchy);
        
        resetMembersOnAxis2(targetAxis,hierarchyDefines,false);

        restoreAxisState(tempParams, customMemberSolveOrderMap, false);
        // tempParams is a shared field, so it is cleared both before and after use so that no
        // leftover parameters remain.
        tempParams.clear();
    }
    
    
    /**
     * 修改自定义计算成员时调用
     * @param cilentCustomMember
     */
    public void updateCustomMember(CustomMember cilentCustomMember)
    {
        CustomMember memoryCustomMember = getCustomMember(cilentCustomMember.getId());
        // The old MDX is read before the setters run, so the parameters it referenced can be
        // removed after the server member is dropped.
        String oldMdxDefine = memoryCustomMember.getMdxDefine();
        memoryCustomMember.setAlias(cilentCustomMember.getAlias());
        memoryCustomMember.setDesc(cilentCustomMember.getDesc());
        memoryCustomMember.setMdxDefine(cilentCustomMember.getMdxDefine());
        memoryCustomMember.setComponentDefine(cilentCustomMember.getComponentDefine());
        // 修改被使用的自定义计算成员
        if (getUsedCustomMemberById(memoryCustomMember.getId()) != null)
        {
            CustomMember usedCustomMember = getUsedCustomMemberById(memoryCustomMember.getId());
            usedCustomMember.setMdxDefine(memoryCustomMember.getMdxDefine());
            usedCustomMember.setComponentDefine(memoryCustomMember.getComponentDefine());
            // The drop, the parameter clean-up and the create must happen in this order: the
            // member is recreated from the new definition after the old one is gone.
            dropCustomMember(memoryCustomMember.getUniqueName());
            processRemoveParam(oldMdxDefine);
            createCustomMember(memoryCustomMember);
        }
    }
    
    /**
     * 修改命名集时调用
     * @param cilentNamedSet
     */
    public void updateNamedSet(NamedSet cilentNamedSet)
    {
        NamedSet memoryNamedSet = getNamedSet(cilentNamedSet.getId());
        // The unique name is built from the name, which the setters below do not change, so
        // dropping by this name reaches the existing set.
        String uniqueName = "[" + memoryNamedSet.getName() + "]";
        String oldMdxDefine = memoryNamedSet.getMdxDefine();
        memoryNamedSet.setAlias(cilentNamedSet.getAlias());
        memoryNamedSet.setDesc(cilentNamedSet.getDesc());
        memoryNamedSet.setMdxDefine(cilentNamedSet.getMdxDefine());
        // 修改被使用的命名集
        if (getUsedNamedSetById(memoryNamedSet.getId()) != null)
        {
            // Only a named set that is in use is dropped and recreated; an unused one only has its
            // definition updated.
            dropNamedSet(uniqueName);
            processRemoveParam(oldMdxDefine);
            createNamedSet(memoryNamedSet);
        }
    }
   
    
    /**
     * 格式化查询结果
     * @param result
     * @param memberFormatters
     * @param hierarchyName
     */
    public void formattingResult(Result result, List<MemberFormatter> memberFormatters, String hierarchyName)
    {
        IAxis[] axis = result.getAxes();
        IAxis columnAxis = null;
        IAxis rowAxis = null; 
        int columns = 0;
        int rows = 0;
        
        if (axis.length > 0)
        {
            columnAxis = axis[0];
            columns = columnAxis.getPositions().size();
        }
        if (axis.length > 1)
        {
            rowAxis = axis[1];
            rows = rowAxis.getPositions().size();            
        }
                
        Map<String, MemberFormatter> mapMemberObj = new HashMap<String, MemberFormatter>();
        Iterator<MemberFormatter> it = memberFormatters.iterator();
        while (it.hasNext())
        {
            MemberFormatter obj = it.next();
            
            // Default-member formatters are keyed as "<hierarchy part 3>.defaultMember" so they
            // match the "hierarchyName.defaultMember" keys built for axis members below; with
            // three or fewer dot-separated parts the key is just "defaultMember".
            if (StringUtil.equals("defaultMember", obj.getMemberName()))
            {
                List<String> hierarchyPart = StringUtil.split(obj.getHierarchy(), ".");
                if(hierarchyPart.size() > 3)
                    mapMemberObj.put(hierarchyPart.get(3) + "." + obj.getMemberName(), obj);
                else
                    mapMemberObj.put(obj.getMemberName(), obj);
            }
            else
            {
                // Any other formatter is keyed by its member name; a later formatter with the same
                // name replaces an earlier one in this map.
                mapMemberObj.put(obj.getMemberName(), obj);
            }
        }
        
        List<ICell> listCell = result.getCells();
        MemberFormatter mf = null;  
        MemberFormatter temp = null;
        MemberFormatter hierDefaultFormat = null;
        IMember[] members;
        
        // The hierarchy name of each dice custom-member parameter is resolved once here, so the
        // per-cell loop below can look up its default-member formatter without touching metadata
        // again.
        List<IParameter> params = getOutputParamemters();
        Map<String,String> paramHierMap = new HashMap();
        for (IParameter param : params)
        {
            if (param.getId().indexOf("_QUARARIX_Dice_CustomerMember")>=0)
            {
                OutputOlapParameter apParam = (OutputOlapParameter)param;
                String componentDefine = apParam.getComponentDefine();
                
                JSONObject jObj = JSONObject.fromString(componentDefine);
                
                JSONObject jHierObj = JSONObject.fromString(jObj.getString("hierarchy"));
                
                String hierId = jHierObj.getString("id");
                
                DimensionHierarchy hier = OlapMetadataService.getInstance().getHierarchyById(hierId);
                // This throws NullPointerException if the hierarchy id in the component define is
                // not found.
                paramHierMap.put(param.getId(), hier.getName());
            }
        }
        
        for (int i = 0; i < listCell.size(); i++)
        {
            ICell cell = listCell.get(i);  
            mf = null;
            if(columnAxis != null)
            {
                // Cells are laid out row-major with the column index varying fastest: with 4
                // columns, cell 9 is column 9 % 4 = 1 on row 9 / 4 = 2.
                int column = i % columns;                    
                List<IPosition> columnPositions = columnAxis.getPositions();
                IPosition columnPosition = columnPositions.get(column);
                members = columnPosition.getMembers();     
                for (int j = 0 ; j < members.length; j++ )
                {
                    
                    String hierDefaultMem = members[j].getLevel().getHierarchyName() + "." + "defaultMember";
                    if(mapMemberObj.containsKey(members[j].getUniqueName()) || mapMemberObj.containsKey(hierDefaultMem))
                    {
                        temp = mapMemberObj.get(members[j].getUniqueName());
                        hierDefaultFormat = mapMemberObj.get(hierDefaultMem);
                        // A formatter keyed by the member's unique name and one keyed by
                        // "hierarchyName.defaultMember" may both exist; the one earlier in
                        // memberFormatters wins.
                        temp = chooseFormatter(memberFormatters, temp, hierDefaultFormat);
                        // 根据formatter在list中的顺序，选择 formatter 中优先级较高的（即indexOf较小的）
                        mf = chooseFormatter(memberFormatters, mf, temp);
                    }              
                }
            }
            
            if (rowAxis != null)
            {
                // The row index uses the column count, so when there is no column axis columns
                // stays 0 and this division throws ArithmeticException.
                int row = i / columns;                     
                List<IPosition> rowPositions = rowAxis.getPositions();
                IPosition rowPosition = rowPositions.get(row);
                members = rowPosition.getMembers();  
                for (int j = 0 ; j < members.length; j++ )
                {
                    //mapMemberObj默认成员定义为“hierarchyName.defaultMember”格式，所以需要获取到当前维的hierarchyName
                    String hierDefaultMem = members[j].getLevel().getHierarchyName() + "." + "defaultMember";
                    if(mapMemberObj.containsKey(members[j].getUniqueName()) || mapMemberObj.containsKey(hierDefaultMem))
                    {
                        temp = mapMemberObj.get(members[j].getUniqueName());
                        hierDefaultFormat = mapMemberObj.get(hierDefaultMem);
                        temp = chooseFormatter(memberFormatters, temp, hierDefaultFormat);
                        // 根据formatter在list中的顺序，选择 formatter 中优先级较高的（即indexOf较小的）
                        mf = chooseFormatter(memberFormatters, mf, temp);
                    } 
                }
            }
            
            // Dice custom-member parameters apply to every cell, so their formatter competes with
            // the axis formatters on list order, the same way axis formatters do.
            List<String> uniCelllist = new ArrayList<String>();
            for (IParameter param : params)
            {
                if (param.getId().indexOf("_QUARARIX_Dice_CustomerMember")>=0)
                {
                    OutputOlapParameter apParam = (OutputOlapParameter)param;
                    temp = mapMemberObj.get(apParam.getCurrentValue());
                    String jHierObj = paramHierMap.get(param.getId());
                    String hierDefaultMem = jHierObj + "." + "defaultMember";
                    hierDefaultFormat = mapMemberObj.get(hierDefaultMem);
                    temp = chooseFormatter(memberFormatters, temp, hierDefaultFormat);
                    // 根据formatter在list中的顺序，选择 formatter 中优先级较高的（即indexOf较小的）
                    mf = chooseFormatter(memberFormatters, mf, temp);
                    
                }
            }
            
            // A failure while formatting one cell is logged and the loop goes on with the next
            // cell.
            if (mf != null)
            {           
                try
                {
                    formattingCell(cell, mf);
                }
                catch(Exception e)
                {
                    log.error(e);
                }
            }
        }
    }
    
    /**
     * 根据formatter在list中的顺序，选择 formatter 中优先级较高的（即indexOf较小的）
     * @param objList
     * @param obj1
     * @param obj2
     * @return
     */
    private MemberFormatter chooseFormatter(List<MemberFormatter> objList, MemberFormatter obj1, MemberFormatter obj2)
    {
        if(obj1 == null)
        {
            return obj2;
        }
        else if(obj2 == null)
        {
            return obj1;
        }
        else
        {
            // The formatter with the smaller index in objList wins; if the indexes are equal, obj2
            // is returned.
            return (objList.indexOf(obj1) < objList.indexOf(obj2)) ? obj1 : obj2;
        }
    }
    
    /**
     * 设置结果格式化
     * @param cell
     * @param mf
     */
    private void formattingCell(ICell cell, MemberFormatter mf)
    {
        // Null cell values and formatters without a data type leave the cell's formatted value
        // unchanged.
        if (cell.getValue() == null)
        {
            return;
        }
        String dataType = mf.getDataType();
        if (dataType == null)
        {
            return;
        }
        String formatType = mf.getFormatType(); 
        DataFormatBO format = new DataFormatBO();
        if (dataType.equals(ValueType.STRING.name()))
        {
            String formattedValue = format.formatString(cell.getValue().toString() , formatType);           
            cell.setFormattedValue(formattedValue);
        }
        else if (dataType.equals(ValueType.INTEGER.name()))
        {
            // The value types are compared by reference, so this only matches when getValueType
            // returns the same interned literal.
            if (cell.getValueType() == "LONG")
            {        
                // Long values are cut down to int before formatting, so values outside the int
                // range wrap around.
                String formattedValue = format.formatInteger(((Long) cell.getValue()).intValue(), formatType);  
                cell.setFormattedValue(formattedValue);
            }
            else if (cell.getValueType() == "DOUBLE")
            {  
                Double doubleValue = (Double) cell.getValue();
                // Infinite doubles are skipped; NaN is not, and it formats as 0 once converted to
                // int.
                if (!doubleValue.isInfinite())
                {
                    String formattedValue = format.formatInteger(((Double) cell.getValue()).intValue(), formatType);  
                    cell.setFormattedValue(formattedValue); 
                }
            }
            else if (cell.getValueType() == "STRING")
            {
                // parseInt throws NumberFormatException on non-integer text; formattingResult
                // catches and logs it.
                String formattedValue = format.formatInteger(Integer.parseInt((String) cell.getValue()), formatType);  
                cell.setFormattedValue(formattedValue); 
            }
            
        }
        else if (dataType.equals(ValueType.DOUBLE.name()))
        {
            if (cell.getValueType() == "DOUBLE")
            {
                Double doubleValue = (Double) cell.getValue();
                if (!doubleValue.isInfinite())
                {
                    String formattedValue = format.formatDouble((Double) cell.getValue(), formatType);
                    cell.setFormattedValue(formattedValue); 
                }

            }
            else if (cell.getValueType() == "LONG")
            {
                String formattedValue = format.formatDouble((double)(Long)cell.getValue(), formatType);
                cell.setFormattedValue(formattedValue);
            }
            else if (cell.getValueType() == "STRING")
            {
                String formattedValue = format.formatDouble(Double.parseDouble((String) cell.getValue()), formatType);  
                cell.setFormattedValue(formattedValue);     
            }
        }
        
    }

    // 查询上是否显示上解钻按钮
    
    public boolean isShowParent()
    {
        return queryStatus.isShowParent();
    }
    
    public void setShowParent(boolean showParent)
    {
        queryStatus.setShowParent(showParent);
    }
    
    // 显示查询定义的头信息
    public String getHead()
    {
        return queryStatus.getHead();
    }
    
    public void setHead(String head)
    {
        queryStatus.setHead(head);
    }
    
    // 显示查询定义的尾信息
    public String getTail()
    {
        return queryStatus.getTail();
    }
    
    public void setTail(String tail)
    {
        queryStatus.setTail(tail);
    }
    /**
     * 是否单个行轴成员始终显示为一行。如果为false，则在存在其他行轴成员的情况下，显示为两行（两个级别）
     */
    public boolean isCompressRow()
    {
        return queryStatus.isCompressRow();
    }
    
    public boolean isCompressRowEx()
    {
        return queryStatus.isCompressRowEx();
    }
    
    /**
     * The compress setters fire a define change only when the value actually changes, so repeated
     * identical calls do not trigger a new query.
     */
    public void setCompressRow(boolean isCompressRow)
    {
        if (queryStatus.isCompressRow() != isCompressRow)
        {
            queryStatus.setCompressRow(isCompressRow);
            olapModel.fireDefineChanged();
        }
    }
    
    public void setCompressRowEx(boolean isCompressRowEx)
    {
        if (queryStatus.isCompressRowEx() != isCompressRowEx)
        {
            queryStatus.setCompressRowEx(isCompressRowEx);
            olapModel.fireDefineChanged();
        }
    }
    
    public boolean isCompressColumn()
    {
        return queryStatus.isCompressColumn();
    }
    
    public void setCompressColumn(boolean isCompressColumn)
    {
        if (queryStatus.isCompressColumn() != isCompressColumn)
        {
            queryStatus.setCompressColumn(isCompressColumn);
            olapModel.fireDefineChanged();
        }
    }

    /** 获取被使用的自定义计算成员
     * @return
     */
    public List<CustomMember> getUsedCustomMembers()
    {
        return queryStatus.getUsedCustomMembers();
    }

    /** 获取被使用的命名集
     * @return
     */
    public List<NamedSet> getUsedNamedSets()
    {
        return queryStatus.getUsedNamedSets();
    }
    
    /**
     * 修改自定义计算成员的排序时调用
     * 
     * @param cilentCustomMember
     */
    public void updateUsedCustomMember(CustomMember cilentCustomMember)
    {
        // This throws NullPointerException when no used custom member has this id.
        CustomMember usedCustomMember = getUsedCustomMemberById(cilentCustomMember.getId());
        usedCustomMember.setSolveOrder(cilentCustomMember.getSolveOrder());
        dropCustomMember(usedCustomMember.getUniqueName());

        // Output OLAP parameters are cloned before processRemoveParam, because removing the old
        // MDX parameters may change them and their values are restored afterwards.
        List<IParameter> olapParams = new ArrayList<IParameter>();
        for (IParameter param : getOutputParamemters())
        {
            if (param instanceof OutputOlapParameter)
            {
                OutputOlapParameter apParam = (OutputOlapParameter)param;
                olapParams.add(apParam.clone());
            }
        }

        processRemoveParam(usedCustomMember.getMdxDefine());

        // The parsed MDX holds parameter values rather than references, so the saved parameter
        // values are copied back onto the matching output parameters below.
        String mdxDefine = parseMDXDefine(usedCustomMember.getMdxDefine());

        // mdx中只存在值，所以要恢复被使用参数的值
        if (olapParams != null && !olapParams.isEmpty())
        {
            List<IParameter> pList = queryStatus.getOutputParameters();
            for (Iterator iterator = pList.iterator(); iterator.hasNext();)
            {
                IParameter parameter = (IParameter)iterator.next();
                if (parameter instanceof OutputOlapParameter)
                {
                    for (IParameter param : olapParams)
                    {
                        if (parameter.getId().equals(param.getId()))
                        {
                            ((OutputOlapParameter)parameter).copy((OutputOlapParameter)param);
                        }
                    }
                }
            }
        }

        // The definition is wrapped in single quotes only when it neither starts nor ends with
        // one; a string quoted on just one side is left as it is.
        if (!mdxDefine.startsWith("'") && !mdxDefine.endsWith("'"))
        {
            mdxDefine = "'" + mdxDefine + "'";
        }
        if (!StringUtil.isNullOrEmpty(usedCustomMember.getSolveOrder()))
        {
            // 设置默认值
            int solveOrder = 1;
            try
            {
                solveOrder = Integer.parseInt(usedCustomMember.getSolveOrder());
            }
            catch (Exception e)
            {
                // 不处理
            }

            mdxDefine = mdxDefine + ", SOLVE_ORDER = " + solveOrder;
        }

        // 修改被使用的自定义计算成员
        createCustomMember(usedCustomMember.getHierarchyName(), usedCustomMember.getParentName(),
                usedCustomMember.getName(), mdxDefine, usedCustomMember.getAlias());
    }

    /**
     * 通过“id”获取被使用的自定义计算成员
     * @param id
     * @return 找不到时返回null
     */
    public CustomMember getUsedCustomMemberById(String id) 
    {
        // The first used custom member with a matching id is returned; ids are compared with
        // equals on the member's id, so a member with a null id throws.
        for(CustomMember customMember : getUsedCustomMembers())
        {
            if(customMember.getId().equals(id))
            {
                return customMember;
            }
        }
        return null;
    }
    
    public void reloadWarnings() 
    {
        warningHelper.reloadWarnings(getId());
    }
    
    private List<IParameter> tempParams = new ArrayList<IParameter>();
    
    
    public String getParamLayout()
    {
        if (StringUtil.isNullOrEmpty(queryStatus.paramLayout))
        {
           List<IParameter> paramList = getOutputParamemters();
           
           JSONArray ja = new JSONArray();
           JSONArray ja2 = new JSONArray();
           // A new layout puts three parameters per row, using alias before name, for example 7
           // parameters give rows of 3, 3 and 1.
           int count=0;
           for (Iterator<IParameter> it = paramList.iterator() ; it.hasNext();)
           {
               JSONObject jo = new JSONObject();
               IParameter param = it.next() ;
               jo.put("id", param.getId());
               jo.put("name", StringUtil.isNullOrEmpty(param.getAlias())?param.getName() : param.getAlias());
               jo.put("colspan", 1);
               ja.put(jo);
               
               // count is incremented before the test, so every third parameter closes a row.
               if ((++count) % 3 ==0)
               {
                   ja2.put(ja);
                   ja = new JSONArray();
               }
           }
           if (!ja.isEmpty())
           {
               int len = ja.length();
               // The last row is padded with EMPTY cells up to three columns; with no parameters
               // the layout is a single empty row.
               for (int k=len;k<3;k++)
               {
                   JSONObject jo = new JSONObject();
                   jo.put("id", "EMPTY");
                   jo.put("name", "&nbsp;");
                   jo.put("colspan", 1);
                   ja.put(jo);
               }
               ja2.put(ja);
           }
           else if (ja2.isEmpty()) 
           {
               ja2.put(new JSONArray());
           }
           queryStatus.paramLayout = ja2.toString();
           return ja2.toString();
        }
        JSONArray a = JSONArray.fromString(queryStatus.paramLayout);
        List<IParameter> paramList = getOutputParamemters();
        for (int i=0;i<a.length();i++)
        {
            JSONArray b = a.getJSONArray(i);
            for (int j=0;j<b.length();j++)
            {
                JSONObject p = b.getJSONObject(j);
                String id = p.getString("id");
                // In a saved layout, each entry whose parameter no longer exists becomes an EMPTY
                // cell, so the grid shape stays the same.
                if (!id.equals("EMPTY"))
                {
                    boolean have = false;
                    for (Iterator<IParameter> it = paramList.iterator();it.hasNext();)
                    {
                        JSONObject jo = new JSONObject();
                        IParameter param = it.next();
                        if (id.equals(param.getId()))
                        {
                            have = true;
                            break;
                        }
                        // A dice custom-member entry stored under
                        // "_QUARARIX_Dice_CustomerMember_<hierarchy label>" is matched to the
                        // current parameter of that hierarchy and renamed to its id.
                        if (id.startsWith("_QUARARIX_Dice_CustomerMember_")&&!id.endsWith("_")
                                &&(param instanceof OutputOlapParameter))
                        {
                            JSONObject compDefine = JSONObject.fromString(((OutputOlapParameter)param).getComponentDefine());
                            String hierDefineStr = compDefine.has("hierarchy")?compDefine.getString("hierarchy"):null;
                            if (hierDefineStr==null) continue;
                            JSONObject hierDefine = JSONObject.fromString(hierDefineStr);
                            String hierId = hierDefine.getString("id");
                            String hierName = ((DimensionHierarchy)OlapDAOFactory.getDimensionHierarchyDAO().load(hierId)).getName();
                            // This throws NullPointerException if the model has no hierarchy with
                            // that unique name.
                            XMLA_Hierarchy hier = olapModel.lookupHierByUName(hierName);
                            if (("_QUARARIX_Dice_CustomerMember_"+hier.getLabel()).equals(id))
                            {
                                p.put("id", param.getId());
                                have = true;
                                break;
                            }
                        }
                    }
                    if (!have)
                    {
                        p.put("id", "EMPTY");
                        p.put("name", "&nbsp;");
                        p.put("colspan", 1);
                    }
                }
            }
        }
        for (Iterator<IParameter> it = paramList.iterator(); it.hasNext();)
        {
            IParameter param = it.next();
            boolean have = false;
            for (int i=0;i<a.length();i++)
            {
                JSONArray b = a.getJSONArray(i);
                for (int j=0;j<b.length();j++)
                {
                    JSONObject p = b.getJSONObject(j);
                    String id = p.getString("id");
                    if (id.equals(param.getId()))
                    {
                        have = true;
                        break;
                    }
                }
                if (have)
                {
                    break;
                }
            }
            // A parameter missing from the saved layout goes into the last row, in the slot right
            // after its last non-EMPTY cell, when that row ends with EMPTY cells.
            if (!have)
            {
                JSONArray b = a.length()==0?new JSONArray():a.getJSONArray(a.length()-1);
                boolean add = false;
                for (int i=b.length()-1;i>=0;--i)
                {
                    JSONObject p = b.getJSONObject(i);
                    String id = p.getString("id");
                    // A last row whose final cell is taken has no trailing free slot, so a new row
                    // is added.
                    if (!id.equals("EMPTY")&&i==b.length()-1) break;
                    if (id.equals("EMPTY")||i==b.length()-1) continue;
                    p = b.getJSONObject(i+1);
                    p.put("id", param.getId());
                    p.put("name", StringUtil.isNullOrEmpty(param.getAlias())?param.getName() : param.getAlias());
                    p.put("colspan", 1);
                    add = true;
                    break;
                }
                if (!add)
                {
                    JSONArray ja = new JSONArray();
                    JSONObject jo = new JSONObject();
                    jo.put("id", param.getId());
                    jo.put("name", StringUtil.isNullOrEmpty(param.getAlias())?param.getName() : param.getAlias());
                    jo.put("colspan", 1);
                    ja.put(jo);
                    // The new row is padded with EMPTY cells to the width of the last row; when
                    // there are no rows or the last row is empty, it holds only the parameter.
                    for (int i=1;i<b.length();i++)
                    {
                        JSONObject ep = new JSONObject();
                        ep.put("id", "EMPTY");
                        ep.put("name", "&nbsp;");
                        ep.put("colspan", 1);
                        ja.put(ep);
                    }
                    
                    a.put(ja);
                }
            }
        }
        // The merged layout is saved back, so later calls start from this result.
        queryStatus.paramLayout = a.toString();
        return a.toString();
    }
    
    
    
    public void setParamLayout(String paramLayout)
    {
        queryStatus.paramLayout = paramLayout;
    }
    
    /**
     * 
     * 获取结果集
     * @return
     */
    @Override
    public Result getResult()
    {
        return result;        
    }
    
    
    /**
     * 
     * 设置输出参数某个属性的值
     * @param paramId
     * @param propertyName
     * @param propertyValue
     */
    public void setOutputParamInfo(String paramId, String propertyName, String propertyValue)
    {
        IParameter param = queryStatus.searchParameter(paramId);
        invokeObjSetProperty(param, propertyName, propertyValue);
    }
    
    private void invokeObjSetProperty(Object obj,String propertyName,
            String propertyValue)
    {
        try
        {
            // propertyName must be a bean property of the parameter's class that has a setter;
            // enum and primitive boolean properties are converted from text, and any other
            // property gets the string as it is.
            PropertyDescriptor p = new PropertyDescriptor(propertyName,
                    obj.getClass());
            Class clz = p.getPropertyType();
            if (clz.isEnum())
            {// 枚举
                p.getWriteMethod().invoke(obj,
                        Enum.valueOf(clz, propertyValue));
            }
            else if (clz.equals(Boolean.TYPE))
            {// Boolean
                p.getWriteMethod().invoke(obj,
                        Boolean.parseBoolean(propertyValue));
            }
            else
            {
                p.getWriteMethod().invoke(obj, propertyValue);
            }
        }
        catch (IntrospectionException e)
        {
            // An unknown property name fails here as an IntrospectionException.
            throw new QuararixException(
                    OlapErrorCode.OLAPQUERY_SET_PROP_ERROR, e).setDetail(propertyName);
        }
        catch (IllegalArgumentException e)
        {
            throw new QuararixException(
                    OlapErrorCode.OLAPQUERY_SET_PROP_ERROR, e).setDetail(propertyName);
        }
        catch (IllegalAccessException e)
        {
            throw new QuararixException(
                    OlapErrorCode.OLAPQUERY_SET_PROP_ERROR, e).setDetail(propertyName);
        }
        catch (InvocationTargetException e)
        {
            throw new QuararixException(
                    OlapErrorCode.OLAPQUERY_SET_PROP_ERROR, e).setDetail(propertyName);
        }
    }
    
    public void setAutoRefresh(Boolean autoRefresh)
    {
        queryStatus.setAutoRefresh(autoRefresh);
    }
    
    public boolean getAutoRefresh()
    {
        return queryStatus.getAutoRefresh();
    }
}
