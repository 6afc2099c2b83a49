/*
 * Common level fields, filled in by subclasses. The display text is the caption, the only field
 * here with a setter.
 */
package quararix.olap.query;

public abstract class AbstractLevel extends AbstractRenderableText implements
		ILevel {
	protected int depth;
	protected String hierarchyName;
	protected IHierarchy hierarchy;
	protected String uniqueName;
	protected String caption;

	@Override
	public IHierarchy getHierarchy() {
		return hierarchy;
	}

	@Override
	public int getDepth() {
		return depth;
	}

	@Override
	public String getHierarchyName() {
		return hierarchyName;
	}

	@Override
	public String getUniqueName() {
		return uniqueName;
	}

	/**
	 * Returns null for subclasses that never set a caption, such as BlankLevel.
	 */
	@Override
	public String getText() {
		return caption;
	}

	@Override
	public void setCaption(String inCaption) {
		this.caption = inCaption;
	}

}
