package quararix.olap.query;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.MemberProperty;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.query.SortRankBase;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import quararix.QuararixException;
import quararix.cache.CacheBuilderFactory;
import quararix.freequery.report.ReportParameterBO;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapQueryService;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.Filter;
import quararix.olap.meta.FilterBO;
import quararix.olap.meta.GridFilter;
import quararix.olap.meta.HierarchyPurviewFilterBO;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.query.extend.AbstractFunction;
import quararix.olap.query.navi.ExpParser;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.SubtotalInfo;
import quararix.olap.util.AggregationType;
import quararix.olap.util.OlapDataSourceType;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class OlapQueryBO implements IOlapQueryBO  {
	
	private Cube cube;
	private XMLA_Model olapModel;
	OlapQueryDefine queryDefine = new OlapQueryDefine();
	private Map<String, String> paramsValue = new HashMap<String, String>();
	private List<CustomMember> customMembers = new ArrayList<CustomMember>();
	private QueryStatus queryStatus = new QueryStatus(this);
	private IParameterPanel parameterPanel;

	// 当前已放置到轴上的汇总信息和函数
	private List<SubtotalInfo> useSubTotalInfoList = new ArrayList<SubtotalInfo>();
	private List<AbstractFunction> useFunctionList = new ArrayList<AbstractFunction>();
	
	/**
	 * 对指定层次的表达式依次应用权限过滤和报表过滤
	 */
	public Exp addFilter(String hierUniqueName, Exp exp) throws OlapException {
		// Permission filtering is applied first and report filters are then applied to its result,
		// so report filters only narrow what the user may already see.
		Exp filterExp = exp;
		Map<String, HierarchyPurviewFilterBO> purviewFilterMap = HierarchyPurviewFilterBO.getFiltersByCubeId(cube.getId());
		Map<String, List<Filter>> reportFilterMap = getReportFilterMap();
		HierarchyPurviewFilterBO purviewFilter = null;
		if (purviewFilterMap != null) {
			purviewFilter = purviewFilterMap.get(hierUniqueName);
		}
		List<Filter> reportFilterList = reportFilterMap.get(hierUniqueName);
		if (purviewFilter != null) {
			filterExp = purviewFilter.filterExpr(olapModel, filterExp);
		}
		// Each report filter is told the other hierarchies on the axes, excluding the one being
		// filtered, along with the current row and column compression flags.
		if (reportFilterList != null) {
			for (Filter reportFilter : reportFilterList) {
				// 收集轴上除当前层次外的其他层次
				List<String> hiers = new ArrayList<String>();
				OlapQueryDefine queryDefine = getCurrentQueryState();
				if (queryDefine.getAxisList() != null) {
					for (OlapQueryAxisDefine axisDefine : queryDefine.getAxisList()) {
						for (HierarchyDefine hierDefine : axisDefine.getHierarchys()) {
							if (!StringUtil.equals(hierDefine.getName(), hierUniqueName)) {
								hiers.add(hierDefine.getName());
							}
						}
					}
				}
				FilterBO filterBO = new FilterBO(reportFilter);
				filterBO.setCompressColumn(isCompressColumn());
				filterBO.setCompressRow(isCompressRow());
				filterExp = filterBO.filterExprWithHiers(olapModel, filterExp, hiers);
			}
		}
		return filterExp;
	}
	
	/**
	 * For SAP sources the exclusion list passed into the member definition is always empty, so any
	 * exclusion has to come from elsewhere.
	 */
	private void createSubtotalInfoMember(String hirUniqueName, AggregationType calType, String calMemName, String calMemAlias, String exceptMemberList, String solveOrder, int ordinal){
		String rebuildExceptMemberList = exceptMemberList;
		if (cube.getDataSource().getType() == OlapDataSourceType.SAP)
        {
			// SAP创建汇总信息时需要去掉对汇总信息自身的过滤
			String exceptMemberArray[] = exceptMemberList.split(",");
			List<String> memberList = new ArrayList<String>(Arrays.asList(exceptMemberArray));
			String uniqueName = hirUniqueName + ".[" + "QUARARIX_Subtotal_" + calMemName + "]";
			for (Iterator<String> it=memberList.iterator(); it.hasNext();) {
				String perUniqueName = it.next();
				if (StringUtil.equals(perUniqueName, uniqueName)){
					it.remove();
				}
			}
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < memberList.size(); i++){
				if (i != 0){
					sb.append(",");
				}
				sb.append(memberList.get(i));
			}
			// SAP只有计算成员的过滤是在计算成员定义上，需要先去掉
			rebuildExceptMemberList = "";
        }

		String memberDefine = genSubtotalInfoDefine(hirUniqueName, calType.toString(), rebuildExceptMemberList, ordinal);
		// A solve order that is not an integer is ignored and the member is defined with no
		// SOLVE_ORDER clause.
		if (!StringUtil.isNullOrEmpty(solveOrder)){
			try{
				int solveOrderNum = 1;
				solveOrderNum = Integer.parseInt(solveOrder);
				memberDefine += ", SOLVE_ORDER = " +  solveOrderNum; 
			}
			catch(Exception e){
				
			}
		}
		createCustomMember(hirUniqueName, "", "QUARARIX_Subtotal_" + calMemName, memberDefine,calMemAlias );
	}
	
	/**
	 * 此函数是把subtotalInfos和function添加到轴上。
	 */
	private void placeSubtotalInfosOnAxis() {
        // Define-changed events stay off for the whole batch so each member added below does not
        // fire its own change; they are turned back on only at the end of this method.
        olapModel.setFireDefineChangedEnabled(false);
		useSubTotalInfoList.clear();
		useFunctionList.clear();

		// 键为层次唯一名，值为该层次上汇总成员和函数成员唯一名的逗号分隔列表
		HashMap<String, String> map = new	HashMap<String, String>();

		// First pass only gathers names. Each hierarchy maps to every subtotal and function member
		// on it, for example "[H].[QUARARIX_Subtotal_SUM_0],[H].[F1]". Each member built later can
		// then exclude all its siblings on the same hierarchy.
		for (int i = 0; i < queryStatus.getSubtotalInfos().size(); i++) {
			SubtotalInfo sti = queryStatus.getSubtotalInfos().get(i);
			String hierUniqueName = sti.getHierUniqueName();		
			int ordinal = this.getQuaxOrdinalByHierUniqueName(hierUniqueName);

			// Subtotals whose hierarchy is not on any axis (ordinal -1) are skipped here and in
			// every later pass.
			if (ordinal != -1) {
				// The member name is the calculation type plus the list index, so it is tied to
				// position. Removing an earlier subtotal gives the later ones new names. The
				// remove method must rebuild names from the same list it placed from.
				String calMemName = sti.getCalculateType().name() + "_" + i;
				String uniqueName = hierUniqueName + ".[" + "QUARARIX_Subtotal_" + calMemName + "]";

				if (map.containsKey(hierUniqueName)) {
					String exp = map.get(hierUniqueName);
					exp = exp + "," + uniqueName ;
					map.put(hierUniqueName, exp);
				} else {
					map.put(hierUniqueName, uniqueName);
				}

			}
		}
		List<String[]> funcList = new ArrayList<String[]>();
		for (AbstractFunction func : queryStatus.getFunctionList()) {
			int ordinal = this.getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
			if (ordinal == -1){
				continue;
			}
			if (!func.isValidate()){
				continue;
			}

			String uniqueName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
				funcList.add(new String[] {func.getHierarchyName(), uniqueName});
				if (map.containsKey(func.getHierarchyName())) {
					String exp = map.get(func.getHierarchyName());
					exp = exp + "," + uniqueName ;
					map.put(func.getHierarchyName(), exp);
				} else {
					map.put(func.getHierarchyName(), uniqueName);
				}
			
				// 构建命名集
			Exp exp = func.getSetExp(null);
			if (exp != null) {
				String setName = "[" +  func.getExpSetName() + "]"; 
				if(!olapModel.getPQuery().isContainFormula(setName)){
					ExpParser expParser = new ExpParser();
					Formula formula = expParser.parseNamedSet(setName, exp.toMdx());
						olapModel.getPQuery().addFormula(formula);
				}
			}

		}
		
		// Second pass: the exclusion list can only be built after the map is complete, so function
		// members are created in a separate loop.
		for (AbstractFunction func : queryStatus.getFunctionList()) {
			int ordinal = this.getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
			if (ordinal == -1){
				continue;
			}
			if (!func.isValidate()){
				continue;
			}

			List<String[]> exceptList = new ArrayList<String[]>();
			for(String key : map.keySet()){
				String members = map.get(key);
				// A map value with no "]," holds a single member. Otherwise splitting on "],"
				// strips the closing bracket from every piece but the last. "[H].[A],[H].[B]"
				// gives "[H].[A" and "[H].[B]", so the bracket is added back to all but the last.
				if (members.indexOf("],") == -1){
					exceptList.add(new String[]  {key, members});
				}else{
					String[] memberList = members.split("],");
					for (int i=0; i<memberList.length; i++){
						if( i == memberList.length-1){
							exceptList.add(new String[] {key, memberList[i]});
						}else{
							exceptList.add( new String[] {key, memberList[i]+"]"});
						}
					}
				}
			}
			Exp exp = func.getMemberExp(exceptList);
			if (exp != null) {
				List<MemberProperty> propertyList = func.getPropertys();
				MemberProperty[]  propertys = null;
				if(propertyList.size() > 0){
					propertys = new MemberProperty[propertyList.size()];
					propertyList.toArray(propertys);
				}else{
					propertys = new MemberProperty[0];
				}
				createCustomMember(func.getHierarchyName(), "", func.getExpMemberName(), exp, func.getCaption(), propertys);

			} else {
				// When a function yields no member expression, its entry is dropped from funcList.
				// It still stays in the map and is still placed on the axis in the later loop.
				for (int i = 0; i < funcList.size(); i++) {
					String[] obj = funcList.get(i);
					if (obj[0].equals(func.getHierarchyName())
							&& obj[1].equals(func.getHierarchyName() + ".[" + func.getExpMemberName() + "]")) {
						funcList.remove(i);
					}
				}
			}
		}
		// Subtotal members are created after the function members. Each is given the full comma
		// list for its hierarchy as members to exclude.
		for (int i = 0; i < queryStatus.getSubtotalInfos().size(); i++) {
			SubtotalInfo sti = queryStatus.getSubtotalInfos().get(i);
			int ordinal = this.getQuaxOrdinalByHierUniqueName(sti.getHierUniqueName());
			if (ordinal != -1) {
				String calMemName = sti.getCalculateType().name() + "_" + i;
				createSubtotalInfoMember(sti.getHierUniqueName(), sti.getCalculateType(), calMemName, sti.getName(), map.get(sti.getHierUniqueName()), sti.getSolveOrder(), ordinal);
			}
		}
		// Members go on the axis only after every custom member and named set exists, so the axis
		// never names something undefined. Each placed item is recorded so removal can undo
		// exactly these.
		for (AbstractFunction func : queryStatus.getFunctionList()) {

			int ordinal = this.getQuaxOrdinalByHierUniqueName(func.getHierarchyName());

			if (ordinal == -1){
				continue;
			}
            if (!func.isValidate()) {
                continue;
            }
			
			String uniqueName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
			placeMembersOnAxisWithOutClear(ordinal, func.getDimensionName(this), func.getHierarchyName(), new String[] { uniqueName });
			useFunctionList.add(func);
		
			
		}
		// 处理subtotalInfos
		for (int i = 0; i < queryStatus.getSubtotalInfos().size(); i++) {
			SubtotalInfo sti = queryStatus.getSubtotalInfos().get(i);
			int ordinal = this.getQuaxOrdinalByHierUniqueName(sti.getHierUniqueName());
			if (ordinal == -1) {
				continue;
			}
			
			String calMemName = sti.getCalculateType().name() + "_" + i;		
			String uniqueName = sti.getHierUniqueName() + ".[" + "QUARARIX_Subtotal_" + calMemName + "]";

			placeMembersOnAxisWithOutClear( ordinal,sti.getDimensionName(), sti.getHierUniqueName(), new String[] { uniqueName });
			useSubTotalInfoList.add(sti);
		}

		olapModel.setFireDefineChangedEnabled(true);
	}

	/**
	 * 此函数是把subtotalInfos和function从轴上全部删除，并删除对应的命名集和自定义成员。
	 */
	private void removeSubtotalInfosFromAxis(){
        // Events stay off while removing. Order matters: members leave the axes first, then named
        // sets are dropped, then the custom members they rely on.
        olapModel.setFireDefineChangedEnabled(false);
		// 处理function
		for (AbstractFunction func : useFunctionList) {
			int ordinal = this.getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
			if (ordinal == -1){
				continue;
			}
			if (!func.isValidate()){
				continue;
			}
			String uniqueName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
			removeMembersFromAxisWithOutClear( ordinal,func.getDimensionName(this), func.getHierarchyName(), new String[] { uniqueName });

		}
		
		// 处理function中的命名集
		for (AbstractFunction func : useFunctionList) {
			int ordinal = this.getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
			if (ordinal == -1){
				continue;
			}
			String setName = "[" + func.getExpSetName() + "]";
			if(olapModel.getPQuery().isContainFormula(setName)){
				olapModel.getPQuery().removeFormula(setName);
			}
		}

		// 处理subtotalInfos
		for (int i = 0; i < queryStatus.getSubtotalInfos().size(); i++) {
			SubtotalInfo sti = queryStatus.getSubtotalInfos().get(i);
			int ordinal = this.getQuaxOrdinalByHierUniqueName(sti.getHierUniqueName());
			if (ordinal == -1) {
				continue;
			}
			String calMemName = sti.getCalculateType().name() + "_" + i;
			String uniqueName = sti.getHierUniqueName() + ".[" + "QUARARIX_Subtotal_" + calMemName + "]";
			removeMembersFromAxisWithOutClear(ordinal, sti.getDimensionName(), sti.getHierUniqueName(), new String[] { uniqueName });
		}

		// 删除自定义成员
		for (AbstractFunction func : useFunctionList) {
			int ordinal = this.getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
			if (ordinal == -1){
				continue;
			}
			
			if (!func.isValidate()){
				continue;
			}

			dropCustomMember(func.getHierarchyName() + ".[" + func.getExpMemberName() + "]");
		}
		
		for (int i = 0; i < queryStatus.getSubtotalInfos().size(); i++) {
			SubtotalInfo sti = queryStatus.getSubtotalInfos().get(i);
			int ordinal = this.getQuaxOrdinalByHierUniqueName(sti.getHierUniqueName());
			if (ordinal != -1) {
				String calMemName = sti.getCalculateType().name() + "_" + i;			
				dropCustomMember(sti.getHierUniqueName() + ".[" + "QUARARIX_Subtotal_" + calMemName + "]");
			}
		}
		olapModel.setFireDefineChangedEnabled(true);
	}

	public List<SubtotalInfo> getSubtotalInfos() {
		return queryStatus.getSubtotalInfos();
	}
	
	public void addSubtotalInfo(SubtotalInfo sti) {
		queryStatus.getSubtotalInfos().add(sti);
	}	
	
	public void delSubtotalInfoByName(String stiName) {
		// The loop walks backward so removing index i does not shift entries not yet visited.
		// Every subtotal with a matching name is removed, not just the first.
		for (int i = queryStatus.getSubtotalInfos().size() - 1; i >= 0; i--) {
			SubtotalInfo sti = queryStatus.getSubtotalInfos().get(i);
			if (sti.getName().equals(stiName)) {
				// If a subtotal being deleted is one of the current sort-position members, matched
				// by label, sorting is switched off so it does not refer to a missing member.
				SortRankBase sortExt = (SortRankBase) olapModel.getExtension("sortRank");
				if (sortExt != null) {
					com.tonbeller.jpivot.olap.model.Member[] ms = sortExt.getSortPosMembers();
					if (ms != null) {
						for (int z = 0; z < ms.length; z++) {
							if (stiName.equals(ms[z].getLabel())) {
								sortExt.setSorting(false);
							}
						}
					}
				}
				
				/*
				 * 删除指定的汇总信息的同时也需要删除指定的汇总信息的汇总过滤器。
				 */
				String uniqueName = sti.getHierUniqueName() + ".[" + "QUARARIX_Subtotal_" + sti.getName() + "]";
				// A grid filter is dropped if any element of its member path names this subtotal's
				// member.
				for(Iterator<GridFilter> it = getGridFilters().iterator(); it.hasNext();){
					GridFilter gridFilter = it.next();
					for (String memberName : gridFilter.getMemberPath()){
						if (uniqueName.equals(memberName)){
							it.remove();
						}
					}
				}

				queryStatus.getSubtotalInfos().remove(i);
			}

		}
	}

	/**
	 * 删除指定的维度  汇总过滤器汇总信息等
	 * @param hierarchyName
	 */
	public void delSubtotalInfoByHierarchyName(String hierarchyName) {
		// Same as deletion by name, but every subtotal on the given hierarchy is removed, walking
		// backward for the same index reason.
		for (int i = queryStatus.getSubtotalInfos().size() - 1; i >= 0; i--) {
			SubtotalInfo sti = queryStatus.getSubtotalInfos().get(i);
			if (sti.getHierUniqueName().equals(hierarchyName)){
				SortRankBase sortExt = (SortRankBase) olapModel.getExtension("sortRank");
				if (sortExt != null) {
					com.tonbeller.jpivot.olap.model.Member[] ms = sortExt.getSortPosMembers();
					if (ms != null) {
						for (int z = 0; z < ms.length; z++) {
							if (queryStatus.getSubtotalInfos().get(i).getName().equals(ms[z].getLabel())) {
								sortExt.setSorting(false);
							}
						}
					}
				}
				
				/**
				 * 删除指定的汇总信息的同时也需要删除指定的汇总信息的汇总过滤器。
				 */
				String uniqueName = sti.getHierUniqueName() + ".[" + "QUARARIX_Subtotal_" + sti.getName() + "]";
				for(Iterator<GridFilter> it = getGridFilters().iterator(); it.hasNext();){
					GridFilter gridFilter = it.next();
					for (String memberName : gridFilter.getMemberPath()){
						if (uniqueName.equals(memberName)){
							it.remove();
						}
					}
				}
				
				queryStatus.getSubtotalInfos().remove(i);
			}
		}
	}
	
	
	public void clearSubtotalInfos() {
		// Cached OLAP results are cleared as well, so results computed with the old subtotals are
		// not served again.
		queryStatus.getSubtotalInfos().clear();
		//清除查询的结果缓存
		CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_MODEL_RESULT");
	}

	public String getParameterDisplayValueById(String paramId) {
		IParameter param = getOutputParameterById(paramId);
		return getParameterDisplayValue(param);
	}

	public List<String> getParameterDefaultValue(String paramId) {
		return parameterPanel.getParamDefaultValue(paramId);
	}

	public String getParameterDisplayValueByName(String paramName) {
		IParameter param = getOutputParameterByName(paramName);
		return getParameterDisplayValue(param);
	}
	private String getParameterValue(IParameter param) {
		if (param == null) {
			return "";
		}
		if (param instanceof ReportParameterBO) {
			ReportParameterBO rp = (ReportParameterBO) param;
			return rp.getValue();
		} else if (param instanceof OutputOlapParameter) {
			OutputOlapParameter apParam = (OutputOlapParameter) param;
			return apParam.getCurrentValue();
		}
		return "";
	}
	/**
	 * When no display value is set, the raw value is shown instead. A null or unknown parameter
	 * type gives an empty string.
	 */
	private String getParameterDisplayValue(IParameter param) {
		if (param == null) {
			return "";
		}
		if (param instanceof ReportParameterBO) {
			ReportParameterBO rp = (ReportParameterBO) param;
			String displayValue = rp.getDisplayValue();
			if (StringUtil.isNullOrEmpty(displayValue)){
				displayValue = rp.getValue(); 
			}
			return displayValue;
		} else if (param instanceof OutputOlapParameter) {
			OutputOlapParameter apParam = (OutputOlapParameter) param;
			String displayValue = apParam.getCurrentDisplayValue();
			if (StringUtil.isNullOrEmpty(displayValue)){
				displayValue = apParam.getCurrentValue(); 
			}
			return displayValue;
		}
		return "";
	}
	
	public void setParameterValue(String name, String value, String displayValue) {
		paramsValue.put(name, value);
		queryStatus.setParameterValue(name, value, displayValue);
	}

	public void setParameterUseDefaultValue(String paramId, boolean useDefaultValue) {
		queryStatus.setParameterUseDefaultValue(paramId, useDefaultValue);
	}

	public void addCustomMember(CustomMember customMember) {
		String uniqueName;
		// A member with no parent sits directly under its hierarchy; otherwise it sits under the
		// parent's unique name.
		if (StringUtil.isNullOrEmpty(customMember.getParentName())) {
			uniqueName = customMember.getHierarchyName() + ".[" + customMember.getName() + "]";
		} else {
			uniqueName = customMember.getParentName() + ".[" + customMember.getName() + "]";
		}

		// A new id is assigned on every call, before any duplicate check, so a rejected member
		// still has its id and unique name overwritten.
		customMember.setId(UUIDGenerator.generate());
		customMember.setUniqueName(uniqueName);

		// 检查是否有同名的
		Locale locale = CommonUtil.getInstance().getUserLocale(OlapQueryService.getInstance().getStateModule().getRequest());
		String resType = "CUSTOMMEMBER";
		// The resource type label is localised only for the China locale; other locales get
		// "CUSTOMMEMBER".
		if(locale.equals(Locale.CHINA)){
			resType = StringUtil.getLanguageValue("CustomMember");
		}

		// Duplicate checks run in order: global name, global alias, then the names and aliases of
		// this query's local members. The first match throws DUPLICATE_FOLDER with the clashing
		// value in the detail.
		List sameUniqueNameCustomerMember =  OlapDAOFactory.getCustomMemberDAO().getGlobalByCubeIdAndName(cube.getId(),customMember.getName());
		if (sameUniqueNameCustomerMember.size() > 0) {
			throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER)
             .setDetail("\r\n\t"+  StringUtil.replaceLanguage("${Name}${Colon}",locale) + customMember.getName() 
            		 + "\r\n\t"+ StringUtil.replaceLanguage("${Resourcetype}${Colon}${Global}",locale) + resType);
		}
		
		List sameAliasCustomerMember = OlapDAOFactory.getCustomMemberDAO().getGlobalByCubeIdAndAlias(cube.getId(), customMember.getAlias());
		if (sameAliasCustomerMember.size() > 0) {
			throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER)
            .setDetail("\r\n\t"+ StringUtil.replaceLanguage("${Alias}${Colon}",locale) + customMember.getAlias()
            		+ "\r\n\t" + StringUtil.replaceLanguage("${Resourcetype}${Colon}${Global}",locale) + resType);
		}


		
		for (CustomMember current : customMembers) {
			if (StringUtil.equals(current.getName(), customMember.getName())) {
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER)
                .setDetail("\r\n\t"+ StringUtil.replaceLanguage("${Name}${Colon}",locale)+ customMember.getName()
                		+ "\r\n\t"+StringUtil.replaceLanguage("${Resourcetype}${Colon}${Local}",locale) + resType);
			}
			if (StringUtil.equals(current.getAlias(), customMember.getAlias())) {
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER)
                .setDetail("\r\n\t"+ StringUtil.replaceLanguage("${Alias}${Colon}",locale)  + customMember.getAlias()
                		+ "\r\n\t"+ StringUtil.replaceLanguage("${Resourcetype}${Colon}${Local}",locale)  + resType);
			}
		}
		
		// Lastly the cube itself is asked for the unique name. If the member is found, the add is
		// rejected. An OlapException from the lookup is swallowed and treated as the member not
		// existing.
		try {
			olapModel.retrieveMember(uniqueName);
			Object member = olapModel.lookupMemberByUName(uniqueName);
			if (member!=null){
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(uniqueName);
			}
		} catch (OlapException ex) {
		}

		// The member is added only after every check has passed.
		customMembers.add(customMember);
	}
	
	public List<CustomMember> getCustomMembers() {
		return customMembers;
	}
}
