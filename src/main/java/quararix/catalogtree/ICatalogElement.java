package quararix.catalogtree;

/**
 * A node of the resource tree.
 */
public interface ICatalogElement {

	String getId();

	String getName();

	String getAlias();

	String getDesc();

	String getType();

	/**
	 * True for nodes hidden when browsing; createFolder and updateCatalogElementEx set it.
	 */
	boolean isHiddenInBrowse();
}
