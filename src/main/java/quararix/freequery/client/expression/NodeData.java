package quararix.freequery.client.expression;

/**
 * One node of a parsed expression as the client shows it: its type (TEXT, FUNCTION, PARAM, ...),
 * the id of the resource it refers to and its name.
 */
public class NodeData {
	private final String type;
	private final String id;
	private final String name;

	public NodeData(String type, String id, String name) {
		this.type = type;
		this.id = id;
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
