package quararix.catalogtree;

/**
 * Imports the resources of the types it accepts from an export file; registered with the catalog
 * tree module together with its Exporter.
 */
public abstract class Importer {
	/**
	 * Subclasses use it to create and look up the nodes they import under.
	 */
	protected ICatalogTreeModule catalogTreeModule;

	protected Importer(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	/**
	 * Whether importResource should be given this item.
	 */
	public abstract boolean accept(ImportResourceItem item);

	/**
	 * Creates or updates the resource of the item under parent.
	 */
	public abstract void importResource(ImportResourceItem item, ICatalogElement parent);

	/**
	 * Imports resources of a type from something other than an export file.
	 */
	public abstract void importByType(String type, Object[] params);
}
