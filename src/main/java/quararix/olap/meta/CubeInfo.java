package quararix.olap.meta;

/**
 * A cube the XMLA server offers, by name and caption.
 */
public class CubeInfo {
	private String name;

	/**
	 * The caption the server gives the cube, while name is its identifier.
	 */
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
