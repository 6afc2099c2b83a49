/*
 * Gives one shared DAO for resource tree rows and runs the named queries declared on
 * ResourceTreeNode, passing parent id, then type or name, in the order the queries' positional
 * parameters expect.
 */
package quararix.catalogtree;

import java.util.List;

import quararix.repository.AbstractDAO;

/**
 * DAO of the resource tree t_restree.
 */
public class ResourceTreeNodeDAO extends AbstractDAO<ResourceTreeNode, String> {
	private static ResourceTreeNodeDAO instance;

	private ResourceTreeNodeDAO() {
		super(CatalogTreeModule.getInstance().getDaoModule());
	}

	/**
	 * Built lazily on the first call; synchronized so that threads racing on that first call still
	 * share one instance. Building it needs CatalogTreeModule.getInstance() to already provide its
	 * DAO module.
	 */
	public static synchronized ResourceTreeNodeDAO getInstance() {
		if (instance == null) {
			instance = new ResourceTreeNodeDAO();
		}
		return instance;
	}

	public List<ResourceTreeNode> getChildren(String parentId) {
		return findByNamedQuery("ResourceTreeNode.getChildren", parentId);
	}

	public List<ResourceTreeNode> getChildrenByType(String parentId, String type) {
		return findByNamedQuery("ResourceTreeNode.getChildrenByType", parentId, type);
	}

	public ResourceTreeNode getChildByName(String parentId, String name) {
		return findByNamedQueryUnique("ResourceTreeNode.getChildByName", parentId, name);
	}
}
