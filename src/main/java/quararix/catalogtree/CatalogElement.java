/*
 * Presents a ResourceTreeNode to other modules, each getter reading straight through to the
 * wrapped node; the hidden flag counts as true only when the node holds Boolean.TRUE, so null
 * reads as shown.
 */
package quararix.catalogtree;

import java.util.Date;

/**
 * A resource tree node as the modules see it.
 */
public class CatalogElement implements ICatalogElement {
	private final ResourceTreeNode node;

	public CatalogElement(ResourceTreeNode node) {
		this.node = node;
	}

	public String getId() {
		return node.getId();
	}

	public String getName() {
		return node.getName();
	}

	public String getAlias() {
		return node.getAlias();
	}

	public String getDesc() {
		return node.getDesc();
	}

	public String getType() {
		return node.getType();
	}

	public boolean isHiddenInBrowse() {
		return Boolean.TRUE.equals(node.getHidden());
	}

	public Date getLastModifiedDate() {
		return node.getLastModified();
	}

	public ResourceTreeNode getNode() {
		return node;
	}
}
