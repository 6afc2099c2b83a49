package quararix.catalogtree;

import java.util.List;

import quararix.repository.AbstractDAO;
import quararix.repository.IEditableResource;

/**
 * The resource tree every saved object hangs in, and the registries other modules fill to have
 * their resources loaded, deleted, exported, imported and copied along with the tree.
 */
public interface ICatalogTreeModule {

	/**
	 * The DAO that loads and deletes the objects behind nodes of the type.
	 */
	void registerDAO(String type, AbstractDAO<?, ?> dao);

	/**
	 * The two are registered as a pair. The importer's accept decides which elements of an export
	 * file it takes.
	 */
	void registerExporter(Importer importer, Exporter exporter);

	/**
	 * Registered under a name. Used to find the resources that an exported resource relies on.
	 */
	void registerGetRelyResource(String name, IGetRelyResource getRelyResource);

	/**
	 * Nodes of the type are leaves: getChildElements gives none for them.
	 */
	void registerNonChildElementType(String type);

	/**
	 * Nodes of the type are folders: exported and imported with their children.
	 */
	void registerFolderType(String type);

	void registerDuplicator(Duplicator duplicator);

	ICatalogElement createResourceNode(String parentId, IEditableResource resource, String type);

	ICatalogElement createResourceNode(String parentId, IEditableResource resource, String type, int order);

	/**
	 * Unlike createFolder, the caller supplies the id of the new node.
	 */
	ICatalogElement createCatalogElement(String parentId, String id, String name, String alias, String desc, int order,
			String type);

	/**
	 * A folder with a new id; type null makes a plain FOLDER.
	 */
	ICatalogElement createFolder(String parentId, String name, String alias, String desc, String type,
			boolean hiddenInBrowse);

	void updateCatalogElement(String id, String alias, String desc);

	/**
	 * Like updateCatalogElement, and also sets whether the node is hidden when browsing.
	 */
	void updateCatalogElementEx(String id, String alias, String desc, boolean hiddenInBrowse);

	void updateCatalogElementImage(String id, String image);

	void updateCatalogElementLastModifiedDate(String id);

	/**
	 * Null clears the status.
	 */
	void updateResourceTreeNodeStatus(String id, ResourceStatus status);

	/**
	 * Nodes point at their parent by parentId, so the node's subtree moves with it.
	 */
	void moveCatalogElement(String id, String parentId);

	/**
	 * Deletes the node with its subtree and, through the DAOs registered for their types, the
	 * objects behind them, with the charts saved for them.
	 */
	void deleteCatalogElement(String id);

	/**
	 * A node like srcElement's with the given id, name, alias and description under toElement;
	 * CATALOG_DUPLICATE_FOLDER (detail: the target path) when toElement already has a child of
	 * that name.
	 */
	ICatalogElement duplicateCatalogElement(ICatalogElement toElement, ICatalogElement srcElement, String id,
			String name, String alias, String desc);

	ICatalogElement getCatalogElementById(String id);

	ICatalogElement getParentCatalogElement(String id);

	/**
	 * The children the current user may read; none for non-child types.
	 */
	List<? extends ICatalogElement> getChildElements(String id);

	/**
	 * The children of the given type the current user may read.
	 */
	List<? extends ICatalogElement> getChildElementsWithPurviewType(String id, String type);

	/**
	 * All children, whatever the rights.
	 */
	List<? extends ICatalogElement> getAllChildren(String id);

	ICatalogElement getChildElementByType(String id, String type);

	/**
	 * Children of one parent are expected to have distinct names; duplicateCatalogElement refuses
	 * a second one.
	 */
	ICatalogElement getChildElementByName(String id, String name);

	/**
	 * The nodes from the top of the tree down to the node itself.
	 */
	List<? extends ICatalogElement> getCatalogElementPath(String id);

	/**
	 * The aliases from the top of the tree down to the node, joined by "/".
	 */
	String getCatalogElementFullPath(String id);

	/**
	 * Whether the current user holds the right on the node. assertAccessible throws where this
	 * gives false.
	 */
	boolean isAccessible(String id, PurviewType purviewType);

	/**
	 * CATALOG_NO_PURVIEW unless isAccessible.
	 */
	void assertAccessible(String id, PurviewType purviewType);

	/**
	 * The rights in force on the node: its own, or those it inherits.
	 */
	IResourcePermission getAssignedPermissions(String id);

	/**
	 * With inherited true, the node takes its parent's rights. Otherwise the items are its own
	 * rights.
	 */
	void setAssignedPermissions(String id, boolean inherited, List<PermissionItem> items);
}
