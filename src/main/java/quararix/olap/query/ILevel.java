/*
 * A level the grid renders: its hierarchy, unique name, depth, settable caption.
 */
package quararix.olap.query;

public interface ILevel extends IRenderableText {

	IHierarchy getHierarchy();

	String getHierarchyName();

	String getUniqueName();

	int getDepth();

	void setCaption(String caption);
}
