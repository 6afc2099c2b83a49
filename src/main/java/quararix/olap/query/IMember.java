/*
 * A member the grid renders, with a settable caption, unique name and parent name, plus its level,
 * parent, child count and calculated flag.
 */
package quararix.olap.query;

public interface IMember extends IRenderableText {

	String getCaption();

	void setCaption(String caption);

	String getUniqueName();

	void setUniqueName(String uniqueName);

	ILevel getLevel();

	IMember getParent();

	boolean isHasParent();

	String getParentUniqueName();

	void setParentUniqueName(String parentUniqueName);

	long getChildrenCardinality();

	boolean isCalculated();
}
