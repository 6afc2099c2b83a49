/*
 * Persists the member formats of one cube hierarchy in table t_ap_formatter, and Hibernate caches
 * the rows read-write in the POJO region. Only the formatters text is a mapped column for the
 * formats. memberFormatters is transient, so Hibernate never saves or loads it, and whoever reads
 * or writes it must keep it in step with formatters.
 */
package quararix.olap.meta;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.util.JSONFields;

/**
 * The member formats of a cube. They are stored as one XML text (formatters) that
 * CubeFormatterDAO writes from and reads into the member formatter list.
 */
@Entity
@Table(name = "t_ap_formatter")
@NamedQueries({
	// The single positional parameter is compared with the cube column, so callers pass a cube id.
	// Nothing in the mapping makes that column unique, so the query may return several rows.
	@NamedQuery(name = "CubeFormatter.getByCubeId", query = "from CubeFormatter formatter where formatter.cube = ?")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"id", "cube", "hierarchy", "memberFormatters"})
public class CubeFormatter {
	private String id;

	// Id of the cube.
	private String cube;

	// Unique name of the hierarchy the formats belong to.
	private String hierarchy;

	// The formats as one text, read and written through the custom StringClobType instead of a
	// plain string column.
	private String formatters;

	// Starts as an empty list, so a new object, or one Hibernate has just built, returns a
	// non-null list until a caller sets null.
	private List<MemberFormatter> memberFormatters = new ArrayList<MemberFormatter>();

	// The mapping annotations sit on the getters, so Hibernate uses property access for this
	// entity and goes through these getters and setters.
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_cube")
	public String getCube() {
		return cube;
	}

	public void setCube(String cube) {
		this.cube = cube;
	}

	@Column(name = "c_hierarchy")
	public String getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	@Column(name = "c_formatters")
	@Type(type = "quararix.repository.StringClobType")
	public String getFormatters() {
		return formatters;
	}

	public void setFormatters(String formatters) {
		this.formatters = formatters;
	}

	// @Transient keeps the list out of the table, so after a load it is only the initial empty
	// list.
	@Transient
	public List<MemberFormatter> getMemberFormatters() {
		return memberFormatters;
	}

	public void setMemberFormatters(List<MemberFormatter> memberFormatters) {
		this.memberFormatters = memberFormatters;
	}
}
