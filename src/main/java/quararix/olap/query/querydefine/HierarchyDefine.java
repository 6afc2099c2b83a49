package quararix.olap.query.querydefine;

import java.util.List;

import quararix.util.StringUtil;

/**
 * A hierarchy on an axis or on the dice: its unique name, caption, dimension, levels and what is
 * selected on it. Equal when name, captions, dimension and selections are; the levels are not
 * saved and so take no part.
 */
public class HierarchyDefine {
	private String name;
	private String caption;
	private String dimensionName;
	private String dimensionCaption;
	private List<LevelDefine> levels;
	private List<Selection> selections;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getDimensionName() {
		return dimensionName;
	}

	public void setDimensionName(String dimensionName) {
		this.dimensionName = dimensionName;
	}

	public String getDimensionCaption() {
		return dimensionCaption;
	}

	public void setDimensionCaption(String dimensionCaption) {
		this.dimensionCaption = dimensionCaption;
	}

	public List<LevelDefine> getLevels() {
		return levels;
	}

	public void setLevelDefine(List<LevelDefine> levels) {
		this.levels = levels;
	}

	public List<Selection> getSelections() {
		return selections;
	}

	public void setSelections(List<Selection> selections) {
		this.selections = selections;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof HierarchyDefine)) {
			return false;
		}
		HierarchyDefine h = (HierarchyDefine) obj;
		// levels take no part. Selections are compared with List.equals, so the same items in
		// another order make the defines unequal.
		return StringUtil.equals(name, h.name) && StringUtil.equals(caption, h.caption)
				&& StringUtil.equals(dimensionName, h.dimensionName)
				&& StringUtil.equals(dimensionCaption, h.dimensionCaption)
				&& (selections == null ? h.selections == null : selections.equals(h.selections));
	}

	@Override
	public int hashCode() {
		// Hashes the name only, which stays consistent with equals because equal defines have
		// equal names. Defines with the same name but different selections share a hash. Changing
		// the name of a define already held in a hash set or map breaks its lookup.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString() {
		// Name followed directly by the selection list, for logs only.
		return name + selections;
	}
}
