package quararix.olap.query;

/**
 * Something the OLAP grid shows in one of its cells: a member, a data cell, a hierarchy or a level.
 */
public interface IRenderableText {

	String getText();

	boolean isClickable();

	/**
	 * An empty string means no group, as AbstractRenderableText returns.
	 */
	String getGroupName();
}
