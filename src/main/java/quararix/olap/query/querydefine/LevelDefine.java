package quararix.olap.query.querydefine;

/**
 * A level of a hierarchy placed on an axis: its unique name and caption.
 */
public class LevelDefine {
	/**
	 * There is no equals, so two level defines with the same name and caption are still different
	 * in collections.
	 */
	private String name;
	private String caption;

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
}
