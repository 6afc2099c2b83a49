/*
 * JPA entity for table t_ap_cube, cached read-write in the POJO region, holding a cube's data
 * source id and its dimensions; JSONFields lists id, name, alias, desc and dataSourceId, not
 * dataSource or dims. The c_datasrcid column is written only through dataSourceId, while
 * dataSource reads the same column as a read-only many-to-one join.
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
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;

import quararix.util.JSONFields;

/**
 * A cube of an OLAP data source with its dimensions.
 */
@Entity
@Table(name = "t_ap_cube")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"id", "name", "alias", "desc", "dataSourceId"})
public class Cube extends OlapResource {
	private String dataSourceId;

	// Field access for this relation alone; NotFound IGNORE gives a null dataSource instead of an
	// error when the id names no row.
	@Access(AccessType.FIELD)
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_datasrcid", insertable = false, updatable = false)
	@NotFound(action = NotFoundAction.IGNORE)
	private OlapDataSource dataSource;

	// Read-only join: changing this list writes nothing to c_cubeid; the dimensions load eagerly
	// in a separate select.
	private List<Dimension> dims;

	@Column(name = "c_datasrcid")
	public String getDataSourceId() {
		return dataSourceId;
	}

	// Changes only the id: a dataSource already loaded stays as it was until the entity is read
	// again.
	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}

	/**
	 * The OlapDataSource row named by dataSourceId, loaded with this object.
	 */
	public OlapDataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(OlapDataSource dataSource) {
		this.dataSource = dataSource;
		this.dataSourceId = dataSource == null ? null : dataSource.getId();
	}

	/**
	 * The dimensions whose c_cubeid is this cube; a dimension joins the cube through its own row.
	 */
	@OneToMany(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_cubeid", insertable = false, updatable = false)
	@Fetch(FetchMode.SELECT)
	public List<Dimension> getDims() {
		return dims;
	}

	public void setDims(List<Dimension> dims) {
		this.dims = dims;
	}
}
