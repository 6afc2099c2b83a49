package quararix.metadata;

import quararix.catalogtree.ICatalogElement;
import quararix.metadata.assist.RefResource;

/**
 * Tells what the resources of the types it accepts refer to.
 */
public interface IReference {

	boolean accept(String type);

	/**
	 * MetadataModule calls this only after accept has returned true for the element's type.
	 */
	RefResource getResource(ICatalogElement catalog);
}
