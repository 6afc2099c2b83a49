/*
 * A hierarchy the grid renders: unique name, settable caption, and its dimension's caption.
 */
package quararix.olap.query;

public interface IHierarchy extends IRenderableText {

	String getHierarchyUniqueName();

	String getHierarchyCaption();

	void setHierarchyCaption(String hierarchyCaption);

	String getDimensionCaption();
}
