/*
 * Base for dimension members: it holds the level, caption, unique name, parent data and child
 * count, and uses the caption as the display text.
 */
package quararix.olap.query;

public abstract class AbstractMember extends AbstractRenderableText implements
		IMember {
	protected ILevel level;
	protected String caption;
	protected String uniqueName;
	protected boolean hasParent;
	protected String parentUniqueName;
	protected long childrenCardinality;

	public String getCaption() {
		return caption;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public ILevel getLevel() {
		return level;
	}

	/**
	 * hasParent and parentUniqueName are stored independently; setting a parent unique name does
	 * not change this flag.
	 */
	@Override
	public boolean isHasParent() {
		return hasParent;
	}

	@Override
	public String getText() {
		return getCaption();
	}

	/**
	 * The number of child members as set by the subclass; BlankMember uses 0.
	 */
	@Override
	public long getChildrenCardinality() {
		return childrenCardinality;
	}

	@Override
	public void setCaption(String caption) {
		this.caption = caption;
	}

	@Override
	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	/**
	 * False for every member that does not override this method, including BlankMember.
	 */
	@Override
	public boolean isCalculated() {
		return false;
	}

	@Override
	public String getParentUniqueName() {
		return parentUniqueName;
	}

	@Override
	public void setParentUniqueName(String parentUniqueName) {
		this.parentUniqueName = parentUniqueName;
	}
}
