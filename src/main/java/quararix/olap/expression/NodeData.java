package quararix.olap.expression;

/**
 * One item of an expression as the client's expression editor shows it: its type (TEXT, BR, PARAM,
 * OLAP_PARAM, CUSTOMMEMBER, NAMEDSET, FUNCTION, FUNCTION_LB, FUNCTION_RB, USER_PROPERTY), the id of
 * what it refers to, its name and the label shown.
 */
public class NodeData {
	/**
	 * A plain string, so any value is stored as given; only the type names listed above are meant.
	 */
	private String type;
	private String id;
	private String name;
	/**
	 * The text shown in the editor, which may differ from name.
	 */
	private String label;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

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

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
