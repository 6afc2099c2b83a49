package quararix.olap.query;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.navi.SortRank;
import com.tonbeller.jpivot.olap.query.ExpBean;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QuaxBean;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Memento;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_Position;
import com.tonbeller.jpivot.xmla.XMLA_SortRank;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.meta.Cube;
import quararix.olap.meta.DimensionHierarchy;
import quararix.olap.query.navi.ExchangeExpressionsOnAxes;
import quararix.olap.query.navi.PlaceExpressionsOnAxes;
import quararix.olap.query.navi.PlaceExpressionsOnDice;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.Selection;
import quararix.util.StringUtil;

public class OlapQueryBO implements IOlapQueryBO {

	private Cube cube;

    private XMLA_Model olapModel;
    private String currentMdx;

    OlapQueryDefine queryDefine = new OlapQueryDefine();

    /**
     * Model hält nur Referenz auf memento.
     */
    XMLA_Memento memo;
    
    /**
     * 轴的定义
     */
    private com.tonbeller.jpivot.olap.model.Axis[] axes = null;
    
    private QueryStatus queryStatus = new QueryStatus(this);
    
	/**
	 * 按层次排序时所用的层次名称
	 */
	private String sortHierarchyName;
	
    /**
     * Sorts the axis opposite to the one that holds the member path: for axis 0 the sort runs on
     * axes[1], and for any other value it runs on axes[0]. Subtotal infos are placed before the
     * work and always removed in finally, even on the early return or an exception.
     */
    public void sort(final boolean sorting, final int axis, final int sortMode, final String[] memberPath) {

    	try{
			placeSubtotalInfosOnAxis();
			// With fewer than two axes there is no opposite axis to sort, so nothing changes. The
			// finally block still removes the subtotal infos.
			if (axes == null || axes.length <= 1)
				return;

	        updateQuaxsFromMemo();
	        SortRank sortRank = (SortRank) olapModel.getExtension("sortRank");
	        if (sorting) {
	            try {
	                sortRank.setSortMode(sortMode);
	                XMLA_Position sortPos = new XMLA_Position(axis);
	                // Each path entry becomes one member of the sort position, in order. The
	                // position's axis is the passed axis.
	                com.tonbeller.jpivot.olap.model.Member[] members = new XMLA_Member[memberPath.length];
	                for (int i = 0; i < members.length; i++)
	                    members[i] = getMember(memberPath[i]);
	                sortPos.setMembers(members);
	                sortRank.setSorting(true);
	                sortRank.sort(axes[axis == 0 ? 1 : 0], sortPos);
	            } catch (OlapException e) {
	                throw newQuararixException(OlapErrorCode.OLAP_QUERY_SORT_ERROR, e);
	            }
	        } else
	            sortRank.setSorting(false);
	
	        updateMemoFromQuaxs();
    	}finally{
			removeSubtotalInfosFromAxis();
    	}
    }
	
	/**
	 * Works like sort, but keys the order on a hierarchy instead of a member position. The
	 * hierarchy name is remembered even when sorting is being switched off.
	 */
	public void sortByHierarchy(final boolean sorting, final int axis, final int sortMode, final String hierName) {

    	try{
			placeSubtotalInfosOnAxis();
			if (axes == null || axes.length <= 1)
				return;

	        updateQuaxsFromMemo();
	        this.sortHierarchyName = hierName;
	        
	        SortRank sortRank = (SortRank) olapModel.getExtension("sortRank");
	        if (sorting) {
	            try {
	                sortRank.setSortMode(sortMode);
	                DimensionHierarchy hier = OlapMetadataService.getInstance().getHierarchyByCubeIdAndName(cube.getId(), hierName);
	                XMLA_Hierarchy xmlaHierarchy = olapModel.lookupHierByUName(hier.getName());
	                final Exp currentMember = new FunCall("CurrentMember", new Exp[]{xmlaHierarchy}, 1);
	                // This call result is discarded, so it has no effect on the sort below.
	                new FunCall("Properties", new Exp[]{currentMember, Literal.createString("\"caption\"")}, 2);
	                sortRank.setSorting(true);
	                sortRank.sort(axes[axis == 0 ? 1 : 0], xmlaHierarchy);
	            } catch (OlapException e) {
	                throw newQuararixException(OlapErrorCode.OLAP_QUERY_SORT_ERROR, e);
	            }
	        } else
	            sortRank.setSorting(false);
	
	        updateMemoFromQuaxs();
    	}finally{
			removeSubtotalInfosFromAxis();
    	}
    }
   
    
    /**
     * Drilling changes the set of members. Column-axis changes therefore also reset the grid
     * filters and the sort, which may refer to members that are gone.
     */
    public void drillLevel(String memberName, String levelName, boolean thisMemberOnly) {

    	updateQuaxsFromMemo();

    	com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
        com.tonbeller.jpivot.olap.model.Level level = getLevel(levelName);
        olapModel.getQueryAdapter().drillLevel(member, level, thisMemberOnly);
        queryDefine = getCurrentQueryState();
        updateMemoFromQuaxs();

        // 元素所在轴为0时，清空表格过滤并取消排序
        int axisOrdinal = olapModel.getQueryAdapter().findQuax(member.getLevel().getHierarchy()).getOrdinal();
        if (axisOrdinal == 0) {
        	queryStatus.getGridFilters().clear();
        	if (isSorting()) {
        		// Switches sorting off through sort itself, so subtotal handling and the memento
        		// update happen the same way as for any other sort change.
        		sort(false, 0, getSortMode(), getSortPosMembers());
        	}
        }

        // 同步命名集和自定义成员
        synsNameSet(queryDefine, queryStatus);
        synsCustomMembers(queryDefine, queryStatus);
    }
    
    /**
     * The member list is de-duplicated in order after formula creation. If the hierarchy already
     * sits on a different axis or on the dice, only the members not yet selected are placed there,
     * and the requested axis is left untouched.
     */
    public void placeMembersOnAxisWithOutClear(final int axis, final String dimensionName, final String hierarchyName, final String[] expList) {

		String[] newExpList = createFormulaByExpList(expList);
		List<String> temp = new ArrayList<String>();
		for(String newExp:newExpList){
			if(temp.indexOf(newExp)<0)
				temp.add(newExp);
		}
		String[] addExpArray = temp.toArray(new String[temp.size()]);

		//如果一次只拖动一个维度到行列轴，判断这个Hier是否已经拖过了
		OlapQueryDefine queryDefine = getCurrentQueryState();
		List<OlapQueryAxisDefine> axisList = queryDefine.getAxisList();
		OlapQueryAxisDefine dice = queryDefine.getDice();
		if(axisList == null)	{
			axisList = new ArrayList<OlapQueryAxisDefine>();
		}
		// The dice is appended at index 2, so empty axes pad the list to two entries first. After
		// that, index 2 always means the dice in the loop below.
		if(dice != null) {
			while(axisList.size() < 2) {
				OlapQueryAxisDefine emptyAxisDefine = new OlapQueryAxisDefine();
				emptyAxisDefine.setHierarchys(new ArrayList<HierarchyDefine>());
				axisList.add(emptyAxisDefine);
			}
			axisList.add(dice);
		}
		for(int i=0;i<axisList.size();i++) {
			List<HierarchyDefine> hierarchyDefines = axisList.get(i).getHierarchys();
			for(HierarchyDefine hierarchyDefine:hierarchyDefines) {
				if(StringUtil.equals(hierarchyDefine.getName(), hierarchyName)) {
					//如果一个维度在已经在queryDefine中了，则判断是否是已经存在的成员，如果是则从addExpArray中去掉
					Set<String> addExpList = new HashSet<String>();
					// Compares the raw expList entries, not the formula-created ones. When the
					// hierarchy is found, addExpArray is rebuilt from these raw entries, and the
					// set loses their order.
					for(int j=0;j<expList.length;j++) {
						boolean isFound = false;
						for(Selection selection:hierarchyDefine.getSelections()) {
							if(selection.getMdx().equals(expList[j])) {
								isFound = true;
								break;
							}
						}
						if(!isFound)
							addExpList.add(expList[j]);
					}
					addExpArray = addExpList.toArray(new String[addExpList.size()]);
					// The hierarchy is already on the requested axis. The loop goes on, and the
					// filtered members are added to this same axis below.
					if(axis != i) {
						if(i!=2) {
							placeMembersOnAxis(i,dimensionName, hierarchyName, addExpArray);
						}else {
							placeMembersOnDice(dimensionName, hierarchyName, addExpArray);
						}
						return;
					}
				}
			}
		}
		
		// Nothing new to add, for example every member is already selected, so the query and the
		// memento stay unchanged.
		if(addExpArray.length == 0) {
			return;
		}

		updateQuaxsFromMemo();
		    	
    	//层次新加入轴时，清空列的隐藏设置
        PlaceExpressionsOnAxes placeExpressionsOnAxesExt = (PlaceExpressionsOnAxes) olapModel.getExtension("expressionsOnAxes");
        // A hierarchy that is new to axis 0 or axis 1 clears the column hidden settings. Both
        // branches clear columns, not rows.
        if(axis==0&&placeExpressionsOnAxesExt.findHierIndex(axis, hierarchyName)==-1){
        	clearColumnHiddenSettings();
        } else if (axis==1&&placeExpressionsOnAxesExt.findHierIndex(axis, hierarchyName)==-1){
        	clearColumnHiddenSettings();
        }
        placeExpressionsOnAxesExt.addExpressionsToAxis(axis, dimensionName, hierarchyName, addExpArray);
        
		this.queryDefine = getCurrentQueryState();
        updateMemoFromQuaxs();
	
	}
    /**
     * The state is reset only when the exchange reports a change. Filters and sort belong to the
     * old column axis, and hidden settings are swapped along with the axes.
     */
    public void exchangeExpressions() {

        updateQuaxsFromMemo();
        ExchangeExpressionsOnAxes exchangeExpressionsOnAxes = (ExchangeExpressionsOnAxes) olapModel.getExtension("exchangeExpressionsOnAxes");
        if (exchangeExpressionsOnAxes.exchangeExpressions()) {
            queryStatus.getGridFilters().clear();
            if (isSorting()) {
                SortRank sortRank = (SortRank) olapModel.getExtension("sortRank");
                sortRank.setSorting(false);
            }
        	exchangeHiddenSettings();
			if (isColumnPaging())
				setColumnStartIndex(0);
            queryDefine = getCurrentQueryState();
            updateMemoFromQuaxs();
        }
    }

    public void replaceExpressions(String oldHierarchyName, String newHierarchyName, String[] expList) {
    	updateQuaxsFromMemo();
        PlaceExpressionsOnAxes placeExpressionsOnAxesExt = (PlaceExpressionsOnAxes) olapModel.getExtension("expressionsOnAxes");
        
        // The returned axis decides what gets reset. 0 clears the filters, the sort and the column
        // hidden settings, 1 clears the row hidden settings, and any other value clears none of
        // them.
        int axis = placeExpressionsOnAxesExt.replaceExpressionsOnAxis(oldHierarchyName, newHierarchyName, expList);
        if(axis==0){
            queryStatus.getGridFilters().clear();
            if (isSorting()) {
                SortRank sortRank = (SortRank) olapModel.getExtension("sortRank");
                sortRank.setSorting(false);
            }
            
        }
        if(axis==0){
        	clearColumnHiddenSettings();
        }else if(axis==1){
        	clearRowHiddenSettings();
        }

		queryDefine = getCurrentQueryState();
        updateMemoFromQuaxs();
    }    
    /**
     * Placing members on axis 0 also clears the grid filters and the sort, because they refer to
     * column positions.
     */
    public void placeMembersOnAxis(final int axis, final String dimensionName, final String hierarchyName, final String[] expList) {
    	placeMembersOnAxisWithOutClear(axis, dimensionName, hierarchyName, expList);
    	if(axis==0){
            queryStatus.getGridFilters().clear();
            if (isSorting()) {
                sort(false, 0, getSortMode(), getSortPosMembers());
            }
        }

    }

    /**
     * The hidden settings of axis 0 or axis 1 are cleared only when the hierarchy has left that
     * axis completely. The paging start indexes reset only when firing is enabled.
     */
    public void removeMembersFromAxisWithOutClear(final int axis, final String dimensionName, final String hierarchyName, final String[] expList) {
        updateQuaxsFromMemo();
        PlaceExpressionsOnAxes placeExpressionsOnAxesExt = (PlaceExpressionsOnAxes) olapModel.getExtension("expressionsOnAxes");
        
        placeExpressionsOnAxesExt.removeExpressionsFromAxis(axis, dimensionName, hierarchyName, expList);
        if (axis==0&&placeExpressionsOnAxesExt.findHierIndex(axis, hierarchyName)==-1){
        	clearColumnHiddenSettings();
        }else if (axis==1&&placeExpressionsOnAxesExt.findHierIndex(axis, hierarchyName)==-1){
        	clearRowHiddenSettings();
        }
		queryDefine = getCurrentQueryState();
		// Runs after the query state snapshot, so the snapshot still reflects the formulas being
		// removed.
		removeFormulaByExpList(expList);
        updateMemoFromQuaxs();
        
        if (olapModel.isFireDefineChangedEnabled()) {
			//重置行和列的起始位置
			queryStatus.setStartIndex(0);
			queryStatus.setColumnStartIndex(0);
            olapModel.fireDefineChanged();
        }
    }

    public void removeMembersFromAxis(final int axis, final String dimensionName, final String hierarchyName, final String[] expList) {
    	removeMembersFromAxisWithOutClear(axis, dimensionName, hierarchyName, expList);
		if(axis==0){
            queryStatus.getGridFilters().clear();
            if (isSorting()) {
                sort(false, 0, getSortMode(), getSortPosMembers());
            }
        }

    }

   
    public String getMdx() {
        return currentMdx;
    }
    
	public void placeMembersOnDice(String dimensionName, String hierarchyName, String[] expList) {
		placeMembersOnDiceStub(dimensionName, hierarchyName, expList, true, false);
	}
	
	/**
	 * flag controls whether the memento round-trip happens here. Pass false only when the caller
	 * syncs the quaxes and the memento itself.
	 */
	public void placeMembersOnDiceStub(String dimensionName, String hierarchyName, String[] expList, boolean flag, boolean resetStandByValue) {
		
		String[] newExpList = createFormulaByExpList(expList);
		// A HashSet drops duplicates but not their order.
		Set<String> temp = new HashSet<String>(Arrays.asList(newExpList));
		String[] addExpArray = temp.toArray(new String[temp.size()]);
		
		//如果一次只拖动一个维度到行列轴，判断这个Hier是否已经拖过了
		OlapQueryDefine queryDefine = getCurrentQueryState();
		List<OlapQueryAxisDefine> axisList = queryDefine.getAxisList();
		OlapQueryAxisDefine dice = queryDefine.getDice();
		if(axisList == null)	{
			axisList = new ArrayList<OlapQueryAxisDefine>();
		}
		if(dice != null) {
			while(axisList.size() < 2) {
				OlapQueryAxisDefine emptyAxisDefine = new OlapQueryAxisDefine();
				emptyAxisDefine.setHierarchys(new ArrayList<HierarchyDefine>());
				axisList.add(emptyAxisDefine);
			}
			axisList.add(dice);
		}
		for(int i=0;i<axisList.size();i++) {
			List<HierarchyDefine> hierarchyDefines = axisList.get(i).getHierarchys();
			for(HierarchyDefine hierarchyDefine:hierarchyDefines) {
				if(StringUtil.equals(hierarchyDefine.getName(), hierarchyName)) {
					//如果一个维度在已经在queryDefine中了，则判断是否是已经存在的成员，如果是则从addExpArray中去掉
					Set<String> addExpList = new HashSet<String>();
					for(int j=0;j<expList.length;j++) {
						boolean isFound = false;
						for(Selection selection:hierarchyDefine.getSelections()) {
							if(selection.getMdx().equals(expList[j])) {
								isFound = true;
								break;
							}
						}
						if(!isFound)
							addExpList.add(expList[j]);
					}
					addExpArray = addExpList.toArray(new String[addExpList.size()]);
					// A hierarchy already on the rows or columns is moved there instead of onto
					// the dice. One already on the dice gets no early return, so it falls through.
					if(i!=2) {
						placeMembersOnAxis(i,dimensionName, hierarchyName, addExpArray);
						return;
					}
				}
			}
		}
		
		if(addExpArray.length == 0) {
			return;
		}
		
		if(flag){
	        updateQuaxsFromMemo();
		}
        PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel.getExtension("expressionsOnDice");
        placeExpressionsOnDice.setUseAggregate(isUseAggregate());
	    // Places the original expList, not the de-duplicated or formula-created array. The
	    // addExpArray check above only decides whether placement happens at all.
	    placeExpressionsOnDice.place(expList, this, resetStandByValue);
	    if(flag){
	        this.queryDefine = getCurrentQueryState();
	        updateMemoFromQuaxs();
	    }
	}

    /**
     * Rebuilds the memento from scratch after each query change, because the model keeps only a
     * reference to it. Every mutating method calls this after it edits the quaxes, so the stored
     * state follows the current query.
     */
    private void updateMemoFromQuaxs() {

        memo = new XMLA_Memento();
        memo.setMdxQuery(olapModel.getCurrentMdx());
        boolean useQuax = olapModel.getQueryAdapter().isUseQuax();
        memo.setUseQuax(useQuax);
        
        if (useQuax) {
            
            Quax[] quaxes = olapModel.getQueryAdapter().getQuaxes();

            // fill quax
            QuaxBean[] quaxBeans = new QuaxBean[quaxes.length];
            for (int i = 0; i < quaxes.length; i++) {
                quaxBeans[i] = new QuaxBean();
                try {
                    olapModel.beanFromQuax(quaxBeans[i], quaxes[i]);
                } catch (OlapException e) {
                    throw newQuararixException(OlapErrorCode.OLAP_QUERY_QUAXTOBEAN_ERROR, e);
                }
            }
            memo.setQuaxes(quaxBeans);

            // fill slicer members

            Exp slicerExp = olapModel.getPQuery().getSlicer();
            if (slicerExp != null) {
                ExpBean silcerBean = null;
				try {
					silcerBean = olapModel.createBeanFromExp(slicerExp);
				} catch (OlapException e) {
					throw newQuararixException(OlapErrorCode.OLAP_QUERY_SLICERTOBEAN_ERROR, e);
				}
                memo.setSlicerMembers(silcerBean);
            }
        }

        // store axes swapped information
        memo.setAxesSwapped(olapModel.getQueryAdapter().isSwapAxes());
        XMLA_SortRank sortExt = (XMLA_SortRank) olapModel.getExtension("sortRank");
        // The sort is stored only when more than one quax exists. This matches the guard in sort,
        // which needs a second axis to sort against.
        if(sortExt!=null&&olapModel.getQueryAdapter().getQuaxes().length>1)
        	olapModel.storeSort(sortExt, memo);
        // Always fires define-changed, so every caller that rebuilds the memento also notifies
        // listeners.
        olapModel.fireDefineChanged();
    }
}
