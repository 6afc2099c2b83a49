package quararix.olap.query;
import com.tonbeller.jpivot.core.Extension;
import com.tonbeller.jpivot.core.ModelFactory;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.MemberProperty;
import com.tonbeller.jpivot.olap.mdxparse.Parameter;
import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.navi.SortRank;
import com.tonbeller.jpivot.olap.query.DrillExpandMemberExt;
import com.tonbeller.jpivot.olap.query.DrillReplaceExt;
import com.tonbeller.jpivot.olap.query.ExpBean;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QuaxBean;
import com.tonbeller.jpivot.olap.query.SortRankBase;
import com.tonbeller.jpivot.util.TreeNode;
import com.tonbeller.jpivot.xmla.XMLA_Dimension;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Memento;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_Position;
import com.tonbeller.jpivot.xmla.XMLA_Quax;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_QueryAdapter;
import com.tonbeller.jpivot.xmla.XMLA_SortRank;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.cache.CacheBuilderFactory;
import quararix.catalogtree.PurviewType;
import quararix.chart.IChartBO;
import quararix.chart.IChartService;
import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartDataField;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.freequery.config.ConfigService;
import quararix.freequery.expression.DateValue;
import quararix.freequery.expression.MemberSetValue;
import quararix.freequery.expression.MemberValue;
import quararix.freequery.expression.MultiValue;
import quararix.freequery.expression.NumValue;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.StrValue;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.DataFormatBO;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.util.ParamExprType;
import quararix.freequery.util.SysParams;
import quararix.macro.IMacroModule;
import quararix.macro.IMacroService;
import quararix.macro.ResourceType;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapDatasourceUtil;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.OlapQueryService;
import quararix.olap.expression.ExpressionBuilder;
import quararix.olap.expression.ExpressionUtil;
import quararix.olap.expression.ast.CustomMemberNode;
import quararix.olap.expression.ast.ExpressionNode;
import quararix.olap.expression.ast.FunctionNode;
import quararix.olap.expression.ast.NamedSetNode;
import quararix.olap.expression.ast.Node;
import quararix.olap.meta.ConnectionInfo;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CubeFormatter;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.DimensionHierarchy;
import quararix.olap.meta.Filter;
import quararix.olap.meta.FilterBO;
import quararix.olap.meta.GridFilter;
import quararix.olap.meta.GridFilterBO;
import quararix.olap.meta.HiddenSetting;
import quararix.olap.meta.HierarchyPurviewFilterBO;
import quararix.olap.meta.MemberFormatter;
import quararix.olap.meta.MemberPropertySetting;
import quararix.olap.meta.MemberSetting;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.OlapQuery;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.meta.TableDefine;
import quararix.olap.meta.Variable;
import quararix.olap.meta.WarningBO;
import quararix.olap.query.extend.AbstractFunction;
import quararix.olap.query.navi.ExchangeExpressionsOnAxes;
import quararix.olap.query.navi.ExpParser;
import quararix.olap.query.navi.OlapQuaxUtil;
import quararix.olap.query.navi.PlaceExpressionsOnAxes;
import quararix.olap.query.navi.PlaceExpressionsOnDice;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.Selection;
import quararix.olap.query.querydefine.SelectionType;
import quararix.olap.query.querydefine.SubtotalInfo;
import quararix.olap.util.AggregationType;
import quararix.olap.util.CustomMemberType;
import quararix.olap.util.FilterType;
import quararix.olap.util.NamedSetType;
import quararix.olap.util.OlapDataSourceType;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.util.CatalogElementType;
import quararix.util.CommonUtil;
import quararix.util.JSONUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

/**
 * OLAP查询BO对象
 *
 * IOlapQueryBO 接口实现类
 */
public class OlapQueryBO implements IOlapQueryBO {

	private static Logger log = Logger.getLogger(OlapQueryBO.class);

	// 初始化信息
	private Cube cube;
	/**
	 * The stored report this session edits; null until open, openWithoutInit, overwrite or
	 * setOlapQuery sets it, and save and saveAs return at once while it is null.
	 */
	private OlapQuery olapQuery = null;

	/**
	 * The jpivot model built by init; queries, navigation and formulas all go through it, so apart
	 * from the report-level getters and setters, methods need init to have run first.
	 */
	private XMLA_Model olapModel;
	
	// 警告管理
	private WarningHelper warningHelper = new WarningHelper();
	
	/**
	 * Result of the last execute that got as far as building one; getResult returns it, and chart
	 * data and grid headers are read from it.
	 */
	private Result result;// 当前结果
	/**
	 * MDX the model held when the last execute ended, written in execute's finally block even when
	 * the query failed; getMdx returns it and it is null before the first run.
	 */
	private String currentMdx;// 当前MDX
	
	// 查询定义类
	OlapQueryDefine queryDefine = new OlapQueryDefine();

	// 内存对象
	XMLA_Memento memo; // 内存备份

	// MDX编辑相关
	private List<IParameter> tempParams = new ArrayList<IParameter>(); // 传输多维参数

	// 报表生成相关
	private com.tonbeller.jpivot.olap.model.Axis[] axes = null;
	public static final String ELEMENT_OLAPREPORT= "olapreport";
	
	/**
	 * Parameter values by name written by setParameterValue next to queryStatus;
	 * setParameterValues declares a local map with the same name and does not read this one.
	 */
	private Map<String, String> paramsValue = new HashMap<String, String>();
	
	// 自定义成员相关
	private List<CustomMember> customMembers = new ArrayList<CustomMember>();
	// 全局自定义成员
	private List<CustomMember> globalCustomMembers = new ArrayList<CustomMember>();
	
	/**
	 * Report-level state (filters, subtotals, functions, used custom members and named sets,
	 * output parameters, paging, hidden settings, layout); open and openWithoutInit replace this
	 * default instance with one parsed from the saved define XML.
	 */
	private QueryStatus queryStatus = new QueryStatus(this);
	// 命名集
	private List<NamedSet> namedSets = new ArrayList<NamedSet>();
	/**
	 * Cube-wide named sets, loaded by init and reloadGlobalNamedSet from the metadata service;
	 * lookups by id and name search these before the report-local namedSets.
	 */
	private List<NamedSet> globalNamedSets = new ArrayList<NamedSet>();
	
	/**
	 * Panel with the live parameters and their values; execute, setParameterValues and the
	 * parameter helpers use it directly, so it must be set before they run, while init only
	 * consults it when it is non-null.
	 */
	private IParameterPanel parameterPanel;
	/**
	 * 查询步骤状态列表
	 */
	private List<QueryStepStatus> queryStepStatusList = new ArrayList<QueryStepStatus>();

	/**
	 * Messages collected while opening a report or building formulas, such as missing custom
	 * members, unresolved parameters and hierarchies dropped after a cube change; callers read it
	 * and clear it with clearErrorList.
	 */
	private List<String> errorList = new ArrayList<String>();

	/**
	 * 记录报表使用的汇总信息列表
	 */
	private List<SubtotalInfo> useSubTotalInfoList = new ArrayList<SubtotalInfo>();
	
	
	/**
	 * 记录报表使用到的格式化成员公式函数
	 */
	private List<AbstractFunction> useFunctionList = new ArrayList<AbstractFunction>();
	

	/**
	 * 当前允许保存的步骤数
	 */
	private int stepAllowCount = 5;
	
	/**
	 * 当前查询步骤下标
	 */
	private int currentStep = 0;
	
	/**
	 * Hierarchy names that could not be restored; updateQuaxsFromMemo and placeHierDefineOnAxis
	 * add to it, and open turns the entries into one localised message in errorList and then
	 * empties it.
	 */
	private List<String> delHierList = new ArrayList<String>();


	/**
	 * Clone of the parsed query taken at the end of each execute; getExecutedMdx renders it, and
	 * it stays null until the first execute.
	 */
	private ParsedQuery parsedQuery = null;
	
	// 客户端唯一标识
	private String clientId = null;
	
	/**
	 * Charts attached to this report; removeChart moves an entry to deletedCharts so that the next
	 * save, update or overwrite deletes it from storage and then empties that list.
	 */
	private List<IChartBO> charts =  new ArrayList<IChartBO>();
	private List<IChartBO> deletedCharts =  new ArrayList<IChartBO>();
	private JSONObject pageTheme = new JSONObject();
	/**
	 * Suffix of the session attribute key pageTheme_<pageId> that getPageTheme reads; setPageId
	 * sets it.
	 */
	private String pageId = null;

	@Override
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public IParameterPanel getParameterPanel() {
		return parameterPanel;
	}

	public void setParameterPanel(IParameterPanel parameterPanel) {
		this.parameterPanel = parameterPanel;
	}

	/**
	 * Builds the model: loads config.xml beside XMLA_Model through ModelFactory, adds the three
	 * navigation extensions, points it at the cube's data source with a bare select over the cube,
	 * and initialises it. Then stored member aliases are applied, paging synced, global custom
	 * members and named sets cached, and, for OlapDataSourceType.SAP with a parameter panel,
	 * parameters bound to cube variables created. Any failure is wrapped: CONNECTION_FAIL with the
	 * cube id as detail when a ConnectException is anywhere in the cause chain, otherwise
	 * OLAP_QUERY_INIT_ERROR.
	 */
	public void init(Cube cube) throws QuararixException {
		try {
			// load MDX model
			this.cube = cube;

			// The configuration resource is resolved relative to the XMLA_Model class, so
			// config.xml must be on the classpath in that class's package.
			URL configURL = XMLA_Model.class.getResource("config.xml");
		    // get the model through ModelFactory
		    this.olapModel = (XMLA_Model) (Object) ModelFactory.instance(configURL);
		    // add extension to OLAP tree control
            olapModel.addExtension(new PlaceExpressionsOnAxes());
            // The placement methods fetch these extensions by name (expressionsOnAxes,
            // expressionsOnDice, exchangeExpressionsOnAxes) and cast the result to these classes.
            olapModel.addExtension(new PlaceExpressionsOnDice());
            olapModel.addExtension(new ExchangeExpressionsOnAxes());

            // URL, user, password, catalog and XMLA data source name all come from one
            // ConnectionInfo derived from the cube's data source.
            ConnectionInfo connInfo = OlapDatasourceUtil.toConnectionInfo(cube.getDataSource());
			this.olapModel.setUri(connInfo.getUrl());
			this.olapModel.setUser(connInfo.getUserName());
			this.olapModel.setPassword(connInfo.getPassword());
			this.olapModel.setCatalog(connInfo.getCatalog());
			this.olapModel.setDataSource(connInfo.getXmlDataSource());
			
			// A select with no axes over the cube is the starting query; axes are added later by
			// quaxes, setMdx or a restored memo.
			olapModel.setMdxQuery("select from [" + cube.getName() + "]");
			// dataSourceId parameter
			this.olapModel.setDsId(cube.getDataSource().getId());
			this.olapModel.setDsType(cube.getDataSource().getType().toString());
			this.olapModel.setLocale(OlapMetadataService.getInstance()
					.getLocale());

			// init the model
		    olapModel.initialize();
			
		    // Stored member settings rename members: each unique name is first fetched from the
		    // server so the model can look it up, then the caption is set to the stored alias. A
		    // member that no longer exists makes the lookup or the cast fail, and that setting is
		    // skipped so the rest still apply.
		    List<MemberSetting> memberSettings = OlapMetadataService.getInstance().getMemberSettingByCubeId(cube.getId());
		    for (MemberSetting memberSetting : memberSettings) {
		    	try {
		    		String uniqueName = memberSetting.getName();
			    	String caption = memberSetting.getAlias();
		    		olapModel.retrieveMember(uniqueName);
		    		XMLA_Member member = (XMLA_Member)olapModel.lookupMemberByUName(uniqueName);
		    		member.setCaption(caption);
		    	} 
		    	catch (Exception e) {
		    		// 成员无法取到时忽略
		    	}
		    }

			// Copies queryStatus paging into the model; open loads the saved queryStatus before
			// calling init, so a reopened report gets its saved paging here.
			synPagingParam();
			
			// Global custom members and named sets are cached now; getCustomMemberById,
			// getNamedSetById and the name lookups consult these before the report's local lists.
			loadGlobalCustomMember();
			
			loadGlobalNamedSet();
			
			// Cube variables bound to a parameter id get that parameter created at start-up: ids
			// starting with APPARAM. become OLAP parameters, any other id goes through the OLTP
			// path with the variable's optional flag.
			if(getParameterPanel()!=null&&getCube().getDataSource().getType()==OlapDataSourceType.SAP){
				List<Variable> variableList = OlapDAOFactory.getVariableDAO().getVariableByCubeId(getCube().getId());
				for (Variable v : variableList) {
					String paramId = v.getParamId();
					if (!StringUtil.isNullOrEmpty(paramId)) {
						if (paramId.startsWith("APPARAM.")) {
							this.createOlapParameterInner(paramId);
						}
						else {
							this.createOltpParameterInner(paramId, Boolean.valueOf(v.isOptional()));
						}
					}
				}
			}
		} catch (Exception e) {
			// The whole cause chain is walked, not just the first cause, so a ConnectException
			// nested at any depth is reported as a connection failure.
			boolean isConnectException = false;
			Throwable t = e.getCause();
			while (t != null) {
				if (t instanceof ConnectException) {
					isConnectException = true;
				}
				t = t.getCause();
			}
			if (isConnectException) {
				QuararixException se = new QuararixException(
						OlapErrorCode.CONNECTION_FAIL, e);
				if (cube != null) {
					se.setDetail(cube.getId());
				}
				throw se;
			} else {
				throw new QuararixException(OlapErrorCode.OLAP_QUERY_INIT_ERROR, e);
			}
		}
	}

	/**
	 * 根据MemberFormatter的solveOrder排序，无法解析的排在最后
	 */
	private Comparator memberFormatterComparator = new Comparator<MemberFormatter>() {
		// Solve orders are compared as integers; a null or non-numeric value stays
		// Integer.MAX_VALUE and so sorts last.
		@Override
		public int compare(MemberFormatter obj1, MemberFormatter obj2) {
			int solveOrder1 = Integer.MAX_VALUE;
			int solveOrder2 = Integer.MAX_VALUE;
			try {
				solveOrder1 = Integer.parseInt(obj1.getSolveOrder());
			} catch (Exception e) {

			}
			try {
				solveOrder2 = Integer.parseInt(obj2.getSolveOrder());
			} catch (Exception e) {

			}
			// Example: solve orders "3" and "1" give 2, so "1" sorts first; "abc" against "1"
			// gives MAX_VALUE - 1, so "abc" sorts after it.
			return solveOrder1 - solveOrder2;
		}

	};

	
	/**
	 * OLTP parameters are carried by this report object and the business view below;
	 * createOltpParameterInner closes and replaces both each time it rebuilds them.
	 */
	private SimpleReportBO reportBO;
	private BusinessViewBO viewBO;

    /**
     * Runs the current query and returns its Result. It places temporary subtotal and function
     * members, rewrites each axis root to a filtered expression (hierarchy purview filters,
     * enabled report filters), adds temporary dice members for purview filters whose hierarchy is
     * on no axis, sets NON EMPTY flags, applies grid filters to the row axis and resolves
     * parameter values. After fetching, hidden cells are removed, cube and custom formats applied
     * and warning macros fired. The finally block undoes every temporary change, so the model's
     * definition is the same after each call whether it succeeded or failed.
     */
    public Result execute() throws QuararixException {
        // A limit of Integer.MAX_VALUE means the user has no row limit; any other value is checked
        // against startIndex plus the returned rows after the query.
        int queryMaxRow = OlapMetadataService.getInstance().getUserManagerModule().getCurrentUserQueryMaxRow();
        int startIndex = 0;
        if (isPaging()) {
            startIndex = getStartIndex();
        }
        // Unfiltered root expressions keyed by their tree root, so finally can put each root's
        // original reference back after filters replaced it.
        Map<TreeNode, Exp> treeExpMap = new HashMap<TreeNode, Exp>();
        Exp gridOldExp = null;
        // Copy of the grid filters taken before placeSubtotalInfosOnAxis runs, because placing
        // members can reach placeMembersOnAxis, which clears grid filters for axis 0; the copy is
        // put back right after and again in finally.
        List<GridFilter> gridFilter = new ArrayList<GridFilter>(getGridFilters());
        // Set to the original slicer only when purview filters rebuilt it, so finally knows to
        // restore it.
        FunCall slicerFunCall = null;
        try {
            placeSubtotalInfosOnAxis();
            getGridFilters().clear();
            getGridFilters().addAll(gridFilter);
            // The per-axis hierarchize and distinct flags from queryStatus go to the first two
            // quaxes, and any filter expression left on their roots is cleared so genExp starts
            // from the plain axis.
            if (olapModel.getQueryAdapter().getQuaxes().length >= 1) {
                Quax quax = olapModel.getQueryAdapter().getQuaxes()[0];
                quax.setUsedHierarchize(isAxis0UsedHierarchize());
                quax.setUsedDistinct(isAxis0UsedDistinct());
                if (quax.getPosTreeRoot() != null)
                    quax.getPosTreeRoot().setReference(null);
            }
            if (olapModel.getQueryAdapter().getQuaxes().length >= 2) {
                Quax quax = olapModel.getQueryAdapter().getQuaxes()[1];
                quax.setUsedHierarchize(isAxis1UsedHierarchize());
                quax.setUsedDistinct(isAxis1UsedDistinct());
                if (quax.getPosTreeRoot() != null)
                    quax.getPosTreeRoot().setReference(null);
            }

            // Purview filters come from the cube and report filters from this report's enabled
            // filters grouped by hierarchy; the whole filter block runs only when at least one of
            // them exists.
            Map<String, HierarchyPurviewFilterBO> purviewFilterMap = HierarchyPurviewFilterBO.getFiltersByCubeId(cube.getId());
            Map<String, List<Filter>> reportFilterMap = getReportFilterMap();
            if (purviewFilterMap != null || reportFilterMap.size() != 0) {
                // The purview map is copied because entries are removed as hierarchies are handled
                // on the axes and the slicer; what remains is for hierarchies found nowhere else
                // and becomes dice members.
                if (purviewFilterMap != null)
                    purviewFilterMap = new HashMap<String, HierarchyPurviewFilterBO>(purviewFilterMap);

                // If any quax has no hierarchies yet, the cleanup of old dice members and the
                // creation of new ones are both skipped.
                boolean quaxHiersNull = false;
                int len = olapModel.getQueryAdapter().getQuaxes().length;
                for (int quaxIndex = 0; quaxIndex < len; quaxIndex++) {
                    Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
                    com.tonbeller.jpivot.olap.model.Hierarchy[] hiers = quax.getHiers();
                    if (hiers == null) {
                        quaxHiersNull = true;
                        break;
                    }
                }

                // 清除上次执行遗留的dice筛选成员
                if (!quaxHiersNull) {
                    // Temporary dice members left by an earlier run are found by their caption
                    // prefix and removed from the formulas, the dice and the model before new ones
                    // are made.
                    for (Formula formula : olapModel.getPQuery().getFormulas()) {
                        if (formula.getLastName().startsWith("_QUARARIX_FilterDice_Member_")) {
                            olapModel.getPQuery().removeFormula(formula.getUniqeName());
                            removeMembersFromDice(new String[]{formula.getUniqeName()}, true);
                            XMLA_Member mem = (XMLA_Member) olapModel.lookupMemberByUName(formula.getUniqeName());
                            olapModel.removeMember(mem);
                        }
                    }
                }

                int len1 = olapModel.getQueryAdapter().getQuaxes().length;
                for (int quaxIndex = 0; quaxIndex < len1; quaxIndex++) {
                    Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
                    com.tonbeller.jpivot.olap.model.Hierarchy[] hiers = quax.getHiers();
                    if (hiers != null) {
                        TreeNode root = quax.getPosTreeRoot();
                        // 当前要进行sort的axis，该轴不做hierarchize。
                        int iQuaxToSort = -1;
                        // iQuaxToSort stays -1 when there is no sortRank extension, and then every
                        // quax that needs hierarchize gets it.
                        Extension sortExt = olapModel.getExtension("sortRank");
                        SortRankBase sortMan = (sortExt == null) ? null : (SortRankBase) sortExt;
                        if (sortMan != null)
                            iQuaxToSort = sortMan.activeQuaxToSort();
                        boolean doHierarchize = false;
                        if (quax.isHierarchizeNeeded()) {
                            if (quaxIndex != iQuaxToSort)
                                doHierarchize = true;
                        }
                        // The plain root expression is cloned and stored before any filter wraps
                        // it; members, hierarchies, dimensions and levels inside are shared, not
                        // copied (see cloneExp).
                        Exp rootExp = (Exp) quax.genExp(doHierarchize);
                        Exp oldRootExp = cloneExp(rootExp);
                        treeExpMap.put(root, oldRootExp);
                        // Each hierarchy with a filter starts from a fresh genExp of the whole
                        // axis, applies the purview filter and then each report filter in order,
                        // and sets the result as the axis root's reference.
                        for (int i = 0; i < hiers.length; i++) {
                            XMLA_Hierarchy xmlaHier = (XMLA_Hierarchy) hiers[i];
                            HierarchyPurviewFilterBO purviewFilter = null;
                            if (purviewFilterMap != null)
                                purviewFilter = purviewFilterMap.remove(xmlaHier.getUniqueName());
                            List<Filter> reportFilterList = reportFilterMap.get(xmlaHier.getUniqueName());
                            if (purviewFilter == null && reportFilterList == null) continue;
                            Exp exp = (Exp) quax.genExp(doHierarchize);
                            cloneExp(exp);
                            Exp filterExp = exp;
                            if (purviewFilter != null)
                                filterExp = purviewFilter.filterExpr(olapModel, filterExp);
                            if (reportFilterList != null) {
                                for (Filter reportFilter : reportFilterList) {
                                    // A FilterBO per report filter gets the current subtotals,
                                    // functions and compress flags; walkTreeForParams then
                                    // registers any parameters in the filtered expression for this
                                    // axis.
                                    FilterBO filterBO = new FilterBO(reportFilter);
                                    filterBO.setSubtotalInfos(queryStatus.getSubtotalInfos());
                                    filterBO.setFunctionList(queryStatus.getFunctionList());
                                    filterBO.setCompressColumn(isCompressColumn());
                                    filterBO.setCompressRow(isCompressRow());
                                    filterExp = filterBO.filterExpr(olapModel, filterExp);
                                    olapModel.getPQuery().walkTreeForParams(filterExp, quaxIndex);
                                }
                            }
                            root.setReference(filterExp);
                        }
                    }
                }
                // Slicer pass, run only when purview filters remain. A member argument keeps its
                // place, and the first formula on its hierarchy, when it is a sum, has each
                // argument wrapped in the filter. A function argument whose filter has a dice
                // expression is replaced by a new temporary member that sums the filtered set.
                if (purviewFilterMap != null && olapModel.getPQuery().getSlicer() != null) {
                    FunCall call = (FunCall) olapModel.getPQuery().getSlicer();
                    List<Exp> newExps = new ArrayList<Exp>();
                    boolean rebuild = false;
                    for (Exp arg : call.getArgs()) {
                        if (arg instanceof XMLA_Member) {
                            XMLA_Hierarchy hier = (XMLA_Hierarchy) ((XMLA_Member) arg).getHierarchy();
                            String hierName = hier.getUniqueName();
                            HierarchyPurviewFilterBO filterBO = purviewFilterMap.remove(hier.getUniqueName());
                            if (filterBO != null) {
                                filterBO.setCube(cube);
                                if (filterBO.getDiceExpr(olapModel) != null) {
                                    // Only the first formula on the member's hierarchy is
                                    // considered; the loop stops after it whether or not it was a
                                    // sum.
                                    for (Formula formula : olapModel.getPQuery().getFormulas()) {
                                        if (formula.getHierarchy() != null && StringUtil.equals(formula.getHierarchy().getUniqueName(), hierName)) {
                                            Exp exp = formula.getExp();
                                            if (exp instanceof FunCall) {
                                                FunCall f = (FunCall) exp;
                                                if (f.isCallTo("sum")) {
                                                    List<Exp> argExps = new ArrayList<Exp>();
                                                    for (Exp argExp : f.getArgs())
                                                        argExps.add(filterBO.filterExpr(olapModel, argExp));
                                                    FunCall newFunc = new FunCall("sum", argExps.toArray(new Exp[argExps.size()]), 0);
                                                    formula.setExp(newFunc);
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            newExps.add(arg);
                        } else if (arg instanceof FunCall) {
                            FunCall argCall = (FunCall) arg;
                            String hierName = argCall.getHierarchy().getUniqueName();
                            HierarchyPurviewFilterBO filterBO = purviewFilterMap.remove(argCall.getHierarchy().getUniqueName());
                            if (filterBO != null) {
                                filterBO.setCube(cube);
                                if (filterBO.getDiceExpr(olapModel) != null) {
                                    rebuild = true;
                                    // A UUID keeps the temporary member name unique, and the fixed
                                    // prefix lets it be found and removed later; for example,
                                    // hierarchy [Time] gives
                                    // [Time].[_QUARARIX_FilterDice_Member_<uuid>].
                                    String memberCaption = "_QUARARIX_FilterDice_Member_" + UUIDGenerator.generate();
                                    String memberName = hierName + ".[" + memberCaption + "]";
                                    // The argument is wrapped in braces, filtered, then summed, so
                                    // the new member's value is the total over the permitted part
                                    // of the original set.
                                    Exp f = new FunCall("{}", new Exp[]{argCall}, 5);
                                    f = filterBO.filterExpr(olapModel, f);
                                    f = new FunCall("sum", new Exp[]{f}, 0);
                                    // The formula is added before createXMLA_Member because that
                                    // method throws when the unique name is not among the
                                    // formulas.
                                    olapModel.getPQuery().addFormula(new String[]{hierName, memberCaption}, f, new MemberProperty[0]);
                                    XMLA_Member filterMember = createXMLA_Member(hierName, null, memberName, memberCaption);
                                    newExps.add(filterMember);
                                }
                            } else {
                                newExps.add(argCall);
                            }
                        }
                    }
                    // The slicer is swapped only if at least one temporary member was made;
                    // slicerFunCall keeps the original for finally.
                    if (rebuild) {
                        slicerFunCall = call;
                        FunCall f = new FunCall("()", newExps.toArray(new Exp[newExps.size()]), 6);
                        olapModel.getPQuery().setSlicer(f);
                    }
                }

                // Purview filters still left belong to hierarchies on no axis and not in the
                // slicer; each with a dice expression gets a summed temporary member placed on the
                // dice without a memo round trip (flag false).
                if (!quaxHiersNull && purviewFilterMap != null) {
                    // 先保存参数，添加dice筛选成员后再放回
                    Map<String, Parameter> map = new HashMap<String, Parameter>(olapModel.getPQuery().getParaMap());
                    Map<String, IParameter> paramMap = new HashMap<String, IParameter>(parameterPanel.getParams());
                    for (Map.Entry<String, HierarchyPurviewFilterBO> entry : purviewFilterMap.entrySet()) {
                        HierarchyPurviewFilterBO hpfBo = entry.getValue();
                        hpfBo.setCube(cube);
                        Exp exp = hpfBo.getDiceExpr(olapModel);
                        if (exp == null) continue;
                        String hierName = entry.getKey();
                        String memberCaption = "_QUARARIX_FilterDice_Member_" + UUIDGenerator.generate();
                        String memberName = hierName + ".[" + memberCaption + "]";
                        olapModel.getPQuery().addFormula(new String[]{hierName, memberCaption}, exp, new MemberProperty[0]);
                        createXMLA_Member(hierName, null, memberName, memberCaption);
                        placeMembersOnDiceStub(null, hierName, new String[]{memberName}, false, true);
                    }

                    parameterPanel.getParams().putAll(paramMap);
                    olapModel.getPQuery().getParaMap().putAll(map);

                    // Output parameters of queryStatus with the same id get the saved value,
                    // display value and display flag back from the copied panel parameters.
                    for (IParameter p : paramMap.values()) {
                        for (IParameter op : queryStatus.getOutputParameters()) {
                            if (op.getId().equals(p.getId())) {
                                op.setValue(p.getValue(), p.getDisplayValue());
                                if (op instanceof ReportParameterBO) {
                                    ((ReportParameterBO) op).setDisplay(((ReportParameterBO) p).isDisplay());
                                } else if (op instanceof OutputOlapParameter) {
                                    ((OutputOlapParameter) op).setDisplay(((OutputOlapParameter) p).isDisplay());
                                }
                            }
                        }
                    }
                }
            }

            // NON EMPTY flags are set on the axes by name on every run from queryStatus; the rows
            // axis also gets the extended flag.
            for (QueryAxis axis : olapModel.getPQuery().getAxes()) {
                if (axis.getName().equalsIgnoreCase("columns")) {
                    axis.setNonEmpty(isCompressColumn());
                } else if (axis.getName().equalsIgnoreCase("rows")) {
                    axis.setNonEmptyEx(queryStatus.isCompressRowEx());
                    axis.setNonEmpty(queryStatus.isCompressRow());
                }
            }

            //GridFilter
            if (getGridFilters().size() > 0) {
                int quaxesLength = olapModel.getQueryAdapter().getQuaxes().length;
                // Grid filters apply only with exactly two quaxes, and only to the row quax.
                if (quaxesLength == 2) {
                    {
                        Quax rowQuax = olapModel.getQueryAdapter().getQuaxes()[1];
                        com.tonbeller.jpivot.olap.model.Hierarchy[] hiers = rowQuax.getHiers();
                        if (hiers != null) {
                            TreeNode root = rowQuax.getPosTreeRoot();
                            // 当前要进行sort的axis，该轴不做hierarchize。
                            int iQuaxToSort = -1;
                            Extension sortExt = olapModel.getExtension("sortRank");
                            SortRankBase sortMan = (sortExt == null) ? null : (SortRankBase) sortExt;
                            if (sortMan != null)
                                iQuaxToSort = sortMan.activeQuaxToSort();
                            boolean doHierarchize = false;
                            if (rowQuax.isHierarchizeNeeded()) {
                                if (iQuaxToSort != 1)
                                    doHierarchize = true;
                            }
                            rowQuax.genExp(doHierarchize);
                            Exp rootExp = (Exp) rowQuax.genExp(doHierarchize);
                            // The unfiltered row expression is kept in gridOldExp, and finally
                            // puts it back on the row root.
                            gridOldExp = cloneExp(rootExp);
                            Exp filterExp = new GridFilterBO(getGridFilters()).filterExpr(this, olapModel, rootExp);
                            root.setReference(filterExp);
                        }
                    }
                }
            }


            // Parameter values are resolved after all filters are in place, so parameters that
            // filter expressions registered through walkTreeForParams get values too.
            setParameterValues();

            // For OlapDataSourceType.SAP, each cube variable gets its default value, replaced by
            // the first value of its bound parameter when that value is non-empty; the map goes to
            // the model before the query runs.
            if (getCube().getDataSource().getType() == OlapDataSourceType.SAP) {
                Map<String, String> variableMap = new HashMap<String, String>();
                List<Variable> variableList = OlapDAOFactory.getVariableDAO().getVariableByCubeId(getCube().getId());
                for (Variable v : variableList) {
                    String key = v.getName();
                    String defaultValue = v.getDefaultValue();
                    variableMap.put(key, defaultValue);
                    if (!StringUtil.isNullOrEmpty(v.getParamId())) {
                        String paramId = v.getParamId();
                        String[] paramValue = getParameterPanel().getParameterValue(paramId);
                        if (paramValue != null && !StringUtil.isNullOrEmpty(paramValue[0])) {
                            variableMap.put(key, paramValue[0]);
                        }
                    }
                }
                olapModel.setVariable(variableMap);
            }

            // getResult sends the query; axes keeps the jpivot axes for sort and sortByHierarchy,
            // which do nothing while it holds fewer than two.
            com.tonbeller.jpivot.olap.model.Result jpivotResult = olapModel.getResult();
            axes = jpivotResult.getAxes();
            Result result = new Result(jpivotResult);
            // Example: with a limit of 1000, startIndex 900 and 150 rows returned, 1050 exceeds
            // the limit and the call fails with the localised message followed by 1000.
            if (queryMaxRow != Integer.MAX_VALUE && (startIndex + result.getRowCount()) > queryMaxRow) {
                throw new QuararixException(OlapErrorCode.OLAP_QUERY_EXCEED_QUERY_MAX_ROW).setDetail(StringUtil.getLanguageValue("Currentusercanquerythemaximumnumberofrows") + String.valueOf(queryMaxRow));
            }
            // Hidden settings remove cells and positions from the wrapped result only; the query
            // itself is unchanged.
            hiddenCells(result);

            // Cube formatters are sorted by solve order, unparseable last; the cube formatter's
            // hierarchy string is split on dots and its fourth part is passed as the hierarchy
            // name, so it needs at least four parts.
            CubeFormatter formatter = OlapDAOFactory.getCubeFormatterDAO().getCubeFormatterByCubeId(cube.getId());
            List<MemberFormatter> formatters = (formatter == null ? new ArrayList<MemberFormatter>() : formatter.getMemberFormatters());
            Collections.sort(formatters, memberFormatterComparator);

            if (formatter != null) {
                List<String> hierarchyPart = StringUtil.split(formatter.getHierarchy(), ".");
                formattingResult(result, formatters, hierarchyPart.get(3));
            }
            //用户自定义格式化
            List<MemberFormatter> usedCustomMemberFormatters = getUsedCustomMemberFormatters();
            if (usedCustomMemberFormatters.size() > 0)
                formattingResult(result, usedCustomMemberFormatters, null);

            // Enabled warnings and this client's enabled onWarning macros are fired together with
            // the result; result is stored before firing, so the macros can reach it through this
            // object.
            IMacroService macroService = OlapQueryService.getInstance().getMacroService();
            List<String[]> scripts = new ArrayList<String[]>();
            for (WarningBO warn : getWarnings()) {
                if (!warn.isDisable())
                    scripts.add(new String[]{warn.getName(), warn.toScript()});
            }
            List<? extends IMacroModule> macroList = macroService.getMacroModules(clientId, "", "olapQuery", "onWarning");
            for (IMacroModule module : macroList)
                if (!module.isDisabled())
                    scripts.add(new String[]{module.getName(), module.getScript()});
            this.result = result;
            macroService.fire(this, ResourceType.olapQuery.name(), "onWarning", new Object[]{result}, scripts, false);
            return result;
        } catch (OlapException e) {
            throw newQuararixException(OlapErrorCode.OLAP_QUERY_EXECUTE_ERROR, e);
        } finally {
            // finally always records the MDX and a clone of the parsed query, so getMdx and
            // getExecutedMdx reflect the last attempt even when it failed.
            currentMdx = olapModel.getCurrentMdx();
            parsedQuery = (ParsedQuery) olapModel.getPQuery().clone();
            Map<String, IParameter> paramMap = new HashMap<String, IParameter>(parameterPanel.getParams());
            // Temporary dice members are identified only by the "_QUARARIX_FilterDice_Member_"
            // caption prefix; each one is removed from the formulas, from the dice and from the
            // model's member lookup, and skipping any of the three leaves a stale member behind.
            for (Formula formula : olapModel.getPQuery().getFormulas()) {
                if (formula.getLastName().startsWith("_QUARARIX_FilterDice_Member_")) {
                    olapModel.getPQuery().removeFormula(formula.getUniqeName());
                    removeMembersFromDice(new String[]{formula.getUniqeName()}, true);
                    XMLA_Member mem = (XMLA_Member) olapModel.lookupMemberByUName(formula.getUniqeName());
                    olapModel.removeMember(mem);
                }
            }
            // Restores the slicer that purview filtering replaced.
            if (slicerFunCall != null)
                olapModel.getPQuery().setSlicer(slicerFunCall);
            parameterPanel.getParams().putAll(paramMap);

            if (gridOldExp != null) {
                Quax rowQuax = olapModel.getQueryAdapter().getQuaxes()[1];
                rowQuax.getPosTreeRoot().setReference(gridOldExp);
            }
            // Each axis root gets back the unfiltered expression saved before filtering.
            Iterator<TreeNode> it = treeExpMap.keySet().iterator();
            while (it.hasNext()) {
                TreeNode root = it.next();
                Exp exp = treeExpMap.get(root);
                root.setReference(exp);
            }

            // Temporary subtotal and function members are taken off the axes only after the roots
            // are restored.
            removeSubtotalInfosFromAxis();

            for (IParameter p : paramMap.values()) {
                for (IParameter op : queryStatus.getOutputParameters()) {
                    if (op.getId().equals(p.getId())) {
                        op.setValue(p.getValue(), p.getDisplayValue());
                        if (op instanceof ReportParameterBO) {
                            ((ReportParameterBO) op).setDisplay(((ReportParameterBO) p).isDisplay());
                        } else if (op instanceof OutputOlapParameter) {
                            ((OutputOlapParameter) op).setDisplay(((OutputOlapParameter) p).isDisplay());
                        }
                    }
                }
            }
            getGridFilters().clear();
            getGridFilters().addAll(gridFilter);
            // The model's result is cleared so the next getResult sends the query again.
            olapModel.clearResult();
        }
    }

    /**
     * Applies every hidden setting of queryStatus to the result, one after another.
     */
    private void hiddenCells(Result result) {
        for (HiddenSetting hiddenSetting : queryStatus.getHiddenSettings()) {
            hiddenCellsByHiddenSetting(result, hiddenSetting);
        }
    }

    /**
     * For one hidden setting, removes each cell whose row or column position matches the setting's
     * member path, then the matching positions themselves. Axis "ROW" selects the row side (axis
     * index 1); any other value selects the column side (index 0). Removal goes through the
     * iterators of the lists the result returns.
     */
    private void hiddenCellsByHiddenSetting(Result result, HiddenSetting hiddenSetting) {
        //对每个cell进行判断
        List<ICell> cells = result.getCells();
        for (Iterator<ICell> it = cells.iterator(); it.hasNext(); ) {
            ICell cell = it.next();
            IPosition position = null;
            if (StringUtil.equals(hiddenSetting.getAxis(), "ROW")) {
                position = cell.getRowsPosition();
            } else {
                position = cell.getColumnsPosition();
            }
            if (position != null &&
                    compareMemberForHidden(position.getMembers(), hiddenSetting.getMemberPath())) {
                it.remove();
            }
        }
        //对每个position进行判断
        List<IPosition> positions = new ArrayList<IPosition>();
        // When the requested axis is missing the position list stays empty and no positions are
        // removed.
        if (StringUtil.equals(hiddenSetting.getAxis(), "ROW")) {
            if (result.getAxes().length > 1)
                positions = result.getAxes()[1].getPositions();
        } else {
            if (result.getAxes().length > 0)
                positions = result.getAxes()[0].getPositions();
        }
        for (Iterator<IPosition> it = positions.iterator(); it.hasNext(); ) {
            IPosition position = it.next();
            if (compareMemberForHidden(position.getMembers(), hiddenSetting.getMemberPath())) {
                it.remove();
            }
        }
    }

    /**
     * 判断成员组的唯一名是否与给定的成员路径逐一相同
     */
    private boolean compareMemberForHidden(IMember[] memebrs, List<String> memberNames) {
        // A path matches only when lengths are equal and each unique name matches at the same
        // index; e.g. [A].[x], [B].[y] matches only a two-member position holding those names in
        // that order.
        if (memebrs.length == memberNames.size()) {
            for (int i = 0; i < memebrs.length; i++) {
                if (!StringUtil.equals(memebrs[i].getUniqueName(), memberNames.get(i))) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }

	
	
	/**
	 * Builds formatters for members this query adds itself: used custom members whose
	 * componentDefine JSON has a dataType or formatType, subtotals, and functions. Each subtotal
	 * with a format is entered under two names, the index-based QUARARIX_Subtotal_<type>_<index>
	 * and the name-based QUARARIX_Subtotal_<name>. The list is sorted by solve order before it is
	 * returned.
	 */
	protected List<MemberFormatter> getUsedCustomMemberFormatters(){
		List<MemberFormatter> memberFormatters = new ArrayList<MemberFormatter>();
		for (CustomMember cm : getUsedCustomMembers()){
			String componentDefine = cm.getComponentDefine();
			if(StringUtil.isNullOrEmpty(componentDefine))
				continue;
			// A custom member with no componentDefine gets no formatter; one with neither dataType
			// nor formatType is skipped too.
			JSONObject jObj = JSONObject.fromString(componentDefine);					
			String dataType = jObj.getString("dataType");
			String formatType = jObj.getString("formatType");
			if(StringUtil.isNullOrEmpty(dataType) && StringUtil.isNullOrEmpty(formatType)){
				continue;
			}else{
				MemberFormatter formatter = new MemberFormatter();
				formatter.setMemberName(cm.getUniqueName());
				formatter.setDataType(dataType);
				formatter.setFormatType(formatType);
				formatter.setSolveOrder(cm.getSolveOrder());
				memberFormatters.add(formatter);
			}
		}
		
		for (SubtotalInfo info : useSubTotalInfoList) {
			if(StringUtil.isNullOrEmpty(info.getDataType()) && StringUtil.isNullOrEmpty(info.getFormatType())){
				continue;
			}else{
				MemberFormatter formatter = new MemberFormatter();
				// The name must match the one placeSubtotalInfosOnAxis gives: calculate type, then
				// the subtotal's index in queryStatus, e.g. [Time].[QUARARIX_Subtotal_SUM_0] for
				// the first subtotal.
				formatter.setMemberName(info.getHierUniqueName()+".[QUARARIX_Subtotal_" + info.getCalculateType().name() + "_"+ queryStatus.getSubtotalInfos().indexOf(info) +"]");
				formatter.setDataType(info.getDataType());
				formatter.setFormatType(info.getFormatType());
				formatter.setSolveOrder(info.getSolveOrder());
				memberFormatters.add(formatter);
			}
		}
		
		// Function members get a formatter whether or not a data type is set; formattingCell later
		// skips one whose data type is null.
		for (AbstractFunction func : useFunctionList) {
			MemberFormatter formatter = new MemberFormatter();
			formatter.setMemberName(func.getHierarchyName()+".["+func.getExpMemberName()+"]");
			formatter.setDataType(func.getDataType());
			formatter.setFormatType(func.getFormatType());
			formatter.setSolveOrder(func.getSolveOrder());
			memberFormatters.add(formatter);
		}
		
		for (SubtotalInfo info : useSubTotalInfoList) {
			if(StringUtil.isNullOrEmpty(info.getDataType()) && StringUtil.isNullOrEmpty(info.getFormatType())){
				continue;
			}else{
				MemberFormatter formatter = new MemberFormatter();
				formatter.setMemberName(info.getHierUniqueName()+".[QUARARIX_Subtotal_" + info.getName() + "]");
				formatter.setDataType(info.getDataType());
				formatter.setFormatType(info.getFormatType());
				formatter.setSolveOrder(info.getSolveOrder());
				memberFormatters.add(formatter);
			}
		}
		
		MemberFormatter[] formatters= memberFormatters.toArray(new MemberFormatter[0]);
		// Unlike memberFormatterComparator, an unparseable solve order counts as 1 here, so it
		// sorts among ordinary values; e.g. "5", "x", "0" become 5, 1, 0 and sort as "0", "x",
		// "5".
		Arrays.sort(formatters, new Comparator() {
    		public int compare(Object g1, Object g2) {
    			MemberFormatter info1 = (MemberFormatter)g1;
    			MemberFormatter info2 = (MemberFormatter)g2;
    			
    			int solveOrderNum1 = 1;
    			int solveOrderNum2 = 1;
    			try{
    				solveOrderNum1 = Integer.parseInt(info1.getSolveOrder());
    			}catch(Exception e){
    				
    			}
    			try{
    				solveOrderNum2 = Integer.parseInt(info2.getSolveOrder());
    			}catch(Exception e){
    				
    			}
    			return solveOrderNum1 - solveOrderNum2;
    		}
    	});
    	memberFormatters.clear();
    	// Arrays.asList gives a fixed-size list backed by the sorted array, so callers cannot add
    	// to or remove from the returned list.
    	memberFormatters = Arrays.asList(formatters);
		
		return memberFormatters;
	}

	/**
	 * Writes a value into each parameter of the parsed query before it runs. Two kinds of
	 * automatic parameter are computed from the query itself: SelectedMembers gets the MDX of its
	 * hierarchy's current selection, VisibleMembers gets that selection minus GetVisibleMembers
	 * custom members, filtered and without hidden rows or columns. Every other parameter with a
	 * panel value takes it, converted by value class and quoted as an MDX string where the
	 * parameter's componentDefine asks.
	 */
	public void setParameterValues() throws OlapException {
		olapModel.getPQuery().afterParse();
		Map<String, ParamValue> paramsValue = this.parameterPanel.getParamValues();
		for (Map.Entry<String, com.tonbeller.jpivot.olap.mdxparse.Parameter> entry : olapModel.getPQuery().getParaMap()
				.entrySet()) {
			String key = entry.getKey();
			Parameter param = entry.getValue();
			if (key.startsWith("_QUARARIX_AutoParam_SelectedMembers_")) {
				// The hierarchy unique name is the text after the prefix, e.g.
				// _QUARARIX_AutoParam_SelectedMembers_[Time] gives [Time].
				String hierName = key.substring("_QUARARIX_AutoParam_SelectedMembers_".length());
				// Every quax is scanned; if the hierarchy appears more than once, the last match
				// sets the value.
				for (Quax quax : olapModel.getQueryAdapter().getQuaxes()) {
					int len = quax.getHiers().length;
					for (int i = 0; i < len; i++) {
						if (((XMLA_Hierarchy) quax.getHiers()[i]).getUniqueName().equals(hierName)) {
							Exp dimExp = (Exp) quax.genExpForDim(i);
							String mdx = dimExp.toMdx();
							param.setOValue(mdx);
						}
					}
				}
			} else if (key.startsWith("_QUARARIX_AutoParam_VisibleMembers_")) {
				String hierName = key.substring("_QUARARIX_AutoParam_VisibleMembers_".length());
				XMLA_QuaxUti util = new XMLA_QuaxUti();

				Exp exp;
				// ordinal is -1 when the hierarchy is on no axis, but genExpForHir throws in that
				// case before ordinal is used.
				int ordinal = getQuaxOrdinalByHierUniqueName(hierName);
				exp = genExpForHir(hierName);
				if (exp instanceof XMLA_Member) {
					//不能是XMLA_Member,所以在XMLA_Member外围加一个{}
					exp = (Exp) util.createFunCall("{}", new Object[] { exp }, 2);
				} else {
					// Custom members on this hierarchy whose definition calls GetVisibleMembers
					// are excepted, so the set this parameter feeds does not contain those
					// members.
					List<CustomMember> memberList = getQueryStatus().getUsedCustomMembers();
					for (CustomMember cm : memberList) {
						if (hierName.equals(cm.getHierarchyName())
								&& cm.getMdxDefine().indexOf("GetVisibleMembers") != -1) {
							Exp tempExp = (Exp) util.createFunCall("{}", new Object[] { Literal
									.createString(cm.getUniqueName()) }, 2);
							exp = (Exp) util.createFunCall("EXCEPT", new Object[] { exp, tempExp }, 0);
						}
					}
				}

				exp = addFilter(hierName, exp);

				// Hidden settings for this axis (COLUMN with ordinal 0, ROW with ordinal 1) become
				// Filter(set, Not(...)) over an or of one condition per setting; each condition
				// ands CurrentMember.UniqueName = "<path entry>" for each path entry. Example:
				// path [A].[x], [B].[y] gives (A.CurrentMember.UniqueName = "[A].[x]" and
				// B.CurrentMember.UniqueName = "[B].[y]").
				List<HiddenSetting> hiddenSettingList = getQueryStatus().getHiddenSettings();
				if (hiddenSettingList.size() > 0 && exp != null) {
					Quax[] quaxs = getOlapModel().getQueryAdapter().getQuaxes();
					Quax quax = quaxs[ordinal];
					Object conditionExp = null;

					for (HiddenSetting setting : hiddenSettingList) {
						if (StringUtil.equals("COLUMN", setting.getAxis()) && ordinal == 0
								|| StringUtil.equals("ROW", setting.getAxis()) && ordinal == 1) {
							Object row = null;
							List<String> pathList = setting.getMemberPath();
							for (int i = 0; i < pathList.size(); i++) {
								String path = pathList.get(i);
								// Path entry i is paired with hierarchy i of the quax, so a path
								// longer than the quax's hierarchy list fails here.
								XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) quax.getHiers()[i];
								Object current = util.createFunCall("CurrentMember", new Object[] { xmlaHierarchy },
										1);
								Exp currentName = (Exp) util.createFunCall("uniquename", new Object[] { current },
										1);
								// The path entry is quoted with quoteMdxString, so it is compared
								// as a string literal.
								Exp nameExp = Literal.createString(quoteMdxString(path));
								Object temp = util
										.createFunCall("=", new Object[] { currentName, nameExp }, 4);
								if (row == null) {
									row = temp;
								} else {
									row = util.createFunCall("and", new Object[] { row, temp }, 4);
								}
							}
							if (row != null) {
								row = util.createFunCall("()", new Object[] { row }, 3);
								if (conditionExp == null) {
									conditionExp = row;
								} else {
									conditionExp = util.createFunCall("or", new Object[] { conditionExp, row },
											4);
								}
							}
						}
					}

					if (conditionExp != null) {
						conditionExp = util.createFunCall("()", new Object[] { conditionExp }, 3);
						conditionExp = new FunCall("Not", new Exp[] { (Exp) conditionExp }, 4);
						exp = (Exp) util.createFunCall("Filter", new Object[] { exp, conditionExp }, 0);
					}

				}

				// A null expression leaves the parameter with a null value.
				String mdx = exp == null ? null : exp.toMdx();
				param.setOValue(mdx);

			} else {
				// Other parameters are filled only when the panel has a value; the value is first
				// recorded in queryStatus through setParameterValue.
				ParamValue value = paramsValue.get(key);
				if (null != value) {
					IParameter p = (IParameter) this.parameterPanel.getParams().get(key);
					setParameterValue(key, getParameterValue(p), getParameterDisplayValue(p));
					if ((Object) value instanceof StrValue) {
						// Surrounding single quotes are stripped, e.g. 'abc' becomes abc; a report
						// parameter is then double-quoted for MDX unless its componentDefine sets
						// mdxUseQuotationMark to false.
						String rawValue = ((StrValue) (Object) value).getValue();
						if (null != rawValue) {
							String stringValue = rawValue;
							if (rawValue.startsWith("'") && rawValue.endsWith("'")) {
								stringValue = rawValue.substring(1, rawValue.length() - 1);
							}
							
							if (p instanceof ReportParameterBO) {
								ReportParameterBO paramBO = (ReportParameterBO) p;
								JSONObject jObj = JSONObject.fromString(paramBO.getComponentDefine());
								if (!jObj.has("mdxUseQuotationMark")) {
									stringValue = quoteMdxString(stringValue);
								} else if (jObj.getBoolean("mdxUseQuotationMark")) {
									stringValue = quoteMdxString(stringValue);
								}
							}
							param.setOValue(stringValue);
						}
					} else if ((Object) value instanceof NumValue) {
						param.setOValue(((NumValue) (Object) value).getValue());
					} else if ((Object) value instanceof MultiValue) {
						param.setOValue(((MultiValue) (Object) value).getValue());
					} else if (value instanceof MemberValue || value instanceof MemberSetValue) {
						// Member and member-set values are MDX text; they are quoted only when an
						// OLAP parameter's componentDefine sets mdxUseQuotationMark to true, the
						// opposite default of the string case.
						String stringValue = value.toString();
						if (p instanceof OutputOlapParameter) {
							OutputOlapParameter paramBO = (OutputOlapParameter) p;
							JSONObject jObj = JSONObject.fromString(paramBO.getComponentDefine());	
							if (jObj.has("mdxUseQuotationMark") && jObj.getBoolean("mdxUseQuotationMark")) {
								stringValue = quoteMdxString(stringValue);
							}
						}
						param.setOValue(stringValue);
					} else if ((Object) value instanceof DateValue) {
						// Dates follow the string quoting rule, without stripping single quotes.
						String stringValue = ((DateValue) (Object) value).getValue();
						if (null != stringValue) {
							
							if (p instanceof ReportParameterBO) {
								ReportParameterBO paramBO = (ReportParameterBO) p;
								JSONObject jObj = JSONObject.fromString(paramBO.getComponentDefine());
								if (!jObj.has("mdxUseQuotationMark")) {
									stringValue = quoteMdxString(stringValue);
								} else if (jObj.getBoolean("mdxUseQuotationMark")) {
									stringValue = quoteMdxString(stringValue);
								}
							}
							param.setOValue(stringValue);
						}
					} else {
						// Any other value class is rejected with the value's text as detail.
						throw new QuararixException(OlapErrorCode.EXPR_PARAME_NULL_VALUE).setDetail(value.toString());
					}
				}
			}
		}
	}

	/**
	 * Copies an expression tree before a filter rewrites it. Members, hierarchies, dimensions and
	 * levels are model objects and come back as they are; any other expression is cloned. Null
	 * gives null.
	 */
	private Exp cloneExp(Exp exp) {
		if (exp == null)
			return null;
		Exp cloneExp;
		if (exp instanceof XMLA_Member || exp instanceof XMLA_Hierarchy || exp instanceof XMLA_Dimension
				|| exp instanceof XMLA_Level) {
			cloneExp = exp;
		} else {
			cloneExp = (Exp) exp.clone();
		}
		return cloneExp;
	}

	/**
	 * Wraps a value in double quotes and doubles each double quote inside it, the MDX string
	 * escape; e.g. a"b becomes "a""b".
	 */
	private static String quoteMdxString(String value) {
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Turns user MDX into plain MDX (creating any custom members, named sets and parameters it
	 * refers to), fills in all parameter values, and only then installs it as the query. Errors
	 * while setting values become OLAP_QUERY_PARAM_ERROR.
	 */
	public void setParameterableMdx(String mdx) {
		mdx = parseMDXDefine(mdx);
		try {
			// Parameters get their values before the query is set, so the model can tell their hierarchies.
			setParameterValues();
		} catch (OlapException e) {
			throw new QuararixException(OlapErrorCode.OLAP_QUERY_PARAM_ERROR, e);
		}
		setMdx(mdx);
	}

	public void setMdx(String mdx) {
		try {
			// The model parses the text into new quaxes; memo is then rebuilt from them so later
			// navigation starts from this query. An OlapException becomes OLAP_QUERY_MDX_ERROR.
			this.olapModel.setUserMdx(mdx);
			this.updateMemoFromQuaxs();
		} catch (OlapException e) {
			QuararixException se = newQuararixException(OlapErrorCode.OLAP_QUERY_MDX_ERROR, e);
			throw se;
		}
	}

	public void close() {
		// Each chart business object is removed from the chart service before the model is
		// destroyed.
		for (IChartBO chart : this.charts) {
			OlapQueryService.getInstance().getChartService().deleteChartBO(chart.getClientId());
		}
		this.olapModel.destroy();
	}

	/**
	 * Replaces the member on its axis with its children through the drillReplace extension, inside
	 * the usual memo round trip. A drill on the column axis clears grid filters and switches
	 * sorting off; named sets and custom members no longer in the definition are then dropped.
	 */
	public void drillDown(String memberName) {
		this.updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillReplaceExt drillReplaceExt = (DrillReplaceExt) this.olapModel.getExtension("drillReplace");
		drillReplaceExt.drillDown(member);
		queryDefine = getCurrentQueryState();
		this.updateMemoFromQuaxs();
		// The axis is found from the member's hierarchy after the drill; sort with false only
		// switches sorting off.
		int axisOrdinal = this.olapModel.getQueryAdapter().findQuax(member.getLevel().getHierarchy()).getOrdinal();
		if (axisOrdinal == 0) {
			this.queryStatus.getGridFilters().clear();
			if (isSorting()) {
				this.sort(false, 0, getSortMode(), getSortPosMembers());
			}
		}
		synsNameSet(this.queryDefine, this.queryStatus);
		synsCustomMembers(this.queryDefine, this.queryStatus);
	}

	/**
	 * Drops each used named set that no selection of the definition refers to; ids are gathered
	 * first so the used list is not changed while it is being iterated.
	 */
	private void synsNameSet(OlapQueryDefine queryDefine, QueryStatus queryStatus) {
		List<NamedSet> namedSetList = queryStatus.getUsedNamedSets();
		List<String> ids = new ArrayList<String>();
		for (@SuppressWarnings("rawtypes")
		Iterator iterator = namedSetList.iterator(); iterator.hasNext();) {
			NamedSet namedSet = (NamedSet) iterator.next();
			boolean exist = isNamedSetInOlapQueryDefine(namedSet, queryDefine);
			if (!exist) {
				ids.add(namedSet.getId());
			}
		}
		for (String id : ids) {
			removeUsedNamedSet(id);
		}
	}

	/**
	 * A named set selection's MDX is the set name in brackets, and its first and last characters
	 * are cut off before comparing, e.g. [Top10] is compared as Top10. The dice is searched as
	 * well as the axes.
	 */
	private boolean isNamedSetInOlapQueryDefine(NamedSet namedSet, OlapQueryDefine queryDefine) {
		List<OlapQueryAxisDefine> axisList = queryDefine.getAxisList();
		List<OlapQueryAxisDefine> allAxisDefine = new ArrayList<OlapQueryAxisDefine>();
		allAxisDefine.addAll(axisList);
		if (queryDefine.getDice() != null) {
			allAxisDefine.add(queryDefine.getDice());
		}
		for (OlapQueryAxisDefine olapQueryAxisDefine : allAxisDefine) {
			List<HierarchyDefine> hierList = olapQueryAxisDefine.getHierarchys();
			for (HierarchyDefine hierarchyDefine : hierList) {
				List<Selection> selectionList = hierarchyDefine.getSelections();
				for (Selection selection : selectionList) {
					if (selection.getSelectionType().equals(SelectionType.FUNCALL_NAMEDSET)) {
						String mdx = selection.getMdx();
						int len = mdx.length();
						if (mdx.substring(1, len - 1).equals(namedSet.getName())) {
							return true;
						}
					}
				}

			}
		}
		return false;
	}

	/**
	 * Drops each used custom member that no selection of the definition refers to, gathering ids
	 * first as synsNameSet does.
	 */
	private void synsCustomMembers(OlapQueryDefine queryDefine, QueryStatus queryStatus) {
		List<CustomMember> namedSetList = queryStatus.getUsedCustomMembers();
		List<String> ids = new ArrayList<String>();
		for (@SuppressWarnings("rawtypes")
		Iterator iterator = namedSetList.iterator(); iterator.hasNext();) {
			CustomMember customMember = (CustomMember) iterator.next();
			boolean exist = isCustomMemberInOlapQueryDefine(customMember, queryDefine);
			if (!exist) {
				ids.add(customMember.getId());
			}
		}
		for (String id : ids) {
			removeUsedCustomMember(id);
		}
	}

	/**
	 * A custom member is present when a CUSTOM_XMLA_MEMBER selection's MDX equals its unique name
	 * exactly, on any axis or the dice.
	 */
	private boolean isCustomMemberInOlapQueryDefine(CustomMember customMember, OlapQueryDefine queryDefine) {
		List<OlapQueryAxisDefine> axisList = queryDefine.getAxisList();
		List<OlapQueryAxisDefine> allAxisDefine = new ArrayList<OlapQueryAxisDefine>();
		allAxisDefine.addAll(axisList);
		if (queryDefine.getDice() != null) {
			allAxisDefine.add(queryDefine.getDice());
		}
		for (OlapQueryAxisDefine olapQueryAxisDefine : allAxisDefine) {
			List<HierarchyDefine> hierList = olapQueryAxisDefine.getHierarchys();
			for (HierarchyDefine hierarchyDefine : hierList) {
				List<Selection> selectionList = hierarchyDefine.getSelections();
				for (Selection selection : selectionList) {
					if (selection.getSelectionType().equals(SelectionType.CUSTOM_XMLA_MEMBER)) {
						String mdx = selection.getMdx();
						int len = mdx.length();
						if (mdx.equals(customMember.getUniqueName())) {
							return true;
						}
					}
				}

			}
		}
		return false;
	}

	/**
	 * Looks a member up by unique name and, when the model does not know it, fetches it from the
	 * server once and looks again; that second lookup can still give null. A server error becomes
	 * OLAP_QUERY_CAN_NOT_GET_MEMBER.
	 */
	public com.tonbeller.jpivot.olap.model.Member getMember(String memberName) {
		com.tonbeller.jpivot.olap.model.Member member = this.olapModel.lookupMemberByUName(memberName);
		if (member == null) {
			try {
				this.olapModel.retrieveMember(memberName);
			} catch (OlapException e) {
				QuararixException se = newQuararixException(OlapErrorCode.OLAP_QUERY_CAN_NOT_GET_MEMBER, e);
				throw se;
			}
			member = this.olapModel.lookupMemberByUName(memberName);
		}
		return member;
	}

	private com.tonbeller.jpivot.olap.model.Level getLevel(String levelName) {
		return this.olapModel.lookupLevelByUName(levelName);
	}

	/**
	 * Mirror of drillDown using drillUp of the drillReplace extension, with the same column-axis
	 * cleanup and the same sync of named sets and custom members.
	 */
	public void drillUp(String memberName) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillReplaceExt drillReplaceExt = (DrillReplaceExt) olapModel.getExtension("drillReplace");
		drillReplaceExt.drillUp(member);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
		int axisOrdinal = this.olapModel.getQueryAdapter().findQuax(member.getLevel().getHierarchy()).getOrdinal();
		if (axisOrdinal == 0) {
			this.queryStatus.getGridFilters().clear();
			if (isSorting()) {
				this.sort(false, 0, getSortMode(), getSortPosMembers());
			}
		}		
		synsNameSet(queryDefine, queryStatus);
		synsCustomMembers(queryDefine, queryStatus);
	}

	/**
	 * Expands one member through drillExpandMember inside the memo round trip; unlike the drills
	 * it leaves grid filters, sorting and used formulas alone.
	 */
	public void expandMember(String memberName) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillExpandMemberExt drillExpandMemberExt = (DrillExpandMemberExt) this.olapModel
				.getExtension("drillExpandMember");
		drillExpandMemberExt.expand(member);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	/**
	 * Collapses one member through drillExpandMember inside the memo round trip, with no other
	 * cleanup.
	 */
	public void collapseMember(String memberName) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillExpandMemberExt drillExpandMemberExt = (DrillExpandMemberExt) this.olapModel
				.getExtension("drillExpandMember");
		drillExpandMemberExt.collapse(member);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	/**
	 * Toggles one member with a single call, trying collapse first and expanding only when
	 * collapse changed nothing.
	 */
	public void collapseOrExpandMember(String memberName) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillExpandMemberExt drillExpandMemberExt = (DrillExpandMemberExt) this.olapModel
				.getExtension("drillExpandMember");
		int ret = drillExpandMemberExt.collapse(member);
		// nothing was collapsed, so expand instead
		if (ret == 0) {
			drillExpandMemberExt.expand(member);
		}
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	/**
	 * Expands one tuple of an axis, given as the unique names of its members in axis order; each
	 * name is resolved with getMember before the query adapter expands it.
	 */
	public void expandPosition(String[] memberPath) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member[] members = new com.tonbeller.jpivot.olap.model.Member[memberPath.length];
		for (int i = 0; i < members.length; i++)
			members[i] = getMember(memberPath[i]);
		this.olapModel.getQueryAdapter().expand(members);
		this.queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	/**
	 * Collapses one tuple given by member unique names in axis order, the reverse of
	 * expandPosition.
	 */
	public void collapsePosition(String[] memberPath) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member[] members = new com.tonbeller.jpivot.olap.model.Member[memberPath.length];
		for (int i = 0; i < members.length; i++)
			members[i] = getMember(memberPath[i]);
		this.olapModel.getQueryAdapter().collapse(members);
		this.queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}
    
	/**
	 * 按层次排序时所用的层次名称
	 */
	private String sortHierarchyName;
	
    /**
     * Sorts one axis by the values of a position on the other axis, or switches sorting off when
     * sorting is false. memberPath names the members of that position, and the extension receives
     * the opposite axis: axis 0 passes axes[1], axis 1 passes axes[0]. Subtotal and function
     * members are placed for the duration and removed in finally.
     */
    public void sort(final boolean sorting, final int axis, final int sortMode, final String[] memberPath) {

    	try{
			placeSubtotalInfosOnAxis();
			// Sorting needs the axes of an earlier execute; with fewer than two the call only
			// places and removes the subtotal members.
			if (axes == null || axes.length <= 1)
				return;

	        updateQuaxsFromMemo();
	        SortRank sortRank = (SortRank) olapModel.getExtension("sortRank");
	        if (sorting) {
	            try {
	                sortRank.setSortMode(sortMode);
	                XMLA_Position sortPos = new XMLA_Position(axis);
	                com.tonbeller.jpivot.olap.model.Member[] members = new XMLA_Member[memberPath.length];
	                for (int i = 0; i < members.length; i++)
	                    members[i] = getMember(memberPath[i]);
	                sortPos.setMembers(members);
	                sortRank.setSorting(true);
	                // Each path name is resolved through getMember first, so an unknown name fails
	                // before the sort starts.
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
	 * Like sort, but sorts by a hierarchy instead of a position: the hierarchy is looked up in the
	 * cube metadata by name, its model hierarchy is passed to the sort extension, and the name is
	 * kept in sortHierarchyName for step history.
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
     * Drills a member to a given level through the query adapter, passing thisMemberOnly through;
     * the column-axis cleanup and formula sync then match drillDown.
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
        		sort(false, 0, getSortMode(), getSortPosMembers());
        	}
        }

        // 同步命名集和自定义成员
        synsNameSet(queryDefine, queryStatus);
        synsCustomMembers(queryDefine, queryStatus);
    }
    
    /**
     * Adds expressions for one hierarchy to an axis without clearing grid filters or sort. Custom
     * member and named set references first become formulas and duplicates are dropped. If the
     * hierarchy already sits on another axis or the dice, only the expressions not yet selected
     * are sent there and the method returns; on the same axis only the new ones are added below.
     */
    public void placeMembersOnAxisWithOutClear(final int axis, final String dimensionName, final String hierarchyName, final String[] expList) {

		// Expressions whose formula could not be built are left out here and reported in
		// errorList.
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
		// The dice is appended as index 2, after padding the list to two axes with empty
		// definitions, so index 2 always means the dice; e.g. with only a column axis the list
		// becomes columns, empty, dice.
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
					// The check against existing selections uses the caller's expList, and a
					// HashSet collects the new expressions, so their order is not kept.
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
					// When the hierarchy is on the same axis the loop goes on, and addExpArray
					// keeps the reduced list for the placement below.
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
		
		// Nothing new to add, so the model and memo are left as they are.
		if(addExpArray.length == 0) {
			return;
		}

		updateQuaxsFromMemo();
		    	
    	//层次新加入轴时，清空列的隐藏设置
        PlaceExpressionsOnAxes placeExpressionsOnAxesExt = (PlaceExpressionsOnAxes) olapModel.getExtension("expressionsOnAxes");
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
     * Swaps rows and columns through the exchange extension. Only when it reports a change are
     * grid filters cleared, sorting switched off, ROW and COLUMN hidden settings swapped, the
     * column page reset when column paging is on, and the memo refreshed.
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

    /**
     * Replaces one hierarchy with another on its axis using the given expressions; the extension
     * returns the axis it changed. Axis 0 clears grid filters, sorting and column hidden settings;
     * axis 1 clears row hidden settings.
     */
    public void replaceExpressions(String oldHierarchyName, String newHierarchyName, String[] expList) {
    	updateQuaxsFromMemo();
        PlaceExpressionsOnAxes placeExpressionsOnAxesExt = (PlaceExpressionsOnAxes) olapModel.getExtension("expressionsOnAxes");
        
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
     * Places expressions as placeMembersOnAxisWithOutClear does, then, for axis 0 only, clears
     * grid filters and switches sorting off.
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
     * Removes expressions of one hierarchy from an axis. If the hierarchy is gone from axis 0 or 1
     * afterwards, that axis's hidden settings are cleared. Custom members and named sets among the
     * expressions leave the used lists after queryDefine is refreshed and before the memo is
     * rebuilt.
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
		removeFormulaByExpList(expList);
        updateMemoFromQuaxs();
        
        // While subtotals are being placed or removed, events are off, so those temporary removals
        // do not reset paging; ordinary removals restart at row and column 0.
        if (olapModel.isFireDefineChangedEnabled()) {
			//重置行和列的起始位置
			queryStatus.setStartIndex(0);
			queryStatus.setColumnStartIndex(0);
            olapModel.fireDefineChanged();
        }
    }

    /**
     * Removes expressions as removeMembersFromAxisWithOutClear does, then, for axis 0 only, clears
     * grid filters and switches sorting off.
     */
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
        // MDX recorded by the last execute; null before the first one.
        return currentMdx;
    }
    
	public void placeMembersOnDice(String dimensionName, String hierarchyName, String[] expList) {
		// Public dice placement: runs the full memo round trip and does not reset standby values.
		placeMembersOnDiceStub(dimensionName, hierarchyName, expList, true, false);
	}
	
	/**
	 * Places expressions on the dice (slicer). flag true reloads quaxes from memo first and
	 * refreshes queryDefine and memo afterwards; execute passes false so its temporary members
	 * stay out of the memo. resetStandByValue goes to the dice extension unchanged. A hierarchy
	 * already on axis 0 or 1 is sent there through placeMembersOnAxis instead.
	 */
	public void placeMembersOnDiceStub(String dimensionName, String hierarchyName, String[] expList, boolean flag, boolean resetStandByValue) {
		
		String[] newExpList = createFormulaByExpList(expList);
		// Duplicates are removed with a HashSet, so the order is not kept here either.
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
					// A hierarchy found on the dice is not sent elsewhere; the dice placement
					// below handles it.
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
	    placeExpressionsOnDice.place(expList, this, resetStandByValue);
	    if(flag){
	        this.queryDefine = getCurrentQueryState();
	        updateMemoFromQuaxs();
	    }
	}

    /**
     * Snapshots the model into a new XMLA_Memento: current MDX, whether quaxes are in use, one
     * QuaxBean per quax, the slicer as an ExpBean, the swap flag and the sort state. This memo is
     * what updateQuaxsFromMemo rebuilds from and what save stores as XML. It ends with
     * fireDefineChanged, so each navigation step notifies the model's listeners.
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
                    // A quax that cannot be turned into a bean aborts the snapshot with
                    // OLAP_QUERY_QUAXTOBEAN_ERROR, leaving memo as a partly filled object.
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
        // Sort state is stored only when there is a sort extension and more than one quax.
        XMLA_SortRank sortExt = (XMLA_SortRank) olapModel.getExtension("sortRank");
        if(sortExt!=null&&olapModel.getQueryAdapter().getQuaxes().length>1)
        	olapModel.storeSort(sortExt, memo);
        olapModel.fireDefineChanged();
    }

    /**
     * Rebuilds the model from memo: empties axes and quaxes and recreates one quax per saved bean,
     * or reinstalls the saved MDX when quaxes are not in use. The slicer is rebuilt argument by
     * argument, recreating dice parameters and their summed members. Returns false when any quax
     * or slicer argument could not be restored, which open uses to replay the saved definition. A
     * null memo changes nothing and returns true.
     */
    private boolean updateQuaxsFromMemo() {
        boolean success = true;
        if (memo == null) {
            return success;
        }
        boolean useQuax = memo.isUseQuax();
        olapModel.getQueryAdapter().setUseQuax(useQuax);
        if (useQuax) {
            QuaxBean[] quaxBeans = memo.getQuaxes();
            // Both axes and quaxes are emptied because createQuax requires the ordinal to equal
            // the current count, so quaxes are rebuilt from 0 upward.
            olapModel.getQueryAdapter().setQuaxes(new XMLA_Quax[0]);
            olapModel.getPQuery().setAxes(new QueryAxis[0]);
            if (quaxBeans != null) {
                for (int i = 0; i < quaxBeans.length; i++) {
                    createQuax(i);
                }

                Quax[] quaxes = olapModel.getQueryAdapter().getQuaxes();
                for (int i = 0; i < quaxes.length; i++) {
                    try {
                        olapModel.quaxFromBean(quaxes[i], quaxBeans[i]);
                    } catch (OlapException e) {
                        // A failing axis is removed when it is a row or later axis, or the only
                        // axis; a failing column axis with other axes after it stays.
                        boolean isTheOnlyAxis = i == 0 && quaxes.length == 1;
                        boolean isNotColsAxis = i > 0;
                        if (isTheOnlyAxis || isNotColsAxis)
                            OlapQuaxUtil.removeQuax(i, olapModel);
                        success = false;
                    }
                }
                olapModel.setResultNull();
            }
        } else {
            try {
                olapModel.setUserMdx(memo.getMdxQuery());
            } catch (OlapException e) {
                throw newQuararixException(OlapErrorCode.OLAP_QUERY_MDX_ERROR, e);
            }
        }

        ExpBean slicerBean = memo.getSlicerMembers();
        if (slicerBean != null) {
            Exp[] exps = null;
            java.util.List<Exp> expressions = new java.util.ArrayList<Exp>();
            try {
                exps = new Exp[slicerBean.getArgs().length];
                // Create Parameters for hierarchy
                PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel.getExtension("expressionsOnDice");
                placeExpressionsOnDice.setUseAggregate(isUseAggregate());
                ExpParser parser = new ExpParser();

                for (int i = 0; i < slicerBean.getArgs().length; i++) {
                    String hierName = null;
                    try {
                        ExpBean arg = slicerBean.getArgs()[i];
                        XMLA_Hierarchy hier;
                        String paramName;
                        String old;
                        // Case 0 treats the argument's name as a member unique name, case 1 reads
                        // its hierarchy name; any other type adds nothing to the slicer.
                        switch (arg.getType()) {
                            case 0:
                                XMLA_Member m = (XMLA_Member) olapModel.lookupMemberByUName(arg.getName());
                                old = null;
                                if (m != null) {
                                    hier = (XMLA_Hierarchy) m.getHierarchy();
                                    // The parameter name is the hierarchy unique name with '[',
                                    // ']' and '.' turned into '_', so "[Time].[Year]" becomes
                                    // "_QUARARIX_Dice_CustomerMember__Time___Year_".
                                    paramName = "_QUARARIX_Dice_CustomerMember_" + hier.getUniqueName().replace('[', '_').replace(']', '_').replace('.', '_');
                                    // getHierarchiesOnDice is used as a set: put returns the
                                    // previous value, so old is null only the first time a
                                    // hierarchy is seen.
                                    old = (String) queryStatus.getHierarchiesOnDice().put(hier.getUniqueName(), hier.getUniqueName());
                                }

                                // First sight of the hierarchy, or member not found: a formula
                                // Sum({Parameter("<name>")}), or Aggregate when aggregation is on,
                                // becomes the hierarchy's dice member and an output parameter is
                                // created for it.
                                if (old == null) {
                                    XMLA_Hierarchy hier1;
                                    if (arg.getHierarchyName() == null) {
                                        String memName = arg.getName();
                                        // The hierarchy is taken from the member name up to the
                                        // first dot, then up to the second; e.g.
                                        // [Time].[Calendar].[2020] tries [Time], then
                                        // [Time].[Calendar].
                                        int index = memName.indexOf('.');
                                        hier1 = olapModel.lookupHierByUName(memName.substring(0,index));
                                        if(hier1 == null){
                                            index = memName.indexOf('.',index+1);
                                            hier1 = olapModel.lookupHierByUName(memName.substring(0,index));
                                        }
                                    } else {
                                        hier1 = olapModel.lookupHierByUName(arg.getHierarchyName());
                                    }
                                    String paramName1 = "_QUARARIX_Dice_CustomerMember_" + hier1.getUniqueName().replace('[', '_').replace(']', '_').replace('.', '_');
                                    old = (String) queryStatus.getHierarchiesOnDice().put(hier1.getUniqueName(), hier1.getUniqueName());
                                    String memName = hier1.getUniqueName() + ".[" + paramName1 + "]";
                                    String text = "Sum({Parameter(\"" + paramName1 + "\")})";
                                    if (isUseAggregate())
                                        text = "Aggregate({Parameter(\"" + paramName1 + "\")})";
                                    Formula f = parser.parseCustomMember(memName, text);
                                    olapModel.getPQuery().addFormula(f);
                                    m = (XMLA_Member) olapModel.lookupMemberByUName(memName);
                                    if (m == null)
                                        m = new XMLA_Member(olapModel, memName, hier1.getLabel(), hier1, null, true);
                                    placeExpressionsOnDice.createOutputParameter(this, paramName1, hier1, new HashSet(), true);
                                    f.setHierarchy(hier1);
                                    // The Parameter call inside the parsed formula is reached
                                    // through sum, then braces, then Parameter, and given the
                                    // parsed query and hierarchy.
                                    FunCall sumExp = (FunCall) f.getExp();
                                    sumExp.setHierarchy(hier1);
                                    FunCall bracesFunCall = (FunCall) sumExp.getArgs()[0];
                                    FunCall paramFunCall = (FunCall) bracesFunCall.getArgs()[0];
                                    paramFunCall.setPQuery(olapModel.getPQuery());
                                } else {
                                    XMLA_Hierarchy hier1 = (XMLA_Hierarchy) m.getHierarchy();
                                    String paramName1 = "_QUARARIX_Dice_CustomerMember_" + hier1.getUniqueName().replace('[', '_').replace(']', '_').replace('.', '_');
                                    // A hierarchy not using a member set goes on the slicer as a
                                    // bare Parameter call; one that does uses its summed dice
                                    // member.
                                    if (!placeExpressionsOnDice.getHierarchiesUsingMemberSet().contains(paramName1)) {
                                        String memName = hier1.getUniqueName() + ".[" + paramName1 + "]";
                                        FunCall param = new FunCall("Parameter",
                                                new Exp[]{Literal.createString("\"" + paramName1 + "\"")},
                                                0);
                                        param.setPQuery(olapModel.getPQuery());
                                        param.setHierarchy(hier1);
                                        exps[i] = param;
                                        expressions.add(param);
                                        break;
                                    } else {
                                        String memName = hier1.getUniqueName() + ".[" + paramName1 + "]";
                                        m = (XMLA_Member) olapModel.lookupMemberByUName(memName);
                                        if (m == null)
                                            m = new XMLA_Member(olapModel, memName, hier1.getLabel(), hier1, null, true);
                                    }
                                }
                                exps[i] = m;
                                expressions.add(m);
                                break;
                            case 1:
                                hierName = arg.getHierarchyName();
                                hier = (XMLA_Hierarchy) olapModel.lookupHierByUName(hierName);
                                paramName = "_QUARARIX_Dice_CustomerMember_" + hier.getUniqueName().replace('[', '_').replace(']', '_').replace('.', '_');
                                old = (String) queryStatus.getHierarchiesOnDice().put(hierName, hierName);
                                if (old == null)
                                    placeExpressionsOnDice.createOutputParameter(this, paramName, hier, new HashSet(), false);

                                if (placeExpressionsOnDice.getHierarchiesUsingMemberSet().contains(paramName)) {
                                    String memName = hierName + ".[" + paramName + "]";

                                    m = (XMLA_Member) olapModel.lookupMemberByUName(memName);
                                    if (m == null)
                                        m = new XMLA_Member(olapModel, memName, hier.getLabel(), hier, null, true);
                                    exps[i] = m;
                                    expressions.add(m);
                                } else {
                                    FunCall param = new FunCall("Parameter",
                                            new Exp[]{Literal.createString("\"" + paramName + "\"")},
                                            0);
                                    param.setPQuery(olapModel.getPQuery());
                                    param.setHierarchy(hier);
                                    exps[i] = param;
                                    expressions.add(param);
                                }
                                break;
                        }
                    } catch (Exception e) {
                        success = false;
                        if (hierName != null) {
                            delHierList.add(hierName);
                        }
                    }
                }

                // The slicer is rebuilt from the arguments that succeeded.
                FunCall f = new FunCall("()",
                        expressions.toArray(new Exp[expressions.size()]),
                        6);
                olapModel.getPQuery().setSlicer(f);

            } catch (Exception e) {
                // A failure outside a single argument becomes IllegalArgumentException.
                throw new IllegalArgumentException(e.toString(), e);
            }
        }

        // restore sort information
        XMLA_SortRank sortExt = (XMLA_SortRank) olapModel.getExtension("sortRank");
        olapModel.restoreSort(sortExt, memo);
        ((XMLA_QueryAdapter) olapModel.getQueryAdapter()).setSwapAxes(memo.isAxesSwapped());
        return success;
    }

    /**
     * Serialises memo with java.beans.XMLEncoder and returns the bytes as UTF-8 text;
     * loadMemoFromXml reverses it. The result is null only if UTF-8 is unsupported.
     */
    private String memoToXml() {
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        XMLEncoder e = new XMLEncoder(outs);
        e.writeObject(memo);
        e.close();
        String xml = null;
        try {
            xml = outs.toString("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            log.error(ex.getMessage(), ex);
            // ignore, UTF-8 should exist
        }
        return xml;
    }

    /**
     * 保存查询定义和图形定义等
     */
    public void save() {
        // Requires write access, runs the query and copies the model into olapQuery, saves it and
        // its warnings, saves each chart after pointing it at this report, and deletes charts
        // removed since the last save.
        if (olapQuery == null)
            return;
        OlapMetadataService.getInstance().getCatalogTreeModule().assertAccessible(olapQuery.getId(), PurviewType.WRITE);
        updateOlapQueryFromModel();
        OlapDAOFactory.getOlapQueryDAO().save(olapQuery);
        warningHelper.saveWarnings(olapQuery.getId());

        for (IChartBO chart : charts) {
            ChartDefine define = chart.getChartDefine();
            define.setResId(olapQuery.getId());
            chart.save();
        }

        for (IChartBO chart : deletedCharts) {
            OlapQueryService.getInstance().getChartService().deleteChartBO(chart.getClientId());
            chart.delete();
        }
        deletedCharts.clear();
    }

    /**
     * Saves with new ids for local custom members and named sets (used copies are renamed to
     * match), then swaps the OLTP view id in the define for a new UUID and saves warnings and
     * charts under the report id.
     */
    public void saveAs() {
        if (olapQuery == null)
            return;
        // 用户对于目录需要有可写权限
        OlapMetadataService.getInstance().getCatalogTreeModule().assertAccessible(olapQuery.getId(), PurviewType.WRITE);

        // 另存为时，生成的元数据对象有新的Id
        updateCustomMembers();
        updateNamedSets();
        updateOlapQueryFromModel();
        OlapDAOFactory.getOlapQueryDAO().save(olapQuery);

        // 另存为时替换定义中的 OLTP 视图 Id
        String oldOltpId = queryStatus.getOltpViewId();
        if (oldOltpId != null) {
            String newOltpId = UUIDGenerator.generate();
            olapQuery.setDefine(StringUtil.replace(olapQuery.getDefine(), oldOltpId, newOltpId));
        }

        warningHelper.saveWarnings(olapQuery.getId());
        for (IChartBO chart : charts) {
            chart.saveAs(olapQuery.getId());
        }
    }

    /**
     * 另存为时 修改计算成员的Id
     */
    private void updateCustomMembers() {
        // Replaces each local custom member with a clone under a new UUID and points a used member
        // with the old id at the new one, so saveCustomMembers inserts rather than updates them.
        List<CustomMember> oldCustomMembers = getCustomMembers();
        List<CustomMember> newCustomMembers = new ArrayList<CustomMember>();
        for (CustomMember oldCustomMember : oldCustomMembers) {
            CustomMember newCustomMember = (CustomMember) oldCustomMember.clone();
            newCustomMember.setId(UUIDGenerator.generate());
            CustomMember usedCustomMember = getUsedCustomMemberById(oldCustomMember.getId());
            if (usedCustomMember != null) {
                usedCustomMember.setId(newCustomMember.getId());
            }
            newCustomMembers.add(newCustomMember);
        }
        getCustomMembers().clear();
        getCustomMembers().addAll(newCustomMembers);
    }

    /**
     * 修改命名集的Id
     */
    private void updateNamedSets() {
        // Same as updateCustomMembers for local named sets.
        List<NamedSet> oldNamedSets = getNamedSets();
        List<NamedSet> newNamedSets = new ArrayList<NamedSet>();
        for (NamedSet oldNamedSet : oldNamedSets) {
            NamedSet newNamedSet = (NamedSet) oldNamedSet.clone();
            newNamedSet.setId(UUIDGenerator.generate());
            NamedSet usedNamedSet = getUsedNamedSetById(oldNamedSet.getId());
            if (usedNamedSet != null) {
                usedNamedSet.setId(newNamedSet.getId());
            }
            newNamedSets.add(newNamedSet);
        }
        getNamedSets().clear();
        getNamedSets().addAll(newNamedSets);
    }

    /**
     * Save olap query the model information, queryDefine, memo xml and mdx.
     */
    private void updateOlapQueryFromModel() {
        // Runs execute first so result, MDX and parsed query are current, then stores memo XML,
        // cube id, and a define XML from queryStatus carrying the current definition, MDX,
        // parameter MDX and grid headers. Custom members and named sets are synced to storage and
        // quaxes are rebuilt from the fresh memo at the end.
        execute(); //先执行查询

        fillQueryDefine();

        updateMemoFromQuaxs();
        String xml = memoToXml();

        olapQuery.setContent(xml);
        olapQuery.setCubeId(cube.getId());


        // 更新 queryStatus
        OlapQueryDefine olapQueryDefine = getCurrentQueryState();
        queryStatus.setQueryDefine(olapQueryDefine);
        queryStatus.setMdx(getMdx());
        queryStatus.setParameterMDX(getMdxWithParam());
        //查询结果字段指标保存

        JSONArray gridHeaders = new JSONArray();

        // Grid headers list each row hierarchy as a string column, then one double column per
        // column position named by its member captions joined with underscores, e.g. 2020_Sales.
        List<OlapQueryAxisDefine> axes = olapQueryDefine.getAxisList();
        if (axes != null && axes.size() > 1) {
            OlapQueryAxisDefine axis1 = axes.get(1);
            for (HierarchyDefine hierDefine : axis1.getHierarchys()) {
                JSONObject header = new JSONObject();
                header.put("name", hierDefine.getName());
                header.put("caption", hierDefine.getCaption());
                header.put("type", "string");
                gridHeaders.put(header);
            }
        }

        if (this.result != null && this.result.getAxes().length > 0) {
            com.tonbeller.jpivot.olap.model.Axis axis = this.result.getJpivotResult().getAxes()[0];
            for (com.tonbeller.jpivot.olap.model.Position item : axis.getPositions()) {
                // Both uname and cap are built from captions; the underscore goes before each
                // member but the first.
                String uname = "";
                String cap = "";
                for (com.tonbeller.jpivot.olap.model.Member mem : item.getMembers()) {
                    XMLA_Member xmlaMember = (XMLA_Member) mem;
                    if (!StringUtil.isNullOrEmpty(uname)) {
                        uname += "_";
                        cap += "_";
                    }
                    uname += xmlaMember.getCaption();
                    cap += xmlaMember.getCaption();
                }

                JSONObject header = new JSONObject();
                header.put("name", uname);
                header.put("caption", cap);
                header.put("type", "double");
                gridHeaders.put(header);
            }
        }
        queryStatus.setGridHeaders(gridHeaders);

        String defineXML = XmlUtility.save(queryStatus.toXmlNode());
        // Output parameter references in the define are renamed from the view id to the report id
        // followed by the OLTP view id; when the stored OLTP id equals the view id it keeps as
        // many trailing characters as the report id has.
        if (viewBO != null && getId() != null) {
            String oltpViewId = queryStatus.getOltpViewId();
            if (oltpViewId.equals(viewBO.getId()))
                oltpViewId = oltpViewId.substring(oltpViewId.length() - getId().length());
            defineXML = StringUtil.replace(defineXML,
                    "OutputParameter." + viewBO.getId() + ".",
                    "OutputParameter." + getId() + oltpViewId + ".");
        }
        olapQuery.setDefine(defineXML);

        saveCustomMembers(olapQuery.getId());
        saveNameSets(olapQuery.getId());
        updateQuaxsFromMemo();
    }

    /**
     * Syncs local custom members with those stored for the report: a stored id is updated (alias,
     * description, MDX, componentDefine), a new one is saved with the report id, and stored ones
     * no longer in the list are deleted.
     */
    private void saveCustomMembers(String olapQueryId) {
        List<CustomMember> dbItems = OlapDAOFactory.getCustomMemberDAO().getByReportId(olapQueryId);
        List<CustomMember> deletedDBItems = new ArrayList<CustomMember>(dbItems);
        List<CustomMember> currentItem = getCustomMembers();
        boolean isExist;
        Iterator<CustomMember> it;
        for (int i = 0; i < currentItem.size(); i++) {
            isExist = false;
            CustomMember item = currentItem.get(i);
            it = deletedDBItems.iterator();
            while (it.hasNext()) {
                CustomMember deleteItem = it.next();
                if (deleteItem.getId().equals(item.getId())) {
                    isExist = true;
                    it.remove();
                    break;
                }
            }
            if (!isExist) {
                item.setReportId(olapQueryId);
                OlapDAOFactory.getCustomMemberDAO().save(item);
            } else {
                CustomMember dbItem = (CustomMember) OlapDAOFactory.getCustomMemberDAO().load(item.getId());
                dbItem.setAlias(item.getAlias());
                dbItem.setDesc(item.getDesc());
                dbItem.setMdxDefine(item.getMdxDefine());
                dbItem.setComponentDefine(item.getComponentDefine());
                OlapDAOFactory.getCustomMemberDAO().update(dbItem);
            }
        }

        for (CustomMember deleteItem : deletedDBItems) {
            OlapDAOFactory.getCustomMemberDAO().delete(deleteItem);
        }
    }

    /**
     * Same sync as saveCustomMembers for named sets, without componentDefine.
     */
    private void saveNameSets(String olapQueryId) {
        List<NamedSet> dbItems = OlapDAOFactory.getNamedSetDAO().getByReportId(olapQueryId);
        List<NamedSet> deletedDBItems = new ArrayList<NamedSet>(dbItems);
        List<NamedSet> currentItem = getNamedSets();
        boolean isExist;
        Iterator<NamedSet> it;
        for (int i = 0; i < currentItem.size(); i++) {
            isExist = false;
            NamedSet item = currentItem.get(i);
            it = deletedDBItems.iterator();
            while (it.hasNext()) {
                NamedSet deleteItem = it.next();
                if (deleteItem.getId().equals(item.getId())) {
                    isExist = true;
                    it.remove();
                    break;
                }
            }
            if (!isExist) {
                item.setReportId(olapQueryId);
                OlapDAOFactory.getNamedSetDAO().save(item);
            } else {
                NamedSet dbItem = (NamedSet) OlapDAOFactory.getNamedSetDAO().load(item.getId());
                dbItem.setAlias(item.getAlias());
                dbItem.setDesc(item.getDesc());
                dbItem.setMdxDefine(item.getMdxDefine());
                OlapDAOFactory.getNamedSetDAO().update(dbItem);
            }
        }

        for (NamedSet deleteItem : deletedDBItems) {
            OlapDAOFactory.getNamedSetDAO().delete(deleteItem);
        }
    }

    //TODO:实现填充
    private void fillQueryDefine() {
    }

    /**
     * Loads a report by id; a null result is reported by open as OLAP_QUERY_NOT_EXISTS.
     */
    public static OlapQuery loadOlapQuery(String olapQueryId) {
        return OlapDAOFactory.getOlapQueryDAO().load(olapQueryId);
    }

    /**
     * Parses the report's define XML into a new QueryStatus bound to this object.
     */
    private QueryStatus loadQueryStatusFromXml(OlapQuery olapQuery) {
        String queryStatusXmlDefine = olapQuery.getDefine();

        return new QueryStatus(this, olapQuery, XmlUtility.parse(queryStatusXmlDefine));
    }

    /**
     * Appends stored local custom members to the list without clearing it first.
     */
    private void loadCustomMembers(String olapQueryId) {
        List<CustomMember> dbItems = OlapDAOFactory.getCustomMemberDAO().getByReportId(olapQueryId);
        for (CustomMember item : dbItems) {
            getCustomMembers().add(item);
        }
    }

    private void loadGlobalCustomMember() {
        // Replaces the cached global custom members with the cube's current list.
        globalCustomMembers = OlapMetadataService.getInstance().getCubeCustomMembers(cube.getId());
    }

    private void loadGlobalNamedSet() {
        globalNamedSets = OlapMetadataService.getInstance().getCubeNamedSets(cube.getId());
    }

    private void loadNamedSets(String olapQueryId) {
        List<NamedSet> dbItems = OlapDAOFactory.getNamedSetDAO().getByReportId(olapQueryId);
        for (NamedSet item : dbItems) {
            getNamedSets().add(item);
        }
    }

    /**
     * 查询Olap查询定义
     */
    public OlapQuery getOlapQueryById(String reportId) {
        return OlapDAOFactory.getOlapQueryDAO().load(reportId);
    }

    /**
     * 查询CUBE
     */
    private Cube loadCube(OlapQuery olapQuery) {
        String cubeId = olapQuery.getCubeId();
        return OlapDAOFactory.getCubeDAO().load(cubeId);
    }

    public OlapQueryDefine getQueryDefine() {
        return queryDefine;
    }

    public void setQueryDefine(OlapQueryDefine queryDefine) {
        this.queryDefine = queryDefine;
    }

    @Override
    public OlapQueryDefine getCurrentQueryState() {
        // Builds a new definition from the model each time it is called; the queryDefine field
        // changes only when a caller stores the result.
        return QueryDefineUtil.genQueryDefineFromModel(this, olapModel);
    }

    /**
     * Axis first, then quax: addQuaxToQueryAdapter reads the axis at that ordinal.
     */
    private void createQuax(int axisOrdinal) {
        addAxisToParsedQuery(axisOrdinal);
        addQuaxToQueryAdapter(axisOrdinal);
    }

	/**
	 * 为olapModel添加axis
	 *
	 * @param axisOrdinal
	 *            0-Columns axis，1-Rows axis ，即现有的查询轴的数量
	 */
	private void addAxisToParsedQuery(int axisOrdinal) {
		QueryAxis[] axes = olapModel.getPQuery().getAxes();
		// Axes must be added in order, so the current count must equal the ordinal.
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
		// The new quax is bound to the axis just created, listens for changes through the query
		// adapter, and starts with an empty selection.
		XMLA_Quax[] axes = (XMLA_Quax[]) (XMLA_Quax[]) olapModel.getQueryAdapter().getQuaxes();
		if (axes.length != axisOrdinal)
			throw new RuntimeException("assert faild.(TODO)");
		XMLA_Quax[] newAxes = new XMLA_Quax[axes.length + 1];
		for (int i = 0; i < axes.length; i++)
			newAxes[i] = axes[i];

		QueryAxis[] axis = olapModel.getPQuery().getAxes();

		XMLA_Quax quax = new XMLA_Quax(axisOrdinal, axis[axisOrdinal], (XMLA_Model) olapModel);
		quax.addChangeListener((XMLA_QueryAdapter) (Object) olapModel.getQueryAdapter());
		quax.setUti(new XMLA_QuaxUti(olapModel));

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
		// execute passes true for its temporary members, so paging is not reset for them.
		updateQuaxsFromMemo();
		PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel
				.getExtension("expressionsOnDice");
		placeExpressionsOnDice.removeMembers(expList, this, resetStandByValue);
		this.queryDefine = this.getCurrentQueryState();
		removeFormulaByExpList(expList);//必须保证Axis更新后再移除FOrmual
		updateMemoFromQuaxs();
		if (!resetStandByValue)
	    {
	    	this.queryStatus.setStartIndex(0);
			this.queryStatus.setColumnStartIndex(0);
		    this.olapModel.fireDefineChanged();
	    }
	}
	
	/**
	 * For each expression, drops a used custom member with that unique name and a used named set
	 * with that bracketed name; each drop also releases the parameters its definition used.
	 */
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
				// Solve order is set to "1" before a newly used custom member's formula is built.
				if (customMember!=null&&getUsedCustomMemberByUniqueName(exp)==null) {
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
	 * Opens a saved report: checks reference access to it and its cube, loads memo, queryStatus
	 * and warnings, runs init, loads local custom members and named sets, builds used formulas and
	 * restores quaxes. Then OLAP parameters are re-created, manual filters parsed, parameter
	 * values restored, dice parameters no longer needed dropped, failed formulas removed, the
	 * saved definition replayed when quaxes were not fully restored, and charts loaded.
	 */
	public void open(String id) {
		// 校验对CatalogTree的存取权限
		OlapMetadataService.getInstance().getCatalogTreeModule().assertAccessible(id, PurviewType.REF);

		//Load olapQuery.
		olapQuery = loadOlapQuery(id);
		if (olapQuery == null)
			throw new QuararixException(OlapErrorCode.OLAP_QUERY_NOT_EXISTS).setDetail(id);
		// memo and queryStatus are loaded before init, so init's paging sync and parameter
		// creation work on the saved state.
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

		// Used custom members and named sets become formulas before updateQuaxsFromMemo rebuilds
		// the axes that may refer to them; the failed ones are removed from the query later.
		List<String> removeCustomMemberExpList = initUsedCustomMembers(queryStatus);

		List<String> removeNamedSetExpList = initUsedNamedSets(queryStatus);
		boolean success=updateQuaxsFromMemo();
		// The OLAP parameters the query's MDX calls by Parameter("APPARAM...") become the report's
		// again; resetParamsValue below gives them their saved values.
		for (String paramId : new ArrayList<String>(olapModel.getPQuery().getParaMap().keySet()))
			if (paramId.startsWith("APPARAM.") && !queryStatus.getParameterUsedTimeMap().containsKey(paramId))
				createOlapParameterInner(paramId);

		for (Filter filter :getFilters()) {
			if (filter.getFilterType() == FilterType.MANUAL&&filter.isEnable()) {
				// 解析手工筛选的过滤表达式
				parseMDXDefine(filter.getDefine1()); 
			}
		}
		
		//初始化参数值
		errorList.addAll(queryStatus.resetParamsValue());
		// The dice extension resets parameter values and returns output parameters it no longer
		// needs; each one queryStatus removes also releases the parameters its MDX default and
		// standby values used.
		PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel
				.getExtension("expressionsOnDice");

		placeExpressionsOnDice.setUseAggregate(isUseAggregate());
		// 更新ParamMap
		List<IParameter> removeParameterList = placeExpressionsOnDice.resetparamsValues(this, olapModel,
				queryStatus.getOutputParameters());

		/*如果历史报表有的筛选参数，状态和筛选参数已经不一致了，则删除立方体已经不需要的参数*/
		int diceCount = 0;
		// Counts dice member formulas to compare with the hierarchies the dice extension has
		// marked as using member sets.
		for (Formula f : olapModel.getPQuery().getFormulas()) {
			if (f.getLastName().startsWith("_QUARARIX_Dice_CustomerMember_")) {
				diceCount++;
			}
		}
		for (IParameter rParam : removeParameterList) {
			String paramId = rParam.getId();
			if (this.queryStatus.removeOutputParameter(paramId)) {
				OlapParameter param = (OlapParameter) OlapDAOFactory.getOlapParameterDAO().load(paramId);
				if (param != null) {
					if (param.getDefaultType() == ParamExprType.MDX) {
						processRemoveParam(param.getDefaultValue());
					}
					if (param.getStandbyType() == ParamExprType.MDX) {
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

			// When the counts differ, each OLAP parameter's type is reset, and all formulas are
			// removed and added back once per unique name in their original order, dropping
			// duplicates.
			for (IParameter param : parameterPanel.getParams().values()) {
				if (param instanceof OlapParameter)
					placeExpressionsOnDice.resetParamType(this, (OlapParameter) param);
			}
			// 去掉重复的公式，避免Formual个数比Dice轴实际需要的Formual个数多
			Formula[] fs=olapModel.getPQuery().getFormulas();
			Set<String> fsNames= new HashSet<String>();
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

		// Expressions whose custom member or named set failed are removed from wherever they sit.
		for (String exp : removeCustomMemberExpList)
			removeExpFromQuery(exp);

		for (String exp : removeNamedSetExpList)
			removeExpFromQuery(exp);

		// Replay: when some quax failed and a saved definition exists, each saved axis whose
		// current version is missing or has a different hierarchy count is placed again from its
		// saved selections. Hierarchies that cannot be placed end up in delHierList and are
		// reported as one localised message.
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
		// Each stored chart id becomes a chart business object in the chart service and is kept in
		// charts.
		List<String> chartIds = chartService.getChartIdList(getId());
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
		// The model is not built here; methods that use it need init called separately.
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
	 * Places each saved hierarchy definition on an axis from its selections' MDX; a hierarchy that
	 * fails is added to delHierList and the quaxes are reloaded from the last memo.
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


	/**
	 * Removes an expression from wherever it appears in the current definition, using the padded
	 * layout in which index 2 is the dice; each matching selection triggers one removal.
	 */
	private void removeExpFromQuery(String exp) {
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
			axisList.add(dice);
		}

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
	 * For global named sets whose alias changed, renames the bracketed selection on the axis
	 * holding the hierarchy, removes the old selection and used set, and re-places that axis from
	 * the edited definitions. The list is padded to two axes; the dice itself is not appended.
	 */
	private void updateUsedNamedSetDefine() {
		for (NamedSet usedNamedSet : getNamedSets()) {
			if (usedNamedSet.getType() == NamedSetType.LOCAL) {
				continue;
			}
			NamedSet globalNamedSet = getGlobalNamedSet(usedNamedSet.getId());
			if (globalNamedSet != null && !StringUtil.equals(globalNamedSet.getAlias(), usedNamedSet.getAlias())) {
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
	
	/**
	 * Looks a global named set up by id; null when absent.
	 */
	public NamedSet getGlobalNamedSet(String id){
		for (NamedSet namedSet: globalNamedSets) {
			if (namedSet.getId().equals(id)) {
				return namedSet;
			}
		}
		return null;
	}

	/**
	 * For global custom members whose unique name changed, builds the new name (parent or
	 * hierarchy plus [name]), renames the selection, removes the old member and re-places the
	 * axis, as updateUsedNamedSetDefine does.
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

	/**
	 * Refreshes each used custom member from the current definition (global first, then local) and
	 * builds its formula; a global member takes an alias from the modified-alias map when one is
	 * set. A member with no definition is reported and queued for removal, and one whose formula
	 * fails is queued too. Returns the unique names to remove.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<String> initUsedCustomMembers(QueryStatus queryStatus) {

		List<String> removeExpList = new ArrayList<String>();
		for (CustomMember usedCustomMember : queryStatus.getUsedCustomMembers()) {
			
			CustomMember customMember = getCustomMemberById(usedCustomMember.getId());
			if (customMember != null) {
				usedCustomMember.setComponentDefine(customMember.getComponentDefine());
				usedCustomMember.setAlias(customMember.getAlias());
				
				if (usedCustomMember.getType() == CustomMemberType.GLOBAL) {
					// The alias map is keyed by CustomMember objects, so this lookup depends on
					// CustomMember's equals and hashCode.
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
				// When the metadata lookup above failed, the stored used member supplies the names.
				CustomMember source = customMember != null ? customMember : usedCustomMember;
				createCustomMember(source.getHierarchyName(),source.getParentName(),source.getName(),"null",source.getAlias());//抛出异常则将错误的计算公式修正为空
				removeExpList.add(usedCustomMember.getUniqueName());
			}

		}
		return removeExpList;
	}
    
    /**
	 * 根据id获取自定义成员
	 * @param id
	 * @return
	 */
	public CustomMember getCustomMemberById(String id){
		// Global custom members are searched before local ones, so a global id wins if both lists
		// hold it.
		for(CustomMember customMember:globalCustomMembers){
			if(customMember.getId().equals(id)){
				return customMember;
			}
		}
		for(CustomMember customMember:getCustomMembers()){
			if(customMember.getId().equals(id)){
				return customMember;
			}
		}
		return null;
	}
    /**
	 * 根据id获取自定义成员
	 * @param id
	 * @return
	 */
	public CustomMember getGlobalCustomMember(String id){
		for(CustomMember customMember:globalCustomMembers){
			if(customMember.getId().equals(id)){
				return customMember;
			}
		}
		return null;
	}

    /**
	 * 初始化查询中用到的命名集合
	 * @return 需要移除的表达式
	 */
	public List<String> initUsedNamedSets(QueryStatus queryStatus){
		// Same as initUsedCustomMembers for named sets: a set is refreshed from global or local
		// definitions and its formula built; a failing one is recreated as {null} and queued for
		// removal by its bracketed name.
		List<String> removeExpList = new ArrayList<String>();
        for (NamedSet usedNamedSet : queryStatus.getUsedNamedSets()) {
        	
        	NamedSet  namedSet = getNamedSetById(usedNamedSet.getId());
        	if(namedSet!=null){
        		usedNamedSet.setAlias(namedSet.getAlias());
        		usedNamedSet.setMdxDefine(namedSet.getMdxDefine());
        	}else{
        		errorList.add(OlapErrorCode.NAMEDSET_NOT_EXIST_AUTO_REMOVE+":\n"+usedNamedSet.getAlias());
        		removeExpList.add("["+usedNamedSet.getName()+"]");
        	}
        	try {
				createNamedSet(usedNamedSet);
			} catch (QuararixException e) {
				  if(e.getErrorCode()== OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST||e.getErrorCode() == OlapErrorCode.META_NAMEDSET_NOT_EXIST
							||e.getErrorCode()== OlapErrorCode.META_PARAM_NOT_EXIST||e.getErrorCode()== OlapErrorCode.META_USERPROPERTY_NOT_EXIST){
					  errorList.add(OlapErrorCode.PARSE_MDX_ERROR+":"+usedNamedSet.getAlias());
					  errorList.add(e.getErrorCode().toString()+":"+e.getDetail());
				}else{
					errorList.add(OlapErrorCode.PARSE_MDX_ERROR+":"+usedNamedSet.getAlias());
					errorList.add(e.getErrorCode().toString()+":"+e.getDetail());
				}
			String name = "["+usedNamedSet.getName()+"]";
              createNamedSet(usedNamedSet.getHierarchyName(),name,"{null}");
				removeExpList.add(name);
			}
		}
		return removeExpList;
		
	}
    
	
    /**
	 * 根据id获取命名集合
	 * @param id
	 * @return
	 */
	public NamedSet getNamedSetById(String id){
		// Global named sets are searched before local ones.
		for(NamedSet namedSet:globalNamedSets){
			if(namedSet.getId().equals(id)){
				return namedSet;
			}
		}
		for(NamedSet namedSet:getNamedSets()){
			if(namedSet.getId().equals(id)){
				return namedSet;
			}
		}
		return null;
	}
    
	/**
	 * @see quararix.olap.query.IOlapQueryBO#getCube()
	 */
	@Override
	public Cube getCube() {
		return cube;
	}
	
	public void setCube(Cube cube) {
		this.cube = cube;
	}
	
//-----------------------------------报表数据存储结构------------------------
	
	public void update() {
		// Saves in place like save, but updates olapQuery rather than saving it, refreshes alias
		// and description in the catalog tree, and saves charts without re-pointing them.
		OlapMetadataService.getInstance().getCatalogTreeModule()
				.assertAccessible(olapQuery.getId(), PurviewType.WRITE); // 判断权限
		updateOlapQueryFromModel();// 从olapModel、模型取olapQuery的参数到olapQuery
		OlapDAOFactory.getOlapQueryDAO().update(olapQuery); // 报表节点
		OlapMetadataService.getInstance().getCatalogTreeModule()
				.updateCatalogElement(olapQuery.getId(),
						olapQuery.getAlias(), olapQuery.getDesc());
		
		warningHelper.saveWarnings(olapQuery.getId());
		for(IChartBO chart:charts){
			chart.save();
		}
		for(IChartBO chart:deletedCharts){
			OlapQueryService.getInstance().getChartService().deleteChartBO(chart.getClientId());
			chart.delete();
		}
		deletedCharts.clear();
		
	}
	/**
	 * 将当前报表覆盖保存到已有节点。
	 * 
	 * @param reportId
	 *            目标节点id
	 * @param desc
	 *            描述
	 */	
	public void overwrite(String reportId, String desc) {
		// Overwrites another stored report: the target is loaded and given the description, local
		// custom members and named sets get new ids, the model is written into it, its existing
		// charts are deleted, and this report's charts are saved as copies under its id.
		OlapMetadataService.getInstance().getCatalogTreeModule()
		.assertAccessible(reportId, PurviewType.WRITE);//判断是否有权限
		olapQuery = OlapDAOFactory.getOlapQueryDAO().load(reportId);
		olapQuery.setDesc(desc);
		updateCustomMembers();
		updateNamedSets();
		updateOlapQueryFromModel();
		OlapDAOFactory.getOlapQueryDAO().save(olapQuery);
		if (queryStatus != null) {
			queryStatus.setOlapQuery(olapQuery);
		}
		IChartService chartService = OlapQueryService.getInstance().getChartService();
		List<String> chartIds = chartService.getChartIdList(reportId);
		if(chartIds!=null)
			for(String chartId : chartIds){
				String chartClientId = chartService.createChartBO(chartId);
				chartService.getChartBO(chartClientId).delete();
				chartService.deleteChartBO(chartClientId);
			}
		for(IChartBO chart:charts){
			chart.saveAs(olapQuery.getId());
		}
		for(IChartBO chart:deletedCharts){
			OlapQueryService.getInstance().getChartService().deleteChartBO(chart.getClientId());
			chart.delete();
		}
		deletedCharts.clear();
		
	}

	public OlapQuery getOlapQuery() {
		return olapQuery;
	}

	public void setOlapQuery(OlapQuery olapQuery) {
		this.olapQuery = olapQuery;
		if (queryStatus != null) {
			queryStatus.setOlapQuery(olapQuery);
		}
	}

	/**
	 * Adds a calculated member: the unique name is the parent (or the hierarchy when there is no
	 * parent) followed by [name], e.g. [Time] and Q5 give [Time].[Q5]. The MDX text is parsed into
	 * a formula tied to the hierarchy, the caption is taken from the modified-alias map when it
	 * holds a member with this unique name, and the model member is created. Returns the unique
	 * name.
	 */
	public String createCustomMember(String hierarchyName, String parentName,
			String memberName, String memberDefine, String memberCaption) {
		String uniqueName = null;		 
		if (StringUtil.isNullOrEmpty(parentName)) {
			uniqueName = hierarchyName + ".[" + memberName + "]";
		} else {
			uniqueName = parentName + ".[" + memberName + "]";	
		}
		Formula formula = createFormula(uniqueName, memberDefine);
		formula.setHierarchy(olapModel.lookupHierByUName(hierarchyName));
            Map<CustomMember, String> map = queryStatus
					.getModifiedGlobalCustomMemberAliasMap();
		for (Map.Entry<CustomMember, String> entry : map.entrySet()) {
			if (entry.getKey().getUniqueName().equals(uniqueName)) {
				memberCaption = entry.getValue();
				break;
			}
		}
		createXMLA_Member(hierarchyName, parentName, uniqueName, memberCaption);
		return uniqueName;
	}

	/**
	 * 根据mdx表达式创建自定义成员，成员已存在时不再重复创建。
	 */
	public String createCustomMember(String hierarchyName, String parentName,
			String memberName, Exp memberDefine, String memberCaption,
			MemberProperty[] propertys) {
		String uniqueName = null;
		if (StringUtil.isNullOrEmpty(parentName)) {
			uniqueName = hierarchyName + ".[" + memberName + "]";
		} else {
			uniqueName = parentName + ".[" + memberName + "]";
		}
		// The expression is already built, so the formula is assembled from name parts instead of
		// parsed.
		createFormula(uniqueName, memberDefine, propertys);
		
		XMLA_Member existMember = null;
		try {
			// An existing member with this unique name is reused rather than created again; a
			// lookup error counts as not found.
			existMember = olapModel.getMdxExpHelper().getMemberByUName(uniqueName);
		} catch (OlapException e1) {
		}
		if (existMember == null) {
			createXMLA_Member(hierarchyName, parentName, uniqueName, memberCaption);
		}		
		return uniqueName;
	}

	/**
	 * Removes a calculated member's formula and model member and clears the model's result.
	 */
	public void dropCustomMember(String memberName) {
		removeFormula(memberName);
		removeXMLA_Member(memberName);
		olapModel.setResultNull();
	}

	/**
	 * Creates the model member for a calculated member whose formula already exists; without one
	 * it throws. With a parent, the level is the one below the parent's, or the parent's own when
	 * it is on the last level; without a parent the level is null. Lookup errors are swallowed and
	 * leave hierarchy or parent null.
	 */
	private XMLA_Member createXMLA_Member(String hierarchyName, String parentName, String memberName, String memberCaption) {
		boolean isCalc = olapModel.isMemberInFormulas(memberName);
		if (!isCalc) {
			throw new RuntimeException("TODO: no formula found");
		}
		
		XMLA_Hierarchy hierarchy = null;
		XMLA_Member parentMember = null;
		XMLA_Level level = null;
		
		try {
			if (!StringUtil.isNullOrEmpty(parentName)) {
				parentMember = olapModel.getMdxExpHelper().getMemberByUName(parentName);
			}
			hierarchy = olapModel.getMdxExpHelper().getHierarchyByUName(hierarchyName);
		} catch (OlapException e) {
		}
		
		if (parentMember != null) {		
			// Example: levels Year, Quarter, Month with a Quarter parent give Month; a Month
			// parent also gives Month.
			for (int i=0;i<hierarchy.getLevels().length;i++) {
				com.tonbeller.jpivot.olap.model.Level hierLevel = hierarchy.getLevels()[i];
				if (hierLevel.equals(parentMember.getLevel())) {
					if (i == hierarchy.getLevels().length-1) {
						level = (XMLA_Level)hierarchy.getLevels()[i];
					} else {
						level = (XMLA_Level)hierarchy.getLevels()[i+1];
					}
				}
			}
		}
		
		XMLA_Member member = new XMLA_Member(olapModel, memberName, memberCaption, 
				hierarchy, level, isCalc);
		
		return member;
	}

	/**
	 * Removes a member from the model; lookup failures are ignored.
	 */
	private void removeXMLA_Member(String memberName) {
		try {
			XMLA_Member member = olapModel.getMdxExpHelper().getMemberByUName(memberName);
			olapModel.removeMember(member);
		} catch (OlapException e) {
		}
	}

	/**
	 * Parses a custom member definition into a formula and adds it to the parsed query; for
	 * OlapDataSourceType.SAP the formula is marked as not needing a comma.
	 */
	private Formula createFormula(String memberName, String memberDefine) {
		ExpParser expParser = new ExpParser();
		Formula formula = expParser.parseCustomMember(memberName, memberDefine);
		if(cube.getDataSource().getType() == OlapDataSourceType.SAP){
			formula.setNeedComma(false);
		}
		olapModel.getPQuery().addFormula(formula);		
		return formula;
	}

	private Formula createFormula(String memberName,
			Exp memberDefine, MemberProperty[] propertys) {
		// The name is split on "]." and each part except the last gets its bracket back, e.g.
		// [Time].[Q5] gives [Time] and [Q5].
		String[] names = memberName.split("].");
		for(int i=0;i<names.length;i++){
			if(!names[i].endsWith("]")){
				names[i] = names[i]+"]";
			}
		}
		Formula formula = new Formula(names,memberDefine,propertys);
		if(cube.getDataSource().getType() == OlapDataSourceType.SAP){
			formula.setNeedComma(false);
		}
		olapModel.getPQuery().addFormula(formula);
		return formula;
	}

	private void removeFormula(String memberName) {
		olapModel.getPQuery().removeFormula(memberName);
	}

	/**
	 * Parses a named set definition, ties it to the hierarchy and adds it to the parsed query.
	 */
	private Formula createNamedSetFormula(XMLA_Hierarchy hierarchy, String setName, String setDefine) {
		ExpParser expParser = new ExpParser();
		Formula formula = expParser.parseNamedSet(setName, setDefine);
		formula.setHierarchy(hierarchy);
		olapModel.getPQuery().addFormula(formula);		
		return formula;
	}
	
	private void removeNamedSetFormula(String setName) {
		olapModel.getPQuery().removeFormula(setName);
	}
	
	/**
	 * Adds a named set formula for a hierarchy and returns setName; an unknown hierarchy throws
	 * RuntimeException.
	 */
	public String createNamedSet(String hierarchyName, String setName, String setDefine) {
		XMLA_Hierarchy hierarchy = null;
		try {
			hierarchy = olapModel.getMdxExpHelper().getHierarchyByUName(hierarchyName);
		} catch (OlapException e) {
			throw new RuntimeException("TODO: no hierarchy found: " + hierarchyName);
		}
		
		createNamedSetFormula(hierarchy, setName, setDefine);
		return setName;
	}
	
	public void dropNamedSet(String setName) {
		// Removes the named set formula and clears the model's result.
		removeNamedSetFormula(setName);
		olapModel.setResultNull();
	}

	public WarningBO createWarning(WarningBO clientWarningBO) {
		// A warning whose name or alias matches an existing one is rejected with DUPLICATE_FOLDER
		// before the helper creates it.
		for (WarningBO warning : getWarnings()) {
			if(StringUtil.equals(warning.getName(), clientWarningBO.getName())){
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientWarningBO.getName());
			}
			if(StringUtil.equals(warning.getAlias(), clientWarningBO.getAlias())){
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientWarningBO.getAlias());
			}
		}

		return warningHelper.createWarning(clientWarningBO);
	}

	public List<WarningBO> getWarnings() {
		return warningHelper.getWarnings();
	}

	public void updateWarning(WarningBO clientWarningBO) {
		warningHelper.updateWarning(clientWarningBO);
	}

	public boolean removeWarning(String warningId) {
		return warningHelper.removeWarning(warningId);
	}

	public int getPageRows() {
		// With paging -1 the row count comes from OLAP_PAGING_ROWS in config, 1000 when unset;
		// otherwise from the report.
		if(queryStatus.getPaging() == -1){
			String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_PAGING_ROWS);
			return (value==null) ? 1000 : Integer.valueOf(value);
		}
		return queryStatus.getPageRows();
	}

	public void setPageRows(int rows) {
		// Keeps the current page when the size changes: the page index uses the old size and the
		// start is recomputed with the new one. Example: start 200 at 100 rows is page 2;
		// switching to 50 rows gives start 100. An old size of 0 counts as page 0.
		int pageIndex= 0;
		if (queryStatus.getPageRows() != 0) {
			pageIndex = queryStatus.getStartIndex() / queryStatus.getPageRows();		
		}
		queryStatus.setPageRows(rows);
		queryStatus.setStartIndex(rows * pageIndex);
		synPagingParam();
	}

	public int getStartIndex() {
		return queryStatus.getStartIndex();
	}

	public void setStartIndex(int startIndex) {
		queryStatus.setStartIndex(startIndex);
		synPagingParam();
	}
	
	public boolean isPaging() {
		// Paging 1 forces paging on and 0 off; any other value reads OLAP_PAGING from config, true
		// when unset.
		if(queryStatus.getPaging() == 1){
			return true;
		}else if(queryStatus.getPaging() == 0){
			return false;
		}else{
			String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_PAGING);
			return (value==null) ? true : Boolean.valueOf(value);
		}
	}

	public int getPaging() {
		return queryStatus.getPaging();
	}

	public void setPaging(int paging) {
		queryStatus.setPaging(paging);
		synPagingParam();
	}

	public boolean isColumnPaging() {
		// Same three-way rule as isPaging, reading OLAP_COLUMN_PAGING.
		if(queryStatus.getColumnPaging() == 1){
			return true;
		}else if(queryStatus.getColumnPaging() == 0){
			return false;
		}else{
			String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_COLUMN_PAGING);
			return (value==null) ? true : Boolean.valueOf(value);
		}
	}

	public int getColumnPaging() {
		return queryStatus.getColumnPaging();
	}

	public void setColumnPaging(int paging) {
		queryStatus.setColumnPaging(paging);
		synPagingParam();
	}

	public int getPageColumns() {
		// With column paging -1 the column count comes from OLAP_PAGING_COLUMNS, 100 when unset.
		if(queryStatus.getColumnPaging() == -1){
			String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_PAGING_COLUMNS);
			return (value==null) ? 100 : Integer.valueOf(value);
		}
		return queryStatus.getPageColumns();
	}

	public void setPageColumns(int columns) {
		// Same page-keeping rule as setPageRows for columns; e.g. column start 20 at 10 per page
		// is page 2, and switching to 5 gives start 10.
		int pageIndex= 0;
		if (queryStatus.getPageColumns() != 0) {
			pageIndex = queryStatus.getColumnStartIndex() / queryStatus.getPageColumns();		
		}
		queryStatus.setPageColumns(columns);
		queryStatus.setColumnStartIndex(columns * pageIndex);
		synPagingParam();
	}

	public int getColumnStartIndex() {
		return queryStatus.getColumnStartIndex();
	}

	public void setColumnStartIndex(int startIndex) {
		queryStatus.setColumnStartIndex(startIndex);
		synPagingParam();
	}
	
	public void synPagingParam(){
		// Copies all six paging settings into the model; each paging setter here calls it.
		olapModel.setPaging(isPaging());
		olapModel.setPageRows(getPageRows());
		olapModel.setStartIndex(getStartIndex());
		olapModel.setColumnPaging(isColumnPaging());
		olapModel.setPageColumns(getPageColumns());
		olapModel.setColumnStartIndex(getColumnStartIndex());
	}

	public Result directToPage(int n) {
		// Shows page n counted from 1: the start is (n-1) times the page rows, e.g. page 3 at 100
		// rows starts at 200. The result is dropped and quaxes switched back on before executing.
		xModelStateReset();
		queryStatus.setStartIndex(getPageRows() * (n-1));
		synPagingParam();
		return execute();
	}

	private void xModelStateReset() {
		olapModel.setResultNull();
		olapModel.getQueryAdapter().setUseQuax(true);		
	}

	private Quax getQuaxByHierUniqueName(String hierUniqueName) {
		// Returns the last quax holding the hierarchy; RuntimeException when none does.
		int index = -1;
		Quax[] quaxs = olapModel.getQueryAdapter().getQuaxes();	
		for (int i=0;i<quaxs.length;i++) {
			Quax quax = quaxs[i];
			for (int j=0;j<quax.getHiers().length;j++) {
				if (((XMLA_Hierarchy)quax.getHiers()[j]).getUniqueName().equals(hierUniqueName)) {
					index = i;
				}
			}
		}
		if (index == -1) {
			throw new RuntimeException("not found the quax");			
		}
		return quaxs[index];
	}
	
	public int getQuaxOrdinalByHierUniqueName(String hierUniqueName) {
		// Same search returning the ordinal, -1 when absent; callers use -1 to skip subtotals and
		// functions whose hierarchy is on no axis.
		int index = -1;
		Quax[] quaxs = olapModel.getQueryAdapter().getQuaxes();	
		for (int i=0;i<quaxs.length;i++) {
			Quax quax = quaxs[i];
			for (int j=0;j<quax.getHiers().length;j++) {
				if (((XMLA_Hierarchy)quax.getHiers()[j]).getUniqueName().equals(hierUniqueName)) {
					index = i;
				}
			}
		}
		return index;
	}
	
	private Exp genExpForHir(String hierUniqueName) {
		// Returns the expression the quax generates for this one hierarchy.
		Quax quax = getQuaxByHierUniqueName(hierUniqueName);
		for (int i=0;i<quax.getHiers().length;i++) {
			if (((XMLA_Hierarchy)quax.getHiers()[i]).getUniqueName().equals(hierUniqueName)) {
				return (Exp)quax.genExpForDim(i);
			}
		}
		return null;
	}
	
	// 函数调用类型：0 为普通函数，2 为花括号集合
	private String genSubtotalInfoDefine(String hierUniqueName, String calType, String exceptMemberList, int ordinal) {
		// Builds a subtotal's MDX over the hierarchy's current selection: a single member becomes
		// a set, otherwise the listed subtotal and function members are excepted. Filters are
		// applied and parameter values refreshed. For SUM each member is replaced by its highest
		// ancestor within the set (Generate over Head(Hierarchize(Intersect(set,
		// Ascendants(CurrentMember))), 1)), so a child selected with its parent adds only the
		// parent; other types apply the function to the set.
		XMLA_QuaxUti uti = (XMLA_QuaxUti)getQuaxByHierUniqueName(hierUniqueName).getUti();
		Exp expHir = genExpForHir(hierUniqueName);
		if (expHir instanceof XMLA_Member) {
			expHir = (Exp)uti.createFunCall("{}", new Object[]{expHir}, 2);
		} else {
			if (!StringUtil.isNullOrEmpty(exceptMemberList)) {
				Exp tempExp = (Exp)uti.createFunCall("{}", new Object[]{Literal.createString(exceptMemberList)}, 2);
				expHir = (Exp)uti.createFunCall("EXCEPT", new Object[]{expHir, tempExp}, 0);
			} 
		}
		
		try {
			expHir = addFilter(hierUniqueName,expHir);
			olapModel.getPQuery().walkTreeForParams(expHir,ordinal);
			setParameterValues();
		} catch (OlapException e) {
			// A failure while filtering or setting parameters is only logged; the subtotal is
			// built from the expression as it stands.
			log.error(e);
		}
		
		if (calType.equalsIgnoreCase("SUM")) {
			// The current member is written as the literal text <hierarchy>.CURRENTMEMBER.
			Literal lit = Literal.createString(hierUniqueName + ".CURRENTMEMBER");
			Exp exp = (Exp)uti.createFunCall("ASCENDANTS", new Object[]{lit}, 0);
			// For OlapDataSourceType.SAP the current member is added to the ascendants set
			// explicitly.
			if(cube.getDataSource().getType() == OlapDataSourceType.SAP){
				exp = (Exp)uti.createFunCall("{}", new Object[]{exp,lit}, 2);
			}
			exp = (Exp)uti.createFunCall("INTERSECT", new Object[]{expHir, exp}, 0);
			exp = (Exp)uti.createFunCall("HIERARCHIZE", new Object[]{exp}, 0);
			exp = (Exp)uti.createFunCall("HEAD", new Object[]{exp, Literal.create(Integer.valueOf(1))}, 0);
			exp = (Exp)uti.createFunCall("GENERATE", new Object[]{expHir, exp}, 0);
			// With aggregation on, Aggregate replaces the calculate type as the outer function.
			if (isUseAggregate()) {
				exp = (Exp)uti.createFunCall("Aggregate", new Object[]{exp}, 0);
			}
			else {
				exp = (Exp)uti.createFunCall(calType, new Object[]{exp}, 0);
			}
			return exp.toMdx();
		} else {
			Exp exp = (Exp)uti.createFunCall(calType, new Object[]{expHir}, 0);
			return exp.toMdx();
		}
	}
	
	/**
	 * 对指定层次的表达式依次应用权限过滤和报表过滤
	 */
	public Exp addFilter(String hierUniqueName, Exp exp) throws OlapException {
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
				// Unlike execute, these FilterBOs get no subtotals or functions and use
				// filterExprWithHiers with the other hierarchies.
				FilterBO filterBO = new FilterBO(reportFilter);
				filterBO.setCompressColumn(isCompressColumn());
				filterBO.setCompressRow(isCompressRow());
				filterExp = filterBO.filterExprWithHiers(olapModel, filterExp, hiers);
			}
		}
		return filterExp;
	}
	
	/**
	 * Creates [hier].[QUARARIX_Subtotal_<calMemName>] for one subtotal, with its definition from
	 * genSubtotalInfoDefine and a SOLVE_ORDER clause when the solve order parses as an integer.
	 * For OlapDataSourceType.SAP the subtotal's set excepts no members.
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
		// An unparseable solve order leaves the definition without a SOLVE_ORDER clause.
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
        // Turns queryStatus subtotals and valid functions whose hierarchies are on an axis into
        // temporary calculated members there, recording them in useSubTotalInfoList and
        // useFunctionList with definition events off. Steps: gather member names per hierarchy,
        // add function named sets, build function members, build subtotal members, then place
        // functions and subtotals; removeSubtotalInfosFromAxis undoes it.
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

			if (ordinal != -1) {
				// Names use calculate type and list index, e.g. the third entry with type AVG
				// gives QUARARIX_Subtotal_AVG_2, so deleting an earlier subtotal changes later
				// names.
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
		
		for (AbstractFunction func : queryStatus.getFunctionList()) {
			int ordinal = this.getQuaxOrdinalByHierUniqueName(func.getHierarchyName());
			if (ordinal == -1){
				continue;
			}
			if (!func.isValidate()){
				continue;
			}

			// The per-hierarchy list is split back into hierarchy and member pairs at each "],"
			// and the lost bracket restored; e.g. "[H].[A],[H].[B]" gives [H].[A] and [H].[B].
			List<String[]> exceptList = new ArrayList<String[]>();
			for(String key : map.keySet()){
				String members = map.get(key);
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
			// A function with no member expression gets no member and is dropped from funcList.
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
				for (int i = 0; i < funcList.size(); i++) {
					String[] obj = funcList.get(i);
					if (obj[0].equals(func.getHierarchyName())
							&& obj[1].equals(func.getHierarchyName() + ".[" + func.getExpMemberName() + "]")) {
						funcList.remove(i);
					}
				}
			}
		}
		for (int i = 0; i < queryStatus.getSubtotalInfos().size(); i++) {
			SubtotalInfo sti = queryStatus.getSubtotalInfos().get(i);
			int ordinal = this.getQuaxOrdinalByHierUniqueName(sti.getHierUniqueName());
			if (ordinal != -1) {
				String calMemName = sti.getCalculateType().name() + "_" + i;
				createSubtotalInfoMember(sti.getHierUniqueName(), sti.getCalculateType(), calMemName, sti.getName(), map.get(sti.getHierUniqueName()), sti.getSolveOrder(), ordinal);
			}
		}
		for (AbstractFunction func : queryStatus.getFunctionList()) {

			int ordinal = this.getQuaxOrdinalByHierUniqueName(func.getHierarchyName());

			if (ordinal == -1){
				continue;
			}
            if (!func.isValidate()) {
                continue;
            }
			
			String uniqueName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
			// Functions are placed before subtotals, each with the WithOutClear placement.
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
        // Undoes placeSubtotalInfosOnAxis: takes function members off the axes, removes their
        // named sets, takes subtotal members off, then drops the function and subtotal formulas.
        // Functions come from useFunctionList, subtotals again from queryStatus under the same
        // index-based names.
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
		// Deletes each subtotal with this name, walking backwards so removals do not shift indexes
		// still to visit. Sorting goes off when the sort position has a member labelled with the
		// name, and grid filters whose path holds the subtotal's index-based member are removed.
		for (int i = queryStatus.getSubtotalInfos().size() - 1; i >= 0; i--) {
			SubtotalInfo sti = queryStatus.getSubtotalInfos().get(i);
			if (sti.getName().equals(stiName)) {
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
				String uniqueName = sti.getHierUniqueName() + ".[" + "QUARARIX_Subtotal_" + sti.getCalculateType().name() + "_" + i + "]";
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
		// Same as delSubtotalInfoByName for every subtotal on one hierarchy.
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
				String uniqueName = sti.getHierUniqueName() + ".[" + "QUARARIX_Subtotal_" + sti.getCalculateType().name() + "_" + i + "]";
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
		// Also clears the OLAP_MODEL_RESULT cache.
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
		// Current value of a report or OLAP parameter; empty string for null or any other type.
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
	private String getParameterDisplayValue(IParameter param) {
		// Display value, falling back to the value when it is empty; empty string for null or
		// other types.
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
		// Records the value both here and in queryStatus.
		paramsValue.put(name, value);
		queryStatus.setParameterValue(name, value, displayValue);
	}

	public void setParameterUseDefaultValue(String paramId, boolean useDefaultValue) {
		queryStatus.setParameterUseDefaultValue(paramId, useDefaultValue);
	}

	public void addCustomMember(CustomMember customMember) {
		// Registers a local custom member: gives it a unique name (parent or hierarchy plus
		// [name]) and a new id, then rejects it with DUPLICATE_FOLDER if a global member of the
		// cube or a local one has the same name or alias, or the cube already has a member with
		// that unique name. Details are localised for the request's locale.
		String uniqueName;
		if (StringUtil.isNullOrEmpty(customMember.getParentName())) {
			uniqueName = customMember.getHierarchyName() + ".[" + customMember.getName() + "]";
		} else {
			uniqueName = customMember.getParentName() + ".[" + customMember.getName() + "]";
		}

		customMember.setId(UUIDGenerator.generate());
		customMember.setUniqueName(uniqueName);

		// 检查是否有同名的
		Locale locale = CommonUtil.getInstance().getUserLocale(OlapQueryService.getInstance().getStateModule().getRequest());
		String resType = "CUSTOMMEMBER";
		// Only the China locale uses a translated resource type; others keep CUSTOMMEMBER.
		if(locale.equals(Locale.CHINA)){
			resType = StringUtil.getLanguageValue("CustomMember");
		}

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
		
		// retrieveMember errors are ignored, so only a member actually found counts as a
		// duplicate.
		try {
			olapModel.retrieveMember(uniqueName);
			Object member = olapModel.lookupMemberByUName(uniqueName);
			if (member!=null){
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(uniqueName);
			}
		} catch (OlapException ex) {
		}

		customMembers.add(customMember);
	}
	
	public List<CustomMember> getCustomMembers() {
		return customMembers;
	}

	
	
	/**
	 * Removes a custom member by id, returning its unique name for a local one and null otherwise.
	 * A used local member is taken off the axis or dice holding it, or just dropped from the used
	 * list when on none. A global one is taken off its axis, deleted from the catalog tree and the
	 * global cache reloaded.
	 */
	public String removeCustomMember(String id)
	{
		Iterator<CustomMember> it = getCustomMembers().iterator();
		while (it.hasNext())
		{
			CustomMember customMember = it.next();
			if (customMember.getId().equals(id))
			{
				if (getUsedCustomMemberById(id) != null)
				{
					int axis = getCustomMemberAxis(customMember);
					if (axis != -1)
					{
						// axis 2 is the dice (slicer)
						if (axis == 2)
						{
							removeMembersFromDice(new String[] { customMember.getUniqueName() }, false);
						}
						else
						{
							removeMembersFromAxis(axis, null, customMember.getHierarchyName(),
									new String[] { customMember.getUniqueName() });
						}
					}
					else
					{
						removeUsedCustomMember(id);
					}
				}
				it.remove();
				return customMember.getUniqueName();
			}
		}

		if (getGlobalCustomMember(id) != null)
		{
			CustomMember customMember = getGlobalCustomMember(id);
			int axis = getCustomMemberAxis(customMember);
			if (axis != -1)
			{
				if (axis == 2)
				{
					removeMembersFromDice(new String[] { customMember.getUniqueName() }, false);
				}
				else
				{
					removeMembersFromAxis(axis, null, customMember.getHierarchyName(),
							new String[] { customMember.getUniqueName() });
				}
			}

			OlapMetadataService.getInstance().getCatalogTreeModule().deleteCatalogElement(id);
			reloadGlobalCustomMember();
		}

		return null;
	}

	private int getCustomMemberAxis(CustomMember customMember)
	{
		// The dice is checked first and returns 2; otherwise the first axis holding the member, or
		// -1.
		OlapQueryDefine queryDefine = getCurrentQueryState();
		if (queryDefine.getDice() != null && isCustomMemberInAxis(customMember, queryDefine.getDice()))
		{
			return 2;
		}
		if (queryDefine.getAxisList() != null)
		{
			for (int i = 0; i < queryDefine.getAxisList().size(); i++)
			{
				if (isCustomMemberInAxis(customMember, (OlapQueryAxisDefine) queryDefine.getAxisList().get(i)))
				{
					return i;
				}
			}
		}
		return -1;
	}

	private boolean isCustomMemberInAxis(CustomMember customMember, OlapQueryAxisDefine olapQueryAxisDefine)
	{
		List<HierarchyDefine> hierList = olapQueryAxisDefine.getHierarchys();
		for (HierarchyDefine hierarchyDefine : hierList)
		{
			List<Selection> selectionList = hierarchyDefine.getSelections();
			for (Selection selection : selectionList)
			{
				if (selection.getSelectionType().equals(SelectionType.CUSTOM_XMLA_MEMBER))
				{
					String mdx = selection.getMdx();
					if (StringUtil.equals(mdx, customMember.getUniqueName()))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	public CustomMember getCustomMember(String id)
	{
		for (CustomMember customMember : getCustomMembers())
		{
			if (customMember.getId().equals(id))
			{
				return customMember;
			}
		}
		return null;
	}

	public CustomMember getCustomMemberByName(String name)
	{
		// A global match is refreshed with the alias and MDX stored in the database and throws
		// META_CUSTOMMEMBER_NOT_EXIST if it is gone there; local members are returned as they are.
		for (CustomMember customMember : globalCustomMembers)
		{
			if (customMember.getUniqueName().equals(name))
			{
				CustomMember dbCustomMember = (CustomMember) OlapDAOFactory.getCustomMemberDAO().load(customMember.getId());
				if(dbCustomMember == null){
					throw new QuararixException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(customMember.getAlias());
				}
				customMember.setAlias(dbCustomMember.getAlias());
				customMember.setMdxDefine(dbCustomMember.getMdxDefine());
				return customMember;
			}
		}
		for (CustomMember customMember : getCustomMembers())
		{
			if (customMember.getUniqueName().equals(name))
			{
				return customMember;
			}
		}
		return null;
	}

	public void addNamedSet(NamedSet namedSet)
	{
		// Rejects a named set whose name or alias matches a global set of the cube or a local one,
		// with a localised DUPLICATE_FOLDER detail, then adds it; the id is not assigned here.
		Locale locale = CommonUtil.getInstance().getUserLocale(OlapQueryService.getInstance().getStateModule().getRequest());
		String resType = "NAMEDSET";
		if (locale.equals(Locale.CHINA)) {
			resType = StringUtil.getLanguageValue("Customnamedsets");
		}
		List<NamedSet> sameNameNamedSets = OlapDAOFactory.getNamedSetDAO().getGlobalByCubeIdAndName(cube.getId(), namedSet.getName());
		if (sameNameNamedSets.size() > 0)
		{
			throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(
					"\r\n\t" + StringUtil.replaceLanguage("${Name}${Colon}", locale) + namedSet.getName() 
					+ "\r\n\t" + StringUtil.replaceLanguage("${Resourcetype}${Colon}${Global}", locale) + resType);
		}
		List<NamedSet> sameAliasNamedSets = OlapDAOFactory.getNamedSetDAO().getGlobalByCubeIdAndAlias(cube.getId(), namedSet.getAlias());
		if (sameAliasNamedSets.size() > 0)
		{
			throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(
					"\r\n\t" + StringUtil.replaceLanguage("${Alias}${Colon}", locale) + namedSet.getAlias() 
					+ "\r\n\t" + StringUtil.replaceLanguage("${Resourcetype}${Colon}${Global}", locale) + resType);
		}

		for (NamedSet current : namedSets)
		{
			if (StringUtil.equals(current.getName(), namedSet.getName()))
			{
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(
						"\r\n\t" + StringUtil.replaceLanguage("${Name}${Colon}", locale) + namedSet.getName() 
						+ "\r\n\t" + StringUtil.replaceLanguage("${Resourcetype}${Colon}${Local}", locale) + resType);
			}
			if (StringUtil.equals(current.getAlias(), namedSet.getAlias()))
			{
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(
						"\r\n\t" + StringUtil.replaceLanguage("${Alias}${Colon}", locale) + namedSet.getAlias() 
						+ "\r\n\t" + StringUtil.replaceLanguage("${Resourcetype}${Colon}${Local}", locale) + resType);
			}
		}

		namedSets.add(namedSet);
	}

	public List<NamedSet> getNamedSets()
	{
		return namedSets;
	}

	public String removeNamedSet(String id)
	{
		// Removes a named set by id, in the same way as removeCustomMember; the bracketed name
		// identifies its selections.
		Iterator<NamedSet> it = getNamedSets().iterator();
		while (it.hasNext())
		{
			NamedSet namedSet = it.next();
			if (namedSet.getId().equals(id))
			{
				if (getUsedNamedSetById(id) != null)
				{
					int axis = getNamedSetAxis(namedSet);
					if (axis != -1)
					{
						if (axis == 2)
						{
							removeMembersFromDice(new String[] { "[" + namedSet.getName() + "]" }, false);
						}
						else
						{
							removeMembersFromAxis(axis, null, namedSet.getHierarchyName(), new String[] { "[" + namedSet.getName() + "]" });
						}
					}
					else
					{
						removeUsedNamedSet(id);
					}
				}
				it.remove();
				return namedSet.getName();
			}
		}

		if (getGlobalNamedSet(id) != null)
		{
			NamedSet namedSet = getGlobalNamedSet(id);
			int axis = getNamedSetAxis(namedSet);
			if (axis != -1)
			{
				if (axis == 2)
				{
					removeMembersFromDice(new String[] { "[" + namedSet.getName() + "]" }, false);
				}
				else
				{
					removeMembersFromAxis(axis, null, namedSet.getHierarchyName(), new String[] { "[" + namedSet.getName() + "]" });
				}
			}

			OlapMetadataService.getInstance().getCatalogTreeModule().deleteCatalogElement(id);
			reloadGlobalNamedSet();
		}

		return null;
	}

	private int getNamedSetAxis(NamedSet namedSet)
	{
		// Dice first (2), then the first axis holding the set, else -1.
		OlapQueryDefine queryDefine = getCurrentQueryState();
		if (queryDefine.getDice() != null && isNamedSetInAxis(namedSet, queryDefine.getDice()))
		{
			return 2;
		}
		if (queryDefine.getAxisList() != null)
		{
			for (int i = 0; i < queryDefine.getAxisList().size(); i++)
			{
				if (isNamedSetInAxis(namedSet, (OlapQueryAxisDefine) queryDefine.getAxisList().get(i)))
				{
					return i;
				}
			}
		}
		return -1;
	}

	private boolean isNamedSetInAxis(NamedSet namedSet, OlapQueryAxisDefine olapQueryAxisDefine)
	{
		List<HierarchyDefine> hierList = olapQueryAxisDefine.getHierarchys();
		for (HierarchyDefine hierarchyDefine : hierList)
		{
			List<Selection> selectionList = hierarchyDefine.getSelections();
			for (Selection selection : selectionList)
			{
				if (selection.getSelectionType().equals(SelectionType.FUNCALL_NAMEDSET))
				{
					String mdx = selection.getMdx();
					if (StringUtil.equals(mdx, "[" + namedSet.getName() + "]"))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	public NamedSet getNamedSet(String id)
	{
		for (NamedSet namedSet : getNamedSets())
		{
			if (namedSet.getId().equals(id))
			{
				return namedSet;
			}
		}
		return null;
	}

	public void addUsedCustomMember(CustomMember customMember)
	{
		// An alias from the modified-alias map for the same unique name replaces the member's own
		// before it is marked as used.
		for (Map.Entry<CustomMember, String> entry : queryStatus.getModifiedGlobalCustomMemberAliasMap().entrySet())
		{
			if (entry.getKey().getUniqueName().equals(customMember.getUniqueName()))
			{
				customMember.setAlias(entry.getValue());
				break;
			}
		}
		queryStatus.getUsedCustomMembers().add(customMember);
	}

	public void createCustomMember(CustomMember customMember)
	{
		// Builds a custom member's formula: references in its MDX are resolved, the text is
		// wrapped in single quotes, and a SOLVE_ORDER clause is added when a solve order is set,
		// unparseable values becoming 1. Example: Sum(X) with solve order 2 becomes 'Sum(X)',
		// SOLVE_ORDER = 2. The result cache is cleared first.
		String mdxDefine = parseMDXDefine(customMember.getMdxDefine());
        if(!mdxDefine.startsWith("'") && !mdxDefine.endsWith("'"))
		{
			mdxDefine = "'" + mdxDefine + "'";
		}

		if (!StringUtil.isNullOrEmpty(customMember.getSolveOrder()))
		{
			int solveOrder = 1;
			try
			{
				solveOrder = Integer.parseInt(customMember.getSolveOrder());
			}
			catch (Exception ex)
			{
			}
			mdxDefine = mdxDefine + ", SOLVE_ORDER = " + solveOrder;
		}

		String memberCaption = customMember.getAlias();
		if (StringUtil.isNullOrEmpty(memberCaption))
		{
			memberCaption = customMember.getName();
		}

		CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_MODEL_RESULT");
		createCustomMember(customMember.getHierarchyName(), customMember.getParentName(), customMember.getName(), mdxDefine,
				customMember.getAlias());
	}
	
	public String parseSimpleMDXDefine(String mdxDefine)
	{
		// Like parseMDXDefine but creates no parameters: APPARAM and PARAM nodes are copied as
		// text. Backslashes are doubled first and runs of four are brought back to two before
		// parsing.
		mdxDefine = StringUtil.replace(mdxDefine, "\\", "\\\\");
		mdxDefine = StringUtil.replace(mdxDefine, "\\\\\\\\", "\\\\");
		ExpressionNode node = ExpressionBuilder.parseExpression(mdxDefine);
		List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
		StringBuilder sb = new StringBuilder();
		for (Node childNode : childNodes)
		{
			switch (childNode.getNodeType())
			{
				case CUSTOMMEMBER :
					CustomMemberNode cmNode = (CustomMemberNode) childNode;
					String customMemberid = cmNode.getId();
					CustomMember cm = getCustomMemberById(customMemberid);
					if (cm == null)
					{
						throw new QuararixException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode.getText());
					}

					if (getUsedCustomMemberById(customMemberid) == null)
					{
						createCustomMember(cm);
						addUsedCustomMember(cm);
					}

					sb.append(cm.getUniqueName());
					break;
				case NAMEDSET :
					NamedSetNode nsNode = (NamedSetNode) childNode;
					String nsId = nsNode.getId();
					NamedSet ns = getNamedSetById(nsId);
					if (ns == null)
					{
						throw new QuararixException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode.getText());
					}

					if (getUsedNamedSetById(nsId) == null)
					{
						createNamedSet(ns);
						addUsedNamedSet(ns);
					}
					sb.append("[" + ns.getName() + "]");
					break;
				case FUNCTION :
					FunctionNode fNode = (FunctionNode) childNode;
					sb.append(fNode.toMdxStringWithCubeId(getCube().getId(), this));
					break;
				default :
					sb.append(childNode.toMdxString());
			}
		}

		return sb.toString();
	}

	public String parseMDXDefine(String mdxDefine)
	{
		// Rewrites an expression into plain MDX: custom member and named set references become
		// their unique names (built and marked used on first sight), functions render with the
		// cube id, and OLAP and OLTP parameter references create their parameters before their
		// text is copied. Unknown ids throw META_CUSTOMMEMBER_NOT_EXIST for either kind.
		ExpressionNode node = ExpressionBuilder.parseExpression(mdxDefine);
		List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
		StringBuffer sb = new StringBuffer();
		for (Node childNode : childNodes)
		{
			switch (childNode.getNodeType())
			{
				case CUSTOMMEMBER :
					CustomMemberNode cmNode = (CustomMemberNode) childNode;
					String customMemberid = cmNode.getId();
					CustomMember cm = getCustomMemberById(customMemberid);
					if (cm == null)
					{
						throw new QuararixException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode.getText());
					}

					if (getUsedCustomMemberById(customMemberid) == null)
					{
						createCustomMember(cm);
						addUsedCustomMember(cm);
					}

					sb.append(cm.getUniqueName());
					break;
				case NAMEDSET :
					NamedSetNode nsNode = (NamedSetNode) childNode;
					String nsId = nsNode.getId();
					NamedSet ns = getNamedSetById(nsId);
					if (ns == null)
					{
						throw new QuararixException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode.getText());
					}

					if (getUsedNamedSetById(nsId) == null)
					{
						createNamedSet(ns);
						addUsedNamedSet(ns);
					}
					sb.append("[" + ns.getName() + "]");
					break;
				case FUNCTION :
					FunctionNode fNode = (FunctionNode) childNode;
					sb.append(fNode.toMdxStringWithCubeId(getCube().getId(), this));
					break;
				case APPARAM :
					this.createOlapParameter(childNode);
					sb.append(childNode.toMdxString());
					break;
				case PARAM :
					this.createOltpParameter(childNode);
					sb.append(childNode.toMdxString());
					break;
				default :
					sb.append(childNode.toMdxString());
			}
		}

		return sb.toString();
	}

	/**
	 * OLTP parameter ids with their optional flag; each id here is written into the placeholder
	 * SQL, and processRemoveParam removes entries.
	 */
	private Map<String,Boolean> tpParams = new HashMap<String,Boolean>();
	/**
	 * Snapshots taken while resetMembersOnAxis2 re-places an axis; while non-null, saveAxisState
	 * copies these instead of reading the current parameters.
	 */
	private List<IParameter> resetParams;

	private Map<String, String> resetCustomMemberSolveOrderMap;
	
	private void createOltpParameter(Node childNode)
	{
		createOltpParameterInner(childNode.getText());
	}

	private void createOltpParameterInner(String paramId)
	{
		createOltpParameterInner(paramId, null);
	}
	
	private void createOltpParameterInner(String paramId,Boolean optional)
	{
		// The OLTP parameter must exist in the repository, or META_PARAM_NOT_EXIST is thrown.
		quararix.freequery.repository.Parameter param = (quararix.freequery.repository.Parameter) FreeQueryDAOFactory.getParameterDAO().load(paramId);
		if (param == null)
		{
			throw new QuararixException(OlapErrorCode.META_PARAM_NOT_EXIST).setDetail(paramId);
		}

		ReportParameterBO rpBO = getReportParameterBOByOrignalParamId(paramId);
		if (rpBO != null)
		{
			// The first use of a wrapped parameter sets its count to 1 and goes on to rebuild;
			// later uses only increase the count and return.
			Integer timeInt = (Integer) queryStatus.getParameterUsedTimeMap().get(rpBO.getId());
			int time = 1;
			boolean exist = false;
			if (timeInt != null)
			{
				time = timeInt + 1;
				exist = true;
			}
			queryStatus.getParameterUsedTimeMap().put(rpBO.getId(), time);

			if (exist)
			{
				return;
			}
		}

		// Parameters of the previous report are removed from the panel under both keys and from
		// queryStatus, and its session entry dropped, before the view is rebuilt.
		if (reportBO != null)
		{
			List<OutputParameter> params = viewBO.getOutputParameters();
			for (OutputParameter outParam : params)
			{
				ReportParameterBO parameterBO = reportBO.createReportParam();
				parameterBO.setId(outParam.getId());
				parameterBO.setAlias(outParam.getAlias());
				parameterBO.getDataSource().getName();
				IParameter old = (IParameter) getParameterPanel().getParams().remove(outParam.getChildren().get(0));
				if (old != null)
				{
					getParameterPanel().getParams().remove(old.getId());
					queryStatus.forceRemoveOutputParameter(old.getId());
				}

			}
			reportBO.close();
			
			OlapMetadataService.getInstance().getStateModule().removeSessionAttribute(getId() + queryStatus.getOltpViewId());
		}

		if (queryStatus.getOltpViewId() == null)
		{
			queryStatus.setOltpViewId(UUIDGenerator.generate());
		}
		String oltpViewId = queryStatus.getOltpViewId();
		// The view id is the report id followed by the OLTP view id, unless it already starts with
		// the report id.
		if (getId() == null || !oltpViewId.startsWith(getId()))
		{
			oltpViewId = getId() + oltpViewId;
		}
		viewBO = new BusinessViewBO(oltpViewId, true, false);
		OlapMetadataService.getInstance().getStateModule().setSessionAttribute(oltpViewId, viewBO);

		tpParams.put(paramId, optional);

		// Placeholder query whose only purpose is to reference every OLTP parameter
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		sql.append("1 ");
		sql.append("from t where ");
		// Example in HashMap order: P1 required and P2 optional give select 1 from t where
		// ^P_P1^=0 and {[^P_P2^=0]} and 1=1.
		for (Map.Entry<String, Boolean> entry : tpParams.entrySet())
		{
			String str = entry.getKey();
			Boolean optionalFlag = entry.getValue();
			if(optionalFlag != null && optionalFlag)
			{
				sql.append("{").append("[").append("^P_").append(str).append("^=0").append("]").append("}").append(" and ");
			}
			else
			{
				sql.append("^P_").append(str).append("^=0").append(" and ");
			}
		}
		sql.append("1=1");

		// The request attribute EXP:<view id> is set to null before the view's text query is
		// replaced.
		OlapQueryService.getInstance().getStateModule().setRequestAttribute("EXP:" + viewBO.getId(), null);

		viewBO.clearOutputParameters();
		viewBO.createTextQuery(sql.toString());

		reportBO = new SimpleReportBO();		
		reportBO.setParameterPanel(getParameterPanel());
		reportBO.setBusinessViewId(viewBO.getId());

		List<OutputParameter> params = viewBO.getOutputParameters();
		for (OutputParameter outParam : params)
		{
			ReportParameterBO parameterBO = reportBO.createReportParam();
			parameterBO.setId(outParam.getId());
			parameterBO.setAlias(outParam.getAlias());
			parameterBO.getDataSource().getName();

			quararix.freequery.repository.Parameter tpParam = parameterBO.getReferencedParameter();

			boolean inTempParams = false;
			String tempParamValue = null;
			String tempParamDisplayValue = null;
			for (IParameter tempParam : tempParams)
			{
				if (tempParam instanceof ReportParameterBO && tempParam.getId().equals(parameterBO.getId()))
				{
					tempParamValue = ((ReportParameterBO) tempParam).getValue();
					tempParamDisplayValue = ((ReportParameterBO) tempParam).getDisplayValue();

					inTempParams = true;
				}
			}

			String defaultValue = tpParam.getDefaultValue();
			// A constant-list default is a JSON array of value and display pairs and the first
			// pair is used; e.g. [["1","One"]] sets 1 shown as One.
			if (!inTempParams && tpParam.getDefaultType() == ParamExprType.CONSTLIST && !StringUtil.isNullOrEmpty(defaultValue))
			{
				JSONArray jarray = JSONArray.fromString(defaultValue);
				List<List<String>> values = JSONArray.toList(jarray);
				tempParamValue = values.get(0).get(0);
				tempParamDisplayValue = values.get(0).get(1);
				parameterBO.setValue(values.get(0).get(0), values.get(0).get(1));
			}
			// Each report parameter is put in the panel twice, under the view's first child
			// parameter id and under its own id.
			getParameterPanel().getParams().put(outParam.getChildren().get(0), parameterBO);
			getParameterPanel().getParams().put(parameterBO.getId(), parameterBO);

			// An SQL default is read through the panel after registration; its first two entries
			// are value and display value.
			if (!inTempParams && tpParam.getDefaultType() == ParamExprType.SQL)
			{
				List<String> values = getParameterPanel().getParamDefaultValue(parameterBO.getId());
				parameterBO.setValue(values.get(0), values.get(1));
				tempParamValue = values.get(0);
				tempParamDisplayValue = values.get(1);
			}
			getParameterPanel().setParameterValue(parameterBO.getId(), tempParamValue, tempParamDisplayValue);
			
			queryStatus.addOutputParameter(parameterBO);
		}
	}

	private void createOlapParameter(Node childNode)
	{
		createOlapParameterInner(childNode.getText());
	}
	
	
	/**
	 * Adds an OLAP parameter by id as an output parameter. Only when addOutputParameter returns
	 * false are the parameters of its MDX default and standby values created, the panel told about
	 * it, and a query parameter entry added when missing, seeded from the default value.
	 */
	private void createOlapParameterInner(String paramId) {
		OlapParameter param = OlapDAOFactory.getOlapParameterDAO().load(paramId);
		if (param == null) {
			throw new QuararixException(OlapErrorCode.META_PARAM_NOT_EXIST).setDetail(paramId);
		}
		OutputOlapParameter outputParam = new OutputOlapParameter(this,param);
		outputParam.setUseDefaultValue(getOlapParamDefault());
		if (!queryStatus.addOutputParameter(outputParam)) {
			
			if (param.getDefaultType() == ParamExprType.MDX) {
				parseMDXDefine(param.getDefaultValue());
			}
			if (param.getStandbyType() == ParamExprType.MDX) {
				JSONObject jobj = JSONObject.fromString(param.getStandbyValue());
				parseMDXDefine(jobj.getString("value"));
			}
			
			parameterPanel.addParameter(outputParam);
			Parameter p = (Parameter)olapModel.getPQuery().getParaMap().get(outputParam.getId());
			if(p==null){
				p = new Parameter(outputParam.getId(),3,0);
				olapModel.getPQuery().getParaMap().put(outputParam.getId(), p);
				parameterPanel.setParamCurrentValueFromDefaultValue(outputParam);
			}
		}
	}
	
	public void removeUsedCustomMember(String id){
		// Drops each used custom member with this id: formula and model member go, and parameters
		// its MDX used are released.
		for(Iterator<CustomMember> it=queryStatus.getUsedCustomMembers().iterator();it.hasNext();){
			CustomMember customMember=it.next();
			if(customMember.getId().equals(id)){
				this.dropCustomMember(customMember.getUniqueName());
				processRemoveParam(customMember.getMdxDefine());
				it.remove();
			}
		}
	}

	private ReportParameterBO getReportParameterBOByOrignalParamId(String paramId) {
		
		// Finds the report parameter whose referenced output parameter lists this id among its
		// children.
		List<IParameter> plist = this.getOutputParamemters();
		for (IParameter parameter :plist) {
			if (parameter instanceof ReportParameterBO) {
				ReportParameterBO rpb = (ReportParameterBO) parameter;
				OutputParameter op = (OutputParameter)(Object)rpb.getReferencedParameter();
				List<String> pids= op.getChildren();
				for (String pid : pids) {
					if (paramId.equals(pid))
						return rpb;
				}
			}
		}
	    return null;
	}
	
	protected void processRemoveParam(String mdxDefine) {
		// Releases parameters an expression uses, the inverse of parseMDXDefine. An OLAP parameter
		// that queryStatus removes leaves the panel and the query, and its own MDX default and
		// standby values are processed recursively. An OLTP parameter goes through its wrapping
		// report parameter. GetSelectedMembers and GetVisibleMembers drop the automatic parameter
		// for the hierarchy in their first argument.
		ExpressionNode node = ExpressionBuilder.parseExpression(mdxDefine);
		List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
		for (Node childNode : childNodes) {
			String paramId = childNode.getText();
			switch (childNode.getNodeType()) {
			case APPARAM:
				OlapParameter param = OlapDAOFactory.getOlapParameterDAO().load(paramId);
				if (queryStatus.removeOutputParameter(childNode.getText())) {
					
					if (param != null) {
						
						if (param != null && param.getDefaultType() == ParamExprType.MDX) {
							processRemoveParam(param.getDefaultValue());
						}
						if (param != null && param.getStandbyType() == ParamExprType.MDX) {
							JSONObject jobj = JSONObject.fromString(param.getStandbyValue());
							processRemoveParam(jobj.getString("value"));
						}
					}
					parameterPanel.removeParameter(childNode.getText());
					olapModel.getPQuery().getParaMap().remove(paramId);
				}
				break;
			case PARAM:
				
				ReportParameterBO rpBO = getReportParameterBOByOrignalParamId(paramId);
				if (rpBO != null && queryStatus.removeOutputParameter(rpBO.getId())) {
					
					tpParams.remove(paramId);
					parameterPanel.removeParameter(rpBO.getId());
					parameterPanel.removeParameter(paramId);
					olapModel.getPQuery().getParaMap().remove(paramId);
				}

				break;
			case FUNCTION:
				String name = childNode.getText().trim();
				if (name.equals("GetSelectedMembers")) {
					// The first and last characters of the argument text are cut before it is
					// appended to the parameter prefix.
					String mdx = childNode.getFirstChild().getFirstChild().toMdxString().trim();
					String pName = mdx.substring(1, mdx.length() - 1);
					olapModel.getPQuery().getParaMap().remove("_QUARARIX_AutoParam_SelectedMembers_" + pName);
				} else if (name.equals("GetVisibleMembers")) {
					String mdx = childNode.getFirstChild().getFirstChild().toMdxString().trim();
					String pName = mdx.substring(1, mdx.length() - 1);
					olapModel.getPQuery().getParaMap().remove("_QUARARIX_AutoParam_VisibleMembers_" + pName);
				}
				break;
			}
		}
	}
	
	public boolean isExistInUsedCustomMember(String id){
		for (CustomMember customMember : queryStatus.getUsedCustomMembers()) {
			if(customMember.getId().equals(id)){
				return true;
			}
		}
		return false;
	}
	
	public CustomMember getUsedCustomMemberByName(String name){
		for (CustomMember customMember : queryStatus.getUsedCustomMembers()) {
			if(customMember.getName().equals(name)){
				return customMember;
			}
		}
		return null;
	}
	
	public CustomMember getUsedCustomMemberByUniqueName(String name){
		for (CustomMember customMember : queryStatus.getUsedCustomMembers()) {
			if(customMember.getUniqueName().equals(name)){
				return customMember;
			}
		}
		return null;
	}
	
	
	public NamedSet getNamedSetByName(String name){
		// Matches [name] against global sets first, then local; a global match is refreshed from
		// the database and throws META_NAMEDSET_NOT_EXIST when it is gone.
		List<NamedSet> allNamedSet = new ArrayList<NamedSet>();
		allNamedSet.addAll(this.globalNamedSets);
		allNamedSet.addAll(this.getNamedSets());
		for (NamedSet namedSet : allNamedSet) {
			String uniqueName = "[" + namedSet.getName() + "]";
			if(uniqueName.equals(name)){
				if(namedSet.getType() == NamedSetType.GLOBAL){
					NamedSet dbNamedSet = OlapDAOFactory.getNamedSetDAO().load(namedSet.getId());
					if(dbNamedSet==null){
						throw new QuararixException(OlapErrorCode.META_NAMEDSET_NOT_EXIST).setDetail(namedSet.getAlias());
					}
					namedSet.setAlias(dbNamedSet.getAlias());
					namedSet.setMdxDefine(dbNamedSet.getMdxDefine());
				}
				return namedSet;
			}
		}
		return null;
	}

	
	public void addUsedNamedSet(NamedSet namedSet){
		queryStatus.getUsedNamedSets().add(namedSet);
	}
	
	public void createNamedSet(NamedSet namedSet){
		// Resolves references in the set's MDX and adds the formula under its bracketed name.
		String name = "[" + namedSet.getName() + "]";
		String mdxDefine = parseMDXDefine(namedSet.getMdxDefine());
		createNamedSet(namedSet.getHierarchyName(),name,mdxDefine);
	}

	public void removeUsedNamedSet(String id){
		// Drops each used named set with this id, its formula, and the parameters its MDX used.
		for(Iterator<NamedSet> it = queryStatus.getUsedNamedSets().iterator();it.hasNext();){
			NamedSet namedSet = it.next();
			if(namedSet.getId().equals(id)){
				String name = "[" + namedSet.getName() + "]";
				dropNamedSet(name);
				processRemoveParam(namedSet.getMdxDefine());
				it.remove();
			}
		}
	}
	
	public NamedSet getUsedNamedSetByName(String name){
		for (NamedSet namedSet : queryStatus.getUsedNamedSets()) {
			String uniqueName = "[" + namedSet.getName() + "]";
			if(uniqueName.equals(name)){
				return namedSet;
			}
		}
		return null;
	}

	
	public List<IParameter> getOutputParamemters() {
		// Returns output parameters reordered so each is inserted no later than the earliest
		// related parameter's original index. Example: A, B, C with C related to A gives C, A, B.
		List<IParameter> parameters = queryStatus.getOutputParameters();
		List<IParameter> newParams = new ArrayList<IParameter>();
		for (IParameter parameter : parameters) {
			List<String> relatedIds = parameterPanel.getRelatedOutputParameterIdList(parameter.getId());
			int index = newParams.size();
			if (relatedIds != null && relatedIds.size() > 0) {
				for (String relatedId : relatedIds) {
					int pIndex = 0;
					for (IParameter relatedParamter : parameters) {
						if (relatedId.equals(relatedParamter.getId()) && pIndex < index)
							index = pIndex;
						pIndex++;
					}
				}
			}
			newParams.add(index, parameter);
		}
		return newParams;
	}
	
	public IParameter getOutputParameterById(String paramId){
		List<IParameter> paramList = queryStatus.getOutputParameters();
		for (IParameter outputParameter : paramList) {
			if (outputParameter.getId().equals(paramId)) {
				return outputParameter;
			}
		}	
		return null;
	}
	
	public IParameter getOutputParameterByName(String paramName){
		// Matches by name over all parameters first, then by alias.
		List<IParameter> paramList = queryStatus.getOutputParameters();
		for (IParameter outputParameter : paramList) {
			if (outputParameter.getName().equals(paramName)) {
				return outputParameter;
			}
		}
		for (IParameter outputParameter : paramList) {
			if (outputParameter.getAlias().equals(paramName)) {
				return outputParameter;
			}
		}
		return null;
	}

	public void addFilter(Filter clientFilter) {
		// Rejects a filter with a duplicate name or alias, gives it a new id, and for an enabled
		// manual filter resolves its MDX so its parameters exist.
		for(Filter filter : getFilters())
		{
			if(StringUtil.equals(filter.getName(), clientFilter.getName()))
			{
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientFilter.getName()) ;
			}
			if(StringUtil.equals(filter.getAlias(), clientFilter.getAlias()))
			{
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientFilter.getAlias());
			}
		}
		clientFilter.setId(UUIDGenerator.generate());
		getFilters().add(clientFilter);
		
		if (clientFilter.getFilterType() == FilterType.MANUAL && clientFilter.isEnable()) {
			parseMDXDefine(clientFilter.getDefine1());
		}
	}

	public void updateFilter(Filter clientFilter) {
		// Copies each field from the client filter; an enabled manual filter releases its old
		// parameters before the copy and creates the new ones after, so parameter use stays
		// balanced.
		Filter filter = getFilter(clientFilter.getId());
		if (filter != null) {
			
			if (filter.getFilterType() == FilterType.MANUAL && filter.isEnable()) {
				processRemoveParam(filter.getDefine1());
			}
			
			filter.setAlias(clientFilter.getAlias());
			filter.setDefine1(clientFilter.getDefine1());
			filter.setDefine2(clientFilter.getDefine2());
			filter.setDesc(clientFilter.getDesc());
			filter.setFilterType(clientFilter.getFilterType());
			filter.setHierarchy(clientFilter.getHierarchy());
			filter.setLevel(clientFilter.getLevel());
			filter.setMeasureHierarchy(clientFilter.getMeasureHierarchy());
			filter.setMeasureName(clientFilter.getMeasureName());
			filter.setMeasureMemberCaption(clientFilter.getMeasureMemberCaption());
			filter.setOperatorType(clientFilter.getOperatorType());
			filter.setPropertyName(clientFilter.getPropertyName());
			filter.setComponentDefine(clientFilter.getComponentDefine());
			filter.setEnable(clientFilter.isEnable());
			
			if (filter.getFilterType() == FilterType.MANUAL && filter.isEnable()) {
				parseMDXDefine(filter.getDefine1());
			}
		}
	}

	public boolean removeFilter(String filterId) {
		// Releases an enabled manual filter's parameters before removing it; returns false when no
		// filter has the id.
		for (Iterator<Filter> it = getFilters().iterator(); it.hasNext();) {
			Filter filter = it.next();
			if (filter.getId().equals(filterId)) {
				if (filter.getFilterType() == FilterType.MANUAL && filter.isEnable()) {
					processRemoveParam(filter.getDefine1());
				}
				it.remove();
				return true;
			}
		}
		return false;
	}

	public Filter getFilter(String filterId) {
		for (Filter filter : getFilters()) {
			if (filter.getId().equals(filterId))
				return filter;
		}
		return null;
	}

	public List<quararix.olap.meta.Filter> getFilters() {
		return queryStatus.getFilters();
	}

	
	public String getId() {
		// Null until a report is attached.
		if(olapQuery==null) return null;
		return olapQuery.getId();
	}

	
	public String getName() {
		return olapQuery.getName();
	}

	
	public String getAlias() {
		return olapQuery.getAlias();
	}

	private Map<String, List<Filter>> getReportFilterMap() {
		
		// Groups enabled filters by hierarchy unique name; the filter's hierarchy id is resolved
		// through the DAO and used as the key itself when no hierarchy has that id.
		Map<String, List<Filter>> hirarchyFilterMap = new HashMap<String, List<Filter>>();
		for (Filter filter : getFilters()) {
			if (!filter.isEnable())
				continue;
			String hirarchyId = filter.getHierarchy();
			DimensionHierarchy hierarchy = OlapDAOFactory.getDimensionHierarchyDAO().load(hirarchyId);
			String hirarchyName;
			if (hierarchy != null) {
				hirarchyName = hierarchy.getName();
			} else {
				hirarchyName = hirarchyId;
			}
			List<Filter> filterList = hirarchyFilterMap.get(hirarchyName);
			if (filterList == null) {
				filterList = new ArrayList<Filter>();
				hirarchyFilterMap.put(hirarchyName, filterList);
			}
			filterList.add(filter);
		}
		return hirarchyFilterMap;
	}

	private void resetMembersOnAxis2(int axis, List<HierarchyDefine> hierarchyDefines, boolean dealState) {
		// Re-places an axis (2 is the dice) from hierarchy definitions: removes what is there,
		// then places each hierarchy's selections. Parameters and solve orders go to resetParams
		// for the inner calls and, when dealState is true, also to tempParams, restored
		// afterwards. Paging restarts at row and column 0.
		OlapQueryDefine queryDefine = getCurrentQueryState();
		OlapQueryAxisDefine axisDefine;
		if (axis == 2) {
			if (queryDefine.getDice() != null)
				axisDefine = (OlapQueryAxisDefine) queryDefine.getDice().clone();
			else
				axisDefine = null;
		} else {
			if (queryDefine.getAxisList() != null) {
				if(axis<queryDefine.getAxisList().size()){
					axisDefine = (OlapQueryAxisDefine) ((OlapQueryAxisDefine) queryDefine.getAxisList().get(axis))
							.clone();
				}else{
					axisDefine = null;
				}
			} else {
				axisDefine = null;
			}
		}

		Map<String, String> customMemberSolveOrderMap = new HashMap<String, String>();
		if (dealState) {
			saveAxisState(tempParams, customMemberSolveOrderMap);
		}

		List<HierarchyDefine> oldHierarchyDefines = new ArrayList<HierarchyDefine>();
		if (axisDefine != null) {
			oldHierarchyDefines = ((OlapQueryAxisDefine) axisDefine.clone()).getHierarchys();
			for (HierarchyDefine hierarchy : axisDefine.getHierarchys()) {
				removeHierarchyDefineFromAxis(axis, hierarchy);
			}
		}

		resetParams = new ArrayList<IParameter>();
		resetCustomMemberSolveOrderMap = new HashMap<String, String>();
		saveAxisState(resetParams, resetCustomMemberSolveOrderMap);
		for (HierarchyDefine hierarchy : hierarchyDefines) {
			String dimensionName = hierarchy.getDimensionName();
			String hierarchyName = hierarchy.getName();
			List<String> expList = new ArrayList<String>();
			for (Selection selection : hierarchy.getSelections()) {
				expList.add(selection.getMdx());
			}
			String[] expArray = expList.toArray(new String[expList.size()]);

			if (axis == 2) {
				placeMembersOnDice(dimensionName, hierarchyName, expArray);
			} else {
				placeMembersOnAxis(axis, dimensionName, hierarchyName, expArray);
			}
		}

		resetParams = null;
		resetCustomMemberSolveOrderMap = null;

		if (dealState) {
			restoreAxisState(tempParams, customMemberSolveOrderMap, false);
			tempParams.clear();
		}

		queryStatus.setStartIndex(0);
		queryStatus.setColumnStartIndex(0);
		olapModel.fireDefineChanged();
	}

	private HierarchyDefine getHierarchyDefineByName(List<HierarchyDefine> hiersDefine,String name){
		for (HierarchyDefine hierarchy : hiersDefine) {
			if (StringUtil.equals(hierarchy.getName(), name)) {
				return hierarchy;
			}
		}
		return null;
	}

	public void resetMembersOnAxis(int axis, List<HierarchyDefine> hierarchyDefines) {
		// Re-places an axis and restores parameter state afterwards.
		resetMembersOnAxis2(axis, hierarchyDefines, true);
	}

	public void removeHierarchyDefineFromAxis(int axis, HierarchyDefine hierarchy) {
		// Removing from the dice passes false, which resets paging and fires a definition change.
		String dimensionName = hierarchy.getDimensionName();
		String hierarchyName = hierarchy.getName();
		List<String> expList = new ArrayList<String>();
		for (Selection selection : hierarchy.getSelections()) {
			expList.add(selection.getMdx());
		}
		String[] expArray = expList.toArray(new String[expList.size()]);

		if (axis == 2) {
			removeMembersFromDice(expArray, false);
		} else {
			removeMembersFromAxis(axis, dimensionName, hierarchyName, expArray);
		}
	}

	public void saveAxisState(List<IParameter> params, Map<String, String> customMemberSolveOrderMap) {
		// Snapshots clones of OLAP and report parameters and each used custom member's solve order
		// by id; during an axis reset it copies the reset snapshot instead.
		if (resetParams != null) {
			params.addAll(resetParams);
			customMemberSolveOrderMap.putAll(resetCustomMemberSolveOrderMap);
			return;
		}
		for (IParameter param : getOutputParamemters()) {
			if (param instanceof OutputOlapParameter) {
				OutputOlapParameter apParam = (OutputOlapParameter) param;				
				params.add((IParameter) apParam.clone());
			} else if (param instanceof ReportParameterBO) {
				ReportParameterBO rp  = (ReportParameterBO) param;	
				params.add((IParameter) rp.clone());			
			}
		}
		for (CustomMember customMember : getUsedCustomMembers()) {
			customMemberSolveOrderMap.put(customMember.getId(), customMember.getSolveOrder());
		}
	}

	public void restoreAxisState(List<IParameter> params, Map<String, String> customMemberSolveOrderMap,
			boolean resetStandbyValue) {

		for (CustomMember customMember : getUsedCustomMembers()) {
			String solveOrder = customMemberSolveOrderMap.get(customMember.getId());
			if (!StringUtil.isNullOrEmpty(solveOrder)) {
				customMember.setSolveOrder(solveOrder);
				updateUsedCustomMember((CustomMember) customMember.clone());
			}
		}
		if (params == null || params.isEmpty())
			return;
		List<IParameter> pList = queryStatus.getOutputParameters();
		for (IParameter parameter : pList) {
			for (IParameter param : params) {
				if (parameter instanceof OutputOlapParameter && param instanceof OutputOlapParameter) {
					OutputOlapParameter outParameter = (OutputOlapParameter) parameter;
					OutputOlapParameter outParam = (OutputOlapParameter) param;
					if (parameter.getId().equals(param.getId())) {
						if (queryStatus.containsByUpdatedOlapParam(param.getId())) {
							
							String oldStandBy = ((OutputOlapParameter) parameter).getStandbyValue();
							boolean isSameStandbyType = outParam.getStandbyType() == outParameter.getStandbyType();
							outParameter.copyWithOutValue(outParam);
							// Only the JSON value key is taken from the old standby value; e.g.
							// old {"value":"[A]"} and new {"value":"","type":"x"} give
							// {"value":"[A]","type":"x"}.
							if (param.getId().startsWith("_QUARARIX_Dice_CustomerMember_") && isSameStandbyType) {
								
								String standBy = outParam.getStandbyValue();
								if (standBy != null && oldStandBy != null) {
									JSONObject standByObj = JSONObject.fromString(standBy);
									JSONObject oldStandByObj = JSONObject.fromString(oldStandBy);
									String key = "value";
									if (oldStandByObj.has(key)) {
										standByObj.put(key, oldStandByObj.get(key));
										standBy = standByObj.toString();
										outParameter.setStandbyValue(standBy);
									}
								}
							}

						} else {
							String currentDisplayValue = ((OutputOlapParameter) param).getCurrentDisplayValue();
							String currentValue = ((OutputOlapParameter) param).getCurrentValue();
							if (resetStandbyValue
									|| ((OutputOlapParameter) parameter).getStandbyValue().equals(
											((OutputOlapParameter) param).getStandbyValue())) {
								((OutputOlapParameter) parameter).setCurrentDisplayValue(currentDisplayValue);
								((OutputOlapParameter) parameter).setCurrentValue(currentValue);
							}
							((OutputOlapParameter) parameter).setDisplayWidth(((OutputOlapParameter) param)
									.getDisplayWidth());
							((OutputOlapParameter) parameter).setUseDefaultValue(((OutputOlapParameter) param)
									.isUseDefaultValue());
							if (resetStandbyValue)
								((OutputOlapParameter) parameter).setStandbyValue(((OutputOlapParameter) param)
										.getStandbyValue());
						}
						break;
					}
				}else if(parameter instanceof ReportParameterBO && param instanceof ReportParameterBO){
					ReportParameterBO rp  = (ReportParameterBO)parameter;
					ReportParameterBO temprp  = (ReportParameterBO)param;
					if(parameter.getName().equals(temprp.getNameText())){
						rp.setValue(temprp.getCValue());
						rp.setDisplayValue(temprp.getCdValue());
						rp.setDisplay(temprp.isDisplay());
						break;
					}
				}
			}
		}
	}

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
        // Moves a hierarchy between axes. Every parameter must have a value first, or
        // OLAP_QUERY_PARAM_HAVE_NO_VALUE is thrown. State goes to tempParams, the hierarchy is
        // removed from its source axis, the target axis is re-placed from the given definitions,
        // and the state restored.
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
        saveAxisState(tempParams, customMemberSolveOrderMap);
        removeHierarchyDefineFromAxis(sourceAxis, hierarchy);
        
        resetMembersOnAxis2(targetAxis,hierarchyDefines,false);

        restoreAxisState(tempParams, customMemberSolveOrderMap, false);
        tempParams.clear();
    }
    
    
    /**
     * 修改自定义计算成员时调用
     * @param cilentCustomMember
     */
    public void updateCustomMember(CustomMember cilentCustomMember)
    {
        // Applies client edits to a local custom member; a used one has its formula dropped, the
        // old definition's parameters released and the member rebuilt from the new definition.
        CustomMember memoryCustomMember = getCustomMember(cilentCustomMember.getId());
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
        // Applies client edits to a local named set; a used one is dropped, its old parameters
        // released and rebuilt.
        NamedSet memoryNamedSet = getNamedSet(cilentNamedSet.getId());
        String uniqueName = "[" + memoryNamedSet.getName() + "]";
        String oldMdxDefine = memoryNamedSet.getMdxDefine();
        memoryNamedSet.setAlias(cilentNamedSet.getAlias());
        memoryNamedSet.setDesc(cilentNamedSet.getDesc());
        memoryNamedSet.setMdxDefine(cilentNamedSet.getMdxDefine());
        // 修改被使用的命名集
        if (getUsedNamedSetById(memoryNamedSet.getId()) != null)
        {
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
        // Formats result cells. Formatters are keyed by member unique name; defaultMember entries
        // are keyed <hierarchy>.defaultMember and cover each member of that hierarchy. For each
        // cell, column members, row members and dice parameter values propose formatters,
        // member-specific before hierarchy default, and the earliest in the list wins.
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
            
            if (StringUtil.equals("defaultMember", obj.getMemberName()))
            {
                // With more than three dot-separated parts the fourth is the hierarchy, e.g.
                // a.b.c.[Time] gives [Time].defaultMember.
                List<String> hierarchyPart = StringUtil.split(obj.getHierarchy(), ".");
                if(hierarchyPart.size() > 3)
                    mapMemberObj.put(hierarchyPart.get(3) + "." + obj.getMemberName(), obj);
                else
                    mapMemberObj.put(obj.getMemberName(), obj);
            }
            else
            {
                mapMemberObj.put(obj.getMemberName(), obj);
            }
        }
        
        List<ICell> listCell = result.getCells();
        MemberFormatter mf = null;  
        MemberFormatter temp = null;
        MemberFormatter hierDefaultFormat = null;
        IMember[] members;
        
        List<IParameter> params = getOutputParamemters();
        // Maps each dice parameter id to its hierarchy name, read from the hierarchy id in its
        // componentDefine JSON.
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
                paramHierMap.put(param.getId(), hier.getName());
            }
        }
        
        for (int i = 0; i < listCell.size(); i++)
        {
            ICell cell = listCell.get(i);  
            mf = null;
            if(columnAxis != null)
            {
                // Cells are in row-major order: cell i is column i % columns and row i / columns;
                // e.g. with 4 columns, cell 9 is column 1 of row 2.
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
                        temp = chooseFormatter(memberFormatters, temp, hierDefaultFormat);
                        // 根据formatter在list中的顺序，选择 formatter 中优先级较高的（即indexOf较小的）
                        mf = chooseFormatter(memberFormatters, mf, temp);
                    }              
                }
            }
            
            if (rowAxis != null)
            {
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
            
            List<String> uniCelllist = new ArrayList<String>();
            // Dice parameters propose a formatter from their current value, so a format on a
            // sliced member reaches each cell.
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
            
            if (mf != null)
            {           
                try
                {
                    // A formatting failure is logged for that cell and the loop continues.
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
        // A null argument yields the other; otherwise the formatter earlier in the list wins.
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
        // Formats one non-null cell by data type: STRING formats the text, INTEGER as a long and
        // DOUBLE as a double, converting from LONG, DOUBLE or STRING cell values. A null data type
        // leaves the cell unformatted.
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
            if (cell.getValueType() == "LONG")
            {        
                String formattedValue = format.formatInteger((Long) cell.getValue(), formatType);  
                cell.setFormattedValue(formattedValue);
            }
            else if (cell.getValueType() == "DOUBLE")
            {  
                Double doubleValue = (Double) cell.getValue();
                // Infinite doubles are skipped; NaN is not, and it formats as 0 once converted to
                // long.
                if (!doubleValue.isInfinite())
                {
                    String formattedValue = format.formatInteger(((Double) cell.getValue()).longValue(), formatType);  
                    cell.setFormattedValue(formattedValue); 
                }
            }
            else if (cell.getValueType() == "STRING")
            {
                // parseLong throws NumberFormatException on non-integer text; formattingResult
                // catches and logs it.
                String formattedValue = format.formatInteger(Long.parseLong((String) cell.getValue()), formatType);  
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
                // Non-numeric text throws NumberFormatException here, which formattingResult logs.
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
    
    public void setCompressRow(boolean isCompressRow)
    {
        // A definition change fires only when the flag changes.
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
        // Rebuilds a used custom member with a new solve order: OLAP parameter clones are taken,
        // the old parameters released and the definition parsed again, then the clones copied back
        // onto matching output parameters before the formula is recreated.
        CustomMember usedCustomMember = getUsedCustomMemberById(cilentCustomMember.getId());
        usedCustomMember.setSolveOrder(cilentCustomMember.getSolveOrder());
        dropCustomMember(usedCustomMember.getUniqueName());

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

        // Quoting and the SOLVE_ORDER clause follow createCustomMember.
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
    
    
    public String getParamLayout()
    {
        if (StringUtil.isNullOrEmpty(queryStatus.paramLayout))
        {
           List<IParameter> paramList = getOutputParamemters();
           
           JSONArray ja = new JSONArray();
           JSONArray ja2 = new JSONArray();
           int count=0;
           for (Iterator<IParameter> it = paramList.iterator() ; it.hasNext();)
           {
               JSONObject jo = new JSONObject();
               IParameter param = it.next() ;
               jo.put("id", param.getId());
               jo.put("name", StringUtil.isNullOrEmpty(param.getAlias())?param.getName() : param.getAlias());
               jo.put("colspan", 1);
               ja.put(jo);
               
               // Example: five parameters give rows p1, p2, p3 and p4, p5, EMPTY; none gives one
               // empty row.
               if ((++count) % 3 ==0)
               {
                   ja2.put(ja);
                   ja = new JSONArray();
               }
           }
           if (!ja.isEmpty())
           {
               int len = ja.length();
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
                            XMLA_Hierarchy hier = olapModel.lookupHierByUName(hierName);
                            // An old dice entry whose id ends in the hierarchy label is renamed to
                            // the current parameter's id.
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
            if (!have)
            {
                JSONArray b = a.length()==0?new JSONArray():a.getJSONArray(a.length()-1);
                boolean add = false;
                // The last row is scanned from the end: a filled last cell means no room;
                // otherwise the parameter goes right after the last filled cell, e.g. p1, EMPTY,
                // EMPTY gets it in the middle. A row of only EMPTY cells gets a new row instead.
                for (int i=b.length()-1;i>=0;--i)
                {
                    JSONObject p = b.getJSONObject(i);
                    String id = p.getString("id");
                    if (!id.equals("EMPTY")&&i==b.length()-1) break;
                    if (id.equals("EMPTY")||i==b.length()-1) continue;
                    p = b.getJSONObject(i+1);
                    p.put("id", param.getId());
                    p.put("name", StringUtil.isNullOrEmpty(param.getAlias())?param.getName() : param.getAlias());
                    p.put("colspan", 1);
                    add = true;
                    break;
                }
                // The new row is padded with EMPTY cells to the last row's width.
                if (!add)
                {
                    JSONArray ja = new JSONArray();
                    JSONObject jo = new JSONObject();
                    jo.put("id", param.getId());
                    jo.put("name", StringUtil.isNullOrEmpty(param.getAlias())?param.getName() : param.getAlias());
                    jo.put("colspan", 1);
                    ja.put(jo);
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
        // Sets one bean property of an output parameter by name through its write method,
        // converting the text to an enum constant or a primitive boolean where needed; failures
        // become OLAPQUERY_SET_PROP_ERROR naming the property.
        IParameter param = queryStatus.searchParameter(paramId);
        invokeObjSetProperty(param, propertyName, propertyValue);
    }
    
    private void invokeObjSetProperty(Object obj,String propertyName,
            String propertyValue)
    {
        try
        {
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
	
	
	
	public void saveStepStatus() {
		// Adds the current state to the step history unless it equals the state at the current
		// step. At stepAllowCount steps the oldest is dropped; otherwise steps after the current
		// one are cut. Example: with 3 steps at step 1, steps 2 and 3 are cut and the new one
		// becomes step 2.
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
		// Captures memo XML, used custom members and named sets, paging, cloned output parameters,
		// dice expressions, sort state, grid filters and parameter layout.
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
		// Restores step n counted from 1; outside that range OLAP_OUT_OF_STEP is thrown. Current
		// dice expressions are removed and the step's placed again, memo replaced, used custom
		// members and named sets rebuilt, panel parameters replaced by clones, paging restored and
		// quaxes rebuilt. Sort is replayed only when it differs from the previous step, ignoring a
		// missing member.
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

				// A step with sort position members replays with sort on axis 0, otherwise with
				// sortByHierarchy.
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
		// Two nulls are equal, null and non-null are not; otherwise lengths and each element must
		// match.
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
	
	/**
	 * Decodes memo XML written by memoToXml; an IO error becomes OLAP_QUERY_INIT_ERROR and both
	 * streams are closed in finally, ignoring errors.
	 */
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
		// Unique names of the sort position's members, or null when there is none.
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
		// Reads OLAPPARAMETER_DEFAULT from config; unset means false.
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
		// A manual filter that was enabled has its parameters released before the flag is set, and
		// one enabled afterwards has them created, so keeping it enabled releases and recreates
		// them.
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
		// Replaces the grid filter for a member path; passing null only removes the existing one.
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
		// Records an alias for a global custom member and, if it is used, applies it to the
		// member, its model caption and its hierarchy's dice parameter display value, clearing the
		// result cache.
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
		// A function with the same name is replaced; the new one goes to the end of the list.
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
		// Removes each function on a hierarchy, walking backwards; sorting goes off when the sort
		// position has a member labelled with the function name, and grid filters on its member
		// are dropped.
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
		// Same as removeFunctionByHierarchy for functions with the given name.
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
		// Hierarchy names are compared case-insensitively.
		List<Formula> formulas = new ArrayList<Formula>();
		for (Formula f : olapModel.getPQuery().getFormulas()) {
			if (f.getHierarchy() != null && StringUtil.equalsIgnoreCase(hierarchyName, f.getHierarchy().getUniqueName())) {
				formulas.add(f);
			}
		}
		return formulas;
	}

	
	@Override
	public String getWarningAlign(){
		return queryStatus.getWarningAlign();
	}


	@Override
	public void setWarningAlign(String warningAlign) {
		queryStatus.setWarningAlign(warningAlign);
	}

	

	@Override
	public boolean isFrozenColumnHeader(){
		return queryStatus.isFrozenColumnHeader();
	}
	
	@Override
	public void setFrozenColumnHeader(boolean frozenColumnHeader){
		queryStatus.setFrozenColumnHeader(frozenColumnHeader);
	}
	
	

	@Override
	public boolean isFrozenRowHeader(){
		return queryStatus.isFrozenRowHeader();
	}
	
	@Override
	public void setFrozenRowHeader(boolean frozenRowHeader){
		queryStatus.setFrozenRowHeader(frozenRowHeader);
	}
	
	@Override
	public void addHiddenSetting(HiddenSetting hiddenSetting) {
		queryStatus.getHiddenSettings().add(hiddenSetting);
	}

	@Override
	public void clearHiddenSettings() {
		queryStatus.getHiddenSettings().clear();;
		
	}

	@Override
	public void exchangeHiddenSettings() {
		// ROW and COLUMN settings swap; other axis values stay.
		Iterator<HiddenSetting> it=queryStatus.getHiddenSettings().iterator();
		while (it.hasNext()) {
			HiddenSetting hiddenSetting=it.next();

			// 如果原来的是行号表头，修改为列号表头
			if(StringUtil.equals("ROW", hiddenSetting.getAxis())) {
				hiddenSetting.setAxis("COLUMN");
			}
			// 如果原来的是列号表头，修改为行号表头
			else if(StringUtil.equals("COLUMN", hiddenSetting.getAxis())) {
				hiddenSetting.setAxis("ROW");
			}
			
		}
	}


	@Override
	public void clearRowHiddenSettings() {
		Iterator<HiddenSetting> it=queryStatus.getHiddenSettings().iterator();
		while (it.hasNext()) {
			HiddenSetting hiddenSetting=it.next();
			if(StringUtil.equals("ROW", hiddenSetting.getAxis())) {
				it.remove();
			}
		}
		
	}

	@Override
	public void clearColumnHiddenSettings() {
		Iterator<HiddenSetting> it=queryStatus.getHiddenSettings().iterator();
		while (it.hasNext()) {
			HiddenSetting hiddenSetting=it.next();
			if(StringUtil.equals("COLUMN", hiddenSetting.getAxis())) {
				it.remove();
			}
		}
	}
	

	
	@Override
	public String getExecutedMdx(){
		//没有解析后的查询时，直接返回当前的MDX
		if(parsedQuery==null){
			return this.currentMdx;
		}
		
		// 分页时，执行的MDX语句去掉行轴上的SubSet
		QueryAxis[] axes=parsedQuery.getAxes();
		// The stored clone's row axis is replaced in place, so later calls render it without the
		// SubSet too.
		if(axes.length>1 && isPaging()){
			QueryAxis axisRow=axes[1];
			Exp exp=axisRow.getExp();
			if(isExpCallto(exp,"SubSet")){
				Exp subSetArg0=((FunCall)exp).getArgs()[0];
				axisRow.setExp(subSetArg0);
			}
		}
		return this.parsedQuery.toMdx();
	}
	
	private boolean isExpCallto(Exp exp,String funName) {
		if (exp instanceof FunCall) {
			FunCall funCall=(FunCall)exp;
			if (funCall.isCallTo(funName)){
				return true;
			}
		}
		return false;
	}
	
	public void updateGlobalCustomMember(String id){	
		reloadGlobalCustomMember();	
		
		if (getUsedCustomMemberById(id) != null)
		{	
			CustomMember usedCustomMember = getUsedCustomMemberById(id);
			String oldMdxDefine = usedCustomMember.getMdxDefine();
		
			CustomMember globalCustomMember = getGlobalCustomMember(id);
		
			usedCustomMember.setMdxDefine(globalCustomMember.getMdxDefine());
			usedCustomMember.setComponentDefine(globalCustomMember.getComponentDefine());
			//先删除计算成员，再去掉旧定义中的参数，最后重新新建计算成员
		
			dropCustomMember(globalCustomMember.getUniqueName());
			
			processRemoveParam(oldMdxDefine);
			
			//重新新建计算成员
			createCustomMember(globalCustomMember);
		}
	}
	
	
	public void updateGlobalNamedSet(String id){
		reloadGlobalNamedSet();
		if (getUsedNamedSetById(id) != null)
		{	
			
			NamedSet newNamedSet = getGlobalNamedSet(id);	
			NamedSet usedNamedSet = getUsedNamedSetById(id);			
			
			String uniqueName = "["+usedNamedSet.getName()+"]";
			String oldMdxDefine = usedNamedSet.getMdxDefine();
			
			//去掉原有的NamedSet，再把它对应的参数去掉			
			dropNamedSet(uniqueName);
			processRemoveParam(oldMdxDefine);
			
			//重新新建命名集
			createNamedSet(newNamedSet);
			
		}
	}
	
	@Override
	public List<quararix.olap.meta.Member> getChildren(String hierarchyId,String memberName,int from,int count){
		// Member browsing goes to the metadata service with this report's filters.
		return OlapMetadataService.getInstance().getChildrenByFilter(hierarchyId, memberName, from, count, getFilters());
	}

	
	@Override
	public List<quararix.olap.meta.Member> getHierarchyRootMembers(String hierarchyId,String levelName,int from,int count){
		return OlapMetadataService.getInstance().getHierarchyRootMembersByFilter(hierarchyId, levelName, from, count, getFilters());
	}

	
	@Override
	public List<quararix.olap.meta.Member> getLevelMembers(String hierarchyId,String levelName,int from,int count){
		return OlapMetadataService.getInstance().getLevelMembersByFilter(hierarchyId, levelName, from, count,getFilters());
	}
	
	 @Override
	public List<Integer> getColumnWidths(IResult result){
		 // Reads widths from clientConfig's columnWidthSettings: first those settings' widths up
		 // to the first without uniqueName, then one width per column position matched by member
		 // path, 0 when none matches. Empty without such settings.
		 List<Integer> widths=new ArrayList<Integer>();
		 String configString=getClientConfig(); 
		 JSONObject jObj = JSONObject.fromString(configString);
			if(jObj.isNullObject() || !jObj.has("columnWidthSettings")){
				return widths;
			}
		 JSONArray jArray= jObj.getJSONArray("columnWidthSettings");
		 for(int i=0;i<jArray.length();i++){
			 JSONObject settingObj=jArray.getJSONObject(i);
			 if(!settingObj.has("uniqueName")){
				 //老的序列化方式，不再读取宽度
				 break;
			 }
			 widths.add(settingObj.getInt("width"));
		 }
		 
		 if(result.getAxes().length>0){
			List<IPosition> positions=result.getAxes()[0].getPositions();
			for(IPosition position:positions){
				 IMember[] members=position.getMembers();
				 widths.add(getWidthByMemberPath(jArray,members));
			}
		 }
		 
		 return widths;
	}
	 
	private  int getWidthByMemberPath(JSONArray jArray,IMember[] members){
		 for(int i=0;i<jArray.length();i++){
			 JSONObject settingObj=jArray.getJSONObject(i);
			 if(!settingObj.has("memberPath")){
				 continue;
			 }
			 JSONArray memberJArray=settingObj.getJSONArray("memberPath");
			 // A setting matches only when its memberPath has the same length and each name
			 // matches.
			 if(memberJArray.length()!=members.length){
				 continue;
			 }
			 boolean equalFlag=true;
			 for(int j=0;j<members.length;j++){
				 if(!StringUtil.equals(memberJArray.getString(j), members[j].getUniqueName())){
					 equalFlag=false;
				 }
			 }
			 if(equalFlag){
				return settingObj.getInt("width");
			 }
		 }
		 return 0;
	 }

	@Override
	public void clearAllHiddenSettings() {
		queryStatus.getHiddenSettings().clear();
	}

	@Override 
	public IChartBO createChart(String chartType, String chartDefine, String externalDefine) {
		// Creates a chart definition with a new id bound to this report, registers it and keeps it
		// in charts.
		IChartService chartService = OlapQueryService.getInstance().getChartService();
		ChartDefine define = new ChartDefine();
		String chartId = UUIDGenerator.generate();
		define.setId(chartId);
		define.setResId(getId());
		define.setChartType(chartType);
		define.setChartDefine(chartDefine);
		define.setExternalDefine(externalDefine);
		
		String chartClientId= chartService.createChartBO(define);		
				
		IChartBO chart = chartService.getChartBO(chartClientId);
		charts.add(chart);
		
		return chart;
		
	}

	@Override
	public void updateChart(String chartId, String chartType, String chartDefine, String externalDefine) {
		// An unknown chart id is logged and ignored.
		IChartBO chartBO = getChart(chartId);
		if (null == chartBO) {
            log.error(StringUtil.getLanguageValue("Graphicobjectdoesnotexist") + ":" + chartId);
			return;
		}
		
		ChartDefine define = chartBO.getChartDefine();
		define.setChartType(chartType);
		define.setChartDefine(chartDefine);
		define.setExternalDefine(externalDefine);
	}

	@Override
	public IChartBO getChart(String chartId) {
		for (IChartBO chart : charts) {
			if (chart.getChartDefine().getId().equals(chartId)) {
				return chart;
			}
		}
		return null;
	}

	@Override
	public String getChartOptions(String chartId) {
		// Adds report, cube, data source and type to the chart define as parentInfo, builds data
		// with getBaseChartData, and renders options with the page theme's chart part; null when
		// there is no data.
		IChartBO chartBO = getChart(chartId);
		//图形所属报表、立方体和数据源的信息
		JSONObject addObj =new JSONObject();
		if(olapQuery!=null && olapQuery.getId()!=null){
			addObj.put("REPORTID", olapQuery.getId());
		}
		addObj.put("CUBEID",getCube().getId());
		addObj.put("DATASOURCEID", getCube().getDataSource().getId());
		addObj.put("reportType",CatalogElementType.OLAP_REPORT);
		
		ChartDefine cd=chartBO.getChartDefine();
    	String oldChartDefine=cd.getChartDefine();
    	JSONObject oldJObj=new JSONObject(oldChartDefine);
    	oldJObj.put("parentInfo", addObj);
    	cd.setChartDefine(oldJObj.toString());
    	chartBO.setChartDefine(cd);
    	
		BaseChartData data=getBaseChartData(chartId);
		if(data==null){
			return null;
		}
		
		//获取皮肤
		JSONObject pageThemeChartOptions = new JSONObject();
        JSONObject pageThemeObj = getPageTheme();        
        if (null != pageThemeObj) {        	
            pageThemeChartOptions = pageThemeObj.optJSONObject("chart");
        }
        
        chartBO.setPageThemeChartOptions(pageThemeChartOptions);
	    //宽高暂定为-1
		String chartOption = chartBO.getChartOptionsFromView(data,-1,-1);
		return chartOption;
	}

	@Override
	public BaseChartData getBaseChartData(String chartId) {
        // Builds chart data from the OLAP extension in the external define. RenderType column or
        // row takes series from fieldList with per-field options, chart type and side;
        // columnallselected and rowallselected take each position of the last result's row or
        // column axis. The provider's fields then rebuild the chart fields.
        IChartBO chartBO = getChart(chartId);
        if (null == chartBO) {
            log.error(StringUtil.getLanguageValue("Graphicobjectdoesnotexist") + ":" + chartId);
            return null;
        }
        ChartDefine chartDefine = chartBO.getChartDefine();
        JSONObject externalDefine = JSONObject.fromString(chartDefine.getExternalDefine());
        //获取OLAP图形的扩展定义
        if (externalDefine == null || !externalDefine.has("olapChartExtendDefine")) {
            return null;
        }
        String olapChartExtendDefineString = externalDefine.getString("olapChartExtendDefine");
        JSONObject olapChartExtendDefine = JSONObject.fromString(olapChartExtendDefineString);
        String renderType = olapChartExtendDefine.getString("RenderType");
        String subTotalNode = olapChartExtendDefine.getString("DrawSubTotal");
       //原来的所有序列的属性的设置，对所有序列起作用
        JSONObject allSeriesOptions = olapChartExtendDefine.optJSONObject("seriesOptions"); 
        //获取globalSeriesSetting里配置的，该属性也对所有序列起作用，两者都存在时合并后再赋值给series.
        JSONObject globalSeriesSetting = chartDefine.getChartDefineJSONObject().optJSONObject("globalSeriesSetting");
        Map<String, Object> allSeriesMap = new LinkedHashMap<String, Object>();
        if(allSeriesOptions!=null && globalSeriesSetting!=null){
        	// Both present: merged with JSONUtil.extend, seriesOptions first and
        	// globalSeriesSetting second.
        	JSONObject extend = JSONUtil.extend(true, new JSONObject(), new JSONObject[]{allSeriesOptions,globalSeriesSetting});    
            Iterator keys = extend.keys();
        	while (keys.hasNext()) {
        		String key = (String) keys.next();
        		allSeriesMap.put(key, extend.opt(key));
        	} 
        }else if(globalSeriesSetting!=null){
        	 Iterator keys = globalSeriesSetting.keys();
        	 while (keys.hasNext()) {
        		String key = (String) keys.next();
        		allSeriesMap.put(key, globalSeriesSetting.opt(key));
        	} 
        }else if(allSeriesOptions!=null){
        	Iterator keys = allSeriesOptions.keys();
        	while (keys.hasNext()) {
        		String key = (String) keys.next();
        		allSeriesMap.put(key, allSeriesOptions.opt(key));
        	} 
        }
        //进行单序列的配置的设置
        List<String> fieldIdList = new ArrayList<String>();    //用来记录那些字段设置为了序列度量
        Map<String,String> renderAs=new HashMap<String, String>();  //单独序列的类型
        Map<String,String> leftOrRight=new HashMap<String, String>(); //单独序列的显示在左轴还是右轴
        Map<String, Map<String, Object>> seriesOptionsMap = new HashMap<String, Map<String, Object>>();//序列的属性设置
        
        //判断是按单序列作为图表的序列还是所有选择的作为图表的序列
        if(StringUtil.equals(renderType, "column") || StringUtil.equals(renderType, "row")){
	        if (olapChartExtendDefine.has("fieldList")) {
	            JSONArray fieldList = olapChartExtendDefine.getJSONArray("fieldList");
	            for (int i = 0; i < fieldList.length(); i++) {
	                JSONObject olapField = fieldList.getJSONObject(i);
	                String id = olapField.getString("id");
	                fieldIdList.add(id);
	                //添加字段对应的配置信息
	                JSONObject seriesOptions = olapField.optJSONObject("seriesOptions");
	                if(null != seriesOptions){
	                	Iterator keys = seriesOptions.keys();
	                	Map<String, Object> sMap = new LinkedHashMap<String, Object>();
	                	while (keys.hasNext()) {
	                		String key = (String) keys.next();
	                		sMap.put(key, seriesOptions.opt(key));
	                	} 
						seriesOptionsMap.put(id,sMap);
                    }
	                
	                if(olapField.has("renderAs")){
	                	renderAs.put(id, olapField.getString("renderAs"));
	                } 
	                if(olapField.has("leftOrRight")){
	                	leftOrRight.put(id, olapField.getString("leftOrRight"));
	                } 
	                
	            }
	        }
        }else if(StringUtil.equals(renderType, "columnallselected")){
	        Result result = getResult();
	        if (result != null && result.getAxes().length > 1) {
	        	 fieldIdList.addAll(OlapQueryService.getInstance().generateChartFieldIds(result.getAxes()[1]));
	        }
        }else if(StringUtil.equals(renderType, "rowallselected")){
	        Result result = getResult();
	        if (result != null && result.getAxes().length > 0) {
	        	 fieldIdList.addAll(OlapQueryService.getInstance().generateChartFieldIds(result.getAxes()[0]));
	        }
        }
        
        // drawType is 1 for column, 2 for rowallselected, 3 for columnallselected, 0 otherwise,
        // including row.
        int drawType = 0;
        if ("column".equals(renderType)) {
            drawType = 1;
        }else if(StringUtil.equals(renderType, "rowallselected")){
        	drawType = 2;
        }else if(StringUtil.equals(renderType, "columnallselected")){
        	drawType = 3;
        }
        //是否是绘制小计
        boolean subTotal = false;
        if ("Y".equals(subTotalNode)) {
            subTotal = true;
        }
        OLAPChartDataProvider provider=new OLAPChartDataProvider(this.clientId,drawType,subTotal);


		provider.init(clientId, chartId);

        ChartDefine define = chartDefine;
        List<ChartDataField> chartDataField = provider.getDataSetField();
        if(chartDataField!=null && chartDataField.size()>0) {
            // 按数据集字段重建图形的字段
            if (define.getChartFields() == null) {
                define.setChartFields(new ArrayList<ChartField>());
            } else {
                define.getChartFields().clear();
            }

            for (ChartDataField field : chartDataField) {
                ChartField cField = new ChartField();
                cField.setId(field.getId());
                cField.setAlias(field.getAlias());
                
                // IDColumn is the category axis; selected fields go on the Y axis, and right moves
                // a field to the secondary axis.
                if (field.getId().equals("IDColumn")) {
                    cField.setAxisType(AxisTypeEnum.CATEGORIES);
                } else {
                	if(fieldIdList.contains(field.getId())){
                		 cField.setAxisType(AxisTypeEnum.YAXIS);
                	}
                	if(renderAs.containsKey(field.getId())){
                		String type = renderAs.get(field.getId());
                		cField.setChartType(type);
                		
                	}
                	Map<String, Object> fieldseriesOptions = seriesOptionsMap.get(field.getId());
                	//单独指定序列的配置优先
                	if(fieldseriesOptions!=null && fieldseriesOptions.values().size()>0){
                		 cField.setSeriesOptions(seriesOptionsMap.get(field.getId()));
                	}else if(allSeriesMap.values().size()>0){
               		 cField.setSeriesOptions(allSeriesMap);
               	    }
                	if(leftOrRight.containsKey(field.getId())){
                		String type = leftOrRight.get(field.getId());
                		if("right".equals(type)){
                			cField.setAxisType(AxisTypeEnum.SYAXIS);
                		}
               		 
                	}
                }
                // Fields without an axis type are not added.
                if (cField.getAxisType() != null) {
                    define.getChartFields().add(cField);
                }
            }

        }
		
		return provider.getDataSet();
	}

	@Override
	public void removeChart(String chartId) {
		// Removed charts go to deletedCharts so the next save deletes them from storage.
		Iterator<IChartBO> it = charts.iterator();
		while (it.hasNext()) {
			IChartBO chart = it.next();
			String cid = chart.getChartDefine().getId();
			if (cid.equals(chartId)) {
				OlapQueryService.getInstance().getChartService().deleteChartBO(chart.getClientId());
				deletedCharts.add(chart);
				it.remove();
			}
		}
	}

	@Override
	public List<String> getAllChartOptions() {

		List<String> result = new ArrayList<String>();
		//获取皮肤
		JSONObject pageThemeChartOptions = new JSONObject();
        JSONObject pageThemeObj = getPageTheme();        
        if (null != pageThemeObj) {        	
            pageThemeChartOptions = pageThemeObj.optJSONObject("chart");
        }
        
		for (IChartBO chart : charts) {   
			
			chart.setPageThemeChartOptions(pageThemeChartOptions);
			
			String chartOption = getChartOptions(chart.getChartDefine().getId());
			result.add(chartOption);
		}
		return result;
	}

	@Override
	public List<IChartBO> getCharts() {
		return charts;
	}


	@Override
	public String getOpenMode(){
		return queryStatus.getOpenMode();
	}

	@Override
	public void setOpenMode(String openMode){
		queryStatus.setOpenMode(openMode);
	}

	public JSONObject getPageTheme() {
	     // Reads the page theme from the session under pageTheme_<pageId>; null when unset.
	     JSONObject pageThemeObj = (JSONObject) OlapQueryService.getInstance().getStateModule().getSessionAttribute("pageTheme_" + this.pageId);     
	     return pageThemeObj;
	}

	@Override
	public String getPageId() {
		return this.pageId;
	}
	
	public String setPageId(String pageId) {
		this.pageId = pageId;
		return this.pageId;
	}
	
	@Override
	public boolean isAdaptWidth(){
		return queryStatus.isAdaptWidth();
	}
	
	@Override
	public void setAdaptWidth(boolean isAdaptWidth){
		queryStatus.setAdaptWidth(isAdaptWidth);
	}
	

	@Override
	public void setUseAggregate(boolean useAggregate){
		// Stores the aggregation flag, hands it to the dice extension, asks it to place an empty
		// expression list, and refreshes the memo.
		queryStatus.setUseAggregate(useAggregate);
		PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel.getExtension("expressionsOnDice");
		placeExpressionsOnDice.setUseAggregate(isUseAggregate());
		placeExpressionsOnDice.place(new String[0],this,false);
		queryDefine=getCurrentQueryState();
		updateMemoFromQuaxs();

	}


	@Override
	public boolean isUseAggregate(){
		return queryStatus.isUseAggregate();
	}
	
	
	private QuararixException newQuararixException(OlapErrorCode code,OlapException e){
		// The detail is the message, plus the deepest cause's class and message when there is one.
		Throwable ex = e;
		while(ex.getCause() != null){
			ex = ex.getCause();
		}
		
		if (ex == e){
			return new QuararixException(code,e).setDetail(e.getMessage());
		}else{
			return new QuararixException(code,e).setDetail(e.getMessage() + "\r\n" + ex.getClass().getName() + ":" + ex.getMessage());
		}
	}
	
	public String getMdxWithParam() {
		// MDX of the parsed query with parameter references kept, stored in queryStatus when the
		// report is saved.
		String parameterMdx = this.olapModel.getPQuery().toParameterMdx();
		return parameterMdx;
	}

	
}
