package quararix.olap.query;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.xmla.XMLA_Memento;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_Quax;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_QueryAdapter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quararix.QuararixException;
import quararix.catalogtree.PurviewType;
import quararix.chart.IChartBO;
import quararix.chart.IChartService;
import quararix.freequery.util.ParamExprType;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.OlapQueryService;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.Filter;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.OlapQuery;
import quararix.olap.query.navi.PlaceExpressionsOnDice;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.Selection;
import quararix.olap.util.CustomMemberType;
import quararix.olap.util.FilterType;
import quararix.olap.util.NamedSetType;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.util.StringUtil;

public class OlapQueryBO implements IOlapQueryBO {

	private Cube cube;
	
	private OlapQuery olapQuery = null;

	private XMLA_Model olapModel;

	private WarningHelper warningHelper = new WarningHelper();

	OlapQueryDefine queryDefine = new OlapQueryDefine();

	XMLA_Memento memo;

	private com.tonbeller.jpivot.olap.model.Axis[] axes = null;

	private QueryStatus queryStatus = new QueryStatus(this);

	private List<NamedSet> globalNamedSets = new ArrayList<NamedSet>();
	
	private IParameterPanel parameterPanel;

	private List<String> errorList=new ArrayList<String>();
	
	private List<String> delHierList = new ArrayList<String>();

	private List<IChartBO> charts = new ArrayList<IChartBO>();

	/**
	 * 为olapModel添加axis
	 *
	 * @param axisOrdinal
	 *            0-Columns axis，1-Rows axis ，即现有的查询轴的数量
	 */
	private void addAxisToParsedQuery(int axisOrdinal) {
		// The parsed query must already hold exactly axisOrdinal axes, so the new axis lands at
		// index axisOrdinal; callers add COLUMNS (0) before ROWS (1), and any other count throws.
		QueryAxis[] axes = olapModel.getPQuery().getAxes();
		if (axes.length != axisOrdinal)
			throw new RuntimeException("assert faild.(TODO)");
		// 新建查询轴数量 = 原有轴的数量 + 1
		QueryAxis[] newAxes = new QueryAxis[axes.length + 1];
		for (int i = 0; i < axes.length; i++)// 将原有轴数组中的元素添加到新数组中
			newAxes[i] = axes[i];
		// 根据axisOrdinal 确定轴名字 0-Columns axis，1-Rows axis
		QueryAxis queryAxis = new QueryAxis(false, new DummyExp(), 0 == axisOrdinal ? "COLUMNS" : "ROWS");
		newAxes[axes.length] = queryAxis;
		olapModel.getPQuery().setAxes(newAxes);

	}

	/**
	 * 为olapModel添加quax
	 *
	 * @param axisOrdinal
	 *            0-Columns axis，1-Rows axis 即现有的查询轴的数量
	 */
	private void addQuaxToQueryAdapter(int axisOrdinal) {
		// Quaxes mirror the parsed-query axes one to one, so addAxisToParsedQuery must run first
		// for the same ordinal; otherwise axis[axisOrdinal] below is out of range.
		XMLA_Quax[] axes = (XMLA_Quax[]) (XMLA_Quax[]) olapModel.getQueryAdapter().getQuaxes();
		if (axes.length != axisOrdinal)
			throw new RuntimeException("assert faild.(TODO)");
		XMLA_Quax[] newAxes = new XMLA_Quax[axes.length + 1];
		for (int i = 0; i < axes.length; i++)
			newAxes[i] = axes[i];

		QueryAxis[] axis = olapModel.getPQuery().getAxes();

		XMLA_Quax quax = new XMLA_Quax(axisOrdinal, axis[axisOrdinal], (XMLA_Model) olapModel);
		// The adapter listens for changes on the new quax, so edits made through it reach the
		// query adapter like those on existing axes.
		quax.addChangeListener((XMLA_QueryAdapter) (Object) olapModel.getQueryAdapter());
		quax.setUti(new XMLA_QuaxUti(olapModel));

		// Starts the new axis with an empty member list; members are placed on it later.
		quax.init(new ArrayList());

		newAxes[axes.length] = quax;
		olapModel.getQueryAdapter().setQuaxes((Quax[]) (Object) newAxes);

	}

	/**
	 * 移除Dice轴上的Members
	 * 
	 * @param expList
	 * @param resetStandByValue 为false时重置起始行列并触发查询定义变更
	 */
	public void removeMembersFromDice(String[] expList, boolean resetStandByValue) {
		// Quaxes are rebuilt from the memento first so the dice removal works on the saved query
		// state, and the memento is written back afterwards.
		updateQuaxsFromMemo();
		PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel
				.getExtension("expressionsOnDice");
		placeExpressionsOnDice.removeMembers(expList, this, resetStandByValue);
		this.queryDefine = this.getCurrentQueryState();
		// Formulas are removed only after the axis update, so no axis still refers to a formula
		// that is gone.
		removeFormulaByExpList(expList);//必须保证Axis更新后再移除FOrmual
		updateMemoFromQuaxs();
		// When resetStandByValue is true the paging offsets stay as they are and no define-changed
		// event fires; the caller is expected to handle that.
		if (!resetStandByValue)
	    {
	    	this.queryStatus.setStartIndex(0);
			this.queryStatus.setColumnStartIndex(0);
		    this.olapModel.fireDefineChanged();
	    }
	}
	
	private void removeFormulaByExpList(String[] expList) {
		for (String exp : expList) {//移除该轴定语的成员公式
			CustomMember customMember = getUsedCustomMemberByUniqueName(exp);
			if (customMember != null) {
				removeUsedCustomMember(customMember.getId());
			}
			NamedSet namedSet=getUsedNamedSetByName(exp);
			if (namedSet!=null) {
				removeUsedNamedSet(namedSet.getId());
			}
		}
	}
	
	/**
	 * Returns only the expressions whose custom member or named set could be built; one that
	 * throws QuararixException is left out and its error code and detail go to errorList.
	 * Expressions already in use are kept without being created again.
	 */
	private String[] createFormulaByExpList(String[] expList) {
		
		List<String> newExpList = new ArrayList<String>();
		
		for (String exp : expList) {
			try {
				CustomMember customMember = getCustomMemberByName(exp);
				if (customMember!=null&&getUsedCustomMemberByUniqueName(exp)==null) {
					// Solve order 1 is set before the member formula is created, so the formula
					// carries it.
					customMember.setSolveOrder("1");
					createCustomMember(customMember);
					addUsedCustomMember(customMember);
				}
				
				NamedSet namedSet=getNamedSetByName(exp);
				if (namedSet!=null&&getUsedNamedSetByName(exp)==null) {
					createNamedSet(namedSet);
					addUsedNamedSet(namedSet);
				}
			} catch (QuararixException e) {
				// Both branches record the same text; the listed metadata-missing codes are not
				// handled any differently from other errors.
				if(e.getErrorCode()==OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST
				|| e.getErrorCode()==OlapErrorCode.META_NAMEDSET_NOT_EXIST
				|| e.getErrorCode()==OlapErrorCode.META_PARAM_NOT_EXIST
				|| e.getErrorCode()==OlapErrorCode.META_USERPROPERTY_NOT_EXIST){
					errorList.add(e.getErrorCode().toString() + ":" +e.getDetail());
				}else{
					errorList.add(e.getErrorCode().toString() + ":" +e.getDetail());
				}
				continue;
			}
			newExpList.add(exp);
		}
		return newExpList.toArray(new String[newExpList.size()]);
	}

	/**
	 * Steps run in a fixed order: access checks, memento and status loading, cube init, custom
	 * member and named set loading, quax rebuild, parameter reconciliation, then a rebuild of axes
	 * that did not survive. Later steps rely on the model that init(cube) builds.
	 */
	public void open(String id) {
		// 校验对CatalogTree的存取权限
		OlapMetadataService.getInstance().getCatalogTreeModule().assertAccessible(id, PurviewType.REF);

		//Load olapQuery.
		olapQuery = loadOlapQuery(id);
		if (olapQuery == null)
			throw new QuararixException(OlapErrorCode.OLAP_QUERY_NOT_EXISTS).setDetail(id);
		// Both the memento and the query status come from the stored query; the memento feeds
		// updateQuaxsFromMemo below.
		memo = loadMemoFromXml(olapQuery.getContent());
		queryStatus = loadQueryStatusFromXml(olapQuery);
		warningHelper.loadWarnings(id);

		//判断有无查看立方体权限
		if (!OlapMetadataService.getInstance().getCatalogTreeModule().isAccessible(olapQuery.getCubeId(), PurviewType.REF))
			throw new QuararixException(OlapErrorCode.OLAP_QUERY_NO_PURVIEW_VIEW_CUBE).setDetail(olapQuery.getCubeId());

		//Load cube and init.
		cube = loadCube(olapQuery);
		init(cube);

		// 载入使用的Custom Member和NamedSet，目的是为了创建对应的成员公式，使之可以在拖拽中使用
		loadCustomMembers(id);
		
		loadNamedSets(id);

		// Used members and sets whose metadata is gone are collected here but are removed from the
		// query only near the end, once the quaxes and parameters have been rebuilt.
		List<String> removeCustomMemberExpList = initUsedCustomMembers(queryStatus);

		List<String> removeNamedSetExpList = initUsedNamedSets(queryStatus);
		// A false result is kept so that, further down, axes can be rebuilt hierarchy by hierarchy
		// from the saved query define.
		boolean success=updateQuaxsFromMemo();

		for (Filter filter :getFilters()) {
			if (filter.getFilterType() == FilterType.MANUAL&&filter.isEnable()) {
				// 解析手工筛选的过滤表达式
				parseMDXDefine(filter.getDefine1()); 
			}
		}
		
		//初始化参数值
		errorList.addAll(queryStatus.resetParamsValue());
		PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel
				.getExtension("expressionsOnDice");

		placeExpressionsOnDice.setUseAggregate(isUseAggregate());
		// 更新ParamMap
		List<IParameter> removeParameterList = placeExpressionsOnDice.resetparamsValues(this, olapModel,
				queryStatus.getOutputParameters());

		/*如果历史报表有的筛选参数，状态和筛选参数已经不一致了，则删除立方体已经不需要的参数*/
		int diceCount = 0;
		for (Formula f : olapModel.getPQuery().getFormulas()) {
			if (f.getLastName().startsWith("_QUARARIX_Dice_CustomerMember_")) {
				diceCount++;
			}
		}
		for (IParameter rParam : removeParameterList) {
			String paramId = rParam.getId();
			// Only a parameter that was still among the output parameters is cleaned up, so one
			// removed twice is processed once.
			if (this.queryStatus.removeOutputParameter(paramId)) {
				OlapParameter param = (OlapParameter) OlapDAOFactory.getOlapParameterDAO().load(paramId);
				if (param != null) {
					if (param.getDefaultType() == ParamExprType.MDX) {
						processRemoveParam(param.getDefaultValue());
					}
					if (param.getStandbyType() == ParamExprType.MDX) {
						// The standby value is stored as JSON; its "value" field holds the MDX to
						// clean up.
						JSONObject jobj = JSONObject.fromString(param.getStandbyValue());
						processRemoveParam(jobj.getString("value"));
					}
				}
				this.parameterPanel.removeParameter(paramId);
				olapModel.getPQuery().getParaMap().remove(paramId);
			}
		}
		/*历史报表有的筛选参数，在Dice的Tuple项，该单元Dice的项和Formual数量不等，则重新App和ParamMap*/
		if (placeExpressionsOnDice.getHierarchiesUsingMemberSet().size() != diceCount) {

			for (IParameter param : parameterPanel.getParams().values()) {
				if (param instanceof OlapParameter)
					placeExpressionsOnDice.resetParamType(this, (OlapParameter) param);
			}
			// 去掉重复的公式，避免Formual个数比Dice轴实际需要的Formual个数多
			Formula[] fs=olapModel.getPQuery().getFormulas();
			Set<String> fsNames= new HashSet<String>();
			// Every formula is removed and then the first one for each unique name is added back,
			// so duplicates go and order stays by first appearance.
			for (Formula f:fs ) {  
				olapModel.getPQuery().removeFormula(f.getUniqeName());
			}
			for (Formula f:fs ) {
				if (fsNames.add(f.getUniqeName())) {
					olapModel.getPQuery().addFormula(f);
				}
			}
			
			updateMemoFromQuaxs();
		}

		for (String exp : removeCustomMemberExpList)
			removeExpFromQuery(exp);

		for (String exp : removeNamedSetExpList)
			removeExpFromQuery(exp);

		// Only when rebuilding from the memento failed: for each saved axis that is missing from
		// the current state, or whose hierarchy count differs, its hierarchies are placed again
		// one by one.
		if (!success&&queryStatus.getQueryDefine()!=null) {
			
			OlapQueryDefine dbQueryDefine=queryStatus.getQueryDefine();
			OlapQueryDefine currentQueryDefine=getCurrentQueryState();
			if (dbQueryDefine.getAxisList()!=null) {
				for(int i=0;i<dbQueryDefine.getAxisList().size();i++)
				{
					OlapQueryAxisDefine axisDefine=dbQueryDefine.getAxisList().get(i);
					if(currentQueryDefine.getAxisList()==null){
						placeHierDefineOnAxis(i, axisDefine.getHierarchys());
					}else if (i>=currentQueryDefine.getAxisList().size()) {
						placeHierDefineOnAxis(i, axisDefine.getHierarchys());
					}else if (i<currentQueryDefine.getAxisList().size()) {
						OlapQueryAxisDefine currentAxisDefine=currentQueryDefine.getAxisList().get(i);
						if(currentAxisDefine.getHierarchys().size()!=axisDefine.getHierarchys().size()){
							placeHierDefineOnAxis(i, axisDefine.getHierarchys());
						}
					}
					
				}
			}
				
			// Hierarchies that placeHierDefineOnAxis failed to place are reported in a single
			// localized message, and the list is cleared so the next open starts empty.
			if(delHierList.size() > 0){
				StringBuffer sb = new StringBuffer();
				sb.append(StringUtil.getLanguageValue("BecauseofthechangeofCubestructurethesystemisautomaticallydeleted") + ": ");
				for(int i=0; i<delHierList.size(); i++){
					if(i != 0){
						sb.append(", ");
					}
					sb.append(delHierList.get(i));
				}
				sb.append(". " + StringUtil.getLanguageValue("Pleasereeditthereport"));
				errorList.add(sb.toString());
				delHierList.clear();
			}
		}
		
		// 载入关联的图形
		IChartService chartService = OlapQueryService.getInstance().getChartService();
		List<String> chartIds = chartService.getChartIdList(getId());
		// A null id list means no charts are linked; each chart gets a new client BO before it is
		// fetched.
		if (chartIds != null)
		{
			for (String chartId : chartIds)
			{
				String chartClientId = chartService.createChartBO(chartId);
				charts.add(chartService.getChartBO(chartClientId));
			}
		}
	}
	
	/**
	 * 打开olapquery，载入Cube、成员公式和命名集，但不调用init(cube)
	 */
	public void openWithoutInit(String id) {
		// 校验对CatalogTree的存取权限
		OlapMetadataService.getInstance().getCatalogTreeModule().assertAccessible(id, PurviewType.REF);

		//Load olapQuery.
		olapQuery = loadOlapQuery(id);
		if (olapQuery == null)
			throw new QuararixException(OlapErrorCode.OLAP_QUERY_NOT_EXISTS).setDetail(id);
		memo = loadMemoFromXml(olapQuery.getContent());
		queryStatus = loadQueryStatusFromXml(olapQuery);
		warningHelper.loadWarnings(id);


		if (!OlapMetadataService.getInstance().getCatalogTreeModule().isAccessible(olapQuery.getCubeId(), PurviewType.REF))
			throw new QuararixException(OlapErrorCode.OLAP_QUERY_NO_PURVIEW_VIEW_CUBE).setDetail(olapQuery.getCubeId());

		//Load cube.
		cube = loadCube(olapQuery);

		// 载入使用的Custom Member和NamedSet，目的是为了创建对应的成员公式，使之可以在拖拽中使用
		loadCustomMembers(id);
		loadNamedSets(id);
	
	}

	

	/**
	 * Hierarchies are placed one at a time so a single failing one does not stop the rest; a
	 * failure records its name and restores the quaxes from the memento.
	 */
	private void placeHierDefineOnAxis(int axis,List<HierarchyDefine> hierarchyDefines){
			for (HierarchyDefine hierarchy:hierarchyDefines) {
				String dimensionName=hierarchy.getDimensionName();
				String hierarchyName=hierarchy.getName();
				List<String> expList=new ArrayList<String>();
				for(Selection selection:hierarchy.getSelections()){
					expList.add(selection.getMdx());
				}
				String[] expArray=expList.toArray(new String[expList.size()]);
				try {
					placeMembersOnAxis(axis, dimensionName, hierarchyName, expArray);
				} catch (Exception e) {
					delHierList.add(hierarchyName);//加入删除无效维度的缓存记录
					updateQuaxsFromMemo();
				}
			}
	}


	private void removeExpFromQuery(String exp) {
		OlapQueryDefine queryDefine = getCurrentQueryState();
		List<OlapQueryAxisDefine> axisList = queryDefine.getAxisList();
		OlapQueryAxisDefine dice = queryDefine.getDice();
		if (axisList == null)
			axisList = new ArrayList<OlapQueryAxisDefine>();
		// With a dice present, the axis list is padded to two entries so the dice always sits at
		// index 2, which the loop below treats as the dice.
		if (dice != null) {
			while (axisList.size() < 2) {
				OlapQueryAxisDefine emptyAxisDefine = new OlapQueryAxisDefine();
				emptyAxisDefine.setHierarchys(new ArrayList<HierarchyDefine>());
				axisList.add(emptyAxisDefine);
			}
			axisList.add(dice);
		}

		// Removing members can change the query state while the same snapshot is still being
		// iterated; getCurrentQueryState supplies that snapshot.
		for (int i = 0; i < axisList.size(); i++) {
			List<HierarchyDefine> hierarchyDefines = axisList.get(i).getHierarchys();
			for (HierarchyDefine hierarchyDefine : hierarchyDefines) {
				for (Selection selection : hierarchyDefine.getSelections()) {
					if (selection.getMdx().equals(exp)) {
						if (i != 2)
							removeMembersFromAxis(i, hierarchyDefine.getDimensionName(), hierarchyDefine.getName(),
									new String[] { exp });
						else 
							removeMembersFromDice(new String[] { exp },false);
					}
				}
			}
		}
		
	}
	
	/**
	 * For each global named set whose alias changed, its selection MDX is renamed to the new
	 * bracketed alias and its axis is rebuilt. Only the first matching hierarchy is updated; a
	 * match on the dice (index 2) only renames the selection.
	 */
	private void updateUsedNamedSetDefine() {
		for (NamedSet usedNamedSet : getNamedSets()) {
			if (usedNamedSet.getType() == NamedSetType.LOCAL) {
				continue;
			}
			NamedSet globalNamedSet = getGlobalNamedSet(usedNamedSet.getId());
			if (globalNamedSet != null && !StringUtil.equals(globalNamedSet.getAlias(), usedNamedSet.getAlias())) {
				// Named sets are referenced in MDX as the bracketed alias, for example alias Top10
				// gives [Top10].
				String oldUniqueName = "[" + usedNamedSet.getAlias() + "]";
				String uniqueName = "[" + globalNamedSet.getAlias() + "]";
				boolean isUpdate = false;
				OlapQueryDefine queryDefine = getCurrentQueryState();
				List<OlapQueryAxisDefine> axisList = queryDefine.getAxisList();
				OlapQueryAxisDefine dice = queryDefine.getDice();
				if (axisList == null)
					axisList = new ArrayList<OlapQueryAxisDefine>();
				if (dice != null) {
					while (axisList.size() < 2) {
						OlapQueryAxisDefine emptyAxisDefine = new OlapQueryAxisDefine();
						emptyAxisDefine.setHierarchys(new ArrayList<HierarchyDefine>());
						axisList.add(emptyAxisDefine);
					}
				}
				for (int i = 0; i < axisList.size(); i++) {
					List<HierarchyDefine> hierarchyDefines = axisList.get(i).getHierarchys();
					for (HierarchyDefine hierarchyDefine : hierarchyDefines) {
						if (StringUtil.equals(hierarchyDefine.getName(), usedNamedSet.getHierarchyName())) {
							List<Selection> selections = hierarchyDefine.getSelections();
							for (Selection selection : selections) {
								if (StringUtil.equals(selection.getMdx(), oldUniqueName)) {
									selection.setMdx(uniqueName);
									break;
								}
							}
							if (i != 2) {
								removeMembersFromAxis(i, null, hierarchyDefine.getName(), new String[] { oldUniqueName });
								removeUsedNamedSet(usedNamedSet.getId());
								resetMembersOnAxis(i, hierarchyDefines);
							}
							isUpdate = true;
							break;
						}
					}
					if (isUpdate) {
						break;
					}
				}
			}
		}
		
	}
	
	public NamedSet getGlobalNamedSet(String id){
		for (NamedSet namedSet: globalNamedSets) {
			if (namedSet.getId().equals(id)) {
				return namedSet;
			}
		}
		return null;
	}

	/**
	 * Same as updateUsedNamedSetDefine, but matches on unique name. The new name is the parent
	 * name, or the hierarchy name when there is no parent, followed by .[name]; for example parent
	 * [Time].[2020] and name X give [Time].[2020].[X].
	 */
	private void updateUsedCustomMemberDefine() {
		for (CustomMember usedCustomMember : queryStatus.getUsedCustomMembers()) {
			if (usedCustomMember.getType() == CustomMemberType.LOCAL) {
				continue;
			}
			CustomMember globalCustomMember = getGlobalCustomMember(usedCustomMember.getId());
			if (globalCustomMember != null
					&& !StringUtil.equals(globalCustomMember.getUniqueName(), usedCustomMember.getUniqueName())) {
				String oldUniqueName = usedCustomMember.getUniqueName();
				String uniqueName;
				if (StringUtil.isNullOrEmpty(globalCustomMember.getParentName())) {
					uniqueName = globalCustomMember.getHierarchyName() + ".[" + globalCustomMember.getName() + "]";
				} else {
					uniqueName = globalCustomMember.getParentName() + ".[" + globalCustomMember.getName() + "]";
				}
				boolean isUpdate = false;
				OlapQueryDefine queryDefine = getCurrentQueryState();
				List<OlapQueryAxisDefine> axisList = queryDefine.getAxisList();
				OlapQueryAxisDefine dice = queryDefine.getDice();
				if (axisList == null)
					axisList = new ArrayList<OlapQueryAxisDefine>();
				if (dice != null) {
					while (axisList.size() < 2) {
						OlapQueryAxisDefine emptyAxisDefine = new OlapQueryAxisDefine();
						emptyAxisDefine.setHierarchys(new ArrayList<HierarchyDefine>());
						axisList.add(emptyAxisDefine);
					}
				}
				for (int i = 0; i < axisList.size(); i++) {
					List<HierarchyDefine> hierarchyDefines = axisList.get(i).getHierarchys();
					for (HierarchyDefine hierarchyDefine : hierarchyDefines) {
						if (StringUtil.equals(hierarchyDefine.getName(), usedCustomMember.getHierarchyName())) {
							List<Selection> selections = hierarchyDefine.getSelections();
							for (Selection selection : selections) {
								if (StringUtil.equals(selection.getMdx(), oldUniqueName)) {
									selection.setMdx(uniqueName);
									break;
								}
							}
							
							if (i != 2) {
								removeMembersFromAxis(i, null, hierarchyDefine.getName(), new String[] { oldUniqueName });
								removeUsedCustomMember(usedCustomMember.getId());
								resetMembersOnAxis(i, hierarchyDefines);
							}
							
							isUpdate = true;
							break;
						}
					}
					if (isUpdate) {
						break;
					}
				}
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<String> initUsedCustomMembers(QueryStatus queryStatus) {

		List<String> removeExpList = new ArrayList<String>();
		// Each used member takes its definition and alias from the metadata; a GLOBAL member
		// prefers an alias that was changed locally. A member missing from the metadata is
		// reported and queued for removal, but is still created from its stored definition.
		for (CustomMember usedCustomMember : queryStatus.getUsedCustomMembers()) {
			
			CustomMember customMember = getCustomMemberById(usedCustomMember.getId());
			if (customMember != null) {
				usedCustomMember.setComponentDefine(customMember.getComponentDefine());
				usedCustomMember.setAlias(customMember.getAlias());
				
				if (usedCustomMember.getType() == CustomMemberType.GLOBAL) {
					String alias = (String) getModifiedGlobalCustomMemberAliasMap().get(usedCustomMember);
					if (!StringUtil.isNullOrEmpty(alias)) {
						usedCustomMember.setAlias(alias);
					}
				}
				usedCustomMember.setMdxDefine(customMember.getMdxDefine());
			} else {
				errorList.add(OlapErrorCode.CUSTOMMEMBER_NOT_EXIST_AUTO_REMOVE + ":\n" + usedCustomMember.getAlias());
				removeExpList.add(usedCustomMember.getUniqueName());
			}

			try {
				createCustomMember(usedCustomMember);//有可能出现异常
			} catch (QuararixException e) {
				if(e.getErrorCode()==OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST
						|| e.getErrorCode()==OlapErrorCode.META_NAMEDSET_NOT_EXIST
						|| e.getErrorCode()==OlapErrorCode.META_PARAM_NOT_EXIST
						|| e.getErrorCode()==OlapErrorCode.META_USERPROPERTY_NOT_EXIST){
					errorList.add(OlapErrorCode.PARSE_MDX_ERROR + ":" +usedCustomMember.getAlias());
					errorList.add(e.getErrorCode().toString() + ":" +e.getDetail());
				}else{
					errorList.add(OlapErrorCode.PARSE_MDX_ERROR + ":" +usedCustomMember.getAlias());
					errorList.add(e.getErrorCode().toString() + ":" +e.getDetail());
				}
				// On failure the member is created again with the formula "null", so the
				// expressions that refer to it still parse; the member is then queued for removal.
				// This reads customMember, which is null when the metadata lookup above failed.
				createCustomMember(customMember.getHierarchyName(),customMember.getParentName(),customMember.getName(),"null",customMember.getAlias());//抛出异常则将错误的计算公式修正为空
				removeExpList.add(usedCustomMember.getUniqueName());
			}

		}
		return removeExpList;
	}


}
