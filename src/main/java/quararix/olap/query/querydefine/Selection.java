package quararix.olap.query.querydefine;

import quararix.util.StringUtil;

/**
 * One selected item of a hierarchy: its MDX, the caption shown for it and what kind of item it is.
 * Two selections are equal when all three are.
 */
public class Selection {
	private String mdx;
	private String caption;
	private SelectionType selectionType;

	public String getMdx() {
		return mdx;
	}

	public void setMdx(String mdx) {
		this.mdx = mdx;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public SelectionType getSelectionType() {
		return selectionType;
	}

	public void setSelectionType(SelectionType selectionType) {
		this.selectionType = selectionType;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Selection)) {
			return false;
		}
		Selection s = (Selection) obj;
		// Enum constants are singletons, so == is enough for the type.
		return StringUtil.equals(mdx, s.mdx) && StringUtil.equals(caption, s.caption) && selectionType == s.selectionType;
	}

	@Override
	public int hashCode() {
		// Hashes the MDX only. Selections with the same MDX but another caption or type are
		// unequal yet share a hash.
		return mdx == null ? 0 : mdx.hashCode();
	}

	@Override
	public String toString() {
		// Reads as type, MDX and caption, for example XMLA_Member:[Product].[Bikes](Bikes).
		return selectionType + ":" + mdx + "(" + caption + ")";
	}
}
