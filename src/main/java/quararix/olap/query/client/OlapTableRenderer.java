/*
 * Turns an OLAP query result into a grid of OlapTableCell objects in four blocks: column-header
 * rows, row-header columns, a corner block where the two header areas meet, and the data area.
 * render and renderMatrix fire the "onRenderTable" macro, then build the blocks in a fixed order:
 * columns, rows, corner, then data. The corner comes after both header blocks because its size
 * depends on them. renderAxis does most of the work for both axes: it loads member properties,
 * finds sort and filter positions, looks up missing parent unique names with an extra MDX query,
 * and spans repeated members across neighbouring positions. The row headers are that same output
 * transposed.
 */
package quararix.olap.query.client;

import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_Cell;
import com.tonbeller.jpivot.xmla.XMLA_Dimension;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_Result;
import com.tonbeller.jpivot.xmla.XMLA_SOAP;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.macro.IMacroService;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.OlapQueryService;
import quararix.olap.meta.DimensionHierarchy;
import quararix.olap.meta.GridFilter;
import quararix.olap.meta.LevelSetting;
import quararix.olap.meta.MemberPropertySetting;
import quararix.olap.query.ICell;
import quararix.olap.query.IHierarchy;
import quararix.olap.query.ILevel;
import quararix.olap.query.IMember;
import quararix.olap.query.IOlapQueryBO;
import quararix.olap.query.IPosition;
import quararix.olap.query.IResult;
import quararix.olap.query.OlapQueryBO;
import quararix.olap.query.Result;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.Selection;
import quararix.olap.query.querydefine.SelectionType;
import quararix.olap.query.querydefine.SubtotalInfo;
import quararix.olap.util.OlapDataSourceType;
import quararix.util.StringUtil;

/**
 * 客户端渲染透视表
 *
 */
public class OlapTableRenderer{
    
    /**
     * 构造函数
     */
    public OlapTableRenderer(IOlapQueryBO olapQueryBO) {
        // The query object may be null. The macro, member properties and level or hierarchy
        // aliases are skipped when it is null.
        this.olapQueryBO = olapQueryBO;

    }
    
    //查询对象
    private IOlapQueryBO olapQueryBO;
    
    /**
     * 渲染olap表模型
     */
    public Iterator<OlapTableCell> render(IResult result){
        // With showParent false, findLevelRange gives every hierarchy the range {0,0}, so each
        // hierarchy takes exactly one header level whatever its members' depth.
        return render(result, false);
    }
    
    /**
     * 渲染olap表模型
     */
    public Iterator<OlapTableCell> render(IResult result, boolean showParent){
    	
    	// The macro gets the raw result as its only argument before any cell is built, and it
    	// fires only when a query object exists.
    	IMacroService macroService = OlapQueryService.getInstance().getMacroService();
        if (this.olapQueryBO != null) {
            macroService.fire(this.olapQueryBO, "olapTable", "onRenderTable", new Object[] { result }, false);
        }
        // The order matters: renderCorner takes the finished column-header and row-header blocks
        // to work out its own height and width.
        List<List<OlapTableCell>> aa = renderColsAxis(result, showParent);
        List<List<OlapTableCell>> bb = renderRowsAxis(result, showParent);
        List<List<OlapTableCell>> cc = renderCorner(result, aa, bb, showParent);
        List<List<OlapTableCell>> dd = renderDataArea(result);
        
        // Without row headers there is no corner. The data area is then returned alone, or with
        // the column-header rows stacked above it.
        if (bb.size() == 0) {
            if (aa.size() == 0) {
                return new OlapTableIterator(new List[][]{{dd}});
            } else {
                return new OlapTableIterator(new List[][] { { aa }, { dd } });
            }
        } 
        // A 2x2 block layout: the corner sits beside the column headers, and the row headers sit
        // beside the data rows.
        return new OlapTableIterator(new List[][] { { cc, aa }, { bb, dd } });
    }
    
    /**
     * 输出完整的矩阵，不带iterator
     */
    public List<List<OlapTableCell>> renderMatrix(IResult result, boolean showParent) {
    	
    	IMacroService macroService = OlapQueryService.getInstance().getMacroService();
        if (this.olapQueryBO != null) {
            macroService.fire(this.olapQueryBO, "olapTable", "onRenderTable", new Object[] { result }, false);
        }
        List<List<OlapTableCell>> aa = renderColsAxis(result, showParent);
        List<List<OlapTableCell>> bb = renderRowsAxis(result, showParent);
        List<List<OlapTableCell>> cc = renderCorner(result, aa, bb, showParent);
        List<List<OlapTableCell>> dd = renderDataArea(result);
        
        List<List<OlapTableCell>> matrix = new ArrayList<List<OlapTableCell>>();
        
        if (bb.size() == 0) {
            if (aa.size() == 0) {
                // The data rows are used directly as the matrix instead of being copied.
                matrix = dd;
            } else {
                matrix.addAll(aa);
                matrix.addAll(dd);
            }
        } else {
            // Each corner row has the same index as a column-header row because renderCorner makes
            // one corner row per column-header row. When the column axis has no positions the
            // corner is empty, and only row-header plus data rows follow.
            for(int i = 0 ; i < cc.size() ; i++) {
                List<OlapTableCell> cellList = new ArrayList<OlapTableCell>();
                cellList.addAll(cc.get(i));
                cellList.addAll(aa.get(i));
                matrix.add(cellList);
            }
            // Row-header row i and data row i both stand for row position i, so joining them gives
            // one full table row.
            for(int i = 0 ; i < bb.size() ; i++) {
                List<OlapTableCell> cellList = new ArrayList<OlapTableCell>();
                cellList.addAll(bb.get(i));
                cellList.addAll(dd.get(i));
                matrix.add(cellList);
            }
        }
        return matrix;
    }
    
    /**
     * 将analysis输出的轴(行列轴)信息转化成olap表所需的级联格式
     */
    private List<List<OlapTableCell>> renderAxis(IResult result,boolean isColsAxis, boolean showParent) {
    	
        /*
            
            axis是指analysis输出结构X轴的信息
            例如：
            <pre>
             ------- ------- ----------- ----------- --- ------- ------- -------------------------- 
            ｜   ｜ 年度  ｜   ｜  2000   ｜ 2001    ｜   ｜       ｜ 年度  ｜                ｜
            ｜   ｜度    ｜   ｜------------------------｜   ｜月份   ｜------------------------ ｜
            ｜   ｜季度  ｜   ｜Q1  ｜Q2  ｜Q1  ｜Q2  ｜   ｜       ｜    ｜2000  ｜2001  ｜合计  ｜
            ｜－｜－－－－－－－－｜－｜－｜－｜－－－－－－－－－｜－｜－－－－－－－－｜－－－－｜－－－－｜－－－－－－－｜
            ｜－｜ＣＰＵ     ｜－｜－｜－｜－－－－－－－－－｜－｜－－－－－－－－｜1    ｜10   ｜100   ｜－－－－－－－｜
            ｜－｜－－－－－－－－｜－｜－｜－｜－－－－－－－－－｜－｜－－－－－－－－｜2    ｜20   ｜200   ｜－－－－－－－｜
            ｜－｜内存        ｜－｜－｜－｜－－－－－－－－－｜－｜－－－－－－－－｜3    ｜30   ｜300   ｜－－－－－－－｜
            ｜    ｜－－－－－－－｜    ｜    ｜    ｜－－－－－－－｜    ｜－－－－－－－｜－－－－－｜－－－－－｜－－－－－－－｜
             ------- ------- ----------- ----------- --- ------- ------- -------------------------- 
            </pre>
            
            在这个例子中，这个function的返回值是，一个二维数组:
            row->column
            <pre>
                ________ ________ ____________________________
               ｜ 年度  ｜   ｜  2000   ｜ 2001    ｜
               ｜--------｜---｜------------------------｜
               ｜季度  ｜   ｜Q1  ｜Q2  ｜Q1  ｜Q2  ｜
               ｜--------｜---｜-----+-----+-----+-----｜
               ｜        ｜   ｜    ｜    ｜    ｜    ｜
               ｜        ｜   ｜    ｜    ｜    ｜    ｜
               ｜________｜___｜_____｜_____｜_____｜_____｜
            </pre>
         */
        /* result.getAxes[n] 其中n == 0 代表是列轴
         *                   n == 1 代表是行轴
         */
        int axisOrdinal = isColsAxis ? 0 : 1;
    	
        //二维数组 row->column
        List<List<OlapTableCell>> rows = null;
        //一个元素代表一个单元格
        OlapTableCell olapTableCell = null;
        //一个元素代表一个层次
        List<List<OlapTableCell>> colsAxis = new ArrayList<List<OlapTableCell>>();
        //判断请求轴是否越界
        if(axisOrdinal >= result.getAxes().length) return colsAxis;
        //所有的位置
        List<IPosition> positions = result.getAxes()[axisOrdinal].getPositions();
        //位置的总个数
        int posCount = positions.size();
        //若总个为0,则返回
        if(posCount == 0) return colsAxis;
        //成员的层次个数
        int hierCount = positions.get(0).getMembers().length;
        
        // Builds two lookups keyed by hierarchy name: the property settings of each hierarchy, and
        // the property values of each member. The names from the metadata, from the query
        // definition and from each member's level must agree for properties to reach a cell.
        OlapMetadataService metadataService = OlapMetadataService.getInstance();
        //层次成员成员属性设置map,key为层次名称，值为该层次的成员属性设置
        Map<String, List<MemberPropertySetting>> propSettingMap = new HashMap<String, List<MemberPropertySetting>>();
        //层次成员成员属性值map, key为维层名称,值为该维层成员属性的map(key为维成员唯一名,值为该维成员的属性键值对)
        Map<String, Map<String, Map<String, String>>> hierMemberPropMap = new HashMap<String, Map<String, Map<String, String>>>();
        if(olapQueryBO!=null){
            for(MemberPropertySetting propSetting : olapQueryBO.getMemPropSettings()){
                DimensionHierarchy hier = metadataService.getHierarchyById(propSetting.getHierId());
                List<MemberPropertySetting> hierMemberPropertySettingList = propSettingMap.get(hier.getName());
                if(hierMemberPropertySettingList==null){
                    hierMemberPropertySettingList = new ArrayList<MemberPropertySetting>();
                    propSettingMap.put(hier.getName(), hierMemberPropertySettingList);
                }
                hierMemberPropertySettingList.add(propSetting);
            }
            // For each hierarchy that the query definition places on this axis, the MDX of its
            // selections is collected, except CUSTOM_XMLA_MEMBER selections. The metadata service
            // then returns the member properties keyed by member unique name.
            OlapQueryDefine queryDefine = olapQueryBO.getCurrentQueryState();
            OlapQueryAxisDefine axisDefine = (OlapQueryAxisDefine) queryDefine.getAxisList().get(axisOrdinal);
            for(HierarchyDefine hierDefine : axisDefine.getHierarchys()){
                List<String> expList = new ArrayList<String>();
                List<Formula> formulas = olapQueryBO.getFormulasByHierarchyName(hierDefine.getName());
                for(Selection selection : hierDefine.getSelections()){
                    if(selection.getSelectionType() == SelectionType.CUSTOM_XMLA_MEMBER){
                        continue;
                    }
                    expList.add(selection.getMdx());
                }
                List<MemberPropertySetting> hierMemberPropertySettingList = propSettingMap.get(hierDefine.getName());
                Map<String, Map<String, String>> memberProps = metadataService.getMemberProp(expList, hierMemberPropertySettingList,formulas);
                hierMemberPropMap.put(hierDefine.getName(), memberProps);
            }
        }

        //当前层次在轴上的起始级别位置
        int rowIndexBase = 0;
        
        //预先计算各级维成员的级别范围，这个二维数组由以下格式的数组组成
        //[[minDepth, maxDepth],...]
        int[][] levelRange = findLevelRange(positions, hierCount, showParent);
        
        //是否按行为单位排序
        int sortIndex = -1;
        // Sorting, grid filters and subtotal captions need the concrete OlapQueryBO. They are only
        // looked up on the column axis.
        OlapQueryBO queryBo = null;
        if (olapQueryBO instanceof OlapQueryBO) {
        	queryBo = (OlapQueryBO)olapQueryBO;
        }
        //判断是否按行排序
        if (queryBo != null && axisOrdinal==0 && hierCount > 0 && queryBo.isSorting()) {
            // Finds the first column position whose members match the sort path hierarchy by
            // hierarchy on unique name. For example, sort {[Time].[2000], [Measures].[Sales]}
            // matches only the position holding exactly those two members. If nothing matches,
            // sortIndex stays -1 and no cell gets a sort mode.
            String[] sort = queryBo.getSortPosMembers();
            if (sort != null) {
            posLoop: 
                for(int i = 0; i < posCount; i++) {
                    IPosition p = positions.get(i);
                    IMember[] ms = p.getMembers();
                    for(int j = 0; j < hierCount; j++) {
                        IMember member = ms[j];
                        if (!member.getUniqueName().equals(sort[j])) {
                            continue posLoop;
                        }
                    }
                    //按这行排序
                    sortIndex = i;
                    break;
                }
            }
        }
        
        //判断是否在行上设置过滤条件
        Set<Integer> filterIndex = new HashSet<Integer>();
        Map<Integer, GridFilter> filterMap = new HashMap<Integer, GridFilter>();
        // For each column position, the first grid filter whose member path matches all of the
        // position's members is recorded. A position can hold at most one filter.
        if(queryBo!=null  && axisOrdinal==0 && hierCount > 0){
            List<GridFilter> filters = queryBo.getGridFilters();
            //存在表格内的过滤条件
            if(filters!=null){
                for(int i = 0; i < posCount; i++) {
                    IPosition p = positions.get(i);
                    IMember[] ms = p.getMembers();

                    filterLoop: for(GridFilter filter : filters) {
                        String[] paths = filter.getMemberPath();
                        for(int j = 0; j < hierCount; j++) {
                            IMember member = ms[j];
                            if (!member.getUniqueName().equals(paths[j])) {
                                continue filterLoop;
                            }
                        }
                        //按这行过滤
                        filterIndex.add(i);
                        filterMap.put(i, filter);
                        break;
                    }
                }
            }
        }
        
        
    	// Each hierarchy gets its own block of header levels, one per depth from minDepth to
    	// maxDepth. For example, depths 1 to 3 give three lists, and without showParent there is a
    	// single list.
    	for(int i = 0; i < hierCount; ++i){
    		int minDepth = levelRange[i][0];
    		int maxDepth = levelRange[i][1];
    		
    		rows = new ArrayList<List<OlapTableCell>>();
    		
    		for(int j = 0; j < maxDepth + 1 - minDepth; ++j)
    			rows.add(new ArrayList<OlapTableCell>());
    		
    		// The model of the wrapped JPivot result is the fallback. If the query object offers
    		// getOlapModel, reflection replaces it with that model, and any failure is only
    		// logged.
    		XMLA_Result r = (XMLA_Result) ((Result) result).getJpivotResult();
    		XMLA_Model m = (XMLA_Model) r.getModel();
    		
    		//最新的模型
    		try {
    			Method method = olapQueryBO.getClass().getMethod("getOlapModel");
    			m = (XMLA_Model)method.invoke(olapQueryBO);
    		} catch (Exception ex) {
    			Logger.getLogger(this.getClass()).fatal(ex.getMessage(),ex);
    		}
    		
    		//查找有父成员但父成员唯一名为空的成员，查询其父成员唯一名
    		List<IMember> nonParentUniqueNameList = new ArrayList<IMember>();
    		// Collects members that report a parent but carry no parent unique name, skipping
    		// calculated members.
    		String nonHierName = posCount > 0 ? positions.get(0).getMembers()[i].getLevel().getHierarchyName() : null;
    		for(int j = 0; j < posCount; ++j) {
    			IMember member = positions.get(j).getMembers()[i];
    			if (member.isHasParent() && member.getParentUniqueName() == null && !member.isCalculated())
    				nonParentUniqueNameList.add(member);
			}
    		// Unless the model's data source type matches the excluded type, one MDX query fetches
    		// all the missing parent unique names. The query puts a calculated member on the first
    		// hierarchy of the cube that differs from the current one.
    		if (nonParentUniqueNameList.size() > 0 && !StringUtil.equals(m.getDsType(), OlapDataSourceType.SAP.name())) {
    			// 找一个与当前层次不同的任意层次
    			String otherHier = null;
    			dimLoop: for(int z = 0; z < m.getDimensions().length; ++z) {
    				XMLA_Dimension d = (XMLA_Dimension)m.getDimensions()[z];
    				for(int zz = 0; zz < d.getHierarchies().length; ++zz) {
    					XMLA_Hierarchy h = (XMLA_Hierarchy)d.getHierarchies()[zz];
    					if (!h.getUniqueName().equals(nonHierName)) {
    						otherHier = h.getUniqueName();
    						break dimLoop;
    					}
    				}
    			}
    			// Builds a query of the form: with member <other>.[__QUARARIX_ParentUniqueName] as
    			// '<hier>.CurrentMember.Parent.UniqueName' select {m1,m2,...} on columns,
    			// {<other>.[__QUARARIX_ParentUniqueName]} on rows from [cube].
    			StringBuilder buff = new StringBuilder("with member ").append(otherHier).append(".[__QUARARIX_ParentUniqueName] as '");
    			buff.append(nonHierName).append(".CurrentMember.Parent.UniqueName' select {");
    			for(IMember mem : nonParentUniqueNameList) {
    				buff.append(mem.getUniqueName()).append(',');
    			}
    			// The list is known to be non-empty here, so this trims exactly the trailing comma
    			// after the last member.
    			buff.setLength(buff.length() - 1);
    			buff.append("} on columns, {").append(otherHier).append(".[__QUARARIX_ParentUniqueName]} on rows from [");
    			buff.append(m.getCube()).append("]");
    			String mdx = buff.toString();
    			try {
	    			XMLA_SOAP soap = new XMLA_SOAP(m.getUri(), m.getUser(), m.getPassword(),m.getDataSource(), true, m.getDsType(),OlapMetadataService.getInstance().getLocale());
	    			soap.setDsId(m.getDsId());
	    			XMLA_Result pr = new XMLA_Result(m, soap, m.getCatalog(), mdx);
	    			// With a single row, cell n belongs to the n-th listed member. Cells with a
	    			// null value leave that member without a parent name.
	    			List l = pr.getCells();
	    			for(int cellIndex = 0; cellIndex < l.size(); ++cellIndex) {
	    				XMLA_Cell c = (XMLA_Cell)l.get(cellIndex);
	    				if (c.getValue() != null) {
	    					nonParentUniqueNameList.get(cellIndex).setParentUniqueName(c.getValue().toString());
	    				}
	    			}
    			} catch (OlapException e) {
    				// A failed lookup aborts rendering with EXECUTE_SCRIPT_ERROR instead of
    				// drawing headers without parents.
    				throw new QuararixException(OlapErrorCode.EXECUTE_SCRIPT_ERROR, e);
    			}
    		}
    		
    		//循环查询结果position维度成员
    		for(int j = 0; j < posCount; j++) {
    			IMember member = positions.get(j).getMembers()[i];
    			// k is the list within this hierarchy's block where the member itself goes.
    			// Without showParent, depth and minDepth are both 0, so k is 0.
    			int depth = 0;
    			if(showParent){
    				depth = this.getMemberDepth(member);
    			}
    			int k = depth - minDepth;
    			// With showParent, the global header level is the block start plus k; without it,
    			// it is the hierarchy index. On the row axis the roles of row and column index are
    			// swapped.
    			int levelIndex = showParent ? rowIndexBase + k : i; 
    			int rowIndex = isColsAxis? levelIndex : j;
    			int colIndex = isColsAxis? j : levelIndex;
    			boolean needMergeCell = this.ifNeedMergeCell(positions, hierCount, posCount, i, j);
    			//是否要合并单元格
    			if(needMergeCell){
    				// ifNeedMergeCell never returns true for position 0, so olapTableCell here is
    				// always the cell made for the previous position. That cell is widened instead
    				// of creating a new one.
    				if(isColsAxis) olapTableCell.incColSpan();
    				else olapTableCell.incRowSpan();
    			} else {
    				//创建单元格对象
    				olapTableCell = this.createOlapTableCell(result,member, rowIndex, colIndex);
    				// Sort mode and the filter marker are put only on cells of the innermost
    				// hierarchy, because sortIndex and filterIndex refer to whole positions.
    				if(i == hierCount - 1){
    					if(sortIndex==j) olapTableCell.setSortMode(((OlapQueryBO)olapQueryBO).getSortMode());
    					if(filterIndex.contains(j)) {
    					    olapTableCell.setHasFilter(true);
                            GridFilter gridFilter = filterMap.get(j);
                            if(gridFilter!=null){
                                olapTableCell.setGridFilterInfo(this.buildGridMessage(gridFilter));
                            }
                        }
    				}
                    olapTableCell.setInCol(isColsAxis);

    				//增加成员属性到cell的属性集里
    				String hier = member.getLevel().getHierarchyName();
    				Map<String, Map<String, String>> memberPropsMap = hierMemberPropMap.get(hier);
    				if(memberPropsMap!=null){
    					Map<String, String> memberProps = memberPropsMap.get(member.getUniqueName());
					    if (memberProps != null)
	    				    olapTableCell.getPropsMap().putAll(memberProps);
    				}
    				olapTableCell.setBofclass("MEMBER");
    				olapTableCell.setHierName(member.getLevel().getHierarchyName());
    				olapTableCell.setHierIndex(i);
    				olapTableCell.setIndent(this.getMemberDepth(member));
    				//处理分类汇总成员
    				if(member.getUniqueName().indexOf("QUARARIX_Subtotal")!=-1){
    					olapTableCell.setHasMenu(false);
    					try{
        					int last = member.getCaption().lastIndexOf('_') + 1;
        					last = Integer.parseInt(member.getCaption().substring(last));
        					SubtotalInfo info = (SubtotalInfo) ((OlapQueryBO)olapQueryBO).getSubtotalInfos().get(last);
        					member.setCaption(info.getName());
    					}catch(NumberFormatException ex){
    						//none...
    					} catch (IndexOutOfBoundsException ex) {
                            // none...
                        }
    				}
    				// Members carrying the function marker also lose the cell menu.
    				if(member.getUniqueName().indexOf("QUARARIX_Func_") != -1) {
    				    olapTableCell.setHasMenu(false);
                        String caption = member.getCaption();
                        // Strips the marker prefix from the caption only while the caption
                        // still starts with it, so a shared member is stripped once.
                        if (caption.startsWith("QUARARIX_Func_"))
                            member.setCaption(caption.substring("QUARARIX_Func_".length()));
                    }
    				//最后成员
    				if (i == hierCount - 1){
    					// Only the innermost hierarchy's cells are flagged as last member cells.
    					// On the column axis they also mark the bottom header row.
    					olapTableCell.setLastMemberCell(true);
						if (isColsAxis)
	    					olapTableCell.setColumnHeaderLastRow(true);
    				}
    			}
    			
    			
    			//添加到该深度单元格集合里
    			rows.get(k).add(olapTableCell);
    			
    			// A new cell stretches from its own depth down to maxDepth. For example, depth 1
    			// with maxDepth 3 adds a span of 2 rows on the column axis. The same object is
    			// then added to each deeper list, so every list in the block holds exactly one
    			// entry per position.
    			if(!needMergeCell)	// 如果需要合并单元格, 则在该维成员处理开始前已处理完毕
	    			//如果实际的深度小于最大深度，则显示压缩单元格
	    			if(isColsAxis) olapTableCell.incRowSpan(maxDepth - depth);
		    		else olapTableCell.incColSpan(maxDepth - depth);
    			
	    		//实际深度到最大深度之间的值都是cellSpan
	    		//例如，示例表格( - 代表占一个单元格，  -范围为2，说明占2个单元格)
	    		//    ---- ---- --
				//   ｜ＣＰＵ｜      ｜ｇ｜
				//   ｜----｜----－｜
				//   ｜内存  ｜      ｜ｇ｜
				//   ｜----｜----－｜
				//   ｜Ｈ硬盘｜      ｜ｇ｜
				//   ｜----｜----－｜
				//   ｜－－－－｜－－｜－｜
				//    ---- ---- --
                for(k = depth - minDepth + 1; k < (maxDepth - minDepth + 1); ++k)
                	rows.get(k).add(olapTableCell);

                // Walks up the parent chain, one list per level above the member. When merging,
                // the parent cell at the previous position is widened. Otherwise that cell is
                // reused if it holds the same parent and has not been stretched across levels; if
                // not, a new parent cell without a menu is made. For example, columns 2000.Q1 then
                // 2000.Q2 under showParent: the 2000 cell from position 0 grows to colSpan 2.
                IMember parentMember = member;
                OlapTableCell prevParentCell, parentCell;
                for(k = depth - minDepth - 1; k >= 0; --k){
                	parentMember = parentMember.getParent();
                	prevParentCell = parentCell = null;
                	if(needMergeCell){
                		prevParentCell = rows.get(k).get(j - 1);
                		if(isColsAxis) prevParentCell.incColSpan();
                		else prevParentCell.incRowSpan();
                		parentCell = prevParentCell;
                	} else {
                		if(j > 0) prevParentCell = rows.get(k).get(j - 1);
                		if(prevParentCell != null && prevParentCell.getData().equals(parentMember)
                				&& (isColsAxis ? prevParentCell.getRowSpan() == 1 : prevParentCell.getColSpan() == 1)){
                			if(isColsAxis) prevParentCell.incColSpan();
                			else prevParentCell.incRowSpan();
                			parentCell = prevParentCell;
                		} else {
                			levelIndex = showParent ? rowIndexBase + k : i;
                			rowIndex = isColsAxis ? levelIndex : j;
                			colIndex = isColsAxis ? j : levelIndex;
                			parentCell = this.createOlapTableCell(result,parentMember, rowIndex, colIndex);
                            parentCell.setInCol(isColsAxis);

                			parentCell.setBofclass("MEMBER");
                			parentCell.setHasMenu(false);
                			parentCell.setHierName(olapTableCell.getHierName());
                			parentCell.setHierIndex(olapTableCell.getHierIndex());
                		}
                	}
                	
                	rows.get(k).add(parentCell);
                	
                }

    		}
    		
    		// Appends this hierarchy's block, and the base level moves past it so the next
    		// hierarchy's levels follow below it (columns) or to its right (rows).
    		colsAxis.addAll(rows);
    		rowIndexBase += (levelRange[i][1] - levelRange[i][0] + 1);

    	}
    	
        //重新给二维数组排序，使得相邻两层的元素在行轴和列轴上不穿过
        //如果存在这些穿过
        this.rebuildCellsArray(colsAxis, isColsAxis);

        return colsAxis;
    }
    
    /**
     * 检查并重构元素在数组集里顺序
     * @param cellsList
     * @param isColsAxis
     */
    private void rebuildCellsArray(List<List<OlapTableCell>> cellsList, boolean isColsAxis){
    	// Each cell is compared with the entry at the same position one level up. If the upper
    	// cell spans fewer positions, the lower cell is cut to the upper span, and a clone
    	// carrying the remainder replaces the entry where the remainder begins. For example, an
    	// upper span of 2 over a lower span of 4 at position 0 leaves 2 and 2, with the clone at
    	// position 2. That clone can be split again when the loop reaches it.
    	for(int i = 0; i < cellsList.size(); ++i){
    		List<OlapTableCell> cells = cellsList.get(i);
    		for(int j = 0; j < cells.size(); ++j){
    			OlapTableCell cell = cells.get(j);
    			if(i - 1 >= 0){
    				OlapTableCell preCell = cellsList.get(i - 1).get(j);
    				if(isColsAxis){
    					if(preCell.getColSpan() < cell.getColSpan()){
    						OlapTableCell cloneCell = (OlapTableCell)cell.clone();
    						cloneCell.setColSpan(cell.getColSpan() - preCell.getColSpan());
    						cloneCell.setColIndex(cell.getColIndex() + preCell.getColSpan());    						
    						cell.setColSpan(preCell.getColSpan());

    						// On the column axis the row index is the list index in the header
    						// block and the column index is the position, because renderAxis
    						// assigned them that way.
    						replaceCell(cloneCell.getRowIndex(),cloneCell.getColIndex(), cellsList, cloneCell);
    					}
    				} else {
    					if(preCell.getRowSpan() < cell.getRowSpan()){
    						OlapTableCell cloneCell = (OlapTableCell)cell.clone();
    						cloneCell.setRowSpan(cell.getRowSpan() - preCell.getRowSpan());
    						cloneCell.setRowIndex(cell.getRowIndex() + preCell.getRowSpan());
    						cell.setRowSpan(preCell.getRowSpan());
    						
    						// On the row axis the indexes are swapped: the column index picks the
    						// level list and the row index is the position within it.
    						replaceCell(cloneCell.getColIndex(),cloneCell.getRowIndex(), cellsList, cloneCell);
    					}
    				}
    			}
    		}
    	}

    }
    
    /**
     * 用新创建的单元格替换姐妹单元格
     * @param i
     * @param j
     * @param cellsList
     * @param cell
     */
    private void replaceCell(int i,int j, List<List<OlapTableCell>> cellsList,OlapTableCell cell){
    	// Inserting then removing the following entry overwrites position j, so the row keeps its
    	// length and the one-entry-per-position rule still holds.
    	List<OlapTableCell> cells = cellsList.get(i);
    	cells.add(j, cell);
    	cells.remove(j+1);
    }
    
    
    /**
     * 检查各层次的级别范围
     * @param positions
     * @return
     */
    private int[][] findLevelRange(List<IPosition> positions, int hierCount, boolean showParent) {
    	//各维的级别数组
    	int[][] range = new int[hierCount][];
    	// With showParent, each range starts inverted so that the first member's depth sets both
    	// bounds. Without it, every hierarchy is fixed at {0,0} and no depth is read.
    	for(int i = 0; i < hierCount; i++){
    		if(showParent) range[i] = new int[]{Integer.MAX_VALUE, Integer.MIN_VALUE};
    		else range[i] = new int[]{0, 0};
    	}
    	if(!showParent) return range;
    	// The range holds the minimum and maximum member depth seen across all positions for each
    	// hierarchy. For example, depths 2, 3 and 3 give {2,3}.
    	for (IPosition position : positions) {
            for(int i = 0; i < hierCount; i++){
    			IMember member = position.getMembers()[i];
    			int depth = this.getMemberDepth(member);
    			if(depth < range[i][0]) range[i][0] = depth;
    			if(depth > range[i][1]) range[i][1] = depth;
    		}
    	}
    	return range;
    }

    /**
     * Hierarchies whose name ends in _ParentChild] are treated as parent-child. Their depth is the
     * level depth plus one for each ancestor on the very same level object, compared by identity.
     * For example, level depth 1 with two such ancestors gives 3. The walk stops at the first
     * parent on another level or at null.
     */
    private int getMemberDepth(IMember member){
    	ILevel level = member.getLevel();
    	if(!level.getHierarchyName().endsWith("_ParentChild]")) //非Parent Child层次
    		return level.getDepth();
    	int depth = level.getDepth();
    	while((member = member.getParent()) != null && member.getLevel() == level)
    		++depth;
    	return depth;
    }
    
    /**
     * 判断单元格是否需要合并（非父子结构）
     */
    private boolean ifNeedMergeCell(List<IPosition> positions, int hierCount, int posCount, int hierIndex, int posIndex){
    	//第一列没有和前一列合并
        if(posIndex==0) return false;
        //分别获取当前举和前一列对应层次的维
        IMember prevMember = positions.get(posIndex - 1).getMembers()[hierIndex];
        // Merging compares by equals only this hierarchy's member and the one just outside it. For
        // example, (2000,Q1) then (2000,Q2) merges 2000 but not Q1 and Q2.
        IMember member = positions.get(posIndex).getMembers()[hierIndex];

        //比较当前维和前一列对应层次的维成员
        boolean needMergeCell = prevMember.equals(member);
        if(needMergeCell && hierIndex > 0){
        	prevMember = positions.get(posIndex - 1).getMembers()[hierIndex - 1];
        	member = positions.get(posIndex).getMembers()[hierIndex - 1];
        	needMergeCell &= prevMember.equals(member);
        }
        return needMergeCell;
    }
    
    /**
     * 将analysis输出的轴(列轴)信息转成olap表所需的树形格式
     */
    private List<List<OlapTableCell>> renderColsAxis(IResult result, boolean showParent){
    	// The column axis needs no reshaping, because renderAxis already returns one list per
    	// header row.
    	return this.renderAxis(result, true, showParent);
    }

    /**
     * 将analysis输出的轴(行轴)信息转成olap表所需的树形格式
     */
    private List<List<OlapTableCell>> renderRowsAxis(IResult result, boolean showParent){
        //一行
    	List<OlapTableCell> row = null;
    	//用一个二维数组来模拟表格，不包括左上角的空白部分
    	//row -> cell
    	List<List<OlapTableCell>> asColsAxis = this.renderAxis(result, false, showParent);
        //把树当成表的列来处理，看一下这个树有多少列
    	List<List<OlapTableCell>> rowsAxis = new ArrayList<List<OlapTableCell>>();
        //所生成的表的列数其是就代表树的个数
        int colCount = asColsAxis.size();
        //若总个数为0,返回
        if(colCount == 0) return rowsAxis;
        //看这棵树有多少行
        int rowCount = asColsAxis.get(0).size();
        // renderAxis on the row axis returns one list per header level, each with one entry per
        // row position. This transposes that into one list per row position, so 2 levels by 3
        // positions become 3 rows of 2 cells.
        if(rowCount == 0) return rowsAxis;
        for(int i = 0; i < rowCount; i++) {
            rowsAxis.add(row = new ArrayList<OlapTableCell>());
            for(int j = 0; j < colCount; j++)
                row.add(asColsAxis.get(j).get(i));
        }
        return rowsAxis;
    }
    
    /**
     * 返回行列轴交界的维度坐标
     * @param result
     * @param colsAxis
     * @param rowsAxis
     * @return
     */
    private List<List<OlapTableCell>> renderCorner(IResult result, List<List<OlapTableCell>> colsAxis,
                                                   List<List<OlapTableCell>> rowsAxis, boolean showParent) {
        //一行
    	List<OlapTableCell> row = null;
    	//用于存储行列交界处的二维数组
    	List<List<OlapTableCell>> corner = new ArrayList<List<OlapTableCell>>();
        // A corner exists only when both axes exist and both header blocks are non-empty. Its
        // height is the number of column-header rows, and its width is the number of row-header
        // columns.
        if(result.getAxes().length < 2) return corner;
        //看一下列轴树有多少行，也就是模拟表格的列表个数
        int rowCount = colsAxis.size();
        if(rowCount == 0) return corner;
        if(rowsAxis.size() == 0) return corner;
        //看一下行轴树有多少列，也就是模拟表格的行数
        int colCount = rowsAxis.get(0).size();
        if(colCount == 0) return corner;
        //取rowsAxis树的第一行
        List<OlapTableCell> firstRow = rowsAxis.get(0);
        //默认为空怕有空指针的异常
        List<OlapTableCell> hierCells = new ArrayList<OlapTableCell>();
        if(showParent){
        	List<ILevel> levels = new ArrayList<ILevel>();
        	// For each row-header column, keeps the deepest level seen across all rows. The first
        	// row sets the starting level, and every row has the same width.
        	for(int j = 0; j < rowsAxis.size(); j++){
        		List<OlapTableCell> perRow = rowsAxis.get(j);
        		for(int i = 0; i < perRow.size(); i++){
                    OlapTableCell memberCell = perRow.get(i);
                    ILevel level = ((IMember)memberCell.getData()).getLevel();
                    if (j == 0) {
                        levels.add(level);
                    } else {
                        ILevel oldLevel = levels.get(i);
                        if (oldLevel.getDepth() < level.getDepth()) {
                            levels.set(i, level);
                        }
                    }
            	}
        	}
        	
        	// Level aliases are keyed by level unique name, and a matching alias replaces the
        	// level's caption in place.
        	List<LevelSetting> levelSettings = olapQueryBO == null ? new ArrayList<LevelSetting>() : OlapMetadataService.getInstance().getLevelSettingByCubeId(olapQueryBO.getCube().getId());
        	Map<String, LevelSetting> levelAliasMap = new HashMap<String, LevelSetting>();
        	for (LevelSetting levelSetting : levelSettings) {
        		levelAliasMap.put(levelSetting.getName(), levelSetting);
        	}
        	
        	List<OlapTableCell> levelCells = new ArrayList<OlapTableCell>();
        	OlapTableCell cell;
        	for (int i = 0; i < levels.size(); i++) {
        		ILevel level = levels.get(i);
        		LevelSetting levelSetting = levelAliasMap.get(level.getUniqueName());
                if (levelSetting != null) {
                    level.setCaption(levelSetting.getAlias());
                }
        		// Each level cell spans every column-header row. The same object is placed in each
        		// corner row so that the row lengths line up with the column headers.
        		cell = this.createOlapTableCell(result,level, 0, i);
        		cell.setRowSpan(rowCount);
        		cell.setBofclass("LEVEL");
        		levelCells.add(cell);
        	}
        	for (int i = 0; i < rowCount; ++i){
        		corner.add(row = new ArrayList<OlapTableCell>());
        		for (int j = 0; j < levelCells.size(); j++){
        			row.add(levelCells.get(j));
                }
            }
        } else {
            //循环列轴树的第一行
        	for(int i = 0; i < firstRow.size(); ++i){
        		OlapTableCell memberCell = firstRow.get(i);
        		IMember member = (IMember)memberCell.getData();
        		//拿到层次
        		IHierarchy hier = member.getLevel().getHierarchy();
                //获取层次的别名
                DimensionHierarchy dimHierarchy = olapQueryBO == null ? null : OlapMetadataService.getInstance().getHierarchyByCubeIdAndName(olapQueryBO.getCube().getId(), hier.getHierarchyUniqueName());
                if (dimHierarchy != null) {
                    hier.setHierarchyCaption(dimHierarchy.getAlias());
                }
        		OlapTableCell cell = this.createOlapTableCell(result,hier, 0, i);
        		cell.setRowSpan(rowCount);
        		cell.setBofclass("HIERARCHY");

        		//判断是否合并层次
        		if(i != 0){
        			OlapTableCell preCell = firstRow.get(i - 1);
        			IMember preMember = (IMember)preCell.getData();
        			//当前维度的层次表和前一列的维度的层次是否相同
        			if(hier.equals(preMember.getLevel().getHierarchy())){
        				cell = hierCells.get(i - 1);
        				cell.setColSpan(cell.getColSpan() + 1);
        			}
        		}
        		hierCells.add(cell);
        	}
        	for(int i = 0; i < rowCount; ++i){
        		corner.add(row = new ArrayList<OlapTableCell>());
        		for(int j = 0; j < hierCells.size(); j++)
        			row.add(hierCells.get(j));
        	}
        }
        return corner;
    }
    
    
    /**
     * 将analysis输出的表格体信息转成olap表所需的格式
     * 
     * 单元格按行依次排列：先是第一行各列的单元格，再是下一行
     * @param result
     * @return
     */
    private List<List<OlapTableCell>> renderDataArea(IResult result){
    	List<List<OlapTableCell>> dataArea = new ArrayList<List<OlapTableCell>>();
    	List<OlapTableCell> row = null;
    	OlapTableCell olapTableCell = null;
        ICell cell = null;
        // A result with no axes holds a single value, which becomes a 1x1 data area.
        if(result.getAxes().length == 0){
        	cell = (ICell)result.getCells().get(0);
        	dataArea.add(row = new ArrayList<OlapTableCell>());
        	row.add(olapTableCell = this.createOlapTableCell(result, cell, 0, 0));
        	olapTableCell.setBofclass("DATA");
        	return dataArea;
        }
        //看有多少列
        int colCount = result.getAxes()[0].getPositions().size();
        //看一下有多少行
        int rowCount = -1;
        // With no column positions, each row position gets an empty row. On a single-axis result,
        // rowCount stays -1 and no rows are made.
        if(colCount == 0){
        	if(result.getAxes().length >= 2) 
        		rowCount = result.getAxes()[1].getPositions().size();
        } else {
        	// The row count is derived from the cell count; for example, 12 cells over 3 column
        	// positions give 4 rows.
        	rowCount = result.getCells().size() / colCount;
        }
        //循环生成单元格，注意JPivot中调用getCells时是先计算X轴方向的数据
        //然后按顺序计算Y轴的方向
        for(int i = 0; i < rowCount; i++){
        	//行
        	dataArea.add(row = new ArrayList<OlapTableCell>());
        	for(int j = 0; j < colCount; j++){
        		//列
        		cell = (ICell) result.getCells().get(colCount * i + j);
        		row.add(olapTableCell = this.createOlapTableCell(result, cell, i, j));
        		olapTableCell.setBofclass("DATA");
        	}
        }
        return dataArea;
    }
    
    /**
     * 创建实际的cell对象
     * @param result
     * @param cellData
     * @param rowIndex
     * @param colIndex
     * @return
     */
    private OlapTableCell createOlapTableCell(IResult result, Object cellData, int rowIndex, int colIndex){
    	//创建单元格对象
    	OlapTableCell cell;
    	// Data cells get indexes local to the data area, while header cells get indexes within
    	// their own header block.
    	cell = new OlapTableCell(result, cellData, rowIndex, colIndex);
        return cell;
    }

	/**
	 * Builds the filter label shown on the cell. TOPN with 5 or 80% and BOTTOMN with 5 or 20% get
	 * their own localized texts. Any other operator or value falls back to the custom-filtering
	 * text.
	 */
	private String buildGridMessage(GridFilter filter){
		
		if(StringUtil.equals(filter.getOperator1(), "TOPN")){
		    if(StringUtil.equals(filter.getValue1(), "5")){
		        return StringUtil.getLanguageValue("TopFive");
		    }
		    else if(StringUtil.equals(filter.getValue1(), "80%")){
		        return StringUtil.getLanguageValue("Accumulatedbefore") + "80%";
		    }
		}
		else if(StringUtil.equals(filter.getOperator1(), "BOTTOMN")){
		    if(StringUtil.equals(filter.getValue1(), "5")){
		        return StringUtil.getLanguageValue("BottomFive");
		    }
		    else if(StringUtil.equals(filter.getValue1(), "20%")){
		        return StringUtil.getLanguageValue("Aftertheaccumulated") + "20%";
		    }
		}
		return StringUtil.getLanguageValue("Customfiltering");
	}


}
