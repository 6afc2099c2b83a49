/*
 * Common fields for hierarchies, set by subclasses. The display text is the hierarchy caption,
 * which is the only field that can be changed through this class.
 */
package quararix.olap.query;

public abstract class AbstractHierarchy extends AbstractRenderableText
		implements IHierarchy {
	protected String hierarchyCaption;
	protected String dimensionCaption;
	protected String hierarchyUniqueName;

	@Override
	public String getDimensionCaption() {
		return dimensionCaption;
	}

	@Override
	public String getHierarchyCaption() {
		return hierarchyCaption;
	}

	@Override
	public String getHierarchyUniqueName() {
		return hierarchyUniqueName;
	}

	@Override
	public String getText() {
		return getHierarchyCaption();
	}

	@Override
	public void setHierarchyCaption(String hierarchyCaption) {
		this.hierarchyCaption = hierarchyCaption;
	}
	
	

}
