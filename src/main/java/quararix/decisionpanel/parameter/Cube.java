package quararix.decisionpanel.parameter;

/**
 * The cube an OLAP page parameter takes its members from, as the decision panel keeps it.
 */
public class Cube {
	/**
	 * A plain holder filled through setters; every field stays null until set.
	 */
	private String id;
	private String name;
	private String alias;
	private String desc;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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
