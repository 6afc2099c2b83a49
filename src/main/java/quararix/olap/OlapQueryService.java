/*
 * Session-scoped service for multidimensional analysis reports. Each create or open call builds an
 * OlapQueryBO (or an OlapDatasetBO), stores it in the state module under a fresh UUID client id,
 * and later per-client calls resolve it by that id. Most methods delegate to the query object;
 * they mark it dirty when the report definition changes, and they execute and save a step when
 * they return a result. Other parts render expression text as editor tokens, expand template
 * functions in header and footer text, and validate MDX. Saving or updating a dataset builds
 * catalog nodes, a Java query definition and a business view bound to the report's output
 * parameters.
 */
package quararix.olap;

import com.tonbeller.jpivot.olap.mdxparse.Lexer;
import com.tonbeller.jpivot.olap.mdxparse.MDXFormatter;
import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.olap.mdxparse.parser;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jws.WebService;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.cache.CacheBuilderFactory;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.chart.IChartBO;
import quararix.chart.IChartService;
import quararix.decisionpanel.dashboard.IDashboardService;
import quararix.framework.IModule;
import quararix.freequery.client.businessview.BusinessViewService;
import quararix.freequery.client.datasource.DataSourceService;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.IField;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.UserProperty;
import quararix.freequery.util.ParamExprType;
import quararix.macro.IMacroService;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.client.OlapTableBean;
import quararix.olap.expression.ExpressionBuilder;
import quararix.olap.expression.NodeData;
import quararix.olap.expression.ast.APParamNode;
import quararix.olap.expression.ast.CustomMemberNode;
import quararix.olap.expression.ast.ExpressionNode;
import quararix.olap.expression.ast.FunctionNode;
import quararix.olap.expression.ast.NamedSetNode;
import quararix.olap.expression.ast.Node;
import quararix.olap.expression.ast.ParamNode;
import quararix.olap.expression.ast.UserPropNode;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.DimensionHierarchy;
import quararix.olap.meta.Filter;
import quararix.olap.meta.GridFilter;
import quararix.olap.meta.HiddenSetting;
import quararix.olap.meta.LevelInfo;
import quararix.olap.meta.Member;
import quararix.olap.meta.MemberPropertySetting;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapDataset;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.OlapQuery;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.meta.TableDefine;
import quararix.olap.meta.WarningBO;
import quararix.olap.query.IAxis;
import quararix.olap.query.ICell;
import quararix.olap.query.IMember;
import quararix.olap.query.IPosition;
import quararix.olap.query.IResult;
import quararix.olap.query.OlapDatasetBO;
import quararix.olap.query.OlapQueryBO;
import quararix.olap.query.TemplateFunction;
import quararix.olap.query.client.OlapTableCell;
import quararix.olap.query.client.OlapTableIterator;
import quararix.olap.query.client.OlapTableRenderer;
import quararix.olap.query.extend.AbstractFunction;
import quararix.olap.query.extend.FunctionFactory;
import quararix.olap.query.navi.PlaceExpressionsOnDice;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.Selection;
import quararix.olap.query.querydefine.SubtotalInfo;
import quararix.olap.util.OlapDataSourceType;
import quararix.olap.webservice.AnalysisReportCell;
import quararix.olap.webservice.AnalysisReportData;
import quararix.olap.webservice.IAnalysisReportWebService;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.param.IParameterPanelService;
import quararix.state.IStateModule;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

/**
 * Published through JAX-WS under the service name and namespace in the annotation. It also
 * implements the in-process query-service and module interfaces, so remote callers and server code
 * reach the same per-client methods and the same session store.
 */
@WebService(serviceName = "AnalysisReportService", targetNamespace = "http://quararix/AnalysisReportService")
public class OlapQueryService implements IAnalysisReportWebService, IOlapQueryService, IModule {

	/**
	 * Logger for this class's own warnings. In the shown methods it only records exceptions
	 * swallowed by the two chart drill helpers; executeQueryToTableBean logs through a separate
	 * per-class logger.
	 */
	private static Logger log = Logger.getLogger(OlapQueryBO.class);

	/**
	 * Eagerly created singleton returned by getInstance. parseExpressionNode looks up unsaved
	 * custom members and named sets through getInstance(), so the collaborators injected by the
	 * setters must be set on this same instance for those lookups to reach the session.
	 */
	private static final OlapQueryService instance = new OlapQueryService();

	/**
	 * Session store keyed by the UUID client ids that the create and open methods hand out. Its
	 * values are OlapQueryBO objects or, for dataset ids, OlapDatasetBO objects, and every
	 * per-client call resolves its state through it.
	 */
	private IStateModule stateModule;

	/**
	 * Catalog tree used to check permissions before opening or saving, to create, move and delete
	 * resource nodes, and to read the full paths written into operation-log details.
	 */
	private ICatalogTreeModule catalogTreeModule;

	/**
	 * Metadata source for createQuery's cube lookup and for creating or updating OLAP parameters
	 * during dataset save and update. addSubtotalInfo and getUserAccessibleMembers use the
	 * OlapMetadataService singleton instead of this field.
	 */
	private IOlapMetadataService metadataService;

	private IMacroService macroService;

	/**
	 * Opens one parameter panel for each query that is created or opened with init. The panel is
	 * handed to the OlapQueryBO, and closeQuery or a failed open closes it again.
	 */
	private IParameterPanelService parameterPanelService;

	private IChartService chartService;

	private IDashboardService dashboardService;

	/**
	 * Not public, so ordinary callers go through getInstance, while subclasses can still call it.
	 */
	protected OlapQueryService() {

	}

	/**
	 * Module lifecycle hook with nothing to start, because all collaborators arrive through the
	 * setters.
	 */
	public void activate() {

	}

	public static OlapQueryService getInstance() {
		return instance;
	}

	/**
	 * Resolves a client id to its query. An unknown id throws OLAP_QUERY_CLIENTID_ERROR instead of
	 * returning null, so the one-line delegating methods below need no null checks. The cast
	 * requires an id issued for a query; an id that maps to an OlapDatasetBO fails here with
	 * ClassCastException.
	 */
	public OlapQueryBO getOlapQueryBO(String clientId) {
		OlapQueryBO olapQuery = (OlapQueryBO) stateModule.getSessionAttribute(clientId);
		if (olapQuery == null)
			throw new QuararixException(OlapErrorCode.OLAP_QUERY_CLIENTID_ERROR);
		return olapQuery;
	}

	/*
	 * @see quararix.olap.IOlapQueryService#createQuery(java.lang.String)
	 */
	public String createQuery(String cubeId) {
		// Builds a new query over the cube and attaches its own parameter panel before init runs.
		// It then registers the query under a fresh UUID and returns that id, which is the
		// caller's only handle; passing the id to closeQuery releases the panel and the session
		// entry.
		Cube cube = getCube(cubeId);
		OlapQueryBO olapQuery = new OlapQueryBO();
		IParameterPanel parameterPanel = parameterPanelService.openParameterPanel();
		olapQuery.setParameterPanel(parameterPanel);
		olapQuery.init(cube);
		String clientId = UUIDGenerator.generate();
		stateModule.setSessionAttribute(clientId, olapQuery);
		olapQuery.setClientId(clientId);
		return clientId;
	}

	/**
	 * Accepts unknown ids, unlike getOlapQueryBO, so a repeated close does no harm. The parameter
	 * panel is closed first, then the query, and only then is the session entry dropped. The null
	 * check covers queries opened without init, which have no panel.
	 */
	public void closeQuery(String clientId) {
		OlapQueryBO olapQuery = (OlapQueryBO) stateModule.getSessionAttribute(clientId);
		if (olapQuery != null) {
			if (olapQuery.getParameterPanel() != null) {
				olapQuery.getParameterPanel().close();
			}
			olapQuery.close();
			stateModule.removeSessionAttribute(clientId);
		}
	}

	public IResult executeQuery(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		IResult result = olapQuery.execute();
		// Saving the step status after executing adds this state to the step history that
		// getCurrentStep reports and goBackward and goForward move through.
		olapQuery.saveStepStatus();
		return result;
	}

	/**
	 * Fetches page n, with two retries for a page position that no longer fits the result. An
	 * empty page past the first falls back to page 1. An empty column window that starts after
	 * column 0 is reset to the first columns, and page n is fetched again.
	 */
	public IResult directToPage(String clientId, int n) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		IResult result = olapQuery.directToPage(n);
		// Example: n = 4 returns 0 rows after a filter shrank the result to two pages. On any
		// source other than MSSQL, page 1 is returned instead; on MSSQL the empty page-4 result is
		// passed back as it is.
		if (result.getRowCount() == 0 && n > 1) {
			if (olapQuery.getCube().getDataSource().getType() != OlapDataSourceType.MSSQL) {
				result = olapQuery.directToPage(1);
			}
		} else if (result.getColumnSize() == 0 && olapQuery.getColumnStartIndex() > 0) {
			// Only reached when rows were found or n was 1. A column start of, say, 20 that now
			// lies past the last column yields no columns, so the start goes back to 0 before page
			// n is requested again.
			olapQuery.setColumnStartIndex(0);
			result = olapQuery.directToPage(n);
		}
		// The step is saved after whichever request produced the final result.
		olapQuery.saveStepStatus();
		return result;
	}

	/**
	 * The paging and page-size setters below only store the value on the query. Nothing executes
	 * until the next executeQuery or directToPage call, and none of them marks the report dirty.
	 */
	public void setPaging(String clientId, int paging) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setPaging(paging);
	}

	public void setPageColumns(String clientId, int columns) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setPageColumns(columns);
	}

	public void setColumnStartIndex(String clientId, int columnStartIndex) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setColumnStartIndex(columnStartIndex);
	}

	public void setColumnPaging(String clientId, int paging) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setColumnPaging(paging);
	}

	public void setPageRows(String clientId, int rows) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setPageRows(rows);
	}

	public boolean isPaging(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isPaging();
	}

	public int getPaging(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getPaging();
	}

	public int getPageRows(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getPageRows();
	}

	public boolean isColumnPaging(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isColumnPaging();
	}

	public int getColumnPaging(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getColumnPaging();
	}

	public int getPageColumns(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getPageColumns();
	}

	/**
	 * Registers a subtotal calculated member. It returns false without adding anything when a
	 * subtotal with the same final name already exists on the same hierarchy.
	 */
	public boolean addSubtotalInfo(String clientId, SubtotalInfo sti) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		// The report is marked dirty before the duplicate check, so a rejected duplicate still
		// leaves it dirty.
		olapQuery.setDirty(true);
		XMLA_Hierarchy hier = olapQuery.getOlapModel().lookupHierByUName(sti.getHierUniqueName());
		// add hierName to sti
		if (sti.getHierText() == null || "".equals(sti.getHierText())) {
			// When the caller supplied no hierarchy text, it is filled in and also prefixed to the
			// subtotal's name. The alias stored in the cube metadata is preferred over the OLAP
			// hierarchy caption. Example: alias Region and name Subtotal give the name
			// RegionSubtotal and the hierarchy text Region.
			String cubeId = olapQuery.getCube().getId();
			DimensionHierarchy dimHierarchy = OlapMetadataService.getInstance()
					.getHierarchyByCubeIdAndName(cubeId, hier.getUniqueName());
			if (dimHierarchy != null) {
				sti.setName(dimHierarchy.getAlias() + sti.getName());
				sti.setHierText(dimHierarchy.getAlias());
			} else {
				sti.setName(hier.getCaption() + sti.getName());
				sti.setHierText(hier.getCaption());
			}
			// Set only on this path; a caller that supplies hierarchy text keeps whatever
			// dimension name it sent.
			sti.setDimensionName(hier.getDimUniqueName());
		}
		
		// A missing solve order defaults to the string 2.
		if(StringUtil.isNullOrEmpty(sti.getSolveOrder())){
			sti.setSolveOrder("2");
		}
		// 检测原来是否有相同名字,相同维度的元素
		boolean flag = true;
		// The comparison runs after the prefixing above, so it sees the same name that would be
		// stored. A clash needs both the name and the hierarchy unique name to match.
		for (SubtotalInfo info : olapQuery.getSubtotalInfos()) {
			if (info.getName().equals(sti.getName()) && info.getHierUniqueName().equals(sti.getHierUniqueName())) {
				flag = false;
			}
		}
		if (flag) {
			olapQuery.addSubtotalInfo(sti);
		}
		return flag;
	}

	public void delSubtotalInfoByName(String clientId, String calMemName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.delSubtotalInfoByName(calMemName);
		olapQuery.setDirty(true);
	}

	public void delSubtotalInfoByHierarchyName(String clientId, String hierarchyName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.delSubtotalInfoByHierarchyName(hierarchyName);
		olapQuery.setDirty(true);
	}

	public void clearSubtotalInfos(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.clearSubtotalInfos();
		olapQuery.setDirty(true);
	}

	public List<SubtotalInfo> getAllSubtotalInfos(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getSubtotalInfos();
	}

	/**
	 * Unlike setMdx, storing the parameterized MDX does not mark the report dirty.
	 */
	public void setParameterableMdx(String clientId, String mdx) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setParameterableMdx(mdx);
	}

	/**
	 * Replaces the query's MDX and marks the report dirty; the new MDX runs on a later execute
	 * call.
	 */
	public void setMdx(String clientId, String mdx) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setMdx(mdx);
		olapQuery.setDirty(true);
	}

	public String getMdx(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		try {
			// The formatter is installed for the span of the execute and getMdx calls below. The
			// finally removes it even when getMdx throws, so it does not outlive this request.
			MDXFormatter.newFormatter();
			try {
				olapQuery.execute(); // 生成完整的mdx
			} catch (Exception e) {
				// in case of errors, still return the formatted mdx
			}
			// Read after the execute attempt whether or not it succeeded, so a query that fails to
			// run still yields its MDX text.
			return olapQuery.getMdx();
		} finally {
			MDXFormatter.clearFormatter();
		}
	}

	/**
	 * Drills into a member, returns the new result, and updates the step history and the dirty
	 * flag. The chart helper runs after execution and cannot fail the call, because it swallows
	 * its own errors.
	 */
	public IResult drillDown(String clientId, String memberName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.drillDown(memberName);
		IResult result = null;
		// With paging on, a drill always lands on page 1 instead of re-running the current page;
		// without paging the whole result is executed.
		if (olapQuery.isPaging()) {
			result = olapQuery.directToPage(1);
		} else {
			result = olapQuery.execute();
		}
		// 更改对应图表的钻取方式
		changeAllMapToMap(clientId, memberName);
		olapQuery.saveStepStatus();
		olapQuery.setDirty(true);
		return result;
	}

	/**
	 * Mirrors drillDown, with the same page-1 rule, followed by the parent-level chart helper.
	 */
	public IResult drillUp(String clientId, String memberName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.drillUp(memberName);
		IResult result = null;
		if (olapQuery.isPaging()) {
			result = olapQuery.directToPage(1);
		} else {
			result = olapQuery.execute();
		}
		// 更改对应图表的钻取方式
		changeAllMapToParentMap(clientId);
		olapQuery.saveStepStatus();
		olapQuery.setDirty(true);
		return result;
	}

	/**
	 * Uses the same page-1 rule as the drill calls, but no chart helper runs after a level drill.
	 */
	public IResult drillLevel(String clientId, String memberName, String levelName, boolean thisMemberOnly) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.drillLevel(memberName, levelName, thisMemberOnly);
		IResult result = null;
		if (olapQuery.isPaging()) {
			result = olapQuery.directToPage(1);
		} else {
			result = olapQuery.execute();
		}
		olapQuery.saveStepStatus();
		olapQuery.setDirty(true);
		return result;
	}

	/**
	 * The expand, collapse and position toggles below always execute the full query whatever the
	 * paging setting, then save a step and mark the report dirty.
	 */
	public IResult expandMember(String clientId, String memberName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.expandMember(memberName);
		IResult result = olapQuery.execute();
		olapQuery.saveStepStatus();
		olapQuery.setDirty(true);
		return result;
	}

	public IResult collapseMember(String clientId, String memberName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.collapseMember(memberName);
		IResult result = olapQuery.execute();
		olapQuery.saveStepStatus();
		olapQuery.setDirty(true);
		return result;
	}

	public IResult collapseOrExpandMember(String clientId, String memberName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.collapseOrExpandMember(memberName);
		IResult result = olapQuery.execute();
		olapQuery.saveStepStatus();
		olapQuery.setDirty(true);
		return result;
	}

	public IResult expandPosition(String clientId, String[] memberPath) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.expandPosition(memberPath);
		IResult result = olapQuery.execute();
		olapQuery.saveStepStatus();
		olapQuery.setDirty(true);
		return result;
	}

	public IResult collapsePosition(String clientId, String[] memberPath) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.collapsePosition(memberPath);
		IResult result = olapQuery.execute();
		olapQuery.saveStepStatus();
		olapQuery.setDirty(true);
		return result;
	}

	/**
	 * Layout edits such as this one, placeMembersOnDice, removeMembersFromAxis, resetMembersOnAxis
	 * and moveMembers only change the definition and mark it dirty. The caller must execute
	 * afterwards to see the effect.
	 */
	public void placeMembersOnAxis(String clientId, int axis, String dimensionName, String hierarchyName,
			String[] expList) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.placeMembersOnAxis(axis, dimensionName, hierarchyName, expList);
		olapQuery.setDirty(true);
	}

	public void placeMembersOnDice(String clientId, String dimensionName, String hierarchyName, String[] expList) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.placeMembersOnDice(dimensionName, hierarchyName, expList);
		olapQuery.setDirty(true);
	}

	/**
	 * Sort changes execute at once and save a step, like the expand and collapse calls.
	 */
	public IResult sort(String clientId, boolean sorting, int axis, int sortMode, String[] memberPath) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.sort(sorting, axis, sortMode, memberPath);
		IResult result = olapQuery.execute();
		olapQuery.saveStepStatus();
		olapQuery.setDirty(true);
		return result;
	}

	public IResult sortByHierarchy(String clientId, boolean sorting, int axis, int sortMode, String hierName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.sortByHierarchy(sorting, axis, sortMode, hierName);
		IResult result = olapQuery.execute();
		olapQuery.saveStepStatus();
		olapQuery.setDirty(true);
		return result;
	}

	public void removeMembersFromAxis(String clientId, int axis, String dimensionName, String hierarchyName,
			String[] expList) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.removeMembersFromAxis(axis, dimensionName, hierarchyName, expList);
		olapQuery.setDirty(true);
	}

	/**
	 * The cube lookup goes through the injected metadata service, so setMetadataService must have
	 * run before createQuery.
	 */
	private Cube getCube(String cubeId) {
		return metadataService.getCube(cubeId);
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public IOlapMetadataService getMetadataService() {
		return metadataService;
	}

	public void setMetadataService(IOlapMetadataService metadataService) {
		this.metadataService = metadataService;
	}

	public OlapQueryDefine getCurrentQueryState(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getCurrentQueryState();
	}

	/**
	 * @return dashboardService
	 */
	public IDashboardService getDashboardService() {
		return dashboardService;
	}

	/**
	 * @param dashboardService
	 */
	public void setDashboardService(IDashboardService dashboardService) {
		this.dashboardService = dashboardService;
	}

	/**
	 * Saves the session's query as a new catalog report under parentId. Write permission on the
	 * parent is checked first, so an unauthorized call changes nothing.
	 */
	public void saveOlapReport(String clientId, String parentId, OlapQuery olapQuery) {
		catalogTreeModule.assertAccessible(parentId, PurviewType.WRITE);
		OlapQueryBO olapQueryBO = getOlapQueryBO(clientId);
		boolean saveAsFlag = false;
		// A query that already carries a persisted OlapQuery, because it was opened or saved
		// before, is stored through saveAs. A query created from a cube has none and goes through
		// save. In both cases the OlapQuery passed in first replaces the one on the BO.
		if (olapQueryBO.getOlapQuery() != null) {
			saveAsFlag = true;
		}
		olapQueryBO.setOlapQuery(olapQuery);
		if (saveAsFlag) {
			olapQueryBO.saveAs();
		} else {
			olapQueryBO.save();
		}
		// The catalog node is created after the report is persisted, and the path read for the log
		// comes from that new node.
		catalogTreeModule.createResourceNode(parentId, olapQuery, "OLAP_REPORT");
		String path = catalogTreeModule.getCatalogElementFullPath(olapQuery.getId());
		String logDetail = StringUtil.getLanguageValue("MultiDimensionReport") + "Id:" + clientId + ";"
				+ StringUtil.getLanguageValue("Name") + ":" + olapQuery.getName() + ";"
				+ StringUtil.getLanguageValue("Path") + ":" + path;
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_REPORT_CREATE, logDetail);
		// Cleared last, so an exception anywhere above leaves the report marked as unsaved.
		olapQueryBO.setDirty(false);
	}

	/**
	 * Removes only the catalog element; open sessions on that report are left alone.
	 */
	public void deleteOlapReport(String reportId) {
		catalogTreeModule.deleteCatalogElement(reportId);
	}

	public void removeMembersFromDice(String clientId, String[] expList) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.removeMembersFromDice(expList, false);
		olapQuery.setDirty(true);
	}

	/**
	 * Opens a saved report into a new session after checking reference permission. The client id
	 * is generated only after open succeeds, so a failed open leaves no session entry.
	 */
	public String openOlapReport(String id) {
		catalogTreeModule.assertAccessible(id, PurviewType.REF);
		OlapQueryBO olapQuery = new OlapQueryBO();
		IParameterPanel parameterPanel = parameterPanelService.openParameterPanel();
		olapQuery.setParameterPanel(parameterPanel);
		try {
			olapQuery.open(id);
		} catch (QuararixException e) {
			// A QuararixException from open closes the newly opened panel before the exception is
			// rethrown, so the panel is not left open without a query to own it.
			parameterPanel.close();
			throw e;
		}

		String clientId = UUIDGenerator.generate();
		stateModule.setSessionAttribute(clientId, olapQuery);
		olapQuery.setClientId(clientId);
		logOpenOlapReport(olapQuery);
		return clientId;
	}

	/**
	 * Logs the open as a single-quoted object literal holding the id, name, alias, the fixed type
	 * OLAP_REPORT and the catalog path.
	 */
	private void logOpenOlapReport(OlapQueryBO olapQuery) {
		String path = catalogTreeModule.getCatalogElementFullPath(olapQuery.getId());
		String logDetail = new StringBuilder().append("{id:'").append(olapQuery.getId()).append("',name:'")
				.append(olapQuery.getName()).append("',alias:'").append(olapQuery.getAlias()).append("',type:'")
				.append("OLAP_REPORT").append("',path:'").append(path).append("'}").toString();
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_REPORT_OPEN, logDetail);
	}

	/**
	 * Like openOlapReport, but it calls openWithoutInit and opens no parameter panel. closeQuery
	 * handles this through its null check, and getParamStandbyValue returns null for such a
	 * session.
	 */
	public String openOlapReportWithoutInit(String id) {
		catalogTreeModule.assertAccessible(id, PurviewType.REF);
		OlapQueryBO olapQuery = new OlapQueryBO();
		olapQuery.openWithoutInit(id);
		String clientId = UUIDGenerator.generate();
		stateModule.setSessionAttribute(clientId, olapQuery);
		olapQuery.setClientId(clientId);
		logOpenOlapReport(olapQuery);
		return clientId;
	}

	/**
	 * Persists the session's query over its existing report, updates the catalog's last-modified
	 * date and logs the change. The dirty flag is cleared only after all of that succeeds.
	 */
	public void updateOlapReport(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.update();
		String path = catalogTreeModule.getCatalogElementFullPath(olapQuery.getId());
		catalogTreeModule.updateCatalogElementLastModifiedDate(olapQuery.getId());
		String logDetail = StringUtil.getLanguageValue("MultiDimensionReport") + StringUtil.getLanguageValue("Name")
				+ ":" + olapQuery.getName() + ";ID:" + olapQuery.getId() + ";"
				+ StringUtil.getLanguageValue("MultiDimensionReport") + ":" + path;
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_REPORT_UPDATE, logDetail);
		olapQuery.setDirty(false);
	}

	public void resetMembersOnAxis(String clientId, int axis, List<HierarchyDefine> hierarchyDefines) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.resetMembersOnAxis(axis, hierarchyDefines);
		olapQuery.setDirty(true);
	}

	public void moveMembers(String clientId, int sourceAxis, HierarchyDefine hierarchy, int targetAxis,
			List<HierarchyDefine> hierarchyDefines) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.moveMembers(sourceAxis, hierarchy, targetAxis, hierarchyDefines);
		olapQuery.setDirty(true);
	}

	public OlapQuery getOlapQueryById(String clientId, String reportId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getOlapQueryById(reportId);
	}

	/**
	 * The catalog entry gets the new alias and description before the query content overwrites
	 * report reportId, so the path logged afterwards reflects the updated entry.
	 */
	public void overwriteOlapReport(String clientId, String reportId, String alias, String desc) {
		catalogTreeModule.updateCatalogElement(reportId, alias, desc);
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.overwrite(reportId, desc);
		String path = catalogTreeModule.getCatalogElementFullPath(reportId);
		String logDetail = StringUtil.getLanguageValue("MultiDimensionReport") + "ID:" + olapQuery.getId() + ";"
				+ StringUtil.getLanguageValue("Name") + ":" + olapQuery.getName() + ";"
				+ StringUtil.getLanguageValue("Path") + ":" + path;
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_REPORT_UPDATE, logDetail);
		olapQuery.setDirty(false);
	}

	/**
	 * memberCaption is passed both as the caption and as the final argument; the returned value is
	 * the name the query generated for the member.
	 */
	public String createCustomMember(String clientId, String hierarchyName, String parentName, String memberCaption,
			String memberDefine) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		String memberName = olapQuery.createCustomMember(hierarchyName, parentName, memberCaption, memberDefine,
				memberCaption);
		olapQuery.setDirty(true);
		return memberName;
	}

	public void createNamedSet(String clientId, String hierarchyName, String setName, String setDefine) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.createNamedSet(hierarchyName, setName, setDefine);
		olapQuery.setDirty(true);
	}

	public void dropNamedSet(String clientId, String setName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.dropNamedSet(setName);
		olapQuery.setDirty(true);
	}

	/**
	 * Returns the id of the WarningBO that the query created, not any id carried by the client
	 * object.
	 */
	public String createWarning(String clientId, WarningBO clientWarningBO) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		WarningBO warning = olapQuery.createWarning(clientWarningBO);
		olapQuery.setDirty(true);
		return warning.getId();
	}

	public void updateWarning(String clientId, WarningBO clientWarningBO) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.updateWarning(clientWarningBO);
		olapQuery.setDirty(true);
	}

	public void removeWarning(String clientId, String warningId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.removeWarning(warningId);
		olapQuery.setDirty(true);
	}

	public List<WarningBO> getWarnings(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getWarnings();
	}

	/**
	 * Parameter values set here do not mark the report dirty.
	 */
	public void setParameterValue(String clientId, String name, String value, String displayValue) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setParameterValue(name, value, displayValue);
	}

	/**
	 * The id is read from the caller's object after addCustomMember returns, so it reflects
	 * whatever the query set on that object while adding it.
	 */
	public String addCustomMember(String clientId, CustomMember customMember) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.addCustomMember(customMember);
		olapQuery.setDirty(true);
		return customMember.getId();
	}

	public List<CustomMember> getCustomMembers(String clientId) {
		return getOlapQueryBO(clientId).getCustomMembers();
	}

	public void dropCustomMember(String clientId, String memberName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.dropCustomMember(memberName);
		olapQuery.setDirty(true);
	}

	public void removeCustomMember(String clientId, String customMemberId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.removeCustomMember(customMemberId);
		olapQuery.setDirty(true);
	}

	public void updateCustomMember(String clientId, CustomMember cilentCustomMember) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.updateCustomMember(cilentCustomMember);
		olapQuery.setDirty(true);
	}

	public CustomMember getCustomMember(String clientId, String customMemberId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getCustomMember(customMemberId);
	}

	/**
	 * Every new named set gets a fresh UUID here, overwriting any id the client sent, before it is
	 * added. The same object is returned carrying that id.
	 */
	public NamedSet addNamedSet(String clientId, NamedSet namedSet) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		namedSet.setId(UUIDGenerator.generate());
		olapQuery.addNamedSet(namedSet);
		olapQuery.setDirty(true);
		return namedSet;
	}

	public List<NamedSet> getNamedSets(String clientId) {
		return getOlapQueryBO(clientId).getNamedSets();
	}

	public void removeNamedSet(String clientId, String namedSetId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.removeNamedSet(namedSetId);
		olapQuery.setDirty(true);
	}

	public void updateNamedSet(String clientId, NamedSet cilentNamedSet) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.updateNamedSet(cilentNamedSet);
		olapQuery.setDirty(true);
	}

	public NamedSet getNamedSet(String clientId, String namedSetId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getNamedSet(namedSetId);
	}

	/**
	 * @return catalogTreeModule
	 */
	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	/**
	 * @param catalogTreeModule
	 */
	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public List<IParameter> getOutputParamemters(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getOutputParamemters();
	}

	/**
	 * Turns expression text into a flat token list for an expression editor: the text is parsed
	 * into a tree, and parseExpressionNode walks it in order. clientId lets tokens resolve custom
	 * members and named sets that exist only in that session; an empty id limits the lookup to
	 * stored ones.
	 */
	@Override
	public List<NodeData> getExprNodeSequence(String textExpr, String clientId) {
		ExpressionNode root = ExpressionBuilder.parseExpression(textExpr);
		ArrayList<NodeData> nodeSequence = new ArrayList<NodeData>();
		parseExpressionNode(root, nodeSequence, clientId);
		return nodeSequence;
	}

	/**
	 * Recursive walk: container nodes descend into their first child, and each leaf emits one
	 * NodeData and then recurses on its next sibling. A sibling chain of k tokens therefore nests
	 * k calls deep, and a node type not listed ends the walk of its chain. References to objects
	 * that can no longer be found become tokens labeled Deleted..., so the editor still shows one
	 * token per reference.
	 */
	private void parseExpressionNode(Node node, ArrayList<NodeData> nodeSequence, String clientId) {
		String alias = null, label = null;
		NodeData data = null;

		if (null == node)
			return;

		switch (node.getNodeType()) {
		case EXPRESSION:
		case FUNCTION_PARAM:
			parseExpressionNode(node.getFirstChild(), nodeSequence, clientId);
			break;
		case TEXT:
			data = new NodeData();
			// Only the exact strings \n, \r and \n\r become line breaks. Any other text keeps its
			// spaces by turning each one into &nbsp;, so 'a  b' with two spaces becomes
			// a&nbsp;&nbsp;b for HTML display.
			if (node.getText().equals("\n") || node.getText().equals("\r") || node.getText().equals("\n\r")) {
				data.setType("BR");
			} else {
				data.setType("TEXT");
				data.setLabel(StringUtil.replace(node.getText(), " ", "&nbsp;"));
			}
			nodeSequence.add(data);
			parseExpressionNode(node.getNextSibling(), nodeSequence, clientId);
			break;
		case PARAM:
			ParamNode pNode = (ParamNode) node;
			// Loaded by id from the free-query parameter store. The label is the alias when it is
			// non-empty, otherwise the name, so a parameter with an empty alias and the name Year
			// shows Year. The id is kept even when the parameter no longer exists.
			Parameter param = (Parameter) FreeQueryDAOFactory.getParameterDAO().load(pNode.getParamId());
			data = new NodeData();
			if (param == null) {
				alias = "DeletedParam";
				label = "DeletedParam";
			} else {
				alias = StringUtil.nullToEmpty(param.getAlias());
				label = alias.equals("") ? StringUtil.nullToEmpty(param.getName()) : alias;
			}
			data.setType("PARAM");
			data.setId(pNode.getParamId());
			data.setLabel(label);
			nodeSequence.add(data);
			parseExpressionNode(node.getNextSibling(), nodeSequence, clientId);
			break;
		case APPARAM:
			APParamNode apNode = (APParamNode) node;
			// Same labeling as PARAM, but the lookup is among OLAP parameters and the token type
			// is OLAP_PARAM.
			OlapParameter aparam = (OlapParameter) OlapDAOFactory.getOlapParameterDAO().load(apNode.getParamId());
			data = new NodeData();
			if (aparam == null) {
				alias = "DeletedParam";
				label = "DeletedParam";
			} else {
				alias = StringUtil.nullToEmpty(aparam.getAlias());
				label = alias.equals("") ? StringUtil.nullToEmpty(aparam.getName()) : alias;
			}
			data.setType("OLAP_PARAM");
			data.setId(apNode.getParamId());
			data.setLabel(label);
			nodeSequence.add(data);
			parseExpressionNode(node.getNextSibling(), nodeSequence, clientId);
			break;
		case CUSTOMMEMBER:
			CustomMemberNode cmNode = (CustomMemberNode) node;
			CustomMember cm = (CustomMember) OlapDAOFactory.getCustomMemberDAO().load(cmNode.getId());
			// Stored custom members are tried first. Only when none is found and a client id is
			// given is the session consulted, which covers members created in the report but not
			// yet saved.
			if (!StringUtil.isNullOrEmpty(clientId) && cm == null) {
				// 用于报告中获取“未保存”的customMember
				cm = getInstance().getCustomMember(clientId, cmNode.getId());
			}
			data = new NodeData();
			if (cm == null) {
				alias = "DeletedCustomMember";
				label = "DeletedCustomMember";
			} else {
				alias = StringUtil.nullToEmpty(cm.getAlias());
				label = alias.equals("") ? StringUtil.nullToEmpty(cm.getName()) : alias;
			}
			data.setType("CUSTOMMEMBER");
			data.setId(cmNode.getId());
			data.setLabel(label);
			nodeSequence.add(data);
			parseExpressionNode(node.getNextSibling(), nodeSequence, clientId);
			break;
		case NAMEDSET:
			NamedSetNode nsNode = (NamedSetNode) node;
			NamedSet ns = (NamedSet) OlapDAOFactory.getNamedSetDAO().load(nsNode.getId());
			// Same two-step lookup as for custom members: stored named sets first, then the
			// session's unsaved ones.
			if (!StringUtil.isNullOrEmpty(clientId) && ns == null) {
				// 用于报告中获取“未保存”的namedSet
				ns = getInstance().getNamedSet(clientId, nsNode.getId());
			}
			data = new NodeData();
			if (ns == null) {
				alias = "DeletedNamedSet";
				label = "DeletedNamedSet";
			} else {
				alias = StringUtil.nullToEmpty(ns.getAlias());
				label = alias.equals("") ? StringUtil.nullToEmpty(ns.getName()) : alias;
			}
			data.setType("NAMEDSET");
			data.setId(nsNode.getId());
			data.setLabel(label);
			nodeSequence.add(data);

			parseExpressionNode(node.getNextSibling(), nodeSequence, clientId);
			break;
		// Emits the function name, an opening token, each argument with a comma TEXT token between
		// arguments, and a closing token, then continues with the next sibling. For f(a, b) the
		// sequence is FUNCTION f, FUNCTION_LB, the tokens of a, TEXT ',', the tokens of b,
		// FUNCTION_RB.
		case FUNCTION:
			FunctionNode fNode = (FunctionNode) node;
			label = fNode.getText();

			data = new NodeData();
			data.setType("FUNCTION");
			data.setName(label);
			data.setLabel(label);
			nodeSequence.add(data);

			data = new NodeData();
			data.setType("FUNCTION_LB");
			data.setName("(");
			data.setLabel("(");
			nodeSequence.add(data);

			Node fpNode = node.getFirstChild();
			while (null != fpNode) {
				parseExpressionNode(fpNode, nodeSequence, clientId);
				fpNode = fpNode.getNextSibling();
				// A comma is added only between arguments, never after the last one.
				if (null != fpNode) {
					data = new NodeData();
					data.setType("TEXT");
					data.setLabel(",");
					nodeSequence.add(data);
				}
			}

			data = new NodeData();
			data.setType("FUNCTION_RB");
			data.setName(")");
			data.setLabel(")");
			nodeSequence.add(data);

			parseExpressionNode(node.getNextSibling(), nodeSequence, clientId);
			break;
		// User properties are matched by name rather than by id. A property that no longer exists
		// still yields a token with id DeletedProp, the label DeletedProp_ plus the name, and the
		// original name kept.
		case USER_PROP:
			UserPropNode aNode = (UserPropNode) node;
			UserProperty prop;
			prop = FreeQueryDAOFactory.getUserPropertyDAO().getByName(aNode.getPropName());
			data = new NodeData();
			if (prop != null) {
				alias = StringUtil.nullToEmpty(prop.getAlias());
				label = alias.equals("") ? StringUtil.nullToEmpty(prop.getName()) : alias;
				data.setId(prop.getId());
				data.setName(prop.getName());
			} else {
				alias = "DeletedProp_" + aNode.getPropName();
				label = "DeletedProp_" + aNode.getPropName();
				data.setId("DeletedProp");
				data.setName(aNode.getPropName());
			}
			data.setType("USER_PROPERTY");
			data.setLabel(label);
			nodeSequence.add(data);
			parseExpressionNode(node.getNextSibling(), nodeSequence, clientId);
			break;
		default:
			return;
		}
	}

	public void addFilter(String clientId, Filter filter) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.addFilter(filter);
		olapQuery.setDirty(true);
	}

	/**
	 * @return macroService
	 */
	public IMacroService getMacroService() {
		return macroService;
	}

	/**
	 * @param macroService
	 */
	public void setMacroService(IMacroService macroService) {
		this.macroService = macroService;
	}

	public Filter getFilter(String clientId, String filterId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getFilter(filterId);
	}

	public List<Filter> getFilters(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getFilters();
	}

	/**
	 * Dirty is set before the removal, so the report is marked changed even when no filter matched
	 * and false is returned.
	 */
	public boolean removeFilter(String clientId, String filterId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setDirty(true);
		return olapQuery.removeFilter(filterId);
	}

	public void updateFilter(String clientId, Filter clientFilter) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.updateFilter(clientFilter);
		olapQuery.setDirty(true);
	}

	/**
	 * Lists the members an MDX fragment selects: a throwaway query on the cube is given the parsed
	 * fragment and executed, and its resulting state is read back. Null or empty MDX returns an
	 * empty list without creating a query.
	 */
	@Override
	public List<Member> getMembersFromMdx(String cubeId, String mdx) {
		if (StringUtil.isNullOrEmpty(mdx)) {
			return new ArrayList<Member>();
		}

		String clientId = createQuery(cubeId);
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		// The fragment passes through the query's parseMDXDefine before setMdx stores it.
		setMdx(clientId, olapQuery.parseMDXDefine(mdx));

		olapQuery.execute();
		// The state is captured before the BO is closed, and only this captured definition is read
		// afterwards.
		OlapQueryDefine define = olapQuery.getCurrentQueryState();

		// close the querybo
		olapQuery.close();
		
		// only the first axis is read
		List<OlapQueryAxisDefine> axisDefine = define.getAxisList();
		List<Member> memberList = new ArrayList<Member>();
		Iterator axisIterator = axisDefine.iterator();
		// Only the first axis is read. Each selection becomes a Member whose name is the
		// selection's MDX and whose alias is its caption, in hierarchy order and then selection
		// order.
		if (axisIterator.hasNext()) {
			OlapQueryAxisDefine olapQueryAxisDefine = (OlapQueryAxisDefine) axisIterator.next();
			List<HierarchyDefine> hierDefine = olapQueryAxisDefine.getHierarchys();
			for(HierarchyDefine hierarchyDefine : hierDefine){
				List<Selection> selections = hierarchyDefine.getSelections();
				for(Selection selection : selections){
					String uName = selection.getMdx();
					String uCaption = selection.getCaption();
					Member m = new Member();
					m.setName(uName);
					m.setAlias(uCaption);
					memberList.add(m);
				}
			}
		}
		return memberList;
	}

	public void setParameterUseDefaultValue(String clientId, String paramId, boolean useDefaultValue) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setParameterUseDefaultValue(paramId, useDefaultValue);
	}

	public String getAlias(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getAlias();
	}

	public boolean isShowParent(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isShowParent();
	}

	/**
	 * The display options from here through setCompressColumn are stored without marking the
	 * report dirty.
	 */
	public void setShowParent(String clientId, boolean showParent) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setShowParent(showParent);
	}

	public String getHead(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getHead();
	}

	public void setHead(String clientId, String head) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setHead(head);
	}

	public String getTail(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getTail();
	}

	public void setTail(String clientId, String tail) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setTail(tail);
	}

	public boolean isCompressRow(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isCompressRow();
	}

	@Override
	public boolean isCompressRowEx(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isCompressRowEx();
	}

	public void setCompressRow(String clientId, boolean isCompressRow) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setCompressRow(isCompressRow);
	}

	@Override
	public void setCompressRowEx(String clientId, boolean isCompressRowEx) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setCompressRowEx(isCompressRowEx);
	}

	public boolean isCompressColumn(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isCompressColumn();
	}

	public void setCompressColumn(String clientId, boolean isCompressColumn) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setCompressColumn(isCompressColumn);
	}

	/**
	 * Evaluates one template function call, such as CurrentUserName(), against this client's
	 * report, using a new TemplateFunction each time.
	 */
	public String getFunctionValue(String clientId, String func) {
		TemplateFunction tf = new TemplateFunction();
		tf.setCurrentReport(getOlapQueryBO(clientId));
		return tf.execute(func);
	}

	public List<CustomMember> getUsedCustomMembers(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);

		return olapQuery.getUsedCustomMembers();
	}

	public void updateUsedCustomMember(String clientId, CustomMember cilentCustomMember) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.updateUsedCustomMember(cilentCustomMember);

	}

	public CustomMember getUsedCustomMemberById(String clientId, String customMemberId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getUsedCustomMemberById(customMemberId);
	}

	public IParameterPanelService getParameterPanelService() {
		return parameterPanelService;
	}

	public void setParameterPanelService(IParameterPanelService parameterPanelService) {
		this.parameterPanelService = parameterPanelService;
	}

	public IParameterPanel getParameterPanel(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getParameterPanel();
	}

	public void reloadWarnings(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.reloadWarnings();
	}

	public String getParamLayout(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getParamLayout();
	}

	public void setParamLayout(String clientId, String paramLayout) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setParamLayout(paramLayout);
	}

	public void setOutputParamInfo(String clientId, String paramId, String propertyName, String propertyValue) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setOutputParamInfo(paramId, propertyName, propertyValue);
	}

	/**
	 * Applies an edited output parameter to the session copy and re-parses MDX-typed default and
	 * standby values through the query. It then resets the parameter's current value from its
	 * default and records the parameter as updated in the query status.
	 */
	public void updateOutputParam(String clientId, OlapParameter param) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		OutputOlapParameter p = (OutputOlapParameter) olapQuery.getOutputParameterById(param.getId());
		
		//显示类型更改的时候，需要重新初始化自定义成员
		if(p.getId().startsWith("_QUARARIX_Dice_CustomerMember_")
				&& !p.getType().equals(param.getType())){
			// Only dice custom-member parameters, recognised by the id prefix tested above, are
			// re-initialised, and only when their type changes. This runs before copyFrom, while
			// the session copy still holds the old type.
			PlaceExpressionsOnDice placeExpressionsOnDice=(PlaceExpressionsOnDice) olapQuery.getOlapModel().getExtension("expressionsOnDice");
			placeExpressionsOnDice.resetParamType(olapQuery, param);
		}
		p.copyFrom(param);
		if (param.getDefaultType() == ParamExprType.MDX) {
			olapQuery.parseMDXDefine(param.getDefaultValue());
		}
		if (param.getStandbyType() == ParamExprType.MDX) {
			// For an MDX standby value, the standby text must be JSON; its value entry, when
			// present, is parsed the same way as the default value.
			JSONObject jobj = JSONObject.fromString(param.getStandbyValue());
			if (jobj.has("value")) {
				// 切换到备用值的时候，需要解析当前值。
				olapQuery.parseMDXDefine(jobj.getString("value"));
			}
		}

		// Runs after copyFrom, so the reset uses the new default.
		olapQuery.getParameterPanel().setParamCurrentValueFromDefaultValue(p);
		olapQuery.getQueryStatus().setUpdatedOlapParam(p.getId());
	}

	@Override
	public void setAutoRefresh(String clientId, Boolean autoRefresh) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setAutoRefresh(autoRefresh);
	}

	@Override
	public boolean getAutoRefresh(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getAutoRefresh();
	}

	/**
	 * Expands template function calls embedded in text. Each of the eight known names is matched
	 * case-insensitively as the name, an opening parenthesis and everything up to the first
	 * closing parenthesis, and the whole call is replaced by its evaluated value.
	 */
	@Override
	public String replaceAllFunc(String clientId, String orignalStr) {
		String strWithFunc = orignalStr;
		// Names are processed in this array order, so every CurrentUserAlias call is replaced
		// before any CurrentUserName call, and so on.
		String[] funcArray = { "CurrentUserAlias", "CurrentUserName", "CurrentReportName",
				"CurrentUserDefaultDepartmentName", "CurrentUserID", "CurrentTime", "CurrentDate", "GetParamValue" };
		for (int i = 0; i < funcArray.length; i++) {
			String regex = new StringBuffer().append("(").append(funcArray[i]).append("\\(.*?\\)").append(")")
					.toString();
			Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(strWithFunc);
			while (matcher.find()) {
				String funcValue = getFunctionValue(clientId, matcher.group(1));
				// replaceFirst returns a new string, so the matcher is rebuilt on it and the
				// search restarts from the beginning. Example: in 'By currentusername() on
				// CurrentDate()' the user call is replaced during the CurrentUserName pass and the
				// date call during the CurrentDate pass.
				strWithFunc = matcher.replaceFirst(funcValue);
				matcher = pattern.matcher(strWithFunc);
			}

		}
		return strWithFunc;
	}

	/**
	 * Moves one step back in the history and executes. Unlike the navigation calls, no step is
	 * saved here, so walking through the history does not add steps.
	 */
	public IResult goBackward(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.gotoStep(olapQuery.getCurrentStep() - 1);
		return olapQuery.execute();
	}

	/**
	 * Moves one step forward, also without saving a step.
	 */
	public IResult goForward(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.gotoStep(olapQuery.getCurrentStep() + 1);
		return olapQuery.execute();
	}

	public int getStepAllowCount(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getStepAllowCount();
	}

	public int getCurrentStep(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getCurrentStep();
	}

	public int getStepCount(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getStepCount();
	}

	/**
	 * The stored head is left unchanged; only the returned copy has its template functions
	 * expanded.
	 */
	public String getFormatHead(String clientId) {
		String head = getHead(clientId);
		return replaceAllFunc(clientId, head);
	}

	public String getFormatTail(String clientId) {
		String tail = getTail(clientId);
		return replaceAllFunc(clientId, tail);
	}

	/**
	 * Validates MDX syntax with the jpivot MDX lexer and parser. Valid input returns true. Invalid
	 * input never returns false; it throws a QuararixException whose detail is built from the
	 * parser's message.
	 */
	public boolean parseMDX(String mdx) {
		// 返回校验结果
		Reader reader = new StringReader(mdx);
		Lexer lexer = new Lexer(reader);
		parser mdxParser = new parser(lexer);
		try {
			// afterParse runs the parsed query's post-parse step, so errors raised there also
			// count as invalid MDX.
			ParsedQuery parsedQuery = (ParsedQuery) mdxParser.parse().value;
			// 解析完成
			parsedQuery.afterParse();
			// 无报错，返回true
			return true;
		} catch (Exception e) {
			// The parser's message text is checked for two known patterns to extract the offending
			// text; any other message falls through to the generic error.
			String msg = e.getMessage();
			// at character "
			if (msg.indexOf( "at character ") >= 0) {
				// Takes the text between 'at character ' and ' of input'. For a message ending 'at
				// character 17 of input', the detail becomes 17, a newline, then the MDX.
				int index1 = msg.indexOf( "at character ") + "at character ".length();
				int index2 = msg.indexOf( " of input", index1);
				String ch = StringUtils.substring( msg, index1, index2 );
				throw new QuararixException(OlapErrorCode.PARSE_MDX_ERROR_INVALID_CHARACTER).setDetail(ch + "\n" + mdx);
			}
			// invalid symbol "asd"
			if (msg.indexOf( "invalid symbol \"") >= 0) {
				// Takes the text inside the quotes that follow 'invalid symbol '; for invalid
				// symbol "asd" the detail starts with asd.
				int index1 = msg.indexOf( "invalid symbol \"") + "invalid symbol \"".length();
				int index2 = msg.indexOf( "\"", index1);
				String ch = StringUtils.substring( msg, index1, index2 );
				throw new QuararixException(OlapErrorCode.PARSE_MDX_ERROR_INVALID_SYMBOL).setDetail(ch + "\n" + mdx);
			}
			// The generic failure carries the whole MDX, prefixed with 'MDX: '.
			throw new QuararixException(OlapErrorCode.PARSE_MDX_ERROR).setDetail("MDX: " + mdx);
		}
	}

	
	/**
	 * 解析MDX表达式，获取其中的参数等...
	 */
	public String parseMDXDefine(String mdxDefine, String clientId) {
		// Rewrites an MDX definition into executable MDX: the expression is flattened, each node
		// renders its own MDX, and the pieces are joined in order.
		ExpressionNode node = ExpressionBuilder.parseExpression(mdxDefine);

		List<Node> childNodes = parseExpressionNode(node);

		StringBuffer sb = new StringBuffer();
		for (Node childNode : childNodes) {
			if (childNode instanceof CustomMemberNode) {
				CustomMemberNode cmNode = (CustomMemberNode) childNode;
				// Custom members and named sets render with the client id, so definitions that
				// exist only in that session can be found.
				sb.append(cmNode.toMdxStringWithClientId(clientId));
				continue;
			}
			if (childNode instanceof NamedSetNode) {
				NamedSetNode nsNode = (NamedSetNode) childNode;
				sb.append(nsNode.toMdxStringWithClientId(clientId));
				continue;
			}
			// Functions render with the cube id and the session's query, which custom functions
			// use to read parameters; with no client id, both are null.
			if (childNode instanceof FunctionNode) {
				FunctionNode fNode = (FunctionNode) childNode;
				
				//多维报告调用定制函数的时候，需要传入OlapQueryBO以获取参数。
				OlapQueryBO queryBO = null;
				if (!StringUtil.isNullOrEmpty(clientId)) {
					queryBO = getOlapQueryBO(clientId);
				}
				
				if (StringUtil.isNullOrEmpty(clientId)) {
					sb.append(fNode.toMdxStringWithCubeId(null,queryBO));
					continue;
				} else {
					sb.append(fNode.toMdxStringWithCubeId(getOlapQueryBO(clientId).getCube().getId(),queryBO));
					continue;
				}
			}
			// TEXT, parameter, user-property and ignore-area nodes render with their own
			// toMdxString.
			sb.append(childNode.toMdxString());
		}
		return sb.toString();
	}

	/**
	 * Flattens the tree into the order that parseMDXDefine renders. Unlike the display walk, a
	 * FUNCTION node is added whole and its argument subtree is not visited, so the function node
	 * reaches the renderer as one unit.
	 */
	private List<Node> parseExpressionNode(Node node) {

		List<Node> nodeList = new ArrayList<Node>();

		if (null == node)
			return nodeList;

		// Containers contribute only their children. A node type not listed adds nothing and also
		// drops every sibling after it.
		switch (node.getNodeType()) {
		case EXPRESSION:
		case FUNCTION_PARAM:
			nodeList.addAll(parseExpressionNode(node.getFirstChild()));
			break;
		case TEXT:
		case PARAM:
		case APPARAM:
		case CUSTOMMEMBER:
		case NAMEDSET:
		case USER_PROP:
			nodeList.add(node);
			nodeList.addAll(parseExpressionNode(node.getNextSibling()));
			break;
		case FUNCTION:
			nodeList.add(node);
			nodeList.addAll(parseExpressionNode(node.getNextSibling()));
			break;
		// 处理参数锚点
		case PARAM_IGNORE_AREA:
			// An ignore area adds itself, then its children, then its following siblings, so its
			// contents appear right after it in the output.
			nodeList.add(node);
			nodeList.addAll(parseExpressionNode(node.getFirstChild()));
			nodeList.addAll(parseExpressionNode(node.getNextSibling()));
			break;
		}

		return nodeList;
	}

	/* (non-Javadoc)
	 * @see quararix.olap.IOlapQueryService#setViewSetting(java.lang.String, java.lang.String)
	 */
	@Override
	public void setViewSetting(String clientId, String viewSetting) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setViewSetting(viewSetting);
	}

	

	/* (non-Javadoc)
	 * @see quararix.olap.IOlapQueryService#getViewSetting(java.lang.String)
	 */
	@Override
	public String getViewSetting(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getViewSetting();
	}

	/* (non-Javadoc)
	 * @see quararix.olap.IOlapQueryService#getOutputParameterById(java.lang.String, java.lang.String)
	 */
	@Override
	public IParameter getOutputParameterById(String clientId, String paramId) {
		// Scans the output parameters in order for a matching id; returns null when none matches.
		List<IParameter> params = getOutputParamemters(clientId);
		for (IParameter p : params) {
			if (p.getId().equals(paramId)) {
				return p;
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see quararix.olap.IOlapQueryService#getSortMode(java.lang.String)
	 */
	@Override
	public int getSortMode(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getSortMode();
	}

	/* (non-Javadoc)
	 * @see quararix.olap.IOlapQueryService#isSorting(java.lang.String)
	 */
	@Override
	public boolean isSorting(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isSorting();
	}

	/* (non-Javadoc)
	 * @see quararix.olap.IOlapQueryService#getSortPosMembers(java.lang.String)
	 */
	@Override
	public String[] getSortPosMembers(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getSortPosMembers();
	}

	/* (non-Javadoc)
	 * @see quararix.olap.IOlapQueryService#reloadGlobalNamedSet(java.lang.String)
	 */
	@Override
	public void reloadGlobalNamedSet(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.reloadGlobalNamedSet();
	}

	/* (non-Javadoc)
	 * @see quararix.olap.IOlapQueryService#reloadGlobalCustomMember(java.lang.String)
	 */
	@Override
	public void reloadGlobalCustomMember(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.reloadGlobalCustomMember();
	}

	/* (non-Javadoc)
	 * @see quararix.olap.IOlapQueryService#setFilterEnable(java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public void setFilterEnable(String clientId, String filterId, boolean enable) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setFilterEnable(filterId, enable);
	}

	public int getStartIndex(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getStartIndex();
	}

	public int getColumnStartIndex(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getColumnStartIndex();
	}

	public IChartService getChartService() {
		return chartService;
	}

	public void setChartService(IChartService chartService) {
		this.chartService = chartService;
	}

	public void removeChart(String clientId, String chartId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.removeChart(chartId);
	}

	@Override
	public IMember getMemberByMapCode(String chartClientId, String code) {
		return null;
	}

	private void changeAllMapToParentMap(String clientId) {
		// Any exception is logged as a warning and swallowed, so the chart step never makes
		// drillUp fail after its query has already executed.
		try {
			OlapQueryBO olapQuery = getOlapQueryBO(clientId);
			List<String> chartClientIdList = olapQuery.getQueryStatus().getChartClientIdList();
			for (String chartClientId : chartClientIdList) {
			}
		} catch (Exception e) {
			log.warn("changeAllMapToMap Error!", e);
		}
	}

	private void changeAllMapToMap(String clientId, String memberName) {
		// Same swallow-and-log guard as the parent-map helper, here for drillDown.
		try {
			OlapQueryBO olapQuery = getOlapQueryBO(clientId);
			String code = null;
			olapQuery.getQueryStatus().getChartClientIdList();
		} catch (Exception e) {
			log.warn("changeAllMapToMap Error!", e);
		}
	}

	public void changeToParentMap(String chartClientId) {
	}

	public void changeToMap(java.lang.String chartClientId, java.lang.String code) {
	}

	/**
	 * Builds one chart field id per axis position by joining the unique names of its members with
	 * []. A position with members [A].[x] and [B].[y] yields [A].[x][][B].[y]; a one-member
	 * position yields just that name.
	 */
	public List<String> generateChartFieldIds(IAxis axis) {
		List<String> fieldIdList = new ArrayList<String>();
		for (IPosition position : axis.getPositions()) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < position.getMembers().length; i++) {
				if (i != 0) {
					sb.append("[]");
				}
				sb.append(position.getMembers()[i].getUniqueName());
			}
			fieldIdList.add(sb.toString());
		}
		return fieldIdList;
	}

	/* (non-Javadoc)
	 * @see quararix.olap.IOlapQueryService#isOlapQueryDirty(java.lang.String)
	 */
	@Override
	public boolean isOlapQueryDirty(String clientId) {
		// Dirty is raised by the definition-changing calls in this class and cleared by
		// saveOlapReport, updateOlapReport, overwriteOlapReport and the dataset save and update.
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isDirty();
	}

	@Override
	public List<String> getErrorList(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		// The list is copied before clearing, so the caller gets each error once and the returned
		// list is not emptied by the clear.
		List<String> errorList = new ArrayList<String>(olapQuery.getErrorList());
		olapQuery.clearErrorList();
		return errorList;
	}

	@Override
	public List<GridFilter> getGridFilters(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getGridFilters();
	}

	@Override
	public void addGridFilter(String clientId, String[] memberPath, GridFilter gridFilter) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.addGridFilter(memberPath, gridFilter);
		olapQuery.setDirty(true);
	}

	@Override
	public boolean isShowGridButton(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isShowGridButton();
	}

	@Override
	public void setShowGridButton(String clientId, boolean showGridButton) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setShowGridButton(showGridButton);
	}

	/**
	 * Refreshes the session's output parameter from the stored global definition with the same id
	 * and returns that session object, now changed in place. The id must belong to an output
	 * parameter of this session.
	 */
	@Override
	public IParameter getGlobalOutputParameterById(String clientId, String paramId) {
		OutputOlapParameter oop = (OutputOlapParameter)getOutputParameterById(clientId, paramId);
		OlapParameter op = (OlapParameter) OlapDAOFactory.getOlapParameterDAO().load(paramId);
		oop.copyFrom(op);
		return oop;
	}

	@Override
	public GridFilter getGridFilterByMemberPath(String clientId, String[] memberPath) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getGridFilterByMemberPath(memberPath);
	}

	@Override
	public void setUpdatedOlapParam(String clientId, String paramId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.getQueryStatus().setUpdatedOlapParam(paramId);		
	}

	@Override
	public List<IParameter> loadOlapQueryParameter(String reportId) {
		// Opens the report in a temporary BO that never enters the session and reads its output
		// parameters. The finally closes both the query and the panel.
		OlapQueryBO olapQuery = new OlapQueryBO();
		IParameterPanel parameterPanel = parameterPanelService.openParameterPanel();
		olapQuery.setParameterPanel(parameterPanel);
		olapQuery.open(reportId);
		try {
			return olapQuery.getOutputParamemters();
		} finally {
			olapQuery.close();
			parameterPanel.close();
		}
	}

	@Override
	public void setParamValueByParameterPanel(String clientId, String id, String value, String displayValue) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		// Writes straight to the panel, whereas setParameterValue goes through the query object.
		olapQuery.getParameterPanel().setParameterValue(id, value, displayValue);
	}

	@Override
	public boolean isAxis0UsedHierarchize(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isAxis0UsedHierarchize();
	}

	@Override
	public void setAxis0UsedHierarchize(String clientId, boolean isAxis0UsedHierarchize) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setAxis0UsedHierarchize(isAxis0UsedHierarchize);
	}

	public boolean isAxis1UsedHierarchize(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isAxis1UsedHierarchize();
	}

	public void setAxis1UsedHierarchize(String clientId, boolean isAxis1UsedHierarchize) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setAxis1UsedHierarchize(isAxis1UsedHierarchize);
		olapQuery.setDirty(true);
	}

	@Override
	public boolean isAxis0UsedDistinct(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isAxis0UsedDistinct();
	}

	@Override
	public void setAxis0UsedDistinct(String clientId, boolean isAxis0UsedDistinct) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setAxis0UsedDistinct(isAxis0UsedDistinct);
		olapQuery.setDirty(true);
	}
	
	@Override
	public boolean isAxis1UsedDistinct(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isAxis1UsedDistinct();
	}

	@Override
	public void setAxis1UsedDistinct(String clientId, boolean isAxis1UsedDistinct) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setAxis1UsedDistinct(isAxis1UsedDistinct);
	}

	@Override
	public List<MemberPropertySetting> getMemPropSettings(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getMemPropSettings();
	}

	public void setMemPropSettings(String clientId, List<MemberPropertySetting> memPropSettings) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setMemPropSettings(memPropSettings);
		olapQuery.setDirty(true);
	}

	@Override
	public void setGlobalCustomMemberAlias(String clientId, String customMemberId, String customMemberAlias) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setGlobalCustomMemberAlias(customMemberId, customMemberAlias);
		olapQuery.setDirty(true);
	}

	@Override
	public Map<CustomMember, String> getModifiedGlobalCustomMemberAliasMap(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getModifiedGlobalCustomMemberAliasMap();
	}

	@Override
	public String getClientConfig(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getClientConfig();
	}

	@Override
	public void setClientConfig(String clientId, String clientSetting) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setClientConfig(clientSetting);
	}

	@Override
	public String getChartAlign(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getChartAlign();
	}

	@Override
	public void setChartAlign(String clientId, String chartAlign) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setChartAlign(chartAlign);		
	}

	@Override
	public void setParameterValueAsDefault(String clientId, String paramId) {
		// Resets a parameter's current value from its default. An id that is not in the panel
		// passes null to the panel.
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		Map<String,IParameter> paramMap = olapQuery.getParameterPanel().getParams();
		IParameter param = paramMap.get(paramId);
		olapQuery.getParameterPanel().setParamCurrentValueFromDefaultValue(param);
	}
	
	@Override
	public TableDefine getTableDefine(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getTableDefine();
	}

	@Override
	public void setTableDefine(String clientId, TableDefine tableDefine) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setTableDefine(tableDefine);
	}

	@Override
	public void addExtendFunction(String clientId, String functionInfo) {
		// FunctionFactory turns the JSON into a function. A null result is ignored, but the report
		// is marked dirty either way.
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		JSONObject jobj = JSONObject.fromString(functionInfo);
		AbstractFunction func=FunctionFactory.fromJSONObject(olapQuery,jobj);
		
		if(func!=null){
			olapQuery.addFunction(func);
		}
		olapQuery.setDirty(true);
	}

	@Override
	public void removeExtendFunctionByHierarchy(String clientId,String hierarchyName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.removeFunctionByHierarchy(hierarchyName);
		olapQuery.setDirty(true);
	}

	@Override
	public List<String> getAllExtendFunction(String clientId) {
		// Serializes each function as a JSON string with name, dataType, formatType, functionName,
		// solveOrder and caption; setExtendFunction reads back all of these except functionName.
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		List<AbstractFunction> funcList=olapQuery.getAllFunction();
		List<String> rtn=new ArrayList<String>();
		for(AbstractFunction func:funcList){
			JSONObject json=new JSONObject();
			json.put("name", func.getName());
			json.put("dataType", func.getDataType());
			json.put("formatType", func.getFormatType());
			json.put("functionName", func.getFunctionName());
			json.put("solveOrder", func.getSolveOrder());
			json.put("caption", func.getCaption());
			rtn.add(json.toString());
		}
		return rtn;
	}

	/**
	 * Synchronises the query's functions with the incoming JSON list by name. Functions missing
	 * from the list are removed; functions in both get caption, data type, format type and solve
	 * order from the list. Incoming names with no existing function are ignored, because new
	 * functions are added through addExtendFunction. At the end the OLAP_MODEL_RESULT cache is
	 * cleared, so the next execution does not reuse cached results.
	 */
	@Override
	public void setExtendFunction(String clientId, List<String> functionInfoList) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		// Works on a copy so that removing functions from the query does not disturb the
		// iteration. The copy still holds the removed entries, but the update pass only matches
		// names that stayed in the list.
		List<AbstractFunction> funcList=new ArrayList<AbstractFunction>(olapQuery.getAllFunction());
		//删除不存在的
		for(int i=funcList.size()-1;i>=0;i--){
			// Walks the copy backwards and keeps a function when any incoming JSON carries its
			// name. Example: incoming A and B against existing A and C remove C, update A and skip
			// B.
			AbstractFunction func=funcList.get(i);
			boolean delFlag=true;
			for(String functionInfo:functionInfoList){
				JSONObject jobj = JSONObject.fromString(functionInfo);
				String name=(String) jobj.get("name");
				if(func.getName().equals(name)){
					delFlag=false;
					break;
				}
			}
			//删除
			if(delFlag){
				olapQuery.removeFunctionByName(func.getName());
			}
		}
		//更新
		for(String functionInfo:functionInfoList){
			// Each field is cast to String, so the incoming JSON must carry these values as
			// strings.
			JSONObject jobj = JSONObject.fromString(functionInfo);
			String name=(String) jobj.get("name");
			String caption=(String) jobj.get("caption");
			String dataType=(String) jobj.get("dataType");
			String formatType=(String) jobj.get("formatType");
			String solveOrder=(String) jobj.get("solveOrder");
			for(AbstractFunction func:funcList){
				if(func.getName().equals(name)){
					func.setDataType(dataType);
					func.setFormatType(formatType);
					func.setSolveOrder(solveOrder);
					func.setCaption(caption);
					break;
				}
			}
		}
		//清除缓存
		CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_MODEL_RESULT");
	}

	@Override
	public boolean isAlignCenter(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isAlignCenter();
	}

	@Override
	public void setAlignCenter(String clientId, boolean alignCenter) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setAlignCenter(alignCenter);
		olapQuery.setDirty(true);
	}

	@Override
	public int getViewAutoRefresh(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getViewAutoRefresh();
	}

	@Override
	public void setViewAutoRefresh(String clientId, int viewAutoRefresh) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setViewAutoRefresh(viewAutoRefresh);
		olapQuery.setDirty(true);
	}

	@Override
	public int getDiscoverAutoRefresh(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getDiscoverAutoRefresh();
	}

	@Override
	public void setDiscoverAutoRefresh(String clientId, int discoverAutoRefresh) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setDiscoverAutoRefresh(discoverAutoRefresh);
	}

	@Override
	public String getWarningAlign(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getWarningAlign();
	}

	@Override
	public void setWarningAlign(String clientId, String warningAlign) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setWarningAlign(warningAlign);
		olapQuery.setDirty(true);
	}

	@Override
	public boolean isFrozenColumnHeader(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isFrozenColumnHeader();
	}

	@Override
	public void setFrozenColumnHeader(String clientId, boolean frozenColumnHeader) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setFrozenColumnHeader(frozenColumnHeader);
		olapQuery.setDirty(true);
	}

	@Override
	public boolean isFrozenRowHeader(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isFrozenRowHeader();
	}

	@Override
	public void setFrozenRowHeader(String clientId, boolean frozenRowHeader) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setFrozenRowHeader(frozenRowHeader);
		olapQuery.setDirty(true);
	}

	@Override
	public boolean isAdaptWidth(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isAdaptWidth();
	}

	@Override
	public void setAdaptWidth(String clientId, boolean isAdaptWidth) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setAdaptWidth(isAdaptWidth);
		olapQuery.setDirty(true);
	}

	@Override
	public boolean isUseAggregate(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.isUseAggregate();
	}

	@Override
	public void setUseAggregate(String clientId, boolean useAggregate) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setUseAggregate(useAggregate);
		olapQuery.setDirty(true);
	}

	@Override
	public void addHiddenSetting(String clientId, HiddenSetting hiddenSetting) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.addHiddenSetting(hiddenSetting);
		olapQuery.setDirty(true);
	}

	@Override
	public void clearHiddenSettings(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.clearHiddenSettings();
		olapQuery.setDirty(true);
	}

	@Override
	public void clearRowHiddenSettings(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.clearRowHiddenSettings();
		olapQuery.setDirty(true);
	}

	@Override
	public void clearColumnHiddenSettings(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.clearColumnHiddenSettings();
		olapQuery.setDirty(true);
	}

	@Override
	public String getMemberCaption(String clientId, String memberUniqueName) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		// Returns null when the query finds no member with that unique name.
		XMLA_Member m = (XMLA_Member) olapQuery.getMember(memberUniqueName);
		if (m != null) {
			return m.getCaption();
		}
		return null;
	}

	@Override
	public void updateGlobalCustomMember(String clientId, String id) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.updateGlobalCustomMember(id);
		olapQuery.setDirty(true);
	}

	@Override
	public void updateGlobalNamedSet(String clientId, String id) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.updateGlobalNamedSet(id);
		olapQuery.setDirty(true);
	}

	@Override
	public List<Member> getChildren(String clientId, String hierarchyId, String memberName, int from, int count) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getChildren(hierarchyId, memberName, from, count);
	}

	@Override
	public List<Member> getHierarchyRootMembers(String clientId, String hierarchyId, String levelName, int from,
			int count) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getHierarchyRootMembers(hierarchyId, levelName, from, count);
	}

	@Override
	public List<Member> getLevelMembers(String clientId, String hierarchyId, String levelName, int from, int count) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getLevelMembers(hierarchyId, levelName, from, count);
	}

	@Override
	public void exchangeExpressions(String clientId) {
		// Swaps the query's axes, then flips every chart whose external define carries
		// olapChartExtendDefine: column and row trade places, as do rowallselected and
		// columnallselected. Charts with other render types keep them, but they are still
		// rewritten through updateChart, which recomputes their options and marks the report
		// dirty.
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.exchangeExpressions();
		olapQuery.setDirty(true);
		List<IChartBO> allChartBO = getCharts(clientId);
		for (IChartBO chartBO : allChartBO) {
			JSONObject externalDefine=JSONObject.fromString(chartBO.getChartDefine().getExternalDefine());
			if(externalDefine!=null && externalDefine.has("olapChartExtendDefine")){
				// The nested define is stored as a JSON string and has to be parsed before its
				// RenderType can be changed.
				String olapChartExtendDefineString=externalDefine.getString("olapChartExtendDefine");
				JSONObject olapChartExtendDefine=JSONObject.fromString(olapChartExtendDefineString);
				String renderType=olapChartExtendDefine.getString("RenderType");
				if(StringUtil.equals(renderType, "column")){
					olapChartExtendDefine.put("RenderType", "row");
				}else if(StringUtil.equals(renderType, "row")){
					olapChartExtendDefine.put("RenderType", "column");
				}else if(StringUtil.equals(renderType, "rowallselected")){
					olapChartExtendDefine.put("RenderType", "columnallselected");
				}else if(StringUtil.equals(renderType, "columnallselected")){
					olapChartExtendDefine.put("RenderType", "rowallselected");
				}
				externalDefine.put("olapChartExtendDefine", olapChartExtendDefine);
				String newExternalDefine = externalDefine.toString();
				String chartId = chartBO.getChartDefine().getId();
				String chartType = chartBO.getChartDefine().getChartType();
				String define = chartBO.getChartDefine().getChartDefine();
				// The chart id, type and main define are passed back unchanged; only the external
				// define differs.
				this.updateChart(clientId, chartId, chartType, define, newExternalDefine);
			}
		}
	}

	@Override
	public void replaceExpressions(String clientId, String oldHierarchyName, String newHierarchyName, String[] expList) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.replaceExpressions(oldHierarchyName, newHierarchyName, expList);
	}

	@Override
	public AnalysisReportData executeQueryWS(String clientId) {
		// Flattens the executed result for web-service callers, keeping the result's cell order. A
		// null-valued cell becomes a null entry so indexes still match the result. Only DOUBLE,
		// LONG and STRING values are copied; other types leave the value fields unset but still
		// carry their row and column members.
		IResult result = executeQuery(clientId);
		AnalysisReportData data = new AnalysisReportData();
		List<ICell> cells = result.getCells();
		List<AnalysisReportCell> reportCellData = new ArrayList<AnalysisReportCell>();

		for (ICell cell : cells) {
			AnalysisReportCell reportCell = new AnalysisReportCell();
			if(cell.getValue()==null)
				reportCellData.add(null);
			else{
				// 根据不同ValueData 填充数据
				String valueType = cell.getValueType();

				if (valueType.equals("DOUBLE")) {
					reportCell.setDoubleValue(cell.getDouble());
				} else if (valueType.equals("LONG")) {
					reportCell.setLongValue(cell.getLong());
				} else if (valueType.equals("STRING")) {
					reportCell.setStringValue((String) cell.getValue());
				}

				// Members come from the cell's column and row positions and are set as given.
				IMember[] cellColumnMembers = cell.getColumnsPosition().getMembers();
				IMember[] cellRowMembers = cell.getRowsPosition().getMembers();

				reportCell.setRowMembers(cellRowMembers);
				reportCell.setColumnMembers(cellColumnMembers);

				reportCellData.add(reportCell);
			}
		}

		// The column size, row count and row size are copied from the result unchanged.
		data.setCells(reportCellData);
		data.setColumnSize(result.getColumnSize());
		data.setRowCount(result.getRowCount());
		data.setRowSize(result.getRowSize());

		return data;
	}

	@Override
	public void setParamValue(String clientId, String id, String value, String displayValue) {
		// Web-service entry that only forwards to setParamValueByParameterPanel.
		setParamValueByParameterPanel(clientId, id,value,displayValue);
	}

	@Override
	public void clearAllHiddenSettings(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.clearAllHiddenSettings();
	}

	@Override
	public IParameter getParameterByParameterPanel(String clientId, String paramId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		Map<String, IParameter> paramMaps = olapQuery.getParameterPanel().getParams();
		// A panel without a parameter map yields null.
		if (paramMaps != null) {
			return paramMaps.get(paramId);
		}
		return null;
	}

	@Override
	public List<IParameter> getParameters(String clientId) {
		List<IParameter> result = new ArrayList<IParameter>();
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		Map<String, IParameter> paramMaps = olapQuery.getParameterPanel().getParams();
		if (paramMaps != null) {
			// The order follows the panel map's key iteration.
			for (String key:paramMaps.keySet()) {
				result.add(paramMaps.get(key));
			}
		}
		return result;
	}

	@Override
	public String getParameterDisplayValue(String clientId, String paramId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getParameterDisplayValueById(paramId);
	}

	@Override
	public List<String> getParameterDefaultValue(String clientId, String paramId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getParameterDefaultValue(paramId);
	}

	@Override
	public ArrayList<ArrayList<String>> getParamStandbyValue(String clientId,String paramId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		// Returns null when the query has no panel, as after openOlapReportWithoutInit.
		if(olapQuery.getParameterPanel()!=null){
			return olapQuery.getParameterPanel().getParamStandbyValue(paramId);
		}else{
			return null;
		}
	}

	@Override
	public Object[] createChart(String clientId, String chartType, String chartDefine, String externalDefine) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		// Returns the new chart's id and its options text as a two-element array, in that order.
		IChartBO chartBO = olapQuery.createChart(chartType,chartDefine,externalDefine);
		String chartId = chartBO.getChartDefine().getId();
		String chartOption = olapQuery.getChartOptions(chartId);
		olapQuery.setDirty(true);
		return new Object[]{chartId,chartOption};
	}

	@Override
	public String updateChart(String clientId, String chartId, String chartType, String chartDefine, String externalDefine) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.updateChart(chartId,chartType,chartDefine,externalDefine);
		// The options are recomputed after the update and returned.
		String chartOption = olapQuery.getChartOptions(chartId);
		olapQuery.setDirty(true);
		return chartOption;
	}

	@Override
	public List<IChartBO> getCharts(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getCharts();
	}

	@Override
	public List<String> getAllChartOptions(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getAllChartOptions();
	}

	@Override
	public String getOpenMode(String clientId) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		return olapQuery.getOpenMode();
	}

	@Override
	public void setOpenMode(String clientId, String openMode) {
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		olapQuery.setOpenMode(openMode);
	}
	
	
	
	/**
	 * Collects up to 100 member names from the first level that has any. A leading All level is
	 * skipped when the hierarchy has more than one level and that level's name contains all in any
	 * case, or its name or alias contains the localized All2 text.
	 */
	public List<String> getUserAccessibleMembers(String clientId,String hierarchyId){
		List<String> members = new ArrayList<String>();
		List<LevelInfo> levels = OlapMetadataService.getInstance().getLevelInfoList(hierarchyId);
		List<Member> memberList = null;
		String chinessAll = StringUtil.getLanguageValue("All2");
		int levelIndex = 0;
		if(levels.size()>1){
			LevelInfo levelInfo = levels.get(0);
			if(levelInfo.getName().toLowerCase().indexOf("all")!=-1 
					|| levelInfo.getName().indexOf(chinessAll)!=-1
					|| levelInfo.getAlias().indexOf(chinessAll)!=-1){
				levelIndex = 1;
			}
		}
		// Tries each level from the start index until one returns members. Example: levels All,
		// Year and Month start at Year; if Year and Month are both empty, the fallback below
		// queries the first level.
		do{
			memberList = OlapMetadataService.getInstance().getHierarchyRootMembers(hierarchyId, levels.get(levelIndex).getName(), 0, 100);
			if(memberList.size()==0){
				levelIndex++;
			}else{
				break;
			}
		}while(levelIndex<levels.size());
		// When no level from the start index on has members, the first level is queried again,
		// including a skipped All level.
		if(memberList.size()==0){
			memberList = OlapMetadataService.getInstance().getHierarchyRootMembers(hierarchyId, levels.get(0).getName(), 0, 100);
		}
		for(Member mem:memberList){
			members.add(mem.getName());
		}
		return members;
	}
	
	/**
	 * Executes the query and renders the result into a JSON array of cells with absolute
	 * positions. The array is returned in the bean's html field, together with the row count and
	 * all chart options.
	 */
	public OlapTableBean executeQueryToTableBean(String clientId){
		IResult result = executeQuery(clientId);
		OlapQueryBO olapQueryBO = getOlapQueryBO(clientId);
		OlapTableRenderer render = new OlapTableRenderer(olapQueryBO);
		// The renderer splits the table into blocks held in tables, and each cell reports its
		// block coordinates and its row and column inside that block.
		OlapTableIterator itr = (OlapTableIterator)render.render(result,isShowParent(clientId));
		JSONArray arr=new JSONArray();
		List<List<OlapTableCell>>[][] tables = itr.getOlapTable();
		while (itr.hasNext()) {
			OlapTableCell cell = itr.next();
			JSONObject obj=new JSONObject();
			int x = cell.getTableXIndex();
			int y = cell.getTableYIndex();
			// The block offsets take every block to be as wide and as tall as block [0][0]: x
			// blocks times the width of its first row, and y blocks times its row count. Example:
			// if block [0][0] is 4 rows by 3 columns, a cell at block x 2, y 1 with local row 1
			// and column 0 gets rowIndex 5 and colIndex 6.
			int fixX = 0;
			if (x != 0) {
				for(int i = 0; i < x; i++) {
					fixX += tables[0][0].get(0).size();
				}
			}
			int fixY = 0;
			if (y != 0) {
				for(int i = 0; i < y; i++) {
					fixY += tables[0][0].size();
				}
			}

			obj.put("rowIndex", cell.getRowIndex() + fixY);
			obj.put("colIndex", cell.getColIndex() + fixX);
			obj.put("rowSpan", cell.getRowSpan());
			obj.put("colSpan", cell.getColSpan());
			obj.put("textContent", cell.getTextContent());
			obj.put("isRowEnd", cell.isRowEnd());
			arr.put(obj);
		}
		// The whole array is logged at debug level through a separate per-class logger.
		Logger.getLogger(this.getClass()).debug(arr.toString());
		OlapTableBean bean = new OlapTableBean();
		bean.setHtml(arr.toString());
		bean.setRowCount(result.getRowCount());
		bean.setChartOptionsList(getAllChartOptions(clientId));
		return bean;
	}
	
	@Override
	public OlapDataset getOlapDatasetById(String clientId, String reportId) {
		OlapDatasetBO olapDataset = getOlapDatasetBO(clientId);
		return olapDataset.getOlapDatasetById(reportId);
	}
	
	/**
	 * Accepts a dataset client id or a query client id. For a query id it builds a transient
	 * OlapDatasetBO from the query's saved report (id, name, alias, cube id, description). That
	 * object is never stored, so each call builds a new one, and the query must already carry a
	 * persisted OlapQuery.
	 */
	public OlapDatasetBO getOlapDatasetBO(String clientId) {
		Object o = stateModule.getSessionAttribute(clientId);
		if (o == null)
			throw new QuararixException(OlapErrorCode.OLAP_QUERY_CLIENTID_ERROR);
		OlapDatasetBO olapDataset = null;
		if (o instanceof OlapDatasetBO) {
			olapDataset = (OlapDatasetBO) o;
		} else {
			OlapQueryBO queryBo = (OlapQueryBO) o;
			olapDataset = new OlapDatasetBO();
			olapDataset.setClientId(queryBo.getClientId());
			OlapQuery oq = queryBo.getOlapQuery();
			OlapDataset od = new OlapDataset();
			od.setId(oq.getId());
			od.setName(oq.getName());
			od.setAlias(oq.getAlias());
			od.setCubeId(oq.getCubeId());
			od.setDesc(oq.getDesc());
			olapDataset.setOlapDataset(od);
		}
		return olapDataset;
	}

	/**
	 * Creates a dataset session and, through createQuery, a separate query session on the cube,
	 * then links them. It returns the dataset id first and the query id second.
	 */
	@Override
	public String[] createDataset(String cubeId) {
		OlapDatasetBO olapDatasetBO = new OlapDatasetBO();
		String datasetClientId = UUIDGenerator.generate();
		stateModule.setSessionAttribute(datasetClientId, olapDatasetBO);
		olapDatasetBO.setClientId(datasetClientId);
		String queryClientId = createQuery(cubeId);
		olapDatasetBO.setQueryClientId(queryClientId);
		olapDatasetBO.setOlapQueryBO(getOlapQueryBO(queryClientId));
		return new String[]{datasetClientId,queryClientId};
	}
	
	/**
	 * Links a new dataset session to an existing query session; storing the query again under its
	 * own id leaves that mapping as it was.
	 */
	@Override
	public String[] createDatasetByReport(String cubeId,String queryClientId) {
		OlapDatasetBO olapDatasetBO = new OlapDatasetBO();
		OlapQueryBO olapQueryBO = getOlapQueryBO(queryClientId);
		String datasetClientId = UUIDGenerator.generate();
		stateModule.setSessionAttribute(datasetClientId, olapDatasetBO);
		stateModule.setSessionAttribute(queryClientId, olapQueryBO);
		olapDatasetBO.setClientId(datasetClientId);
		olapDatasetBO.setQueryClientId(queryClientId);
		olapDatasetBO.setOlapQueryBO(olapQueryBO);
		return new String[]{datasetClientId,queryClientId};
	}
	@Override
	public void saveOlapDataset(String clientDatasetId, String clientQueryId,String parentId, OlapDataset olapDataset, OlapQuery olapQuery,String cubeId,List<OlapParameter> params,String queryId) {
		// Saves a dataset together with its report, then builds a Java query definition and a
		// business view whose parameters are bound to the report's output parameters. Write
		// permission on the parent is checked before anything changes.
		catalogTreeModule.assertAccessible(parentId, PurviewType.WRITE);
		OlapQueryBO olapQueryBO = getOlapQueryBO(clientQueryId);
		OlapDatasetBO olapDatasetBO = getOlapDatasetBO(clientDatasetId);
		boolean saveAsFlag = false;
		// Save-as is used only when both the query and the dataset are already persisted;
		// otherwise the dataset is saved fresh. The query is stored through saveAs in both
		// branches.
		if (olapQueryBO.getOlapQuery() != null && olapDatasetBO.getOlapDataset() != null) {
			saveAsFlag = true;
		}
		if (olapDatasetBO.getConfigs() != null) {
			olapDataset.setConfigs(olapDatasetBO.getConfigs());
		}
		List<IParameter> outParams = olapQueryBO.getOutputParamemters();
		// Every output parameter is switched to use its default value before the query is saved.
		for (IParameter param : outParams) {
			olapQueryBO.setParameterUseDefaultValue(param.getId(), true);
		}
		olapQueryBO.setOlapQuery(olapQuery);
		olapDatasetBO.setOlapDataset(olapDataset);
		if (saveAsFlag) {
			olapDatasetBO.saveDatasetAs();
			olapQueryBO.saveAs();
		} else {
			olapDatasetBO.saveDataset();
			olapQueryBO.saveAs();
		}
		// First write of the dataset configs, holding only the report id. The Java define and set
		// ids are written by the second call further down, once they exist.
		olapDatasetBO.setDatasetConfigs(olapDataset.getId(), "", "", olapQuery.getId());
		
		//将olapDataset节点存进去
		ICatalogElement ice = catalogTreeModule.createResourceNode(parentId, olapDataset, "OLAP_DATASET");
		// The tree built here is the dataset node under parentId, a child element of type
		// OLAP_DATASET_REF_RES, and under that the report node and later the business-view
		// objects.
		String nodeId = ice.getId();
		
		ICatalogElement catalog = catalogTreeModule.createCatalogElement(nodeId, UUIDGenerator.generate(), "a", "a", "a",0, "OLAP_DATASET_REF_RES");
		String catalogId = catalog.getId();
		
		String name = olapDataset.getName();
		String queryName = name + "_javaQuery";
		String nameId = UUIDGenerator.generate();
		Map<String, String> configs = new HashMap<String, String>();
		configs.put("ReportId", olapQuery.getId());
		
		//创建olapReport节点
		catalogTreeModule.createResourceNode(catalogId, olapQuery, "OLAP_REPORT");
		DataSourceService dss = DataSourceService.getInstance();
		
		String datasetConfig = olapDatasetBO.getConfigs();
		JSONObject jsonobject = JSONObject.fromString(datasetConfig);
		// The useMDXQuery flag in the dataset configs picks the Java query class: the MDX class
		// when the flag is true, the fixed-grid class when it is absent or anything else. The
		// configs must be non-null JSON text at this point.
		String isUseMDXQuery = jsonobject.optString("useMDXQuery");
		// true when the MDX query mode is not switched on
		boolean isUseMDX = isUseMDXQuery == "" || !Boolean.valueOf(isUseMDXQuery);
		String className;
		if(isUseMDX){
			className = "quararix.olap.meta.OlapDatasetWithFixedGrid";
		}else{
			className = "quararix.olap.meta.OlapQueryDataWithMDX";
		}
		dss.getJavaQueryDataConfigs(className);
		//创建JavaQueryDefine
		String javaDefineId = dss.createJavaQueryDefine(catalogId, nameId, queryName, queryName, className, configs);
		//创建业务集节点
		List<JavaQueryDefineField> fieldList = dss.getJavaQueryDefine(javaDefineId).getFields();
		// All fields of the new Java define are selected in the business view below.
		List<String> list = new ArrayList<String>();
		for (JavaQueryDefineField jqdf : fieldList) {
			list.add(jqdf.getId());
		}
		BusinessViewService bvs = BusinessViewService.getInstance();
		// createBusinessView returns an array whose first element is the new view's client id,
		// used for every business-view call that follows.
		String bvId = bvs.createBusinessView(catalogId, true)[0].toString();
		String javaQueryId = bvs.createJavaQuery(bvId, javaDefineId).getId();
		
		if (outParams != null && outParams.size() > 0) {
			// Binds each output parameter to the Java query. OLAP parameters are first copied
			// through a JSON round trip, so the renaming below changes the copy.
			for (IParameter outParam : outParams) {
				if (outParam instanceof OlapParameter) {
					// 如果是OlapParameter，要绑定进去，如果是OlapQueryData，则要看原来多维数据集有没有这个参数，如果有，则一起绑定，如果没有，那么就不用
					OlapParameter param = (OlapParameter)outParam;
					JSONObject jParam = JSONObject.fromBean(param);
					param = (OlapParameter) JSONObject.toBean(jParam, OlapParameter.class);
					String paramId = param.getId();
					// Dice expression parameters, recognised by the id prefix tested here, get a
					// new metadata parameter named dataset name + parameter name + '.' + catalog
					// id; for example Sales, Region and c1 give SalesRegion.c1. They bind under
					// their original id. Other OLAP parameters bind by name to their own id.
					if (paramId.startsWith("_QUARARIX_Dice")) {
						//因为多维数据集的打印报表的表达式占位参数id都需要替换
						param.setName(name + param.getName() + "." + catalogId);
						OlapParameter op = metadataService.createOlapParameter(catalogId, cubeId, param);
						bvs.bindParamToJavaParam(bvId, javaQueryId, paramId, op.getId());
					} else {
						bvs.bindParamToJavaParam(bvId, javaQueryId, param.getName(), paramId);
					}
				} else if (outParam instanceof ReportParameterBO){
					// Report parameters bind under the referenced parameter's name. When that
					// parameter is an OutputParameter, its first child id is bound instead of its
					// own id.
					ReportParameterBO paramBO = (ReportParameterBO)outParam;
					Parameter param = paramBO.getReferencedParameter();
					String paramId = param.getId();
					if ((Object) param instanceof OutputParameter) {
						paramId = (String) ((OutputParameter) (Object) param).getChildren().get(0);
					}
					bvs.bindParamToJavaParam(bvId, javaQueryId, param.getName(), paramId);
				}
			}
		}
		bvs.updateJavaSelectFields(bvId, javaQueryId, list);
		bvs.getOutputFieldList(bvId);
		String javaQuerySetName = name + "_javaQuerySet";
		// The business view is saved as a set named after the dataset. Its id then goes into the
		// second configs write, along with the Java define id and the caller's queryId.
		String javaSetId = bvs.saveAs(bvId, catalogId, javaQuerySetName, javaQuerySetName, javaQuerySetName);
		olapDatasetBO.setDatasetConfigs(olapDataset.getId(), javaDefineId, javaSetId, queryId);
		
		// Children of the saved set are moved under the dataset node.
		List<? extends ICatalogElement> elements = catalogTreeModule.getChildElements(javaSetId);
		for(int i=0;i<elements.size();i++) {
			catalogTreeModule.moveCatalogElement(elements.get(i).getId(), nodeId);
		}
		
		
		bvs.closeBusinessView(bvId);
		String path = catalogTreeModule.getCatalogElementFullPath(olapDataset.getId());
		String logDetail = StringUtil.getLanguageValue("MultiDimensionReport") + "Id:" + clientDatasetId 
				+ ";" + StringUtil.getLanguageValue("Name") + ":" + olapDataset.getName() + ";" 
				+ StringUtil.getLanguageValue("Path") + ":" + path;
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_CUBE_ADD, logDetail);
		// Dirty is cleared only after the business view is closed and the operation is logged.
		olapQueryBO.setDirty(false);
	}

	@Override
	public String openOlapDataset(String id) {
		// Opens a saved dataset into its own session after checking reference permission. The
		// resulting client id maps to an OlapDatasetBO, so getOlapQueryBO cannot use it.
		catalogTreeModule.assertAccessible(id, PurviewType.REF);
		OlapDatasetBO olapDataset = new OlapDatasetBO();
		try {
			olapDataset.openDataset(id);
		} catch (QuararixException e) {
			throw e;
		}
		String clientId = UUIDGenerator.generate();
		stateModule.setSessionAttribute(clientId, olapDataset);
		olapDataset.setClientId(clientId);
		return clientId;
	}
	
	
	@Override
	public String updateOlapDataset(String clientId,String datasetClientId, String cubeId,List<OlapParameter> params) {
		// Updates the report and dataset, rebuilds the Java query in the existing business view
		// and rebinds its parameters, and deletes stale parameter and field nodes. Returns the
		// dataset's catalog id.
		OlapQueryBO olapQuery = getOlapQueryBO(clientId);
		List<IParameter> outParams = olapQuery.getOutputParamemters();
		for (IParameter param : outParams) {
			olapQuery.setParameterUseDefaultValue(param.getId(), true);
		}
		// Output parameters switch to their default values and the dirty flag is cleared before
		// update runs.
		olapQuery.setDirty(false);
		olapQuery.update();
		OlapDatasetBO olapDataset = getOlapDatasetBO(datasetClientId);
		olapDataset.updateDataset();
		String datasetConfig = olapDataset.getConfigs();
		DataSourceService dss = DataSourceService.getInstance();
		JSONObject jsonobject = JSONObject.fromString(datasetConfig);
		// The configs must carry javaDefineId and javaQueryId, which saveOlapDataset writes in its
		// second configs call; the report id is taken from the Java define's own configs.
		String javaDefineId = jsonobject.getString("javaDefineId");
		JavaQueryDefine jqd = dss.getJavaQueryDefine(javaDefineId);
		JSONObject jsonObject = JSONObject.fromString(jqd.getConfigs());
		String reportId = jsonObject.getString("ReportId");
		Map<String, String> configs = new HashMap<String, String>();
		configs.put("ReportId", reportId);
		//如果datasetConfig是mdx类型就需要更新类名
		String isUseMDXQuery = jsonobject.optString("useMDXQuery");
		// true when the MDX query mode is not switched on
		boolean isUseMDX = isUseMDXQuery == "" || !Boolean.valueOf(isUseMDXQuery);
		// Makes the same class choice as saveOlapDataset, so toggling useMDXQuery between saves
		// switches the Java define's class here.
		if(isUseMDX) {
			jqd.setClassName("quararix.olap.meta.OlapDatasetWithFixedGrid");
		}else{
			jqd.setClassName("quararix.olap.meta.OlapQueryDataWithMDX");
		}
		dss.updateJavaQueryDefine(jqd.getId(),jqd.getAlias(),jqd.getDesc(), jqd.getClassName(), configs);
		List<JavaQueryDefineField> fieldList = jqd.getFields();
		List<String> list = new ArrayList<String>();
		for (JavaQueryDefineField jqdf : fieldList) {
			list.add(jqdf.getId());
		}
		BusinessViewService bvs = BusinessViewService.getInstance();
		String javaQueryId = jsonobject.getString("javaQueryId");
		// Opening the business view yields its client id and the catalog id of its parent. That
		// parent holds the OLAP parameter nodes pruned below, and its own parent is the dataset
		// node.
		Object[] object = bvs.openBusinessView(javaQueryId);
		String bizViewClientId = (String)object[0];
		String dd = bvs.createJavaQuery(bizViewClientId, jqd.getId()).getId();
		String parentId = (String)object[1];
		
		List<String> nowParams = new ArrayList<String>();
		
		//调整一下逻辑，变成要重新去取业务视图中的报表参数保持和olapQuery中的一样，如果名字一样则不变，否则重新取
		if (params != null && params.size() > 0) {
			for (OlapParameter param : params) {
				Cube cube = olapQuery.getCube();
				// paramId holds the parameter's name, not its id; for dice parameters that name
				// starts with the prefix tested below.
				String paramId = param.getName();
				String nowId;
				if (paramId.startsWith("_QUARARIX_Dice")) {
					// Three stored ids are tried in order, each built from the data source and
					// cube names: first with the dataset name and parent id, then with the bare
					// parameter name, then with the report name and parent id.
					nowId = "APPARAM." + cube.getDataSource().getName() + "." + cube.getName() + "." + olapDataset.getDatasetName() + paramId + "." + parentId;
					OlapParameter olapParameter = (OlapParameter) OlapDAOFactory.getOlapParameterDAO().load(nowId);
					if(olapParameter == null){
						nowId = "APPARAM." + cube.getDataSource().getName() + "." + cube.getName() + "." + paramId;
						olapParameter = (OlapParameter) OlapDAOFactory.getOlapParameterDAO().load(nowId);
					}
					if(olapParameter == null){
						nowId = "APPARAM." + cube.getDataSource().getName() + "." + cube.getName() + "." + olapQuery.getName() + paramId + parentId;
						olapParameter = (OlapParameter) OlapDAOFactory.getOlapParameterDAO().load(nowId);
					}
					// A parameter found under one of those ids is updated in place. Otherwise a
					// new one is created under the parent, named dataset name + parameter name +
					// parent id. Either way the parameter binds under its name.
					if(olapParameter!=null){
						//若能找到参数，只更新参数,，因为存在合并单元格表达式占位参数ID一致，但表达式位置不一致，导致前后台参数绑定非一对一绑定，所以需要判断新老占位参数之间的类型是否一致，不一致需要重新生成元数据参数
						param.setId(nowId);
						OlapParameter op = metadataService.updateOlapParameter(param);
						bvs.bindParamToJavaParam(bizViewClientId, dd, paramId, op.getId());
					} else {
						param.setName(olapDataset.getDatasetName() + param.getName() + parentId);
						OlapParameter op = metadataService.createOlapParameter(parentId, cubeId, param);
						bvs.bindParamToJavaParam(bizViewClientId, dd, paramId, op.getId());
					}
					// Recorded so that the prune below keeps this parameter's node.
					nowParams.add(nowId);
				} else {
					/**
					 * 一般来说，校验的时候，假定当前报表参数跟多维数据集的报表参数校验通过
					 * 那么业务视图里面的参数(多维数据集和数据集)->多维分析
					 * 多维数据集打印表的表达式的占位参数不需要保存,直接删掉重新生成
					 */
					if(OlapDAOFactory.getOlapParameterDAO().load(param.getId()) != null){
						// Stored parameters bind by name in fixed-grid mode and by id in MDX mode.
						// Unstored ones are bound only when their id starts with OutputParameter.;
						// the rest are not bound.
						if(isUseMDX){
							bvs.bindParamToJavaParam(bizViewClientId, dd, param.getName(), param.getId());
							nowParams.add(param.getId());
						}else{
							bvs.bindParamToJavaParam(bizViewClientId, dd, param.getId(), param.getId());
							nowParams.add(param.getId());
						}
					}else{
						if(param.getId().startsWith("OutputParameter.")){
							bvs.bindParamToJavaParam(bizViewClientId, dd, param.getName(), param.getId());
							nowParams.add(param.getId());
						}
					}
				}
			}
		}
		
		// Every OLAP_PARAM node under the parent whose id was not recorded above is deleted.
		List<? extends ICatalogElement> elements = catalogTreeModule.getChildElementsWithPurviewType(parentId, "OLAP_PARAM");
		for (int i = 0; i < elements.size(); i++) {
			ICatalogElement element = elements.get(i);
			if (element.getType().equals("OLAP_PARAM") && !nowParams.contains(element.getId())) {
				catalogTreeModule.deleteCatalogElement(elements.get(i).getId());
			}
		}
		String datasetId = catalogTreeModule.getParentCatalogElement(parentId).getId();
		
		// Old BUSINESS_VIEW_FIELD nodes under the dataset are removed before the new fields are
		// generated.
		List<? extends ICatalogElement> oldNode = catalogTreeModule.getChildElements(datasetId);
		for(int i = 0; i < oldNode.size(); i++) {
			if(oldNode.get(i).getType().equals("BUSINESS_VIEW_FIELD")) {
				catalogTreeModule.deleteCatalogElement(oldNode.get(i).getId());
			}
		}
		bvs.updateJavaSelectFields(bizViewClientId, dd, list);
		List<IField> bvsFields = bvs.getOutputFieldList(bizViewClientId);
		// Output fields are paired with define fields by position. The i-th business-view field
		// takes the alias and, when set, the data type name of the i-th define field, so both
		// lists must share their order and the view must not have more fields than the define.
		int o1 = 0;
		for (IField bvsField : bvsFields) {
			JavaQueryDefineField f = fieldList.get(o1);
			bvs.setOutputFieldInfo(bizViewClientId, bvsField.getId(), "alias", f.getAlias());
			if(f.getDataType() != null) {
				bvs.setOutputFieldInfo(bizViewClientId, bvsField.getId(), "dataType", f.getDataType().name());
			}
			o1++;
		}
		
		// Overwrites the saved view, then moves the nodes now under javaQueryId beneath the
		// dataset, as saveOlapDataset does at its end.
		bvs.overwrite(bizViewClientId,javaQueryId,null);
		catalogTreeModule.updateResourceTreeNodeStatus(javaQueryId, null);
		List<? extends ICatalogElement> newNode = catalogTreeModule.getChildElements(javaQueryId);
		for(int i = 0; i < newNode.size(); i++) {
			catalogTreeModule.moveCatalogElement(newNode.get(i).getId(), datasetId);
		}
		bvs.closeBusinessView(bizViewClientId);
		String path = catalogTreeModule.getCatalogElementFullPath(olapDataset.getDatasetId());
		catalogTreeModule.updateCatalogElementLastModifiedDate(olapDataset.getDatasetId());
		String logDetail = StringUtil.getLanguageValue("MultiDimensionReport") + StringUtil.getLanguageValue("Name")
				+ ":" + olapDataset.getDatasetName() + ";ID:" + olapDataset.getDatasetId() + ";"
				+ StringUtil.getLanguageValue("MultiDimensionReport") + ":" + path;
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_DATASET_UPDATE, logDetail);
		//更新完成后返回datasetId
		return datasetId;

	}
	@Override
	public boolean isUseMDXQuery(String datasetClientId) {
		// An empty client id reads as false without a session lookup. Otherwise the flag is read
		// from the dataset configs: missing configs or a missing key give false, and so does any
		// stored text other than true, ignoring case.
		if("".equals(datasetClientId)) {
			return false;
		}
		OlapDatasetBO olapDataset = getOlapDatasetBO(datasetClientId);
		JSONObject configs;
		if(olapDataset.getConfigs() == null) {
			configs = new JSONObject();
		} else {
			configs = JSONObject.fromString(olapDataset.getConfigs());
		}
		String useMDXQuery = configs.optString("useMDXQuery");
		if(useMDXQuery == "") {
			return false;
		}
		return Boolean.valueOf(useMDXQuery);
	}

	@Override
	public void setUseMDXQuery(String datasetClientId, boolean useMDXQuery) {
		// An empty client id is ignored. The flag is merged into the existing configs JSON, and a
		// dataset not yet saved gets a new OlapDataset holding just these configs, so the choice
		// is kept for the later save.
		if("".equals(datasetClientId)) {
			return;
		}
		OlapDatasetBO olapDatasetBO = getOlapDatasetBO(datasetClientId);
		JSONObject configs;
		if(olapDatasetBO.getConfigs() == null) {
			configs = new JSONObject();
		} else {
			configs = JSONObject.fromString(olapDatasetBO.getConfigs());
		}
		configs.put("useMDXQuery", useMDXQuery);
		if(olapDatasetBO.getOlapDataset() == null){
			OlapDataset olapDataset = new OlapDataset();
			olapDataset.setConfigs(configs.toString());
			olapDatasetBO.setOlapDataset(olapDataset);
		}else{
			olapDatasetBO.getOlapDataset().setConfigs(configs.toString());
		}
	}
}
