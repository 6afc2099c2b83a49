/*
 * Serves the browser side of an interactive multidimensional query. Each public method is keyed by
 * a clientId that names one open query held by the injected IOlapQueryService. Calls that change
 * the grid, such as drilling, sorting, paging, hiding or MDX edits, follow one path: run the
 * query, put the result and display flags into the current request, render OlapTable.jsp
 * in-process through includeJSP, and return the HTML with the row count and chart options. Opening
 * or creating a query instead renders OlapQueryView.jsp and returns it with settings, parameters
 * and history flags. Defaults are read from ConfigService with fixed fallbacks, and the singleton
 * needs its service fields set through the setters before any call.
 */
package quararix.olap.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.config.ISystemConfig;
import quararix.config.ISystemConfigService;
import quararix.fake.FakeHttpResponse;
import quararix.framework.IModule;
import quararix.freequery.client.warningstyle.WarningStyleService;
import quararix.freequery.config.ConfigService;
import quararix.freequery.export.ExportStatus;
import quararix.freequery.report.IReportListener;
import quararix.freequery.repository.WarningStyle;
import quararix.freequery.util.SysParams;
import quararix.net.sf.json.JSONObject;
import quararix.olap.IOlapMetadataService;
import quararix.olap.IOlapQueryService;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.OlapQueryService;
import quararix.olap.expression.NodeData;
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
import quararix.olap.query.IMember;
import quararix.olap.query.IResult;
import quararix.olap.query.OlapQueryBO;
import quararix.olap.query.Result;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.SubtotalInfo;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.param.IParameterPanelService;
import quararix.repository.IOperationLogModule;
import quararix.repository.OperationLogModule;
import quararix.state.IStateModule;
import quararix.user.IUser;
import quararix.util.CommonErrorCode;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

public class OlapQueryClientService implements IModule {
	/**
	 * Single shared instance created without dependencies; every field below stays null until its
	 * setter runs, so each method relies on injection having happened first.
	 */
	private static final OlapQueryClientService instance = new OlapQueryClientService();
	/**
	 * Source of the current HttpServletRequest, session attributes and user; all rendering passes
	 * its data to the JSPs through request attributes obtained here.
	 */
	private IStateModule stateModule;
	/**
	 * Holds every open query by clientId; almost every method here forwards to it, so its state is
	 * the real query state and this class keeps none of its own.
	 */
	private IOlapQueryService olapQueryService;
	/**
	 * Catalog tree used to find measure folders, dimensions and the fixed resource-tree nodes.
	 */
	private ICatalogTreeModule catalogTreeService;
	/**
	 * Used for parameter persistence and for reading level lists and level members of a hierarchy.
	 */
	private IOlapMetadataService olapMetadataService;
	private IParameterPanelService parameterPanelService;

	public static OlapQueryClientService getInstance() {
		return instance;
	}

	/**
	 * Empty IModule hook; everything this service needs arrives through the setters.
	 */
	public void activate() {

	}

	public IParameterPanelService getParameterPanelService() {
		return parameterPanelService;
	}

	public void setParameterPanelService(
			IParameterPanelService parameterPanelService) {
		this.parameterPanelService = parameterPanelService;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	
	public IOlapQueryService getOlapQueryService() {
		return olapQueryService;
	}

	public void setOlapQueryService(IOlapQueryService olapQueryService) {
		this.olapQueryService = olapQueryService;
	}

	public ICatalogTreeModule getCatalogTreeService() {
		return catalogTreeService;
	}

	public void setCatalogTreeService(ICatalogTreeModule catalogTreeService) {
		this.catalogTreeService = catalogTreeService;
	}
	public IOlapMetadataService getOlapMetadataService() {
		return olapMetadataService;
	}

	public void setOlapMetadataService(IOlapMetadataService olapMetadataService) {
		this.olapMetadataService = olapMetadataService;
	}


	/**
	 * 创建多维查询
	 * 
	 * @param cubeId
	 * @return
	 */
	public OlapQueryBean create(String cubeId) {
		// Order matters: createQuery must run first because every later call is keyed by the
		// clientId it returns, and setBean runs last, so the defaults it pushes replace the
		// query's own paging and display state.
		OlapQueryBean bean = new OlapQueryBean();
		// 创建多维查询,并返回clientId;
		String clientId = olapQueryService.createQuery(cubeId);
		bean.setClientId(clientId);
		// 返回参数面板ID
		IParameterPanel panel = olapQueryService.getParameterPanel(clientId);
		bean.setParameterPanelId(panel.getClientId());
		// 返回查询页面JSP
		bean.setHtml(loadQueryJsp(stateModule));

		// Boolean.valueOf is true only for the text "true" in any letter case; with no configured
		// value the getter supplies "true", so an unset key turns auto refresh on for both the
		// bean and the query.
		boolean autoRefresh = Boolean.valueOf(getOlapAutoRefresh());
		
		bean.setAutoRefresh(autoRefresh);
		olapQueryService.setAutoRefresh(clientId, autoRefresh);
		// 返回查询网格视图设置
		bean.setViewSetting(olapQueryService.getViewSetting(clientId));
		// 返回查询MDX
		bean.setOlapQueryDefine(olapQueryService.getCurrentQueryState(clientId));
		bean.setCanGoBackward(canGoBackward(clientId));
		bean.setCanGoForward(canGoForward(clientId));
		// 分页设置
		bean.setPaging(olapQueryService.isPaging(clientId));
		bean.setPageRows(olapQueryService.getPageRows(clientId));
		bean.setStartIndex(olapQueryService.getStartIndex(clientId));
		bean.setErrorList(olapQueryService.getErrorList(clientId));

		setBean(bean, clientId);

		return bean;
	}

	/**
	 * 补充信息
	 * 
	 * @param bean
	 * @param clientId
	 */
	public void setBean(OlapQueryBean bean,String clientId){
		// Integer.valueOf throws NumberFormatException when the configured row count is not a
		// plain decimal integer; an unset key falls back to "1000", which gives 1000.
		bean.setOlapPaging(Boolean.valueOf(getOlapPaging()));
		bean.setOlapPagingRows(Integer.valueOf(getOlapPagingRows()));
		
		// 客户端默认显示
		OlapQueryClientSetting setting = new OlapQueryClientSetting();
		// The page row and column counts come from configuration, for example the fallbacks 1000
		// rows and 100 columns when both keys are unset.
		setting.setPageRows(Integer.valueOf(getOlapPagingRows()));
		setting.setPageColumns(Integer.valueOf(getOlapPagingColumns()));
		setting.setCompressRow(Boolean.valueOf(getOlapCompressRow()));
		setting.setCompressColumn(Boolean.valueOf(getOlapCompressColumn()));
		setting.setShowParent(Boolean.valueOf(getOlapShowParent()));
		setting.setShowGridButton(Boolean.valueOf(getShowGridButton()));
		setting.setAxis0UsedHierarchize(Boolean.valueOf(getAxis0UsedHierarchize()));
		setting.setAxis1UsedHierarchize(Boolean.valueOf(getAxis1UsedHierarchize()));
		setting.setAxis0UsedDistinct(Boolean.valueOf(getAxis0UsedDistinct()));
		setting.setAxis1UsedDistinct(Boolean.valueOf(getAxis1UsedDistinct()));
		setting.setAlignCenter(Boolean.valueOf(getAlignCenter()));
		// Both refresh settings are fixed to -1 here; the configured text values of the same names
		// are not consulted on this path.
		setting.setViewAutoRefresh(-1);
		setting.setDiscoverAutoRefresh(-1);
		setting.setTableDefine(getTableDefine());
		setting.setWarningAlign(getConfigWarningAlign());
		setting.setFrozenRowHeader(Boolean.valueOf(getFrozenRowHeader()));
		setting.setFrozenColumnHeader(Boolean.valueOf(getFrozenColumnHeader()));
		// setClientSetting passes every field of this new setting into the query through
		// setQuerySetting, so fields left unset above carry whatever the freshly built setting
		// holds.
		setClientSetting(clientId, setting);
		bean.setSetting(setting);
		
		// 是否显示网格图形按钮
		setShowGridButton(clientId, setting.isShowGridButton());
	}
	
	/**
	 * 根据MDX获取成员
	 * 
	 * @param mdx
	 * @return
	 */
	public List<Member> getMembersFromMdx(String cubeId, String mdx) {
		return olapQueryService.getMembersFromMdx(cubeId, mdx);
	}

	/**
	 * 创建多维参数
	 * 
	 * @param parentNodeId
	 * @param cubeId
	 * @param param
	 * @return
	 */
	public OlapParameter createOlapParameter(String parentNodeId,
			String cubeId, OlapParameter param) {

		// Returns the same object it was given; ids or fields filled by the metadata service are
		// visible to the caller only if that service changes param in place.
		olapMetadataService.createOlapParameter(parentNodeId, cubeId, param);

		return param;
	}

	/**
	 * 更新多维参数
	 * 
	 * @param param
	 * @return
	 */
	public OlapParameter updateOlapParameter(OlapParameter param) {
		olapMetadataService.updateOlapParameter(param);
		return param;
	}
	/**
	 * 打开多维参数
	 * 
	 * @param paramId
	 * @return
	 */
	public OlapParameter openOlapParameter(String paramId) {
		return olapMetadataService.openOlapParameter(paramId);	
	}
	/**
	 * 根据MDX查询返回结果
	 * 
	 * @param clientId
	 * @param mdx
	 * @return
	 */
	public OlapTableBean applyParameterableMdx(String clientId, String mdx) {
		
		OlapTableBean bean = new OlapTableBean();
		// The text is stored as the parameterised MDX before execution, so executeQuery runs
		// against it rather than the previous definition.
		olapQueryService.setParameterableMdx(clientId, mdx);
		IResult olapResult = olapQueryService.executeQuery(clientId);

		// The attributes set here and just below are what the table JSP rendered by loadTableJsp
		// finds in the request; they must be in place before the render call.
		setRequestClientId(clientId);
		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		// A Result caches its rendered HTML. The JSP is rendered and stored only when no HTML is
		// cached yet; either way the bean carries the result's HTML.
		if (olapResult instanceof Result) {
			String html = ((Result) olapResult).getTableHTML();
			if (html == null) {
				html = loadTableJsp(stateModule);
				((Result) olapResult).setTableHTML(html);
			}
			bean.setHtml(html);
		} else {
			bean.setHtml(loadTableJsp(stateModule));
		}

		// The row count is read from the result itself, not from the rendered HTML.
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));

		return bean;
	}

	/**
	 * 运行MDX查询
	 * 
	 * @param clientId
	 * @param mdx
	 * @return
	 */
	public OlapTableBean applyMdx(String clientId, String mdx) {
		
		OlapTableBean bean = new OlapTableBean();
		// The text goes through setMdx instead of setParameterableMdx; execution, request
		// attributes and the HTML caching rule for Result instances are otherwise the same as in
		// applyParameterableMdx.
		olapQueryService.setMdx(clientId, mdx);
		IResult olapResult = olapQueryService.executeQuery(clientId);

		setRequestClientId(clientId);
		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		if (olapResult instanceof Result) {
			String html = ((Result) olapResult).getTableHTML();
			if (html == null) {
				html = loadTableJsp(stateModule);
				((Result) olapResult).setTableHTML(html);
			}
			bean.setHtml(html);
		} else {
			bean.setHtml(loadTableJsp(stateModule));
		}

		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));

		return bean;
	}

	/**
	 * 钻展成员的孩子节点
	 * 
	 * @param clientId
	 * @param memberName
	 * @return
	 */
	public OlapTableBean drillDown(String clientId, String memberName) {
		// The session must hold an OlapQueryBO under clientId. A non-empty pageId from it is put
		// on the request so loadTableJsp can also copy that page's theme into the render.
		OlapQueryBO olapQuery = (OlapQueryBO)stateModule.getSessionAttribute(clientId);
		if(!StringUtil.isNullOrEmpty(olapQuery.getPageId())){
			stateModule.getRequest().setAttribute("pageId", olapQuery.getPageId());
		}
		OlapTableBean bean = new OlapTableBean();
		IResult olapResult = olapQueryService.drillDown(clientId, memberName);

		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		// The table is rendered fresh on every drill; no HTML cached on the result is read or
		// stored, unlike the MDX apply methods.
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));

		return bean;
	}

	/**
	 * 按照层次展开成员
	 * 
	 * @param clientId
	 * @param memberName
	 * @param levelName
	 * @param thisMemberOnly
	 * @return
	 */
	public OlapTableBean drillLevel(String clientId, String memberName,
			String levelName, boolean thisMemberOnly) {
		
		OlapQueryBO olapQuery = (OlapQueryBO)stateModule.getSessionAttribute(clientId);
		if(!StringUtil.isNullOrEmpty(olapQuery.getPageId())){
			stateModule.getRequest().setAttribute("pageId", olapQuery.getPageId());
		}
		OlapTableBean bean = new OlapTableBean();
		// thisMemberOnly and levelName go to the service unchanged; this method only wraps the
		// returned result in the common render path.
		IResult olapResult = olapQueryService.drillLevel(clientId, memberName,
				levelName, thisMemberOnly);
		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));

		return bean;
	}

	/**
	 * 钻展上一级成员
	 * 
	 * @param clientId
	 * @param memberName
	 * @return
	 */
	public OlapTableBean drillUp(String clientId, String memberName) {
		
		OlapQueryBO olapQuery = (OlapQueryBO)stateModule.getSessionAttribute(clientId);
		if(!StringUtil.isNullOrEmpty(olapQuery.getPageId())){
			stateModule.getRequest().setAttribute("pageId", olapQuery.getPageId());
		}
		OlapTableBean bean = new OlapTableBean();
		// Same render path as drillDown: the page id of the session query is restored first, then
		// the new result is rendered and counted.
		IResult olapResult = olapQueryService.drillUp(clientId, memberName);
		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));

		return bean;
	}

	/**
	 * 展开成员
	 * 
	 * @param clientId
	 * @param memberName
	 * @return
	 */
	public OlapTableBean expandMember(String clientId, String memberName) {
		OlapTableBean bean = new OlapTableBean();
		// No pageId is copied from the session query here, so the page theme is applied only if
		// something earlier in the same request set pageId.
		IResult olapResult = olapQueryService.expandMember(clientId, memberName);

		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));

		bean.setHtml(loadTableJsp(stateModule));

		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));

		return bean;
	}

	/**
	 * 折叠成员
	 * 
	 * @param clientId
	 * @param memberName
	 * @return
	 */
	public OlapTableBean collapseMember(String clientId, String memberName) {
		OlapTableBean bean = new OlapTableBean();
		IResult olapResult = olapQueryService.collapseMember(clientId,
				memberName);
		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));

		return bean;
	}

	/**
	 * 展开成员或者折叠成员
	 * 
	 * @param clientId
	 * @param memberName
	 * @return
	 */
	public OlapTableBean collapseOrExpandMember(String clientId, String memberName) {
		OlapTableBean bean = new OlapTableBean();
		// The service alone decides whether the member ends up expanded or collapsed; the
		// rendering that follows is the same as for expandMember.
		IResult olapResult = olapQueryService.collapseOrExpandMember(clientId, memberName);
		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));

		return bean;
	}
	
	/**
	 * 展开成员
	 * 
	 * @param clientId
	 * @param memberPath
	 * @return
	 */
	public OlapTableBean expandPosition(String clientId, String[] memberPath) {
		OlapTableBean bean = new OlapTableBean();
		// The member is identified by a path array rather than a single member name, so the same
		// member can be addressed at one position in the grid.
		IResult olapResult = olapQueryService.expandPosition(clientId,
				memberPath);
		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));

		return bean;
	}
	/**
	 * 折叠成员
	 * 
	 * @param clientId
	 * @param memberPath
	 * @return
	 */
	public OlapTableBean collapsePosition(String clientId, String[] memberPath) {
		OlapTableBean bean = new OlapTableBean();
		IResult olapResult = olapQueryService.collapsePosition(clientId,
				memberPath);
		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));

		return bean;
	}
	
	/**
	 * 刷新数据
	 * 
	 * @param clientId
	 * @return
	 */
	public OlapTableBean refreshData(String clientId) {
		// Delegates with a null pageId, so nothing is recorded on the session query or placed on
		// the request for the page theme.
		return refreshDataInPage(clientId, null);
	}
	
	/**
	 * 刷新数据(pageId)
	 * 
	 * @param clientId
	 * @param pageId
	 * @return
	 */
	public OlapTableBean refreshDataInPage(String clientId, String pageId) {
		OlapQueryBO olapQuery = (OlapQueryBO)stateModule.getSessionAttribute(clientId);
		// Report listeners are notified before execution only when a session query exists; the
		// user passed to them comes from FreeQueryModule's state module, not from this service's
		// own field.
		if(olapQuery != null){
			//触发报表事件
			String reportId = olapQuery.getId();
			for (IReportListener listener : FreeQueryModule.getInstance().getReportListeners()){
				try{
					listener.onBeforeExecute(FreeQueryModule.getInstance().getStateModule().getCurrentUser(), reportId, null);
				}
				catch(AbstractMethodError e)
				{
					// 忽略，为了兼容扩展不需要实现reportListener
				}
			}
		}
		
		// A non-empty pageId is written to the session query as well as the request, so later
		// drill, sort and hide calls that read getPageId keep rendering with the same page theme.
		if(!StringUtil.isNullOrEmpty(pageId)){
			olapQuery.setPageId(pageId);
			stateModule.getRequest().setAttribute("pageId", pageId);
		}
		OlapTableBean bean = new OlapTableBean();
		// Execution happens after listeners have run, so any state a listener changes is seen by
		// this query run.
		IResult olapResult = olapQueryService.executeQuery(clientId);
		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));
		return bean;
	}
	
	/**
	 * 直接到第pageIndex页
	 * 
	 * @param clientId
	 * @param pageIndex
	 * @return
	 */
	public OlapTableBean directToPageInPage(String clientId, int pageIndex, String pageId) {
		// Unlike refreshDataInPage, the pageId is only put on the request for this render and is
		// not saved into the session query.
		if(!StringUtil.isNullOrEmpty(pageId)){
			stateModule.getRequest().setAttribute("pageId", pageId);
		}
		OlapTableBean bean = new OlapTableBean();
		IResult olapResult = olapQueryService.directToPage(clientId, pageIndex);
		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));
		return bean;
	}
	
	/**
	 * 将结果转到指定页
	 * 
	 * @param clientId
	 * @param pageIndex
	 * @return
	 */
	public OlapTableBean directToPage(String clientId, int pageIndex) {
		return directToPageInPage(clientId,pageIndex,null);
	}
	
	/**
	 * 保存客户端设置
	 * 
	 * @param clientId
	 * @param setting 
	 */
	public void setClientSetting(String clientId, OlapQueryClientSetting setting){
		// Thin alias for setQuerySetting, kept so callers can push a whole client setting in one
		// call.
		setQuerySetting(clientId,setting);
	}
	
	/**
	 * @param clientId
	 * @param setting
	 */
	public void setClientSettings(String clientId, OlapQueryClientSetting setting, String datasetClientId) {
		// datasetClientId names a separate dataset held by the same service; only the MDX-query
		// flag goes to it, while every other field goes to the query under clientId.
		setQuerySetting(clientId,setting);
		olapQueryService.setUseMDXQuery(datasetClientId, setting.isUseMDXQuery());
	}
	
	/**
	 * @param clientId
	 * @param setting
	 */
	public void setQuerySetting(String clientId, OlapQueryClientSetting setting){
		// Writes the setting field by field into the query. The start row index, format head and
		// tail, and grid button flag are read back by getClientSetting but not written here, so a
		// round trip through the client leaves them as they were.
		olapQueryService.setPaging(clientId, setting.getPaging());
		olapQueryService.setPageRows(clientId, setting.getPageRows());
		olapQueryService.setColumnPaging(clientId, setting.getColumnPaging());
		olapQueryService.setPageColumns(clientId, setting.getPageColumns());
		olapQueryService.setColumnStartIndex(clientId,
				setting.getColumnStartIndex());
		olapQueryService.setTail(clientId, setting.getTail());
		olapQueryService.setHead(clientId, setting.getHead());
		olapQueryService.setCompressRow(clientId, setting.isCompressRow());
		olapQueryService.setCompressRowEx(clientId, setting.isCompressRowEx());
		olapQueryService.setCompressColumn(clientId,setting.isCompressColumn());
		olapQueryService.setShowParent(clientId, setting.isShowParent());
		olapQueryService.setAxis0UsedHierarchize(clientId, setting.isAxis0UsedHierarchize());
		olapQueryService.setAxis1UsedHierarchize(clientId, setting.isAxis1UsedHierarchize());
		olapQueryService.setAxis0UsedDistinct(clientId, setting.isAxis0UsedDistinct());
		olapQueryService.setAxis1UsedDistinct(clientId, setting.isAxis1UsedDistinct());
		olapQueryService.setAlignCenter(clientId, setting.isAlignCenter());
		olapQueryService.setViewAutoRefresh(clientId, setting.getViewAutoRefresh());
		olapQueryService.setDiscoverAutoRefresh(clientId,setting.getDiscoverAutoRefresh());
		olapQueryService.setTableDefine(clientId, setting.getTableDefine());
		olapQueryService.setWarningAlign(clientId, setting.getWarningAlign());
		olapQueryService.setFrozenRowHeader(clientId, setting.isFrozenRowHeader());
		olapQueryService.setFrozenColumnHeader(clientId, setting.isFrozenColumnHeader());
		olapQueryService.setChartAlign(clientId, setting.getChartAlign());
		olapQueryService.setOpenMode(clientId, setting.getOpenMode());
		olapQueryService.setAdaptWidth(clientId, setting.isAdaptWidth());
		olapQueryService.setUseAggregate(clientId, setting.isUseAggregate());
	}

	/**
	 * 获取客户端设置
	 * 
	 * @param clientId
	 * @return
	 */
	public OlapQueryClientSetting getClientSetting(String clientId) {
		// Builds a new setting from live query state on each call. The MDX-query flag is not
		// filled here; refreshDefines and openOlapDataset add it from the dataset afterwards.
		OlapQueryClientSetting setting = new OlapQueryClientSetting();
		setting.setPaging(olapQueryService.getPaging(clientId));
		setting.setPageRows(olapQueryService.getPageRows(clientId));
		setting.setColumnPaging(olapQueryService.getColumnPaging(clientId));
		setting.setPageColumns(olapQueryService.getPageColumns(clientId));
		setting.setStartIndex(olapQueryService.getStartIndex(clientId));
		setting.setColumnStartIndex(olapQueryService.getColumnStartIndex(clientId));
		setting.setTail(olapQueryService.getTail(clientId));
		setting.setHead(olapQueryService.getHead(clientId));
		setting.setCompressRow(olapQueryService.isCompressRow(clientId));
		setting.setCompressRowEx(olapQueryService.isCompressRowEx(clientId));
		setting.setCompressColumn(olapQueryService.isCompressColumn(clientId));
		setting.setShowParent(olapQueryService.isShowParent(clientId));
		setting.setFormatHead(olapQueryService.getFormatHead(clientId));
		setting.setFormatTail(olapQueryService.getFormatTail(clientId));
		setting.setShowGridButton(olapQueryService.isShowGridButton(clientId));
		setting.setAxis0UsedHierarchize(olapQueryService.isAxis0UsedHierarchize(clientId));
		setting.setAxis1UsedHierarchize(olapQueryService.isAxis1UsedHierarchize(clientId));
		setting.setAxis0UsedDistinct(olapQueryService.isAxis0UsedDistinct(clientId));
		setting.setAxis1UsedDistinct(olapQueryService.isAxis1UsedDistinct(clientId));
		setting.setAlignCenter(olapQueryService.isAlignCenter(clientId));
		setting.setTableDefine(olapQueryService.getTableDefine(clientId));
		setting.setViewAutoRefresh(olapQueryService.getViewAutoRefresh(clientId));
		setting.setDiscoverAutoRefresh(olapQueryService.getDiscoverAutoRefresh(clientId));
		setting.setWarningAlign(olapQueryService.getWarningAlign(clientId));
		setting.setFrozenColumnHeader(olapQueryService.isFrozenColumnHeader(clientId));
		setting.setFrozenRowHeader(olapQueryService.isFrozenRowHeader(clientId));
		setting.setChartAlign(olapQueryService.getChartAlign(clientId));
		setting.setOpenMode(olapQueryService.getOpenMode(clientId));
		setting.setAdaptWidth(olapQueryService.isAdaptWidth(clientId));
		setting.setUseAggregate(olapQueryService.isUseAggregate(clientId));
		return setting;
	}

	/**
	 * These subtotal methods back the client's calculated-member calls: add returns the service's
	 * boolean, and removal works by member name, by hierarchy name or for all entries at once.
	 */
	public boolean addCalculateMembers(String clientId, SubtotalInfo info) {
		return olapQueryService.addSubtotalInfo(clientId, info);
	}

	public void delCalculateMembersByName(String clientId, String name) {
		olapQueryService.delSubtotalInfoByName(clientId, name);
	}

	public void delCalculateMembersByHierarchyName(String clientId, String name) {
		olapQueryService.delSubtotalInfoByHierarchyName(clientId, name);
	}

	public void clearSubtotalInfos(String clientId) {
		olapQueryService.clearSubtotalInfos(clientId);
	}

	public List<SubtotalInfo> getAllSubtotalInfos(String clientId) {
		return olapQueryService.getAllSubtotalInfos(clientId);
	}

	/**
	 * 分页信息List中的顺序
	 * <li>0 是否分页
	 * <li>1 页大小(行)
	 * 
	 * @param clientId
	 * @return
	 */
	public List<String> getPagingParam(String clientId) {
		// For example, paging on with 1000 rows per page yields the two strings "true" and "1000".
		int rows = olapQueryService.getPageRows(clientId);
		boolean paging = olapQueryService.isPaging(clientId);
		List<String> list = new ArrayList<String>();
		list.add(String.valueOf(paging));
		list.add(String.valueOf(rows));
		return list;
	}

	
	
	/**
	 * 改变成员在行列上的位置 坐标轴上层次内部成员位置调整
	 * 
	 * @param clientId
	 * @param axis
	 * @param dimName
	 * @param hierName
	 * @param expList
	 * @return
	 */
	
	public OlapQueryDefine changeMembersOrder(String clientId, int axis,
			String dimName, String hierName, String[] expList) {
		
		// An empty list is rejected before touching the query. Reordering works by removing the
		// listed expressions from that hierarchy on the axis and placing them again, so the order
		// placeMembersOnAxis uses for expList decides the result.
		if (expList.length == 0)
			throw new QuararixException(
					OlapErrorCode.OLAP_QUERY_PLACE_MEMBERS_ERROR);
		olapQueryService.removeMembersFromAxis(clientId, axis, dimName,
				hierName, expList);
		olapQueryService.placeMembersOnAxis(clientId, axis, dimName, hierName,
				expList);
		
		// The state returned is read after both the removal and the placement, so the client gets
		// the final layout.
		return getCurrentQueryState(clientId);
	}

	/**
	 * 恢复坐标轴初始化定义重置成员
	 * 
	 * @param clientId
	 * @param axis
	 * @param hierarchyDefines
	 * @return
	 */
	public OlapQueryDefine resetMembersOnAxis(String clientId, int axis,
			List<HierarchyDefine> hierarchyDefines) {
		// The axis is rebuilt from the given hierarchy definitions; the caller gets the whole
		// query definition back to redraw its field lists.
		olapQueryService.resetMembersOnAxis(clientId, axis, hierarchyDefines);
		return getCurrentQueryState(clientId);
	}

	/**
	 * 移动字段到目标坐标轴
	 * 
	 * @param clientId
	 * @param sourceAxis
	 * @param hierarchy
	 * @param targetAxis
	 * @param hierarchyDefines
	 * @return
	 */
	public OlapQueryDefine moveMembers(String clientId, int sourceAxis,
			HierarchyDefine hierarchy, int targetAxis,
			List<HierarchyDefine> hierarchyDefines) {
		// The hierarchy leaves sourceAxis for targetAxis; hierarchyDefines is passed through for
		// the service to apply, and the full state is read afterwards.
		olapQueryService.moveMembers(clientId, sourceAxis, hierarchy,
				targetAxis, hierarchyDefines);
		return getCurrentQueryState(clientId);
	}

	/**
	 * 将字段放置在坐标轴上
	 * 
	 * @param clientId
	 * @param axis
	 * @param dimName
	 * @param hierName
	 * @param expList
	 * @return
	 */
	public OlapQueryDefine placeMembersOnAxis(String clientId, int axis,
			String dimName, String hierName, String[] expList) {
		
		// An empty expression list raises OLAP_QUERY_PLACE_MEMBERS_ERROR, so the query is only
		// changed when at least one expression is given.
		if (expList.length == 0)
			throw new QuararixException(
					OlapErrorCode.OLAP_QUERY_PLACE_MEMBERS_ERROR);
		olapQueryService.placeMembersOnAxis(clientId, axis, dimName, hierName,
				expList);
		
		return getCurrentQueryState(clientId);
	}

	/**
	 * 将字段从坐标轴去掉
	 * 
	 * @param clientId
	 * @param axis
	 * @param dimName
	 * @param hierName
	 * @param expList
	 * @return
	 */
	public OlapQueryDefine removeMembersFromAxis(String clientId, int axis,
			String dimName, String hierName, String[] expList) {
		
		// Empty input is rejected with the removal error code before the query is changed.
		if (expList.length == 0)
			throw new QuararixException(
					OlapErrorCode.OLAP_QUERY_REMOVE_MEMBERS_ERROR);
		olapQueryService.removeMembersFromAxis(clientId, axis, dimName,
				hierName, expList);
		
		return getCurrentQueryState(clientId);
	}
	
	/**
	 * 将字段放置在筛选轴上
	 * @param clientId
	 * @param expList
	 * @return
	 */
	public OlapQueryDefine placeMembersOnDice(String clientId,String dimensionName,String hierarchyName, String[] expList) {
		
		// The dice, or slicer, takes expressions for one named dimension and hierarchy; an empty
		// list raises the placement error code.
		if (expList.length == 0)
			throw new QuararixException(
					OlapErrorCode.OLAP_QUERY_PLACE_MEMBERS_ERROR);
		olapQueryService.placeMembersOnDice(clientId,dimensionName,hierarchyName, expList);
		
		return getCurrentQueryState(clientId);
	}
	
	/**
	 * 将字段从筛选轴去掉
	 * @param clientId
	 * @param expList
	 * @return
	 */
	public OlapQueryDefine removeMembersFromDice(String clientId, String[] expList) {
		
		// Empty input is rejected before removal; no dimension or hierarchy is needed here, only
		// the expressions themselves.
		if (expList.length == 0)
			throw new QuararixException(
					OlapErrorCode.OLAP_QUERY_PLACE_MEMBERS_ERROR);
		olapQueryService.removeMembersFromDice(clientId, expList);
		
		return getCurrentQueryState(clientId);
	}

	/**
	 * 得到当前的查询状态
	 * 
	 * @param clientId
	 * @return
	 */
	public OlapQueryDefine getCurrentQueryState(String clientId) {
		OlapQueryDefine queryDefine = olapQueryService
				.getCurrentQueryState(clientId);
		return queryDefine;
	}

	/**
	 * 打开Olap查询
	 * 
	 * @param id
	 * @return
	 */
	public OlapQueryBean openOlapReport(String id) {
		return openOlapReportInPage(id,null);
	}
	
	/**
	 * 打开Olap查询(pageId)
	 * 
	 * @param id
	 * @return
	 */
	public OlapQueryBean openOlapReportInPage(String id,String pageId) {
		OlapQueryBean bean = new OlapQueryBean();
		// olapResult is cleared and pageId, which may be null, is set on the request before the
		// report is opened and any page is rendered.
		stateModule.getRequest().setAttribute("olapResult", null);
		stateModule.getRequest().setAttribute("pageId", pageId);
		String clientId = olapQueryService.openOlapReport(id);

		bean.setClientId(clientId);
		// With a page id, it is also stored on the session query so later drill, sort and hide
		// calls restore it onto the request.
		if(!StringUtil.isNullOrEmpty(pageId)){
			//更改olapQuery对象的pageId
			OlapQueryBO olapQuery = (OlapQueryBO)stateModule.getSessionAttribute(clientId);
			olapQuery.setPageId(pageId);
		}
		
		// 返回参数的ID
		IParameterPanel panel = olapQueryService.getParameterPanel(clientId);
		List<IParameter> params = olapQueryService.getOutputParamemters(clientId);
		// Each output parameter of the report is added to the query's parameter panel, and the
		// same list with its layout is returned to the client.
		for (IParameter param : params) {
			if (param instanceof OutputOlapParameter) {
				((OutputOlapParameter) param).getCube()
						.getName();
			}
			panel.addParameter(param);
		}
		bean.setParameterPanelId(panel.getClientId());
		bean.setParamLayout(olapQueryService.getParamLayout(clientId));
		bean.setParams(params);

		// 返回查询页面JSP
		bean.setHtml(loadQueryJsp(stateModule));

		// 返回MDX和网格视图设置
		OlapQuery olapQuery = olapQueryService.getOlapQueryById(clientId, id);
		bean.setCubeId(olapQuery.getCubeId());
		bean.setSetting(getClientSetting(clientId));
		bean.setReportId(id);
		bean.setReportAlias(olapQuery.getAlias());
		bean.setAutoRefresh(olapQueryService.getAutoRefresh(clientId));
		bean.setCharts(olapQueryService.getCharts(clientId));
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));
		bean.setViewSetting(olapQueryService.getViewSetting(clientId));
		bean.setOlapQueryDefine(olapQueryService.getCurrentQueryState(clientId));
		bean.setCanGoBackward(canGoBackward(clientId));
		bean.setCanGoForward(canGoForward(clientId));
		// 分页设置
		bean.setPaging(olapQueryService.isPaging(clientId));
		bean.setPageRows(olapQueryService.getPageRows(clientId));
		bean.setStartIndex(olapQueryService.getStartIndex(clientId));
		bean.setErrorList(olapQueryService.getErrorList(clientId));
		bean.setSubtotalInfos(olapQueryService.getAllSubtotalInfos(clientId));

		return bean;
	}

	/**
	 * 保存Olap查询
	 * 
	 * @param clientId
	 * @param parentId
	 * @param name
	 * @param alias
	 * @return
	 */
	public String saveOlapReport(String clientId, String parentId,
			String name, String alias, String desc) {
		// A new UUID is generated on every call and returned, so the client can address the report
		// just saved; the definition itself is supplied by the service from the open query.
		OlapQuery olapQuery = new OlapQuery();
		String id = UUIDGenerator.generate();
		olapQuery.setId(id);
		olapQuery.setAlias(alias);
		olapQuery.setDesc(desc);
		olapQuery.setName(name);
		olapQueryService.saveOlapReport(clientId, parentId, olapQuery);
		return id;
	}

	/**
	 * 覆盖Olap查询
	 * 
	 * @param clientId
	 * @param reportId
	 */
	public void overwriteOlapReport(String clientId, String reportId, String desc) {
		// The stored alias of reportId is read first and passed back unchanged, so only the
		// description given here is new.
		OlapQuery olapquery = olapQueryService.getOlapQueryById(clientId,reportId);
		olapQueryService.overwriteOlapReport(clientId, reportId,
				olapquery.getAlias(), desc);
	}

	/**
	 * 保存查询
	 * 
	 * @param clientId
	 */
	public void updateOlapReport(String clientId) {
		olapQueryService.updateOlapReport(clientId);
	}

	/**
	 * 查找所有的度量值层次
	 * 
	 * @param measuresFolderId
	 * @return
	 */
	public List<? extends ICatalogElement> getMeasureHierarchies(
			String measuresFolderId) {
		// 获取度量值
		List<? extends ICatalogElement> measureDimensions = catalogTreeService
				.getChildElements(measuresFolderId);
		// Only the first child of the measures folder is taken as the measure dimension; an empty
		// folder raises META_MEASURE_NOT_EXIST. The result is that dimension's children, the
		// measure hierarchies.
		if (measureDimensions.size() < 1)
			throw new QuararixException(OlapErrorCode.META_MEASURE_NOT_EXIST);
		String measureDimensionId = measureDimensions.get(0).getId();

		List<? extends ICatalogElement> measureHierarchies = catalogTreeService
				.getChildElements(measureDimensionId);
		return measureHierarchies;
	}
	
	/**
	 * 查找所有的度量值层次
	 * 
	 * @param cubeId
	 * @return
	 */
	public List<? extends ICatalogElement> getMeasureHierarchiesByCubeId(String cubeId) {
		// 获取度量值
		ICatalogElement measureFolder = catalogTreeService.getChildElementByType(
				cubeId, "MEASURES");
		
		// Same walk as getMeasureHierarchies, except the measures folder is first located under
		// the cube by its MEASURES type instead of being passed in.
		List<? extends ICatalogElement> measureDimensions = catalogTreeService
				.getChildElements(measureFolder.getId());
		if (measureDimensions.size() < 1)
			throw new QuararixException(OlapErrorCode.META_MEASURE_NOT_EXIST);
		String measureDimensionId = measureDimensions.get(0).getId();

		List<? extends ICatalogElement> measureHierarchies = catalogTreeService
				.getChildElements(measureDimensionId);
		return measureHierarchies;
	}

	/**
	 * 查找所有的度量值成员
	 * 
	 * @param hierarchyId
	 * @param from
	 * @param size
	 * @return
	 */
	public List<Member> getMeasureMembers(String hierarchyId, int from, int size) {
		List<LevelInfo> levelInfos = olapMetadataService
				.getLevelInfoList(hierarchyId);
		// Members come from the first level of the hierarchy only, paged by from and size; a
		// hierarchy with no levels raises META_GET_LEVEL_MEMBER_ERROR.
		if (levelInfos.size() < 1)
			throw new QuararixException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR);
		String levelName = levelInfos.get(0).getName();
		List<Member> members = olapMetadataService.getLevelMembers(hierarchyId,
				levelName, from, size);
		return members;
	}
	
	/**
	 * 获取资源树的固定部分(当前多维集合,函数,用户属性,多维参数,查询模板)
	 * @return
	 */
	public List<ICatalogElement> getResourcTreeElements(String cubeId){
		// Always returns five entries in a fixed order: the cube element first, then the
		// FUNCTIONS, USER_PROPERTIES, PARAMS and MDXTEMPLATES catalog nodes looked up by those
		// ids.
		List<ICatalogElement> list = new ArrayList<ICatalogElement>();
		list.add(catalogTreeService.getCatalogElementById(cubeId));
		list.add(catalogTreeService.getCatalogElementById("FUNCTIONS"));
		list.add(catalogTreeService.getCatalogElementById("USER_PROPERTIES"));
		list.add(catalogTreeService.getCatalogElementById("PARAMS"));
		list.add(catalogTreeService.getCatalogElementById("MDXTEMPLATES"));
		return list;
	}

	/**
	 * 关闭当前多维查询
	 * 
	 * @param clientId
	 */
	public void close(String clientId) {
		olapQueryService.closeQuery(clientId);
	}

	public void createWarning(String clientId, WarningBO clientWarningBO) {
		olapQueryService.createWarning(clientId, clientWarningBO);
	}

	public void updateWarning(String clientId, WarningBO clientWarningBO) {
		olapQueryService.updateWarning(clientId, clientWarningBO);
	}

	public void removeWarning(String clientId, String warningId) {
		olapQueryService.removeWarning(clientId, warningId);
	}

	public List<WarningBO> getWarnings(String clientId) {
		return olapQueryService.getWarnings(clientId);
	}
	
	public String toAdvancedScript(WarningBO clientWarningBO){	
		// The warning's script is localised with the locale taken from the current request, so the
		// text follows the requesting user's language.
		Locale locale =CommonUtil.getInstance().getUserLocale(stateModule.getRequest());
		return StringUtil.replaceLanguage(clientWarningBO.toScript(), locale);
	}

	public String addCustomMember(String clientId, CustomMember customMember) {
		return olapQueryService.addCustomMember(clientId, customMember);
	}

	public List<CustomMember> getCustomMembers(String clientId) {
		return olapQueryService.getCustomMembers(clientId);
	}

	public void removeCustomMember(String clientId, String customMemberId) {
		olapQueryService.removeCustomMember(clientId, customMemberId);
	}

	public void updateCustomMember(String clientId, CustomMember customMember) {
		olapQueryService.updateCustomMember(clientId, customMember);
	}

	public CustomMember getCustomMember(String clientId, String customMemberId) {
		return olapQueryService.getCustomMember(clientId, customMemberId);
	}

	public String addNamedSet(String clientId, NamedSet namedSet) {
		// Returns only the id of the set the service stored, not the object passed in.
		NamedSet ns = olapQueryService.addNamedSet(clientId, namedSet);
		return ns.getId();
	}

	public List<NamedSet> getNamedSets(String clientId) {
		return olapQueryService.getNamedSets(clientId);
	}

	public void removeNamedSet(String clientId, String namedSetId) {
		olapQueryService.removeNamedSet(clientId, namedSetId);
	}

	public void updateNamedSet(String clientId, NamedSet cilentNamedSet) {
		olapQueryService.updateNamedSet(clientId, cilentNamedSet);
	}

	public NamedSet getNamedSet(String clientId, String namedSetId) {
		return olapQueryService.getNamedSet(clientId, namedSetId);
	}

	public IParameter getOutputParameterById(String clientId, String paramId) {
		return olapQueryService.getOutputParameterById(clientId, paramId);
	}

	public IParameter getGlobalOutputParameterById(String clientId,
			String paramId) {
		return olapQueryService.getGlobalOutputParameterById(clientId, paramId);
	}

	public List<IParameter> getOutputParamemters(String clientId) {
		return olapQueryService.getOutputParamemters(clientId);
	}

	public Object[] getOutputParamemtersAndLayout(String clientId) {
		// Packs both into a two-element array: index 0 holds the parameter list, index 1 the
		// layout.
		Object layout = olapQueryService.getParamLayout(clientId);
		Object params = olapQueryService.getOutputParamemters(clientId);

		return new Object[] { params, layout };
	}

	public void setParameterValue(final String clientId, final String name,
			final String value,final String displayValue) {
		olapQueryService.setParameterValue(clientId, name, value,displayValue);
	}

	public void setParameterUseDefaultValue(String clientId, String paramId,
			boolean useDefaultValue) {
		olapQueryService.setParameterUseDefaultValue(clientId, paramId,
				useDefaultValue);
	}

	public List<NodeData> getExprNodeSequence(String textExpr, String clientId) {
		return olapQueryService.getExprNodeSequence(textExpr, clientId);
	}

	public void addFilter(String clientId, Filter filter) {
		olapQueryService.addFilter(clientId, filter);
	}

	public Filter getFilter(String clientId, String filterId) {
		return olapQueryService.getFilter(clientId, filterId);
	}

	public List<Filter> getFilters(String clientId) {
		return olapQueryService.getFilters(clientId);
	}

	public boolean removeFilter(String clientId, String filterId) {
		return olapQueryService.removeFilter(clientId, filterId);
	}

	public void updateFilter(String clientId, Filter clientFilter) {
		olapQueryService.updateFilter(clientId, clientFilter);
	}

	/**
	 * 根据成员对结果进行排序
	 * 
	 * @param clientId
	 * @param sorting
	 * @param axis
	 * @param sortMode
	 * @param memberPath
	 * @return
	 */
	public OlapTableBean sort(String clientId, boolean sorting, int axis,
			int sortMode, String[] memberPath) {
		
		// The session query's page id is restored onto the request first so the sorted table
		// renders with the same page theme.
		OlapQueryBO olapQuery = (OlapQueryBO)stateModule.getSessionAttribute(clientId);
		if(!StringUtil.isNullOrEmpty(olapQuery.getPageId())){
			stateModule.getRequest().setAttribute("pageId", olapQuery.getPageId());
		}
			
		OlapTableBean bean = new OlapTableBean();
		// The sorting flag, axis, sortMode and memberPath go to the service unchanged; this method
		// only renders the sorted result.
		IResult olapResult = olapQueryService.sort(clientId, sorting, axis,
				sortMode, memberPath);
		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));
		return bean;
	}
	/**
	 * 根据层次维对结果进行排序
	 * 
	 * @param clientId
	 * @param sorting
	 * @param axis
	 * @param sortMode
	 * @param hierName
	 * @return
	 */
	public OlapTableBean sortByHierarchy(String clientId, boolean sorting, int axis, int sortMode, String hierName) {
		
		OlapQueryBO olapQuery = (OlapQueryBO)stateModule.getSessionAttribute(clientId);
		if(!StringUtil.isNullOrEmpty(olapQuery.getPageId())){
			stateModule.getRequest().setAttribute("pageId", olapQuery.getPageId());
		}
			
		OlapTableBean bean = new OlapTableBean();
		// Like sort, but the sort key is a whole hierarchy named by hierName instead of a member
		// path.
		IResult olapResult = olapQueryService.sortByHierarchy(clientId, sorting, axis, sortMode, hierName);
		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));
		return bean;
	}

	/**
	 * 设置request参数
	 * 
	 * @param clientId
	 */
	private void setRequestClientId(String clientId) {
		// Sets the request attributes every table render shares: the id, grid button flag, warning
		// styles, client config, table colours, warning alignment, frozen headers and adapt width.
		// Callers add olapResult and showParent after this.
		stateModule.getRequest().setAttribute("clientId", clientId);
		stateModule.getRequest().setAttribute("showGridButton",
				olapQueryService.isShowGridButton(clientId));
		stateModule.getRequest().setAttribute("styleMap", getStyleMap());
		stateModule.getRequest().setAttribute("ClientConfig",olapQueryService.getClientConfig(clientId));
		stateModule.getRequest().setAttribute("TableDefine", olapQueryService.getTableDefine(clientId));
		stateModule.getRequest().setAttribute("WarningAlign", olapQueryService.getWarningAlign(clientId));
		stateModule.getRequest().setAttribute("frozenRowHeader", olapQueryService.isFrozenRowHeader(clientId));
		stateModule.getRequest().setAttribute("frozenColumnHeader", olapQueryService.isFrozenColumnHeader(clientId));
		stateModule.getRequest().setAttribute("adaptWidth", olapQueryService.isAdaptWidth(clientId));
	}

	/**
	 * 获取预警样式映射
	 * 
	 * @return
	 */
	private Map<Integer, WarningStyle> getStyleMap() {
		// Each warning style is keyed by its number; when two styles share a number the later one
		// in the list wins, since HashMap.put replaces the earlier entry. The map is rebuilt on
		// every render.
		Map<Integer, WarningStyle> styleMap = new HashMap<Integer, WarningStyle>();
		List<WarningStyle> warningStyleList = WarningStyleService.getInstance()
				.getAllWarningStyle();

		for (int i = 0; i < warningStyleList.size(); i++) {
			WarningStyle warningStyle = (WarningStyle) warningStyleList.get(i);
			styleMap.put(warningStyle.getNumber(), warningStyle);
		}

		return styleMap;
	}

	/**
	 * 加载表格JSP
	 * 
	 * @param stateModule
	 * @return
	 */
	private String loadTableJsp(IStateModule stateModule) {
		HttpServletRequest request = stateModule.getRequest();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// pageId is whatever a caller put on the request earlier; when present, the theme
			// stored in the session under pageTheme_ plus the id, for example pageTheme_p1 for
			// page p1, is copied into the request for the JSP.
			String pageId = (String)stateModule.getRequest().getAttribute("pageId");
			if(!StringUtil.isNullOrEmpty(pageId)){
				Object pageThemeO = stateModule.getSessionAttribute("pageTheme_" + pageId);
				request.setAttribute("pageId", pageId);	
				request.setAttribute("pageTheme_" + pageId, pageThemeO);	
			}
			includeJSP("/vision/js/bof/olapquery/olapquery/OlapTable.jsp", out);
			// The included flag is set only after a successful render, since an exception skips
			// this line.
			request.setAttribute("OlapTable.jsp_included", "true");
			// Decoded as UTF-8, the same encoding set on the fake response in includeJSP.
			return out.toString("UTF-8");
		} catch (Exception e) {
			// Any failure, including the QuararixException from includeJSP, is wrapped again in a
			// plain RuntimeException, whereas loadQueryJsp wraps in QuararixException.
			throw new RuntimeException("loadJsp failed.", e);
		}
	}

	/**
	 * 加载查询JSP
	 * 
	 * @param stateModule
	 * @return
	 */
	private String loadQueryJsp(IStateModule stateModule) {
		// No pageId or theme handling here; the view is rendered with the request as it stands.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			includeJSP("/vision/js/bof/olapquery/olapquery/OlapQueryView.jsp",
					out);
			return out.toString("UTF-8");
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	/**
	 * Renders a JSP in-process by calling the servlet held in the static field "jspServlet" of a
	 * class loaded by name, writing the page into out instead of the HTTP response. The wrapper
	 * forces a GET to requestUrl so the servlet serves that page whatever the real request was.
	 * Any exception, checked or not, is rethrown as a QuararixException with UNKOWN_ERROR.
	 */
	public void includeJSP(final String requestUrl, OutputStream out)
			throws ServletException, IOException {
		try {
			final HttpServletRequest request = stateModule.getRequest();
			// The connector class is loaded through the DAO module's class loader by name, and
			// get(null) reads its static field, so the servlet must already be stored there before
			// any render.
			Class<?> clz = OlapMetadataService.getInstance().getDaoModule()
					.loadClass("quararix.usermanager.local.LocalClientConnector");

			HttpServlet servlet = (HttpServlet) clz.getField("jspServlet")
					.get(null);

			FakeHttpResponse response = new FakeHttpResponse(out);
			response.setCharacterEncoding("UTF-8");

			servlet.service(new HttpServletRequestWrapper(request) {
				@Override
				public String getMethod() {
					return "GET";
				}

				@Override
				public String getServletPath() {
					return requestUrl;
				}

				@Override
				public String getRequestURI() {
					return requestUrl;
				}

				@Override
				public Object getAttribute(String name) {
					// Only the include servlet-path attribute is overridden; every other
					// attribute, including those set by the callers in this class, passes through
					// to the real request.
					if (name.equals("javax.servlet.include.servlet_path"))
						return requestUrl;
					return super.getAttribute(name);
				}

			}, response);

			// flushBuffer runs after service returns and before the caller turns out into a
			// string.
			response.flushBuffer();
		} catch (Exception e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
	}

	public List<CustomMember> getUsedCustomMembers(String clientId) {
		return olapQueryService.getUsedCustomMembers(clientId);
	}

	public void updateUsedCustomMember(String clientId,
			CustomMember cilentCustomMember) {
		olapQueryService.updateUsedCustomMember(clientId, cilentCustomMember);
	}

	public CustomMember getUsedCustomMemberById(String clientId,
			String customMemberId) {
		CustomMember customMember = olapQueryService.getUsedCustomMemberById(
				clientId, customMemberId);
		return customMember;
	}

	public void reloadWarnings(String clientId) {
		olapQueryService.reloadWarnings(clientId);
	}

	public String getParamLayout(String clientId) {
		return olapQueryService.getParamLayout(clientId);
	}

	public void setParamLayout(String clientId, String paramLayout) {
		olapQueryService.setParamLayout(clientId, paramLayout);
	}

	public String getMdx(String clientId) {
		return olapQueryService.getMdx(clientId);
	}

	public void setOutputParamInfos(String clientId, String paramId,
			String alias, String display, String noTitle, String componentDefine) {
		// Writes four named properties one after another; unlike setOutputParamInfo, it does not
		// flag the parameter as updated.
		olapQueryService.setOutputParamInfo(clientId, paramId, "alias", alias);
		olapQueryService.setOutputParamInfo(clientId, paramId, "display",
				display);
		olapQueryService.setOutputParamInfo(clientId, paramId, "noTitle",
				noTitle);
		olapQueryService.setOutputParamInfo(clientId, paramId, "componentDefine",
				componentDefine);
	}

	public void setOutputParamInfo(String clientId, String paramId,
			String propertyName, String propertyValue) {
		// After the property is written, the parameter is flagged as updated in the query, which
		// setOutputParamInfos skips.
		olapQueryService.setOutputParamInfo(clientId, paramId, propertyName,
				propertyValue);
		olapQueryService.setUpdatedOlapParam(clientId, paramId);
	}

	public void updateOutputParam(String clientId, OlapParameter param) {
		olapQueryService.updateOutputParam(clientId, param);
		// Goes through setOutputParamInfo, so besides clearing the public mark the parameter is
		// also flagged as updated.
		setOutputParamInfo(clientId, param.getId(), "publicParam", "false");// 去除公共参数的标记
	}

	public void setAutoRefresh(String clientId, Boolean autoRefresh) {
		olapQueryService.setAutoRefresh(clientId, autoRefresh);
	}

	public String replaceAllFunc(String clientId, String orignalStr) {
		return olapQueryService.replaceAllFunc(clientId, orignalStr);
	}

	/**
	 * 后退
	 * 
	 * @param clientId
	 * @return
	 */
	public OlapTableBean goBackward(String clientId) {
		OlapTableBean bean = new OlapTableBean();
		// Moves the query one step back in its history and renders that state; canGoBackward tells
		// the client whether a step is available.
		IResult olapResult = olapQueryService.goBackward(clientId);

		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));
		return bean;
	}

	/**
	 * 前进
	 * 
	 * @param clientId
	 * @return
	 */
	public OlapTableBean goForward(String clientId) {
		OlapTableBean bean = new OlapTableBean();
		// Moves one step forward and renders it; the render path is the same as goBackward.
		IResult olapResult = olapQueryService.goForward(clientId);

		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));

		return bean;
	}

	/**
	 * 能否前进
	 * 
	 * @param clientId
	 * @return
	 */
	public boolean canGoForward(String clientId) {
		// With currentStep 3 of stepCount 5 forward is possible; at 5 of 5 it is not.
		int currentStep = olapQueryService.getCurrentStep(clientId);
		int stepCount = olapQueryService.getStepCount(clientId);
		return currentStep < stepCount;
	}

	/**
	 * 能否后退
	 * 
	 * @param clientId
	 * @return
	 */
	public boolean canGoBackward(String clientId) {
		int currentStep = olapQueryService.getCurrentStep(clientId);
		// Backward needs a step above 1, so step 1 is the oldest: step 2 can go back, step 1
		// cannot.
		return currentStep > 1;
	}

	/**
	 * 判断MDX是否合法
	 * 
	 * @param mdx
	 * @return
	 */
	public boolean parseMDX(String mdx) {
		return olapQueryService.parseMDX(mdx);
	}

	/**
	 * 解析MDX定义
	 * 
	 * @param mdxDefine
	 * @param clientId
	 * @return
	 */
	public String parseMDXDefine(String mdxDefine, String clientId) {
		return olapQueryService.parseMDXDefine(mdxDefine, clientId);
	}
	/**
	 * 保存设置
	 * 
	 * @param clientId
	 * @param viewSetting
	 */
	public void setViewSetting(String clientId, String viewSetting) {
		olapQueryService.setViewSetting(clientId, viewSetting);
	}

	/**
	 * 取得设置
	 * 
	 * @param clientId
	 * @return
	 */
	public String getViewSetting(String clientId) {
		return olapQueryService.getViewSetting(clientId);
	}
	
	/**
	 * 设置多维查询每页显示记录条数
	 * 
	 * @param clientId
	 * @param rows
	 */
	public void setPageRows(String clientId, int rows){
		olapQueryService.setPageRows(clientId, rows);
	}

	
	public String getOlapAutoRefresh(){
		// Each config getter reads one SysParams key and substitutes a fixed text default when the
		// key has no value; callers parse the text with Boolean.valueOf or Integer.valueOf.
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_AUTO_REFRESH);
		return value == null?"true":value;
	}
	
	public String getOlapParamDefault(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAPPARAMETER_DEFAULT);
		return value == null?"false":value;
	}
	
	public String getOlapPaging(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_PAGING);
		return value == null?"true":value;
	}
	
	public String getOlapPagingRows(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_PAGING_ROWS);
		return value == null?"1000":value;
	}
	
	public String getOlapColumnPaging(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_COLUMN_PAGING);
		return value == null?"false":value;
	}
	
	public String getOlapPagingColumns(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_PAGING_COLUMNS);
		return value == null?"100":value;
	}
	
	public String getOlapCompressRow(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_COMPRESS_ROW);
		return value == null?"false":value;
	}
	
	public String getOlapCompressColumn(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_COMPRESS_COLUMN);
		return value == null?"false":value;
	}
	
	public String getOlapShowParent(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_SHOW_PARENT);
		return value == null?"true":value;
	}
	
	/**
	 * Fixed values that are not read from configuration, unlike the getters around them.
	 */
	public String getShowGridButton(){
		// 是否显示网格图形按钮
		return "true";
	}
	
	public String getFrozenRowHeader(){
		return "false";
	}
	
	public String getFrozenColumnHeader(){
		return "false";
	}

	public void reloadGlobalNamedSet(String clientId) {
		olapQueryService.reloadGlobalNamedSet(clientId);
	}

	public void reloadGlobalCustomMember(String clientId) {
		olapQueryService.reloadGlobalCustomMember(clientId);
	}

	public void setFilterEnable(String clientId, String filterId, boolean enable) {
		olapQueryService.setFilterEnable(clientId, filterId, enable);
	}

	public void removeChart(String clientId, String chartId) {
		olapQueryService.removeChart(clientId, chartId);
	}

	/**
	 * Keyed by a chart client id rather than the query id, like the two map navigation methods
	 * that follow.
	 */
	public IMember getMemberByMapCode(String chartClientId, String code) {
		return olapQueryService.getMemberByMapCode(chartClientId, code);
	}

	public void changeToParentMap(String chartClientId) {
		olapQueryService.changeToParentMap(chartClientId);
	}

	public void changeToMap(String chartClientId, String code) {
		olapQueryService.changeToMap(chartClientId, code);
	}

	public boolean isOlapQueryDirty(String clientId) {
		return olapQueryService.isOlapQueryDirty(clientId);
	}

	public List<String> getErrorList(String clientId) {
		return olapQueryService.getErrorList(clientId);
	}

	public List<GridFilter> getGridFilter(String clientId) {
		return olapQueryService.getGridFilters(clientId);
	}

	public void addGridFilter(String clientId, String[] memberPath,
			GridFilter gridFilter) {
		olapQueryService.addGridFilter(clientId, memberPath, gridFilter);
	}

	public GridFilter getGridFilterByMemberPath(String clientId,
			String[] memberPath) {
		return olapQueryService.getGridFilterByMemberPath(clientId, memberPath);
	}

	public OlapQueryBean refreshDefine(String clientId){
		return returnDefine(clientId);
	}

	public OlapQueryBean refreshDefines(String clientId, String datasetClientId) {
		OlapQueryBean bean = returnDefine(clientId);
		// An empty datasetClientId skips the dataset lookup. Otherwise the setting is rebuilt with
		// getClientSetting and gets the dataset's MDX-query flag; a null id is not equal to the
		// empty string, so it also takes this path.
		if (!"".equals(datasetClientId)){
			OlapQueryClientSetting setting = getClientSetting(clientId);
			setting.setUseMDXQuery(olapQueryService.isUseMDXQuery(datasetClientId));
			bean.setSetting(setting);
		}
		return bean;
	}

	/**
	 * @param clientId
	 * @return
	 */
	public OlapQueryBean returnDefine(String clientId) {
		// Unlike openOlapReportInPage, parameters are not added to the panel again and no stored
		// report is loaded; only the open query's current definition is re-read for the client.
		OlapQueryBean bean = new OlapQueryBean();
		List<IParameter> params = olapQueryService.getOutputParamemters(clientId);
		bean.setParamLayout(olapQueryService.getParamLayout(clientId));
		bean.setParams(params);

		// 返回查询页面JSP
		bean.setHtml(loadQueryJsp(stateModule));
		bean.setSetting(getClientSetting(clientId));
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));
		bean.setOlapQueryDefine(olapQueryService.getCurrentQueryState(clientId));
		bean.setCanGoBackward(canGoBackward(clientId));
		bean.setCanGoForward(canGoForward(clientId));
		// 分页设置
		bean.setPaging(olapQueryService.isPaging(clientId));
		bean.setPageRows(olapQueryService.getPageRows(clientId));
		bean.setStartIndex(olapQueryService.getStartIndex(clientId));
		bean.setErrorList(olapQueryService.getErrorList(clientId));
		return bean;
	}
	
	public List<IParameter>  loadOlapQueryParameter(String reportId) {
		return olapQueryService.loadOlapQueryParameter(reportId);
	}
	
	public String getAxis0UsedHierarchize(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_AXIS0_USED_HIERARCHIZE);
		return value == null?"true":value;
	}

	public String getAxis1UsedHierarchize(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_AXIS1_USED_HIERARCHIZE);
		return value == null?"true":value;
	}
	
	public String getAxis0UsedDistinct(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_AXIS0_USED_DISTINCT);
		return value == null?"true":value;
	}
	
	public String getAxis1UsedDistinct(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_AXIS1_USED_DISTINCT );
		return value == null?"true":value;
	}
	
	public String getAlignCenter(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_ALIGN_CENTER);
		return value == null?"false":value;
	}
	
	public String getViewAutoRefresh(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_VIEW_AUTO_REFRESH);
		return value == null?"true":value;
	}
	
	public String getDiscoverAutoRefresh(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_DISCOVER_AUTO_REFRESH);
		return value == null?"false":value;
	}

	public List<MemberPropertySetting> getMemPropSettings(String clientId) {
		return olapQueryService.getMemPropSettings(clientId);
	}

	public void setMemPropSettings(String clientId,
			List<MemberPropertySetting> memPropSettings) {
		olapQueryService.setMemPropSettings(clientId, memPropSettings);
	}

	public void setGlobalCustomMemberAlias(String clientId,
			String customMemberId, String customMemberAlias) {
		olapQueryService.setGlobalCustomMemberAlias(clientId, customMemberId, customMemberAlias);
		
	}

	public List<List<String>> getGlobalCustomMembersAlias(String clientId) {
		// Flattens the alias map into id and alias pairs, for example a member with id m1 renamed
		// Sales becomes the list m1, Sales; pair order follows the map's iteration order.
		List<List<String>> list = new ArrayList<List<String>>();
		Map<CustomMember,String> map = olapQueryService.getModifiedGlobalCustomMemberAliasMap(clientId);
		for (Map.Entry<CustomMember, String> obj: map.entrySet())
		{
		    List<String> list2 = new ArrayList<String>();
		    list2.add(obj.getKey().getId());
		    list2.add(obj.getValue());
		    list.add(list2);
		}
		return list;
	}
	
	/**
	 * 获取高级设置
	 * @param clientId
	 * @return
	 */
	public String getClientConfig(String clientId){
		return olapQueryService.getClientConfig(clientId);
	}
	
	/**
	 * 保存高级设置
	 * @param clientId
	 * @param clientSetting
	 */
	public void setClientConfig(String clientId,String clientSetting){
		olapQueryService.setClientConfig(clientId, clientSetting);
	}

	public String getChartAlign(String clientId) {
		return olapQueryService.getChartAlign(clientId);
	}

	public void setChartAlign(String clientId, String chartAlign) {
		olapQueryService.setChartAlign(clientId, chartAlign);
	}
	
	public void addExtendFunction(String clientId, String functionInfo){
		olapQueryService.addExtendFunction(clientId, functionInfo);
	}
	
	public void removeExtendFunctionByHierarchy(String clientId, String hierarchyName){
		olapQueryService.removeExtendFunctionByHierarchy(clientId, hierarchyName);
	}

	public List<String> getAllExtendFunction(String clientId){
		return olapQueryService.getAllExtendFunction(clientId);
	}
	
	public void setExtendFunction(String clientId, List<String> functionInfoList) {
		olapQueryService.setExtendFunction(clientId, functionInfoList);
	}
	
	public boolean isAlignCenter(String clientId){
		return olapQueryService.isAlignCenter(clientId);
	}
	
	public void setAlignCenter(String clientId, boolean alignCenter){
		olapQueryService.setAlignCenter(clientId, alignCenter);
	}

	public int getViewAutoRefresh(String clientId) {
		return olapQueryService.getViewAutoRefresh(clientId);
	}

	public void setViewAutoRefresh(String clientId, int viewAutoRefresh) {
		olapQueryService.setViewAutoRefresh(clientId, viewAutoRefresh);
	}

	public int getDiscoverAutoRefresh(String clientId) {
		return olapQueryService.getDiscoverAutoRefresh(clientId);
	}

	public void setDiscoverAutoRefresh(String clientId, int discoverAutoRefresh) {
		olapQueryService.setDiscoverAutoRefresh(clientId, discoverAutoRefresh);
	}
	
	public String getWarningAlign(String clientId){
		return olapQueryService.getWarningAlign(clientId);
	}
	
	public void setWarningAlign(String clientId, String warningAlign){
		olapQueryService.setWarningAlign(clientId, warningAlign);
	}
	
	public String getConfigWarningAlign(){
		String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_WARNING_ALIGN);
		return value == null?"right":value;
	}
	
	public ExportStatus getExportStatus() {
		// Reads from the session of OlapQueryService's state module, not this class's field; null
		// when no export has stored a status.
		return (ExportStatus) OlapQueryService.getInstance().getStateModule().getSessionAttribute("ExportStatus");
	}
	
	public void interruptExport() {
		ExportStatus status = (ExportStatus) OlapQueryService.getInstance().getStateModule()
					.getSessionAttribute("ExportStatus");
		// Without a status there is nothing to interrupt; only the flag is set, so the running
		// export has to check it to stop.
		if(status != null){
			status.setInterrupted(true);
		}
	}
	
	public OlapTableBean addHiddenSetting(String clientId,HiddenSetting hiddenSetting){
		OlapQueryBO olapQuery = (OlapQueryBO)stateModule.getSessionAttribute(clientId);
		if(!StringUtil.isNullOrEmpty(olapQuery.getPageId())){
			stateModule.getRequest().setAttribute("pageId", olapQuery.getPageId());
		}
		// The hidden setting is stored before execution so the new result already reflects it.
		olapQueryService.addHiddenSetting(clientId, hiddenSetting);
		
		OlapTableBean bean = new OlapTableBean();
		IResult olapResult = olapQueryService.executeQuery(clientId);
		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));
		return bean;
	}

	public OlapTableBean clearHiddenSettings(String clientId) {
		// Unlike the row and column variants below, no pageId is copied from the session query
		// onto the request.
		olapQueryService.clearHiddenSettings(clientId);
		OlapTableBean bean = new OlapTableBean();
		IResult olapResult = olapQueryService.executeQuery(clientId);
		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));
		return bean;
	}
	
	public OlapTableBean clearRowHiddenSettings(String clientId) {
		OlapQueryBO olapQuery = (OlapQueryBO)stateModule.getSessionAttribute(clientId);
		if(!StringUtil.isNullOrEmpty(olapQuery.getPageId())){
			stateModule.getRequest().setAttribute("pageId", olapQuery.getPageId());
		}
		
		// Only row-hidden settings are cleared; the query is then run again and rendered with the
		// page id restored first.
		olapQueryService.clearRowHiddenSettings(clientId);
		OlapTableBean bean = new OlapTableBean();
		IResult olapResult = olapQueryService.executeQuery(clientId);
		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));
		return bean;
	}
	
	public OlapTableBean clearColumnHiddenSettings(String clientId) {
		OlapQueryBO olapQuery = (OlapQueryBO)stateModule.getSessionAttribute(clientId);
		if(!StringUtil.isNullOrEmpty(olapQuery.getPageId())){
			stateModule.getRequest().setAttribute("pageId", olapQuery.getPageId());
		}
		
		// Column counterpart of clearRowHiddenSettings with the same restore, execute and render
		// order.
		olapQueryService.clearColumnHiddenSettings(clientId);
		OlapTableBean bean = new OlapTableBean();
		IResult olapResult = olapQueryService.executeQuery(clientId);
		setRequestClientId(clientId);

		stateModule.getRequest().setAttribute("olapResult", olapResult);
		stateModule.getRequest().setAttribute("showParent",
				olapQueryService.isShowParent(clientId));
		bean.setHtml(loadTableJsp(stateModule));
		bean.setRowCount(olapResult.getRowCount());
		bean.setChartOptionsList(olapQueryService.getAllChartOptions(clientId));
		return bean;
	}

	public String getMemberCaption(String clientId, String memberUniqueName) {
		return olapQueryService.getMemberCaption(clientId,memberUniqueName);
	}
	
	
	public void updateGlobalCustomMember(String clientId, String id){
		olapQueryService.updateGlobalCustomMember(clientId, id);
	}
	
	public void updateGlobalNamedSet(String clientId, String id){
		olapQueryService.updateGlobalNamedSet(clientId, id);
	}
	
	public List<Member> getChildren(String clientId, String hierarchyId, String memberName, int from, int count){
		return olapQueryService.getChildren(clientId,hierarchyId,memberName,from,count);
	}
	
	public List<Member> getHierarchyRootMembers(String clientId, String hierarchyId, String levelName, int from, int count){
		return olapQueryService.getHierarchyRootMembers(clientId,hierarchyId,levelName,from,count);
	}
	
	public List<Member> getLevelMembers(String clientId, String hierarchyId, String levelName, int from, int count){
		 return olapQueryService.getLevelMembers(clientId, hierarchyId, levelName, from, count);
	}
	
	
	public void exchangeExpressions(String clientId){
		olapQueryService.exchangeExpressions(clientId);
	}
	
	/**
	 * 将指定表达式列表中的包含oldHierarchy的mdx表达式，替换上newHierarchy。例如expList[i]为[hier1].[child1]，oldHierachy为Hier1，则将表达式列表中的[hier1].[child1]替换为[Hier2].[child1]
	 * 
	 * @param clientId
	 * @param oldHierarchyName
	 * @param newHierarchyName
	 * @param expList
	 */
	public void replaceExpressions(String clientId, String oldHierarchyName, String newHierarchyName, String[] expList){
		olapQueryService.replaceExpressions(clientId, oldHierarchyName, newHierarchyName, expList);
	}
	
	public boolean isShowGridButton(String clientId){
		return olapQueryService.isShowGridButton(clientId);
	}
	
	public void setShowGridButton(String clientId, boolean flag){
		olapQueryService.setShowGridButton(clientId, flag);
	}

	/**
	 * 清空所有隐藏设置（行和列）
	 * @param clientId
	 */
	public void clearAllHiddenSettings(String clientId) {
		// Clears both kinds without running the query or rendering; callers that need fresh HTML
		// use one of the clear methods returning OlapTableBean.
		olapQueryService.clearAllHiddenSettings(clientId);
	}

	/**
	 * 坐标1是否启用层次化排序
	 * @param clientId
	 * @return
	 */
	public boolean isAxis0UsedHierarchize(String clientId){
		return olapQueryService.isAxis0UsedHierarchize(clientId);
	}

	/**
	 * 设置坐标1是否启用层次化排序
	 * @param clientId
	 * @param isAxis0UsedHierarchize
	 */
	public void setAxis0UsedHierarchize(String clientId,
			boolean isAxis0UsedHierarchize) {
		olapQueryService.setAxis0UsedHierarchize(clientId, isAxis0UsedHierarchize);	
	}

	/**
	 * 坐标2是否启用层次化排序
	 * @param clientId
	 * @return
	 */
	public boolean isAxis1UsedHierarchize(String clientId){
		return olapQueryService.isAxis1UsedHierarchize(clientId);
	}


	/**
	 * 设置坐标2是否启用层次化排序
	 * @param clientId
	 * @param isAxis1UsedHierarchize
	 */
	public void setAxis1UsedHierarchize(String clientId, boolean isAxis1UsedHierarchize) {
		olapQueryService.setAxis1UsedHierarchize(clientId, isAxis1UsedHierarchize);	
	}
	
	public TableDefine getTableDefine(){
		// Starts from a new TableDefine and overrides one style property for each system config
		// key found; a null config leaves that property at the TableDefine's own value.
		TableDefine tableDefine = new TableDefine();
		ISystemConfigService systemConfigService = OlapMetadataService
				.getInstance().getSystemConfigService();
		ISystemConfig config = systemConfigService
				.getSystemConfig("OLAP_REPORT_BACKGROUND");
		if (config != null && !("").equals(config)){
			tableDefine.setBackgroundColor(config.getValue());
		}
		config = systemConfigService
				.getSystemConfig("OLAP_HEADER_FONT");
		if (config != null && !("").equals(config)){
			tableDefine.setHeaderFontStyle(config.getValue());
		}
		config = systemConfigService
				.getSystemConfig("OLAP_GRIDDATA_BACKGROUND");
		if (config != null && !("").equals(config)) {
			tableDefine.setDataColor(config.getValue());
		}
		config = systemConfigService
				.getSystemConfig("OLAP_SPACINGLINE_BACKGROUND");
		if (config != null && !("").equals(config)){
			tableDefine.setDataSplitColor(config.getValue());
		}
		config = systemConfigService
				.getSystemConfig("OLAP_HEADER_BACKGROUND");
		if (config != null && !("").equals(config)){
			tableDefine.setHeaderBackgroundColor(config.getValue());
		}
		config = systemConfigService
				.getSystemConfig("OLAP_HEADER_FONT_COLOR");
		if (config != null && !("").equals(config)){
			tableDefine.setHeaderFontColor(config.getValue());
		}
		config = systemConfigService
				.getSystemConfig("OLAP_DATA_FONT_COLOR");
		if (config != null && !("").equals(config)){
			tableDefine.setGridDataColor(config.getValue());
		}
		config = systemConfigService
				.getSystemConfig("OLAP_HEADER_FONT_SIZE");
		if (config != null && !("").equals(config)){
			tableDefine.setHeaderFontSize(config.getValue());
		}
		
		config = systemConfigService
				.getSystemConfig("OLAP_DATA_FONT_SIZE");
		if (config != null && !("").equals(config)){
			tableDefine.setDataFontSize(config.getValue());
		}
		config = systemConfigService
				.getSystemConfig("OLAP_ROW_HEADER_BACKGROUND");
		if (config != null && !("").equals(config)){
			tableDefine.setRowHeaderBackgroundColor(config.getValue());
		}
		config = systemConfigService
				.getSystemConfig("OLAP_ROW_HEADER_FONT_COLOR");
		if (config != null && !("").equals(config)){
			tableDefine.setRowHeaderFontColor(config.getValue());
		}
		config = systemConfigService
				.getSystemConfig("OLAP_ROW_HEADER_FONT");
		if (config != null && !("").equals(config)){
			tableDefine.setRowHeaderFontStyle(config.getValue());
		}
		config = systemConfigService
				.getSystemConfig("OLAP_ROW_HEADER_FONT_SIZE");
		if (config != null && !("").equals(config)){
			tableDefine.setRowHeaderFontSize(config.getValue());
		}
		return tableDefine;
	}
	
	public Object[] createChart(String clientId, String chartType, String chartDefine, String externalDefine){
		return olapQueryService.createChart(clientId, chartType, chartDefine, externalDefine);
	}
	
	public String updateChart(String clientId,String chartId, String chartType, String chartDefine, String externalDefine){
		return olapQueryService.updateChart(clientId,chartId, chartType, chartDefine, externalDefine);
	}
	
	
	public String getOpenModeFromQuery(String reportId){
		OlapQuery query = OlapDAOFactory.getOlapQueryDAO().load(reportId);
		// The OpenMode attribute is read from the root element of the stored XML definition; a
		// missing or empty attribute yields an empty string.
		Document doc = XmlUtility.parse(query.getDefine());
		Element rootNode = doc.getDocumentElement();
		String rtn = rootNode.getAttribute("OpenMode");
		if(StringUtil.isNullOrEmpty(rtn)){
			rtn = "";
		}
		return rtn;
	}
	
	public String getOpenModeFromDataset(String datasetId){
		OlapDataset dataset = OlapDAOFactory.getOlapDatasetDAO().load(datasetId);
		String configs = dataset.getConfigs();
		// The dataset's configs JSON must hold olapQueryId, since getString throws when the key is
		// missing, unlike the optString used in openOlapDataset.
		String olapQueryId = JSONObject.fromString(configs).getString("olapQueryId");
		OlapQuery query = OlapDAOFactory.getOlapQueryDAO().load(olapQueryId);
		Document doc = XmlUtility.parse(query.getDefine());
		Element rootNode = doc.getDocumentElement();
		String rtn = rootNode.getAttribute("OpenMode");
		if(StringUtil.isNullOrEmpty(rtn)){
			rtn = "";
		}
		return rtn;
	}
	
	public List<NamedSet> getNamedSetsWithHierarchy(String clientId, String hierarchyId){
		
		// Keeps only the query's named sets whose hierarchy name equals the name of the hierarchy
		// loaded by id; null entries in the list are skipped.
		DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO().load(hierarchyId);
		List<NamedSet> localNamedSets = olapQueryService.getNamedSets(clientId);
		List<NamedSet> rtn = new ArrayList<NamedSet>();
		for(NamedSet nameSet:localNamedSets){
			if(nameSet != null && nameSet.getHierarchyName().equals(hierarchy.getName())){
				rtn.add(nameSet);
			}
		}
		return rtn;
	}
	
	public void applyDefaultFontSettingsToAllReports(){
		
		IOperationLogModule module = OperationLogModule.getInstance();
		// User and session come from FreeQueryModule's state module; this local variable hides the
		// field of the same name.
		IStateModule stateModule = FreeQueryModule.getInstance().getStateModule();
		IUser currentUser = stateModule.getCurrentUser();
		String userName = currentUser.getName();
		String userAlias = currentUser.getAlias();
		// The operation is logged once, before any report is changed.
		module.addOperationLog(userName, userAlias, StringUtil.getLanguageValue("Multidimensionalanalysisapplicationcolorconfiguration"), 
    			StringUtil.getLanguageValue("Multidimensionalanalysisapplicationcolorconfiguration"), stateModule.getSession().getId());
		
		// Walks every stored report; only a definition with exactly one CharDefine element gets
		// useSystemDefaultValue set to true and is saved back, and all others are left untouched.
		List<OlapQuery> queryList = OlapDAOFactory.getOlapQueryDAO().findAll();
		for(OlapQuery query:queryList){
			Document doc = XmlUtility.parse(query.getDefine());
			NodeList list = doc.getElementsByTagName("CharDefine");
			if(list.getLength()!=1){
				continue;
			}
			Element define = (Element)list.item(0);
			define.setAttribute("useSystemDefaultValue", "true");
			query.setDefine(XmlUtility.save(doc));
			OlapDAOFactory.getOlapQueryDAO().update(query);
		}
	}
	
	/**
	 * 创建OLAP数据集
	 * @param cubeId
	 * @return
	 */
	public OlapDatasetBean createDataset(String cubeId){
		OlapDatasetBean datasetBean = new OlapDatasetBean();
		// An ordinary query is created first, so the bean carries its own clientId; the dataset
		// gets a second id, and only the first element of the returned array is kept.
		OlapQueryBean bean = create(cubeId);
		String[] clientId = olapQueryService.createDataset(cubeId);
		datasetBean.setDatasetClientId(clientId[0]);
		datasetBean.setOlapQueryBean(bean);
		return datasetBean;
	}

	public OlapDatasetBean createDatasetByReport(String id) {
		OlapDatasetBean datasetBean = new OlapDatasetBean();
		// The report is opened first because the dataset is built from the cube id and open
		// clientId found in the returned bean.
		OlapQueryBean bean = openOlapReport(id);
		String[] clientId = olapQueryService.createDatasetByReport(bean.getCubeId(),bean.getClientId());
		datasetBean.setDatasetClientId(clientId[0]);
		datasetBean.setOlapQueryBean(bean);
		return datasetBean;
	}
	
	/**
	 * 打开多纬数据集
	 */
	public OlapDatasetBean openOlapDataset(String id){
		OlapDatasetBean datasetBean = new OlapDatasetBean();
		stateModule.getRequest().setAttribute("olapResult", null);
		
		//获取配置中的OlapQueryId
		OlapDataset olapDataset = OlapDAOFactory.getOlapDatasetDAO().load(id);
		String configs = olapDataset.getConfigs();
		JSONObject jsonObject = JSONObject.fromString(configs);
		// optString gives an empty string when olapQueryId is absent, and that string is passed on
		// to openOlapReport.
		String olapQueryId = jsonObject.optString("olapQueryId");
		
		OlapQueryBean bean = openOlapReport(olapQueryId);
		String datasetClientId = olapQueryService.openOlapDataset(id);
		datasetBean.setDatasetClientId(datasetClientId);
		//设置是否有服务器端取数模式的标识
		OlapQueryClientSetting setting = bean.getSetting();
		// Either branch yields false for an absent flag, because Boolean.valueOf of empty text is
		// false; only the text "true", in any letter case, turns it on.
		String useMDXQuery = jsonObject.optString("useMDXQuery");
		if(useMDXQuery == ""){
			setting.setUseMDXQuery(false);
		} else{
			setting.setUseMDXQuery(Boolean.valueOf(useMDXQuery));
		}
		bean.setSetting(setting);
		datasetBean.setOlapQueryBean(bean);
		return datasetBean;
	}

	public String saveOlapDataset(String clientDatasetId,
			String clientQueryId, String parentId, String name, String alias,
			String desc, String cubeId, List<OlapParameter> params) {
		OlapQuery olapQuery = new OlapQuery();
		// Two UUIDs are generated, one for the backing query and one for the dataset; only the
		// dataset id is returned, while the query id is also passed separately to the service.
		String queryId = UUIDGenerator.generate();
		olapQuery.setId(queryId);
		olapQuery.setAlias(alias);
		olapQuery.setDesc(desc);
		olapQuery.setName(name);
		olapQuery.setCubeId(cubeId);
		
		// 数据集实体
		OlapDataset olapDataset = new OlapDataset();
		String id = UUIDGenerator.generate();
		olapDataset.setId(id);
		olapDataset.setAlias(alias);
		olapDataset.setDesc(desc);
		olapDataset.setName(name);
		olapDataset.setCubeId(cubeId);
		olapQueryService.saveOlapDataset(clientDatasetId, clientQueryId, parentId, olapDataset, olapQuery, cubeId, params ,queryId);
		return id;
	}
	
	
	public String updateOlapDataset(String clientId,
			String datasetClientId, String cubeId, List<OlapParameter> params) {
		// Delegates the whole update; the returned string is whatever the service reports for the
		// dataset.
		return olapQueryService.updateOlapDataset(clientId, datasetClientId, cubeId, params);
	}
}
