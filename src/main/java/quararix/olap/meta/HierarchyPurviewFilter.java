/*
 * Maps a row permission on a hierarchy to t_ap_purview. The writable link is hierarchyId, and the
 * DimensionHierarchy object is loaded eagerly over the same column as read-only. Named queries
 * select filters by hierarchy, by cube or by data source, joining through DimensionHierarchy,
 * Dimension and Cube, and one query bulk-deletes by hierarchy.
 */
package quararix.olap.meta;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.olap.util.HierarchyPuviewFilterType;
import quararix.util.JSONFields;

/**
 * A row permission on a hierarchy for one role, or for everyone when the role is null. The
 * expression is JSON whose form depends on the type (see HierarchyPurviewFilterBO).
 */
@Entity
@Table(name = "t_ap_purview")
@NamedQueries({
	// getByHierarchyID and deleteByHierarchyID take a hierarchy id, getByCubeID takes a cube id,
	// and getByDSID takes a data source id. The cube and data-source queries join in the where
	// clause, so a filter whose hierarchy, dimension or cube row is missing drops out of their
	// results.
	@NamedQuery(name = "HierarchyPurviewFilter.getByHierarchyID", query = "from HierarchyPurviewFilter filter where filter.hierarchyId = ?"),
	@NamedQuery(name = "HierarchyPurviewFilter.deleteByHierarchyID", query = "delete from HierarchyPurviewFilter filter where filter.hierarchyId = ?"),
	@NamedQuery(name = "HierarchyPurviewFilter.getByCubeID", query = "select filter from HierarchyPurviewFilter filter, DimensionHierarchy hier, Dimension dim "
			+ "where filter.hierarchyId = hier.id and hier.dimensionId = dim.id and dim.cubeId = ?"),
	@NamedQuery(name = "HierarchyPurviewFilter.getByDSID", query = "select filter from HierarchyPurviewFilter filter, DimensionHierarchy hier, Dimension dim, Cube cube "
			+ "where filter.hierarchyId = hier.id and hier.dimensionId = dim.id and dim.cubeId = cube.id and cube.dataSourceId = ?")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"id", "hierarchyId", "type", "roleId", "expr"})
public class HierarchyPurviewFilter {
	// The primary key has no generator, so the caller must assign the id before saving.
	private String id;

	private String hierarchyId;

	@Access(AccessType.FIELD)
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_hierarchy", insertable = false, updatable = false)
	@NotFound(action = NotFoundAction.IGNORE)
	private DimensionHierarchy hierarchy;

	// Stored by name as VARCHAR (java.sql.Types code 12) in c_type. It decides how expr is read.
	private HierarchyPuviewFilterType type;

	// Stored in c_role and may be null.
	private String roleId;

	// JSON text kept through the custom StringClobType.
	private String expr;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_hierarchy")
	public String getHierarchyId() {
		return hierarchyId;
	}

	public void setHierarchyId(String hierarchyId) {
		this.hierarchyId = hierarchyId;
	}

	/**
	 * The DimensionHierarchy row named by hierarchyId, loaded with this object.
	 */
	public DimensionHierarchy getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(DimensionHierarchy hierarchy) {
		this.hierarchy = hierarchy;
		// Setting null also clears hierarchyId, which the next save writes to c_hierarchy.
		this.hierarchyId = hierarchy == null ? null : hierarchy.getId();
	}

	@Column(name = "c_type")
	@Type(type = "org.hibernate.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "quararix.olap.util.HierarchyPuviewFilterType"),
			@Parameter(name = "type", value = "12") })
	public HierarchyPuviewFilterType getType() {
		return type;
	}

	public void setType(HierarchyPuviewFilterType type) {
		this.type = type;
	}

	@Column(name = "c_role")
	public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	@Column(name = "c_expr")
	@Type(type = "quararix.repository.StringClobType")
	public String getExpr() {
		return expr;
	}

	public void setExpr(String expr) {
		this.expr = expr;
	}
}
