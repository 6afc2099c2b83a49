/*
 * Maps a cube dimension to t_ap_dim. The cube, the default hierarchy and the hierarchy list are
 * loaded eagerly over join columns marked not insertable and not updatable, so only the plain
 * cubeId and defaultHierarchyId columns are ever written. setCube and setDefaultHierarchy copy the
 * object's id into those fields to keep them in step. A missing referenced row leaves the object
 * null instead of failing the load.
 */
package quararix.olap.meta;

import java.util.List;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.olap.util.DimensionType;
import quararix.util.JSONFields;

/**
 * A dimension of a cube with its hierarchies.
 */
@Entity
@Table(name = "t_ap_dim")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"id", "name", "alias", "desc", "cubeId", "dimType", "defaultHierarchyId"})
public class Dimension extends OlapResource {
	// Written to c_cubeid; the cube association reads the same column but never writes it.
	private String cubeId;

	// Field access here makes Hibernate map this field rather than the unannotated getCube, while
	// the rest of the entity keeps getter access. Only one of the two mappings on c_cubeid may be
	// writable, which is why this one is read-only.
	@Access(AccessType.FIELD)
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_cubeid", insertable = false, updatable = false)
	@NotFound(action = NotFoundAction.IGNORE)
	private Cube cube;

	private DimensionType dimType;

	private String defaultHierarchyId;

	@Access(AccessType.FIELD)
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_default_hier", insertable = false, updatable = false)
	@NotFound(action = NotFoundAction.IGNORE)
	private DimensionHierarchy defaultHierarchy;

	// Has no initializer, so it stays null on an object built by hand until setHierarchies is
	// called.
	private List<DimensionHierarchy> hierarchies;

	@Column(name = "c_cubeid")
	public String getCubeId() {
		return cubeId;
	}

	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}

	/**
	 * The Cube row named by cubeId, loaded with this object.
	 */
	public Cube getCube() {
		return cube;
	}

	public void setCube(Cube cube) {
		this.cube = cube;
		// Setting null also clears cubeId, so the next save writes null into c_cubeid.
		this.cubeId = cube == null ? null : cube.getId();
	}

	// The enum is stored as text in c_dimtype; 12 is the java.sql.Types code for VARCHAR.
	@Column(name = "c_dimtype")
	@Type(type = "org.hibernate.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "quararix.olap.util.DimensionType"),
			@Parameter(name = "type", value = "12") })
	public DimensionType getDimType() {
		return dimType;
	}

	public void setDimType(DimensionType dimType) {
		this.dimType = dimType;
	}

	@Column(name = "c_default_hier")
	public String getDefaultHierarchyId() {
		return defaultHierarchyId;
	}

	public void setDefaultHierarchyId(String defaultHierarchyId) {
		this.defaultHierarchyId = defaultHierarchyId;
	}

	/**
	 * The default hierarchy. Only its id is written, so it may be set before the hierarchy row is
	 * saved.
	 */
	public DimensionHierarchy getDefaultHierarchy() {
		return defaultHierarchy;
	}

	public void setDefaultHierarchy(DimensionHierarchy defaultHierarchy) {
		this.defaultHierarchy = defaultHierarchy;
		// Only this id reaches the table, so a hierarchy set here with no id yet stores a null
		// default.
		this.defaultHierarchyId = defaultHierarchy == null ? null : defaultHierarchy.getId();
	}

	/**
	 * The hierarchies whose c_dimid is this dimension; a hierarchy joins the dimension through its
	 * own row.
	 */
	@OneToMany(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_dimid", insertable = false, updatable = false)
	@Fetch(FetchMode.SELECT)
	@OrderBy("order")
	public List<DimensionHierarchy> getHierarchies() {
		// Filled by a separate select (FetchMode.SELECT) and sorted by each hierarchy's order
		// property. Because the join column is read-only, adding a hierarchy to this list does not
		// attach it; its own dimensionId must be set and saved.
		return hierarchies;
	}

	// Replacing the list changes no rows, for the same reason.
	public void setHierarchies(List<DimensionHierarchy> hierarchies) {
		this.hierarchies = hierarchies;
	}
}
