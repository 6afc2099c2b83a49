package quararix.olap.meta;

/**
 * A level of a hierarchy: unique name, caption and description.
 */
public class LevelInfo {
	/**
	 * Name is the unique name used to identify the level; alias is only the caption shown for it.
	 */
	private String name;

	private String alias;

	private String desc;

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
}
