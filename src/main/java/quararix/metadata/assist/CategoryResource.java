package quararix.metadata.assist;

/**
 * A resource that is no catalog node (a member, a level, a function…) that a resource refers to.
 */
public class CategoryResource {
	/**
	 * All fields start null and are set one at a time. This class requires none of them.
	 */
	private String id;
	private String name;
	private String alias;
	private String type;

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

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
