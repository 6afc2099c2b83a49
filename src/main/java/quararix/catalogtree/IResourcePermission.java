package quararix.catalogtree;

import java.util.List;

/**
 * The rights in force on a resource.
 */
public interface IResourcePermission {

	/**
	 * True when the resource takes its rights from its parent.
	 */
	boolean isInherited();

	/**
	 * The node's own items, or the inherited ones when isInherited is true.
	 */
	List<PermissionItem> getPermissionItems();
}
