package quararix.olap.query;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.query.SortRankBase;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Memento;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_SortRank;
import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.QuararixException;
import quararix.cache.CacheBuilderFactory;
import quararix.freequery.config.ConfigService;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.util.SysParams;
import quararix.olap.OlapErrorCode;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.Filter;
import quararix.olap.meta.GridFilter;
import quararix.olap.meta.MemberPropertySetting;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.meta.TableDefine;
import quararix.olap.query.extend.AbstractFunction;
import quararix.olap.query.navi.PlaceExpressionsOnDice;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.Selection;
import quararix.olap.util.FilterType;
import quararix.param.IParameter;
import quararix.util.StringUtil;

public class OlapQueryBO implements IOlapQueryBO {

	private XMLA_Model olapModel;

	XMLA_Memento memo;

	private List<IParameter> tempParams = new ArrayList<IParameter>();
	private QueryStatus queryStatus = new QueryStatus(this);
	
	private List<QueryStepStatus> queryStepStatusList = new ArrayList<QueryStepStatus>();
	
	private List<String> errorList= new ArrayList<String>();

	private int stepAllowCount = 5;
	private int currentStep = 0;
	private String sortHierarchyName;
	
	
	
	public void saveStepStatus() {
		QueryStepStatus currentStepStatus = getCurrentStepStatus();
		if (currentStep > 0) {
			QueryStepStatus lastStepStatus = queryStepStatusList.get(currentStep - 1);
			if (lastStepStatus.equals(currentStepStatus)) {
				return;
			}
		}
		if (currentStep == stepAllowCount) {
			queryStepStatusList.remove(0);
			--currentStep;
		} else {
			while(getStepCount() > currentStep) {
				queryStepStatusList.remove(getStepCount() - 1);
			}
		}
		queryStepStatusList.add(currentStepStatus);
		currentStep++;
	}

	public QueryStepStatus getCurrentStepStatus() {
		QueryStepStatus queryStepStatus = new QueryStepStatus();
		
		queryStepStatus.setMemoXML(memoToXml());
		queryStepStatus.setUsedCustomMembers(new ArrayList<CustomMember>(queryStatus.getUsedCustomMembers()));
		queryStepStatus.setUsedNamedSets(new ArrayList<NamedSet>(queryStatus.getUsedNamedSets()));
		
		queryStepStatus.setPaging(queryStatus.getPaging());
		queryStepStatus.setPageRows(queryStatus.getPageRows());
		queryStepStatus.setStartIndex(queryStatus.getStartIndex());
	
		List<IParameter> params = queryStatus.getOutputParameters();
		List<IParameter> newParams = new ArrayList<IParameter>();
		for(IParameter p:params) {
			if (p instanceof OutputOlapParameter) {
				newParams.add(((OutputOlapParameter) p).clone());
			} else if (p instanceof ReportParameterBO) {
				newParams.add(((ReportParameterBO) p).clone());
			} else {
				newParams.add(p);
			} 
		}
		queryStepStatus.setOutputParameters(newParams);
		
		List<String> diceExpList = new ArrayList<String>();
		OlapQueryAxisDefine diceDefinne = getCurrentQueryState().getDice();
		if (diceDefinne != null) {
			List<HierarchyDefine> hiers = diceDefinne.getHierarchys();
			for (HierarchyDefine hier : hiers) {
				for (Selection sel : hier.getSelections()) {
					diceExpList.add(sel.getMdx());
				}
			}
		}
		queryStepStatus.getDiceExpList().addAll(diceExpList);
		queryStepStatus.setSorting(isSorting());
		queryStepStatus.setSortMode(getSortMode());
		queryStepStatus.setSortPosMembers(getSortPosMembers());
		queryStepStatus.setSortHierarchyName(sortHierarchyName);
		queryStepStatus.setGridFilters(new ArrayList<GridFilter>(getGridFilters()));
		queryStepStatus.setParamLayout(getParamLayout());
		return queryStepStatus;
	}



	public int getStepCount() {
		return queryStepStatusList.size();
	}

	public int getStepAllowCount() {
		return stepAllowCount;
	}

	public int getCurrentStep() {
		return currentStep;
	}

	public void gotoStep(int currentStep) {
		if (currentStep < 1 || currentStep > getStepCount()) {
			throw new QuararixException(OlapErrorCode.OLAP_OUT_OF_STEP);
		}
		QueryStepStatus lastStepStatus = null; 
		if (this.currentStep -1 >= 0) {
			lastStepStatus = queryStepStatusList.get(this.currentStep - 1);
		}
		this.currentStep = currentStep;
		QueryStepStatus queryStepStatus = queryStepStatusList.get(currentStep - 1);
		//移除dice
		List<String> oldDiceExpList = new ArrayList<String>();
		OlapQueryAxisDefine diceDefinne = getCurrentQueryState().getDice();
		if (diceDefinne != null) {
			List<HierarchyDefine> hiers = diceDefinne.getHierarchys();
			for (HierarchyDefine hier : hiers) {
				for (Selection sel : hier.getSelections()) {
					oldDiceExpList.add(sel.getMdx());
				}
			}
		}
		String[] oldDiceExpArray = new String[oldDiceExpList.size()];
		oldDiceExpArray = oldDiceExpList.toArray(oldDiceExpArray);
		//避免removeMembersFromDice 删除diceparam
		Set<String> usingMemberSet = ((PlaceExpressionsOnDice) olapModel.getExtension("expressionsOnDice")).getHierarchiesUsingMemberSet();
		removeMembersFromDice(oldDiceExpArray, false);
		
		List<String> diceExpList = queryStepStatus.getDiceExpList();
		List<IParameter> paramList = queryStepStatus.getOutputParameters();
		
		for(IParameter p:paramList) {
			if (p instanceof OutputOlapParameter) {
				OutputOlapParameter newParam = ((OutputOlapParameter) p).clone();
				if (p.getId().startsWith("_QUARARIX_Dice_CustomerMember_")
						&& newParam.getType().equals("MemberSet")) {
					usingMemberSet.add(p.getId());
				}
			}
		}
		
		placeMembersOnDice(null,null, diceExpList.toArray(new String[diceExpList.size()]));
		
		memo  = loadMemoFromXml(queryStepStatus.getMemoXML());
		//计算自定义成员
		List<CustomMember> oldCustomMembers = new ArrayList<CustomMember>(queryStatus.getUsedCustomMembers());
		
		for(CustomMember oldCustomMember:oldCustomMembers) {
			removeUsedCustomMember(oldCustomMember.getId());
		}
		queryStatus.getUsedCustomMembers().addAll(new ArrayList<CustomMember>(queryStepStatus.getUsedCustomMembers()));
		initUsedCustomMembers(queryStatus);
		
		//计算命名集合
		List<NamedSet> oldNamedSets = new ArrayList<NamedSet>(queryStatus.getUsedNamedSets());
		for (NamedSet oldNamedSet : oldNamedSets) {
			removeUsedNamedSet(oldNamedSet.getId());
		}
		queryStatus.getUsedNamedSets().addAll(new ArrayList<NamedSet>(queryStepStatus.getUsedNamedSets()));
		initUsedNamedSets(queryStatus);
		//加上new OutputOlapParameter
		List<IParameter> newParamList = new ArrayList<IParameter>();
		getParameterPanel().getParams().clear();
		for(IParameter p:paramList) {
			if (p instanceof OutputOlapParameter) {
				OutputOlapParameter newParam = ((OutputOlapParameter) p).clone();
				getParameterPanel().addParameter(newParam);
				newParamList.add(newParam);
			} else if (p instanceof ReportParameterBO) {
				ReportParameterBO parameterBO = ((ReportParameterBO) p).clone();
				OutputParameter outParam = (OutputParameter) parameterBO.getReferencedParameter();
				getParameterPanel().getParams().put(outParam.getChildren().get(0), parameterBO);
				getParameterPanel().getParams().put(parameterBO.getId(),parameterBO);
				newParamList.add(parameterBO);
			} else {
				newParamList.add(p);
			} 
		}
		queryStatus.setOutputParameters(newParamList);
		olapModel.getPQuery().getFormulas();
		
		
		//分页
		setPaging(queryStepStatus.getPaging());
		setPageRows(queryStepStatus.getPageRows());
		setStartIndex(queryStepStatus.getStartIndex());
		
		//更新结果集
		updateQuaxsFromMemo();
		//排序
		try {
			if (lastStepStatus != null
					&& (lastStepStatus.isSorting() != queryStepStatus.isSorting()
					|| lastStepStatus.getSortMode() != queryStepStatus.getSortMode()
					|| !isStringArrayEquals(lastStepStatus.getSortPosMembers(), queryStepStatus.getSortPosMembers())
					|| !StringUtil.equals(queryStepStatus.getSortHierarchyName(), lastStepStatus.getSortHierarchyName()))) { // 于当前状态不同时

				if (queryStepStatus.getSortPosMembers() != null && queryStepStatus.getSortPosMembers().length > 0) {
					sort(queryStepStatus.isSorting(), 0, queryStepStatus.getSortMode(), queryStepStatus.getSortPosMembers());
				} else {
					sortByHierarchy(queryStepStatus.isSorting(), 0, queryStepStatus.getSortMode(), queryStepStatus.getSortHierarchyName());
				}
			}

		} catch (QuararixException e) {
			if (e.getErrorCode() != OlapErrorCode.OLAP_QUERY_CAN_NOT_GET_MEMBER) {
				throw e;
			}
		}
		//过滤器
		getQueryStatus().getGridFilters().clear();
		getQueryStatus().getGridFilters().addAll(new ArrayList<GridFilter>(queryStepStatus.getGridFilters()));
		
		// 参数布局信息
		setParamLayout(queryStepStatus.getParamLayout());
	}

	private boolean isStringArrayEquals(String[] a, String[] b) {
		if (a == null && b != null || a != null && b == null ) {
			return false;
		}
		if (a != null && b != null ) {
			if (a.length != b.length) return false;
			for (int i = 0; i < a.length; ++i) {
				if (!StringUtil.equals(a[i], b[i])) {
					return false;
				}
			}
		}
		return true;
	}
	
	private XMLA_Memento loadMemoFromXml(String xml) {
		InputStream is = null;
		XMLDecoder d = null;
		XMLA_Memento xml_memo = null;
		try {
			is = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			d = new XMLDecoder(is);
			xml_memo = (XMLA_Memento) d.readObject();
			d.close();
			return xml_memo;
		} catch (IOException e) {
			throw new QuararixException(OlapErrorCode.OLAP_QUERY_INIT_ERROR, e);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
			}
			try {
				d.close();
			} catch (Exception e) {
			}
		}
	}

	

	public QueryStatus getQueryStatus() {
		return queryStatus;
	}

	public void setViewSetting(String viewSetting) {
		queryStatus.setViewSetting(viewSetting);
	}

	public String getViewSetting() {
		return queryStatus.getViewSetting();
	}

	public int getSortMode() {
		XMLA_SortRank sortRank = (XMLA_SortRank) olapModel.getExtension("sortRank");
		sortRank.getSortMode();
		sortRank.isSorting();
		sortRank.getSortPosMembers();
		return sortRank.getSortMode();
	}

	public boolean isSorting() {
		XMLA_SortRank sortRank = (XMLA_SortRank) olapModel.getExtension("sortRank");
		return sortRank.isSorting();
	}

	public String[] getSortPosMembers() {
		XMLA_SortRank sortRank = (XMLA_SortRank) olapModel.getExtension("sortRank");
		Member[] memberArray = sortRank.getSortPosMembers();
		if (memberArray == null)
			return null;
		String[] members = new String[memberArray.length];
        for (int i = 0; i < memberArray.length; i++) {
        	XMLA_Member xmlaMember = (XMLA_Member) memberArray[i];
            members[i] = xmlaMember.getUniqueName();
        }
        return members;
	}

	public boolean getConfigUseDefaultValue() {
		String useDefaultValue = ConfigService.getInstance().getConfigValue(SysParams.OLAPPARAMETER_DEFAULT);
		return Boolean.valueOf(useDefaultValue == null ? "false" : useDefaultValue);

	}

	public void reloadGlobalNamedSet() {
		loadGlobalNamedSet();
	}
	
	public void reloadGlobalCustomMember() {
		loadGlobalCustomMember();
	}
	
	

	public void setFilterEnable(String filterId, boolean enable) {
		Filter filter = getFilter(filterId);
		if (filter != null) {
			if (filter.getFilterType() == FilterType.MANUAL && filter.isEnable()) { // 将要关闭的过滤器
				processRemoveParam(filter.getDefine1());
			}
			filter.setEnable(enable);
			if (filter.getFilterType() == FilterType.MANUAL && filter.isEnable()) { // 将要打开的过滤器
				parseMDXDefine(filter.getDefine1());
			}
		}
	}

	public NamedSet getUsedNamedSetById(String id) {
		for (NamedSet namedSet : queryStatus.getUsedNamedSets()) {
			if (namedSet.getId().equals(id)) {
				return namedSet;
			}
		}
		return null;
	}
	
	public boolean getOlapParamDefault() {
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAPPARAMETER_DEFAULT);
		value = value == null ? "false" : value;
		return Boolean.valueOf(value);

	}
	
	boolean isDirty = false;

	public void setDirty(boolean flag) {
		this.isDirty = flag;
	}

	public boolean isDirty() {
		return isDirty;
	}


	public List<String> getErrorList() {
		return errorList;
	}

	public void clearErrorList() {
		this.errorList.clear();
	}	
	
	public XMLA_Model getOlapModel() {
		return olapModel;
	}

	public boolean isShowGridButton() {
		return queryStatus.isShowGridButton();
	}
	
	public void setShowGridButton(boolean showGridButton) {
		queryStatus.setShowGridButton(showGridButton);
	}
	
	public void addGridFilter(String[] memberPath, GridFilter girdFilter) {
		Iterator<GridFilter> it = queryStatus.getGridFilters().iterator();
		while (it.hasNext()) {
			GridFilter memoryFilter = it.next();
			if (Arrays.equals(memoryFilter.getMemberPath(), memberPath)){
				it.remove();
				break;
			}
		}
		if (girdFilter != null) {
			queryStatus.getGridFilters().add(girdFilter);
		}
	}
	
	public List<GridFilter> getGridFilters() {
		return queryStatus.getGridFilters();
	}

	public GridFilter getGridFilterByMemberPath(String[] memberPath) {
		for (GridFilter memoryFilter : queryStatus.getGridFilters()) {
			if (Arrays.equals(memoryFilter.getMemberPath(), memberPath)) {
				return memoryFilter;
			}
		}
		return null;
	}

	public List<IParameter> getTempParams() {
		return tempParams;
	}

	public boolean isAxis0UsedHierarchize() {
		return queryStatus.isAxis0UsedHierarchize();
	}

	public void setAxis0UsedHierarchize(boolean isAxis0UsedHierarchize) {
		queryStatus.setAxis0UsedHierarchize(isAxis0UsedHierarchize);
	}

	public boolean isAxis1UsedHierarchize() {
		return queryStatus.isAxis1UsedHierarchize();
	}

	public void setAxis1UsedHierarchize(boolean isAxis1UsedHierarchize) {
		queryStatus.setAxis1UsedHierarchize(isAxis1UsedHierarchize);
	}

	public boolean isAxis0UsedDistinct() {
		return queryStatus.isAxis0UsedDistinct();
	}

	public void setAxis0UsedDistinct(boolean isAxis0UsedDistinct) {
		queryStatus.setAxis0UsedDistinct(isAxis0UsedDistinct);
	}

	public boolean isAxis1UsedDistinct() {
		return queryStatus.isAxis1UsedDistinct();
	}

	public void setAxis1UsedDistinct(boolean isAxis1UsedDistinct) {
		queryStatus.setAxis1UsedDistinct(isAxis1UsedDistinct);
	}

	@Override
	public List<MemberPropertySetting> getMemPropSettings() {
		return queryStatus.getMemPropSettings();
	}

	public void setMemPropSettings(List<MemberPropertySetting> memPropSettings) {
		queryStatus.setMemPropSettings(memPropSettings);
	}

	public void setGlobalCustomMemberAlias(String customMemberId, String customMemberAlias) {
		queryStatus.setGlobalCustomMemberAlias(customMemberId, customMemberAlias);
		CustomMember usedCustomMember = getUsedCustomMemberById(customMemberId);
		if (usedCustomMember != null) {
			usedCustomMember.setAlias(customMemberAlias);
			XMLA_Member xm = (XMLA_Member) olapModel.lookupMemberByUName(usedCustomMember.getUniqueName());
			if (xm != null) {
				xm.setCaption(customMemberAlias);
			}
			CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_MODEL_RESULT");

			String paramName = "_QUARARIX_Dice_CustomerMember_" + usedCustomMember.getHierarchyName().replace('[', '_').replace(']', '_').replace('.', '_');
			OutputOlapParameter p = (OutputOlapParameter) getOutputParameterById(paramName);
			if (p != null) {
				p.setCurrentDisplayValue(customMemberAlias);
				
			}
		}

	}

	public Map<CustomMember, String> getModifiedGlobalCustomMemberAliasMap() {
		return queryStatus.getModifiedGlobalCustomMemberAliasMap();
	}

	public String getClientConfig() {
		return queryStatus.getClientConfig();
	}

	public void setClientConfig(String clientSetting) {
		queryStatus.setClientConfig(clientSetting);
	}

	public String getChartAlign() {
		return queryStatus.getChartAlign();
	}

	public void setChartAlign(String chartAlign) {
		queryStatus.setChartAlign(chartAlign);
	}

	public TableDefine getTableDefine() {
		return queryStatus.getTableDefine();
	}

	public void setTableDefine(TableDefine tableDefine) {
		queryStatus.setTableDefine(tableDefine);
	}
	
	public void addFunction(AbstractFunction func) {
		Iterator<AbstractFunction> it = queryStatus.getFunctionList().iterator();
		while(it.hasNext()) {
			AbstractFunction existsFunc = it.next();
			if (StringUtil.equals(func.getName(), existsFunc.getName())) {
				it.remove();
				break;
			}
		}
		queryStatus.getFunctionList().add(func);
	}

	public void removeFunctionByHierarchy(String hierarchyName) {
		for (int i = (queryStatus.getFunctionList().size()-1); i >= 0; i--) {
			AbstractFunction func = queryStatus.getFunctionList().get(i);
			if(func.getHierarchyName().equals(hierarchyName)) {
				String name = func.getName();
				 SortRankBase sortExt = (SortRankBase) this.olapModel.getExtension("sortRank");
				if(sortExt!=null){
					Member[] ms =  sortExt.getSortPosMembers();
					if(ms!=null){
						for(int z=0;z<ms.length;z++){
							if(name.equals(ms[z].getLabel())){
								sortExt.setSorting(false); 
							}
						}
					}
				}
				String uniqueName = func.getHierarchyName()+".[" + func.getExpMemberName() +"]" ;
				Iterator<GridFilter> it = getGridFilters().iterator();
				while(it.hasNext()) {
					GridFilter gridFilter = it.next();
					for(String memberName:gridFilter.getMemberPath()) {
						if (uniqueName.equals(memberName)) {
							it.remove();
						}
					}
				}
				queryStatus.getFunctionList().remove(i);
				
			}
		}
	}

	public void removeFunctionByName(String funcName) {
		for (int i = (queryStatus.getFunctionList().size()-1); i >= 0; i--) {
			AbstractFunction func = queryStatus.getFunctionList().get(i);
			if(func.getName().equals(funcName)) {
				String name = func.getName();
				 SortRankBase sortExt = (SortRankBase) this.olapModel.getExtension("sortRank");
				if(sortExt!=null){
					Member[] ms =  sortExt.getSortPosMembers();
					if(ms!=null){
						for(int z=0;z<ms.length;z++){
							if(name.equals(ms[z].getLabel())){
								sortExt.setSorting(false); 
							}
						}
					}
				}
				String uniqueName = func.getHierarchyName()+".[" + func.getExpMemberName() +"]" ;
				Iterator<GridFilter> it = getGridFilters().iterator();
				while(it.hasNext()) {
					GridFilter gridFilter = it.next();
					for(String memberName:gridFilter.getMemberPath()) {
						if (uniqueName.equals(memberName)) {
							it.remove();
						}
					}
				}
				queryStatus.getFunctionList().remove(i);
				
			}
		}
	}

	public List<AbstractFunction> getAllFunction() {
		return queryStatus.getFunctionList();
	}

	public boolean isAlignCenter() {
		return queryStatus.isAlignCenter();
	}

	public void setAlignCenter(boolean alignCenter) {
		queryStatus.setAlignCenter(alignCenter);
	}

	public int getViewAutoRefresh() {
		return queryStatus.getViewAutoRefresh();
	}

	public void setViewAutoRefresh(int viewAutoRefresh) {
		queryStatus.setViewAutoRefresh(viewAutoRefresh);
	}

	public int getDiscoverAutoRefresh() {
		return queryStatus.getDiscoverAutoRefresh();
	}

	public void setDiscoverAutoRefresh(int discoverAutoRefresh) {
		queryStatus.setDiscoverAutoRefresh(discoverAutoRefresh);
	}

	@Override
	public List<Formula> getFormulasByHierarchyName(String hierarchyName) {
		List<Formula> formulas = new ArrayList<Formula>();
		for (Formula f : olapModel.getPQuery().getFormulas()) {
			if (f.getHierarchy() != null && StringUtil.equalsIgnoreCase(hierarchyName, f.getHierarchy().getUniqueName())) {
				formulas.add(f);
			}
		}
		return formulas;
	}


}
