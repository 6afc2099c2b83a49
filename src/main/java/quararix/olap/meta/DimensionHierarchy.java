/*
 * Maps a dimension hierarchy to t_ap_hierarchy. It links to its dimension through the writable
 * dimensionId column, and the Dimension object is loaded eagerly over the same column as
 * read-only. Named queries find hierarchies by dimension id, or by cube id and name through a join
 * with Dimension. setDimension keeps the id and the object in step.
 */
package quararix.olap.meta;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

import quararix.util.JSONFields;

/**
 * A hierarchy of a dimension. Its name is the hierarchy's unique name on the OLAP server.
 */
@Entity
@Table(name = "t_ap_hierarchy")
@NamedQueries({
	// getByDimension takes a dimension id. getByName takes the cube id first and the hierarchy
	// name second, matching its positional parameters, and returns nothing when the dimension row
	// is missing because of the inner join.
	@NamedQuery(name = "DimensionHierarchy.getByDimension", query = "from DimensionHierarchy hier where hier.dimensionId = ?"),
	@NamedQuery(name = "DimensionHierarchy.getByName", query = "select hier from DimensionHierarchy hier, Dimension dim where hier.dimensionId = dim.id and dim.cubeId = ? and hier.name = ?")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"id", "name", "alias", "desc", "dimensionId", "origin", "order", "folder"})
public class DimensionHierarchy extends OlapResource {
	// Written to c_dimid, the same column Dimension.getHierarchies joins on.
	private String dimensionId;

	// A read-only view of c_dimid; a dimension row that no longer exists yields null instead of an
	// error.
	@Access(AccessType.FIELD)
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_dimid", insertable = false, updatable = false)
	@NotFound(action = NotFoundAction.IGNORE)
	private Dimension dimension;

	// HIERARCHY_ORIGIN of the server: 1 user defined, 2 attribute, 4 parent-child.
	private int origin;

	// Position among the dimension's hierarchies, stored in c_order; Dimension.getHierarchies
	// sorts by it.
	private int order;

	// Display folder on the server, parts separated by a backslash.
	private String folder;

	@Column(name = "c_dimid")
	public String getDimensionId() {
		return dimensionId;
	}

	public void setDimensionId(String dimensionId) {
		this.dimensionId = dimensionId;
	}

	/**
	 * The Dimension row named by dimensionId, loaded with this object.
	 */
	public Dimension getDimension() {
		return dimension;
	}

	public void setDimension(Dimension dimension) {
		this.dimension = dimension;
		// Passing null clears dimensionId as well, detaching the hierarchy from any dimension on
		// the next save.
		this.dimensionId = dimension == null ? null : dimension.getId();
	}

	@Column(name = "c_origin")
	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	@Column(name = "c_order")
	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	@Column(name = "c_folder")
	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
	}
}
