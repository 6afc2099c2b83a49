/*
 * Holds display and query options for one OLAP view on the client. These cover row and column
 * paging, head and tail text, compression, frozen headers, alignment, refresh values and per-axis
 * hierarchize and distinct switches. Every field has a starting value, so a new instance is usable
 * before any setter runs. Each accessor reads or writes one field with no validation, and
 * tableDefine starts null.
 */
package quararix.olap.client;

import quararix.olap.meta.TableDefine;

public class OlapQueryClientSetting {
	private boolean showParent = false;
	/**
	 * paging and columnPaging start at -1, while pageRows and pageColumns start at 0. A fresh
	 * object can therefore be told apart from one whose paging was set to 0.
	 */
	private int paging = -1;
	private int pageRows = 0;
	private int columnPaging = -1;
	private int pageColumns = 0;
	/**
	 * head, tail, formatHead, formatTail and openMode start non-null. Their getters return
	 * non-null values until a setter stores null.
	 */
	private String head = "";
	private String tail = "";
	private String formatHead = "";
	private String formatTail = "";
	private boolean compressRow = false;
	/**
	 * compressRowEx is a separate flag from compressRow; setting one leaves the other unchanged.
	 */
	private boolean compressRowEx = false;
	private boolean compressColumn = false;
	/**
	 * No initializer, so both start indexes begin at 0.
	 */
	private int startIndex;
	private int columnStartIndex;
	private boolean showGridButton = false;
	/**
	 * All four axis switches start true, so each must be turned off explicitly, and axis0 and
	 * axis1 are set independently.
	 */
	private boolean axis0UsedHierarchize = true;
	private boolean axis1UsedHierarchize = true;
	private boolean axis0UsedDistinct = true;
	private boolean axis1UsedDistinct = true;
	/**
	 * Only reference field without a default; it stays null until setTableDefine is called.
	 */
	private TableDefine tableDefine;
	private boolean alignCenter = false;
	/**
	 * viewAutoRefresh starts at 1 and discoverAutoRefresh at 0. Both are plain ints with no range
	 * check.
	 */
	private int viewAutoRefresh = 1;
    private int discoverAutoRefresh = 0;
    private boolean frozenRowHeader = false;
    private boolean frozenColumnHeader = false;
    /**
     * warningAlign and chartAlign start as "right" and "bottom", and the setters accept any
     * string.
     */
    private String warningAlign = "right";
    private String chartAlign = "bottom";
    private String openMode = "";
    /**
     * The field name is spelled differently from its accessors isAdaptWidth and setAdaptWidth.
     * Bean tools take the property name adaptWidth from the accessors, so renaming only the field
     * does not change it.
     */
    private boolean isAdpatWidth = false;
    private boolean useAggregate = false;
    private boolean useMDXQuery = false;

    public String getWarningAlign() {
        return warningAlign;
    }
    public void setWarningAlign(String warningAlign) {
        this.warningAlign = warningAlign;
    }
    public int getViewAutoRefresh() {
        return viewAutoRefresh;
    }
    public void setViewAutoRefresh(int viewAutoRefresh) {
        this.viewAutoRefresh = viewAutoRefresh;
    }
    public int getDiscoverAutoRefresh() {
        return discoverAutoRefresh;
    }
    public void setDiscoverAutoRefresh(int discoverAutoRefresh) {
        this.discoverAutoRefresh = discoverAutoRefresh;
    }
	public boolean isAlignCenter() {
		return alignCenter;
	}
	public void setAlignCenter(boolean alignCenter) {
		this.alignCenter = alignCenter;
	}
	public TableDefine getTableDefine() {
		return tableDefine;
	}
	public void setTableDefine(TableDefine tableDefine) {
		this.tableDefine = tableDefine;
	}
	public boolean isShowGridButton() {
		return showGridButton;
	}
	public void setShowGridButton(boolean showGridButton) {
		this.showGridButton = showGridButton;
	}
	public int getStartIndex() {
		return startIndex;
	}
	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}
	public boolean isShowParent() {
		return showParent;
	}
	public void setShowParent(boolean showParent) {
		this.showParent = showParent;
	}
	public int getPaging() {
		return paging;
	}
	/**
	 * Despite the parameter name isPaging, this stores an int, and any value is kept, including
	 * -1.
	 */
	public void setPaging(int isPaging) {
		this.paging = isPaging;
	}
	public int getPageRows() {
		return pageRows;
	}
	public void setPageRows(int pageRows) {
		this.pageRows = pageRows;
	}
	public int getColumnPaging() {
		return columnPaging;
	}
	public void setColumnPaging(int columnPaging) {
		this.columnPaging = columnPaging;
	}
	public int getPageColumns() {
		return pageColumns;
	}
	/**
	 * The parameter name columnPageRows does not match, but the value lands in pageColumns.
	 */
	public void setPageColumns(int columnPageRows) {
		this.pageColumns = columnPageRows;
	}
	public String getHead() {
		return head;
	}
	public void setHead(String head) {
		this.head = head;
	}
	public String getTail() {
		return tail;
	}
	public void setTail(String tail) {
		this.tail = tail;
	}
	public boolean isCompressRow() {
		return compressRow;
	}
	public void setCompressRow(boolean isCompressRow) {
		this.compressRow = isCompressRow;
	}
	public boolean isCompressRowEx() {
		return compressRowEx;
	}
	public void setCompressRowEx(boolean isCompressRowEx) {
		this.compressRowEx = isCompressRowEx;
	}
	public boolean isCompressColumn() {
		return compressColumn;
	}
	public void setCompressColumn(boolean isCompressColumn) {
		this.compressColumn = isCompressColumn;
	}
	public String getFormatHead() {
		return formatHead;
	}
	public void setFormatHead(String formatHead) {
		this.formatHead = formatHead;
	}
	public String getFormatTail() {
		return formatTail;
	}
	public void setFormatTail(String formatTail) {
		this.formatTail = formatTail;
	}
	public boolean isAxis0UsedHierarchize() {
		return axis0UsedHierarchize;
	}
	public void setAxis0UsedHierarchize(boolean axis0UsedHierarchize) {
		this.axis0UsedHierarchize = axis0UsedHierarchize;
	}
	public boolean isAxis1UsedHierarchize() {
		return axis1UsedHierarchize;
	}
	public void setAxis1UsedHierarchize(boolean axis1UsedHierarchize) {
		this.axis1UsedHierarchize = axis1UsedHierarchize;
	}
	public boolean isAxis0UsedDistinct() {
		return axis0UsedDistinct;
	}
	public void setAxis0UsedDistinct(boolean axis0UsedDistinct) {
		this.axis0UsedDistinct = axis0UsedDistinct;
	}
	public boolean isAxis1UsedDistinct() {
		return axis1UsedDistinct;
	}
	public void setAxis1UsedDistinct(boolean axis1UsedDistinct) {
		this.axis1UsedDistinct = axis1UsedDistinct;
	}
	public boolean isFrozenColumnHeader() {
		return frozenColumnHeader;
	}
	public void setFrozenColumnHeader(boolean frozenColumnHeader) {
		this.frozenColumnHeader = frozenColumnHeader;
	}
	public boolean isFrozenRowHeader() {
		return frozenRowHeader;
	}
	public void setFrozenRowHeader(boolean frozenRowHeader) {
		this.frozenRowHeader = frozenRowHeader;
	}
	public int getColumnStartIndex() {
		return columnStartIndex;
	}
	public void setColumnStartIndex(int columnStartIndex) {
		this.columnStartIndex = columnStartIndex;
	}
	public String getChartAlign() {
		return chartAlign;
	}
	public void setChartAlign(String chartAlign) {
		this.chartAlign = chartAlign;
	}
	public String getOpenMode() {
		return openMode;
	}
	public void setOpenMode(String openMode) {
		this.openMode = openMode;
	}
	public boolean isAdaptWidth() {
		return isAdpatWidth;
	}
	/**
	 * The parameter name differs from the field name, so the assignment needs no this qualifier.
	 */
	public void setAdaptWidth(boolean adpatWidth) {
		isAdpatWidth = adpatWidth;
	}
    public boolean isUseAggregate() {
        return useAggregate;
    }
    public void setUseAggregate(boolean useAggregate) {
        this.useAggregate = useAggregate;
    }
    public boolean isUseMDXQuery() {
        return useMDXQuery;
    }
    public void setUseMDXQuery(boolean useMDXQuery) {
        this.useMDXQuery = useMDXQuery;
    }
}
