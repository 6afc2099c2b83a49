package quararix.freequery.repository;

import javax.persistence.*;
import quararix.repository.IEditableResource;

/**
 * A user property: its value for a user is the first column of the first row its SQL gives on the repository, the user id bound to the SQL's one parameter.
 */
@Entity
@NamedQueries({ @NamedQuery(name = "UserProperty.getByName", query = "from UserProperty p where p.name = ?") })
@Table(name = "t_userproperty")
public class UserProperty implements IEditableResource {
	@Id
	@Column(name = "c_id")
	private String id;

	@Column(name = "c_name")
	private String name;

	@Column(name = "c_alias")
	private String alias;

	@Column(name = "c_desc")
	private String desc;

	@Lob
	@Column(name = "c_sql")
	private String sql;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}

}
