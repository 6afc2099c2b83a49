/*
 * Holds the state of one OLAP query view as a mutable bean: report and cube ids, parameters,
 * client setting, query definition, charts, paging and navigation flags, and errors. Every
 * accessor reads or writes one field directly with no checks, so nulls, negative counts and empty
 * lists pass through unchanged. List and object setters keep the reference they receive. A caller
 * that later changes a list it passed in therefore changes what the getter returns.
 */
package quararix.olap.client;

import java.util.List;

import quararix.chart.IChartBO;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.SubtotalInfo;
import quararix.param.IParameter;

public class OlapQueryBean {
	private String reportId;
	private String reportAlias;
	private String clientId;
	private String html;
    private String cubeId;
    private String parameterPanelId;
    /**
     * Null until setParams is called; the getter hands back the same list instance, not a copy.
     */
    private List<IParameter> params;
    private String paramLayout;
    private OlapQueryClientSetting setting;
    private boolean autoRefresh;
    private boolean olapParamDefault;
    private boolean olapPaging;
    private int olapPagingRows;
    private boolean olapCompressRow;
    private boolean olapCompressColumn;
    
    private boolean olapShowParent;
    
    private List<IChartBO> charts;
    private List<String> chartOptionsList;
    private String viewSetting;
    private OlapQueryDefine olapQueryDefine;
    /**
     * Both navigation flags are only stored here, never computed. The bean property names
     * canGoForward and canGoBackward come from the isCanGo accessor names.
     */
    private boolean canGoForward;
    private boolean canGoBackward;

    /**
     * startIndex, paging and pageRows are kept apart from olapPaging and olapPagingRows. No
     * accessor copies one group into the other, so each must be set on its own.
     */
    private int startIndex;
	/**
	 * The explicit false and 0 equal Java's defaults for these types, so a fresh bean and a zeroed
	 * one look the same.
	 */
	private boolean paging = false;
	private int pageRows = 0;
	
	/**
	 * Starts null rather than empty, so readers must handle null when no errors were ever set.
	 */
	private List<String> errorList;
	
	
    /**
     * Also starts null; nothing here builds or fills the list.
     */
    private List<SubtotalInfo> subtotalInfos;
    
    public List<String> getErrorList() {
		return errorList;
	}
	public void setErrorList(List<String> errorList) {
		this.errorList = errorList;
	}

	public boolean isCanGoForward() {
		return canGoForward;
	}
	public void setCanGoForward(boolean canGoForward) {
		this.canGoForward = canGoForward;
	}
	public boolean isCanGoBackward() {
		return canGoBackward;
	}
	public void setCanGoBackward(boolean canGoBackward) {
		this.canGoBackward = canGoBackward;
	}
	public String getViewSetting() {
		return viewSetting;
	}
	public void setViewSetting(String viewSetting) {
		this.viewSetting = viewSetting;
	}
	public String getParameterPanelId() {
		return parameterPanelId;
	}
	public void setParameterPanelId(String parameterPanelId) {
		this.parameterPanelId = parameterPanelId;
	}

	public String getHtml() {
		return html;
	}
	public void setHtml(String html) {
		this.html = html;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	
	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}
	
    public String getCubeId() {
        return cubeId;
    }
	public OlapQueryClientSetting getSetting() {
        return setting;
    }
    public void setSetting(OlapQueryClientSetting setting) {
        this.setting = setting;
    }
    public String getReportId() {
        return reportId;
    }
    public void setReportId(String reportId) {
        this.reportId = reportId;
    }
    public String getReportAlias() {
        return reportAlias;
    }
    public void setReportAlias(String reportAlias) {
        this.reportAlias = reportAlias;
    }

    public List<IParameter> getParams() {
        return params;
    }

    public void setParams(List<IParameter> params) {
        this.params = params;
    }

    public String getParamLayout() {
        return paramLayout;
    }

    public void setParamLayout(String paramLayout) {
        this.paramLayout = paramLayout;
    }
    public void setAutoRefresh(boolean autoRefresh) {
        this.autoRefresh = autoRefresh;
    }
    /**
     * Uses the get prefix rather than is. JavaBeans introspection accepts either for a primitive
     * boolean, so the property name stays autoRefresh.
     */
    public boolean getAutoRefresh() {
        return autoRefresh;
    }
	public boolean getOlapParamDefault() {
		return olapParamDefault;
	}
	public void setOlapParamDefault(boolean olapParamDefault) {
		this.olapParamDefault = olapParamDefault;
	}
	public boolean getOlapPaging() {
		return olapPaging;
	}
	public void setOlapPaging(boolean olapPaging) {
		this.olapPaging = olapPaging;
	}
	public int getOlapPagingRows() {
		return olapPagingRows;
	}
	public void setOlapPagingRows(int olapPagingRows) {
		this.olapPagingRows = olapPagingRows;
	}
	public boolean getOlapCompressRow() {
		return olapCompressRow;
	}
	public void setOlapCompressRow(boolean olapCompressRow) {
		this.olapCompressRow = olapCompressRow;
	}
	public boolean getOlapCompressColumn() {
		return olapCompressColumn;
	}
	public void setOlapCompressColumn(boolean olapCompressColumn) {
		this.olapCompressColumn = olapCompressColumn;
	}
	public boolean getOlapShowParent() {
		return olapShowParent;
	}
	public void setOlapShowParent(boolean olapShowParent) {
		this.olapShowParent = olapShowParent;
	}
	public OlapQueryDefine getOlapQueryDefine() {
		return olapQueryDefine;
	}
	public void setOlapQueryDefine(OlapQueryDefine olapQueryDefine) {
		this.olapQueryDefine = olapQueryDefine;
	}
	public int getStartIndex() {
		return startIndex;
	}
	/**
	 * Any int is stored, including negative values; no range check against pageRows or
	 * olapPagingRows.
	 */
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	public boolean isPaging() {
		return paging;
	}
	public void setPaging(boolean paging) {
		this.paging = paging;
	}
	public int getPageRows() {
		return pageRows;
	}
	public void setPageRows(int pageRows) {
		this.pageRows = pageRows;
	}
    public List<SubtotalInfo> getSubtotalInfos() {
        return subtotalInfos;
    }
    public void setSubtotalInfos(List<SubtotalInfo> subtotalInfos) {
        this.subtotalInfos = subtotalInfos;
    }
    public List<IChartBO> getCharts() {
        return charts;
    }
    /**
     * charts and chartOptionsList are independent lists, and nothing here keeps their sizes or
     * order aligned.
     */
    public void setCharts(List<IChartBO> charts) {
        this.charts = charts;
    }
    public List<String> getChartOptionsList() {
		return chartOptionsList;
	}
	public void setChartOptionsList(List<String> chartOptionsList) {
		this.chartOptionsList = chartOptionsList;
	}
    
}
