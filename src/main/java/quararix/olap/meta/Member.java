package quararix.olap.meta;

/**
 * A member of a hierarchy as the client sees it: unique name, caption, description and the number of its children.
 */
public class Member {
	private String name;

	private String alias;

	private String desc;

	/**
	 * This is an int, so a Member whose count was never set reads 0, the same as a member with no
	 * children.
	 */
	private int childCount;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public int getChildCount() {
		return childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}
}
