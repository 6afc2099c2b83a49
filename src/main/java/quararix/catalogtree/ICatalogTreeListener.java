package quararix.catalogtree;

/**
 * Told about changes of the resource tree.
 */
public interface ICatalogTreeListener {

	/**
	 * Given the node that was just added to the tree.
	 */
	void onCatalogElementCreated(ICatalogElement element);
}
