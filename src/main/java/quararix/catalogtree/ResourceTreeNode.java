/*
 * Maps each row of the resource tree table to a JavaBean whose getters carry the column mappings,
 * so Hibernate reads and writes the fields through these accessors. A node refers to its parent
 * only through parentId. The named queries list a parent's children, all of them or those of one
 * type, or find one child by name, and ResourceTreeNodeDAO runs them by these names with the
 * arguments in the order of their positional parameters. clone gives a shallow copy for callers
 * that need a second node with mostly the same values.
 */
package quararix.catalogtree;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A row of the resource tree t_restree. The permission is an XML document (see CatalogTreeHelper).
 */
@Entity
@Table(name = "t_restree")
@NamedQueries({
		// Higher order first, then by alias.
		@NamedQuery(name = "ResourceTreeNode.getChildren", query = "from ResourceTreeNode n where n.parentId = ? order by n.order desc, n.alias"),
		@NamedQuery(name = "ResourceTreeNode.getChildrenByType", query = "from ResourceTreeNode n where n.parentId = ? and n.type = ? order by n.order desc, n.alias"),
		@NamedQuery(name = "ResourceTreeNode.getChildByName", query = "from ResourceTreeNode n where n.parentId = ? and n.name = ?") })
public class ResourceTreeNode implements Cloneable {
	// Primary key c_resid; child rows point back to it through their parentId.
	private String id;
	private String name;
	private String alias;
	private String desc;
	private String parentId;
	private String type;
	// A boxed Integer, so a NULL c_order loads as null rather than failing. The children queries
	// sort higher values first and break ties by alias: orders 5, 2, 2 with aliases "b" and "a" on
	// the 2s come out as 5, then "a", then "b".
	private Integer order;
	// Permission XML kept as text; the column goes through the custom StringClobType set on its
	// getter, not Hibernate's default string mapping.
	private String permission;
	private Date created;
	private Date lastModified;
	// A Boolean, so a NULL c_hidden loads as null, not false; callers that unbox it must check for
	// null first.
	private Boolean hidden;
	private String image;
	// Held as a plain string column; null is the normal state without any ResourceStatus.
	private String status;

	// The mapping annotations sit on the getters, so Hibernate uses property access and fills the
	// fields through the setters when it loads a row.
	@Id
	@Column(name = "c_resid")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_resname")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_resalias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_resdesc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_pid")
	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	@Column(name = "c_restype")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "c_order")
	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	@Column(name = "c_perm")
	@Type(type = "quararix.repository.StringClobType")
	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	@Column(name = "c_created")
	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	@Column(name = "c_lastmodified")
	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	@Column(name = "c_hidden")
	public Boolean getHidden() {
		return hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	@Column(name = "c_image")
	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	@Column(name = "c_status")
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	@Override
	public ResourceTreeNode clone() {
		try {
			return (ResourceTreeNode) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable; wrapping it unchecked spares
			// every caller a catch.
			throw new IllegalStateException(e);
		}
	}
}
