package quararix.olap.meta;

/**
 * A member property of a level, by name and caption.
 */
public class PropertyInfo {
	/**
	 * name identifies the property within its level; alias is the caption shown.
	 */
	private String name;

	private String alias;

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
}
