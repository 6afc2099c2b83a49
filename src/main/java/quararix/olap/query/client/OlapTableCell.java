/*
 * Holds one cell of an OLAP grid: the object it shows, its slot within a table part, its spans,
 * the part's position in the grid, and display flags. The bofclass string decides how data is
 * read: MEMBER cells treat it as an IMember, DATA cells as an ICell, and those accessors return
 * null for any other kind. The text, HTML, clickability and group accessors cast data to
 * IRenderableText whenever it is non-null, so the object must support that interface.
 * OlapTableIterator fills in the grid position and row flags as it walks the grid.
 */
package quararix.olap.query.client;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import quararix.olap.query.ICell;
import quararix.olap.query.IMember;
import quararix.olap.query.IRenderableText;
import quararix.olap.query.IResult;

public class OlapTableCell implements Cloneable {

	/**
	 * Values for bofclass; the shown accessors test only MEMBER and DATA.
	 */
	public static final String MEMBER = "MEMBER";
	public static final String DATA = "DATA";
	public static final String HIERARCHY = "HIERARCHY";
	public static final String LEVEL = "LEVEL";
	private IResult result;
	/**
	 * Set by OlapTableIterator on the first cell it returns in each display row.
	 */
	private boolean rowHeader;
	private boolean rowEnd;
	private boolean lastRowCell;
	private boolean isColumnHeaderLastRow;
	private boolean isLastMemberCell;
	/**
	 * Spans start at 1, covering just the cell's own slot; each incColSpan() adds one, so three
	 * calls give 4, and the delta forms add any amount.
	 */
	private int colSpan = 1;
	private int rowSpan = 1;
	/**
	 * Row and column within the table part; OlapTableIterator returns the cell only from the slot
	 * matching these, so a cell stored in several slots is returned once.
	 */
	private int colIndex;
	private int rowIndex;
	private int hierIndex;
	private int indent;
	private String bofclass;
	private String hierName;
	private Object data;
	private boolean canCollapse;
	private boolean inCol;
	/** form排序 */
	private int sortMode;
	private boolean hasFilter;
	/**
	 * Returned directly by getPropsMap and filled by callers; any entry switches
	 * getHtmlTextContent to the two-column layout.
	 */
	private Map<String, String> propsMap = new HashMap<String, String>();
	private String gridFilterInfo;

	public String getGridFilterInfo() {
		return gridFilterInfo;
	}
	public void setGridFilterInfo(String gridFilterInfo) {
		this.gridFilterInfo = gridFilterInfo;
	}
	public Map<String, String> getPropsMap() {
		return propsMap;
	}

	public boolean isCanCollapse() {
		return canCollapse;
	}

	public void setCanCollapse(boolean canCollapse) {
		this.canCollapse = canCollapse;
	}

	public OlapTableCell(IResult result, Object data, int rowIndex, int colIndex) {
		this.result = result;
		this.data = data;
		this.rowIndex = rowIndex;
		this.colIndex = colIndex;
	}

	public boolean isRowHeader() {
		return rowHeader;
	}

	public void setRowHeader(boolean rowHeader) {
		this.rowHeader = rowHeader;
	}

	public int getColSpan() {
		return colSpan;
	}

	public void setColSpan(int colSpan) {
		this.colSpan = colSpan;
	}

	public void incColSpan() {
		this.colSpan++;
	}
	public void incColSpan(int delta) {
		this.colSpan+=delta;
	}

	public void incRowSpan() {
		this.rowSpan++;
	}
	
	public void incRowSpan(int delta){
		this.rowSpan+=delta;
	}

	public int getRowSpan() {
		return rowSpan;
	}

	public void setRowSpan(int rowSpan) {
		this.rowSpan = rowSpan;
	}

	public int getColIndex() {
		return colIndex;
	}

	public void setColIndex(int colIndex) {
		this.colIndex = colIndex;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public void setRowIndex(int rowIndex) {
		this.rowIndex = rowIndex;
	}

	/**
	 * Column and row of the table part holding this cell; set by OlapTableIterator when it returns
	 * the cell.
	 */
	private int tableXIndex;
	private int tableYIndex;

	public int getTableXIndex() {
		return tableXIndex;
	}

	public void setTableXIndex(int tableXIndex) {
		this.tableXIndex = tableXIndex;
	}

	public int getTableYIndex() {
		return tableYIndex;
	}

	public void setTableYIndex(int tableYIndex) {
		this.tableYIndex = tableYIndex;
	}

	@Override
	public String toString() {
		// E.g. "Sales[2,0,1,3]" for row 2, column 0, row span 1, column span 3; null data prints
		// as "null".
		return (data == null ? null : data.toString()) + "[" + rowIndex + "," + colIndex + "," + rowSpan + "," + colSpan + "]";
	}

	public int getHierIndex() {
		return hierIndex;
	}

	public void setHierIndex(int hierIndex) {
		this.hierIndex = hierIndex;
	}

	public int getIndent() {
		return indent;
	}

	public void setIndent(int indent) {
		this.indent = indent;
	}

	public String getBofclass() {
		return bofclass;
	}

	public void setBofclass(String bofclass) {
		this.bofclass = bofclass;
	}

	/**
	 * Any kind other than MEMBER, including a null bofclass, gives null; for MEMBER the cast
	 * throws ClassCastException if data is not an IMember.
	 */
	public String getUniqueName() {
		if (bofclass != null && bofclass.equals(MEMBER)) {
			return ((IMember) data).getUniqueName();
		}
		return null;
	}

	public String getCaption() {
		if (bofclass != null && bofclass.equals(MEMBER)) {
			return ((IMember) data).getCaption();
		}
		return null;
	}

	public Object getValue() {
		if (bofclass != null && bofclass.equals(DATA)) {
			return ((ICell) data).getValue();
		}
		return null;
	}

	public Object getData() {
		return data;
	}

	public String getTextContent() {
		if (data == null) {
			return "";
		}
		return ((IRenderableText) data).getText();
	}
	
	/**
	 * Without properties this equals getTextContent; otherwise it wraps the text in a borderless
	 * two-column table, the left cell holding the bold text tagged with kind, clickability and
	 * isSubCell attributes, the right cell the property list. Entries follow HashMap iteration
	 * order, which is not fixed.
	 */
	public String getHtmlTextContent() {
		if (data == null) {
			return "";
		}
		int propsCounts = getPropsMap().keySet().size();
		if (propsCounts == 0) {
			return ((IRenderableText) data).getText();
		}
		
		StringBuffer subTd = new StringBuffer();
		int i = 0;
		for (Iterator<String> it = getPropsMap().keySet().iterator(); it.hasNext(); ) {
			// i++ != 0 puts <br> before every entry but the first, so {a=1, b=2} yields a:1<br>b:2
			// (in either order).
			if (i++ != 0) {
				subTd.append("<br>");
			}
			String propName = it.next();
			subTd.append(propName);
			subTd.append(":");
			subTd.append(getPropsMap().get(propName));			
		}
		
		StringBuffer sb = new StringBuffer();
		sb.append("<table width=\"100%\" border=\"0\"");
		sb.append(" cellspacing=\"0\" cellpadding=\"0\"");
		sb.append(">");
		sb.append("<tr><td align=\"left\" ");
		if (isClickable()) {
			sb.append("class=\"olap-grid-clickable\" ");
		}
		sb.append("bofclass=\""+getBofclass()+"\" ");
		sb.append("isClickable=\""+isClickable()+"\" ");
		sb.append("isSubCell=\"true\" ");
		sb.append("style=\"width:50%;border: 0px #ffffff solid;font-weight:bold;\">");
		sb.append(((IRenderableText) data).getText());
		sb.append("</td><td align=\"left\" style=\"width:50%;border: 0px #ffffff solid;font-size:9pt;\">");
		sb.append(subTd.toString());
		sb.append("</td></tr>");
		sb.append("</table>");
		
		return sb.toString();
	}

	public boolean isColumnHeaderLastRow() {
		return isColumnHeaderLastRow;
	}

	public void setColumnHeaderLastRow(boolean isColumnHeaderLastRow) {
		this.isColumnHeaderLastRow = isColumnHeaderLastRow;
	}

	public String getHierName() {
		return hierName;
	}

	public void setHierName(String hierName) {
		this.hierName = hierName;
	}

	public boolean isClickable() {
		if (data == null) {
			return false;
		}
		IRenderableText renderable = (IRenderableText)data;
		return renderable.isClickable();
	}
	
	public String getGroupName() {
		if (data == null) {
			return "";
		}
		IRenderableText renderable = (IRenderableText) data;
		return renderable.getGroupName();
	}

	/**
	 * Defaults to true, but isHasMenu reports it only for MEMBER cells and gives false for every
	 * other kind.
	 */
	boolean hasMenu = true;

	public boolean isHasMenu() {
		if (bofclass != null && bofclass.equals(MEMBER)) {
			return hasMenu;
		}
		return false;
	}

	public void setHasMenu(boolean hasMenu) {
		this.hasMenu = hasMenu;
	}

	/**
	 * Shares the same result and data object and copies the kind, spans, hierarchy data, indent
	 * and the header, column-header-last-row, last-member and in-column flags; all other fields
	 * start at their defaults in the copy.
	 */
	public Object clone() {
		OlapTableCell cloneObj = new OlapTableCell(result, getData(),
				getRowIndex(), getColIndex());

		cloneObj.setBofclass(getBofclass());
		cloneObj.setCanCollapse(isCanCollapse());
		cloneObj.setColSpan(getColSpan());
		cloneObj.setHierIndex(getHierIndex());
		cloneObj.setHierName(getHierName());
		cloneObj.setIndent(getIndent());
		cloneObj.setColumnHeaderLastRow(isColumnHeaderLastRow());
		cloneObj.setRowHeader(isRowHeader());
		cloneObj.setRowSpan(getRowSpan());
		cloneObj.setLastMemberCell(isLastMemberCell());
		cloneObj.setInCol(isInCol());
		return cloneObj;
	}

	public boolean isInCol() {
		return inCol;
	}

	public void setInCol(boolean inCol) {
		this.inCol = inCol;
	}
	
	/**
	 * 获取当前Cell所在Axis在同一维度的层级中是否为末级成员
	 */
	public boolean isLastMemberCell(){
		return isLastMemberCell;
	}
	/**
	 * 设置当前Cell所在Axis在同一维度的层级中是否为末级成员
	 */
	public void setLastMemberCell(boolean isLastMemberCell){
		this.isLastMemberCell = isLastMemberCell;
	}
	/**
	 * form中排序类型
	 */
	public int getSortMode() {
		return sortMode;
	}

	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}

	public boolean isHasFilter() {
		return hasFilter;
	}

	public void setHasFilter(boolean hasFilter) {
		this.hasFilter = hasFilter;
	}
	//是否为该行的最后一个cell
	public boolean isRowEnd() {
		return rowEnd;
	}

	/**
	 * OlapTableIterator.next sets this when the following cell is a row header or no cell follows.
	 */
	public void setRowEnd(boolean rowEnd) {
		this.rowEnd = rowEnd;
	}

	/**
	 * Set by OlapTableIterator for cells in the bottom row of parts whose rowIndex plus rowSpan
	 * reaches the part's row count, e.g. row 3 with span 2 in a five-row part.
	 */
	public boolean isLastRowCell() {
		return lastRowCell;
	}

	public void setLastRowCell(boolean lastRowCell) {
		this.lastRowCell = lastRowCell;
	}
}
