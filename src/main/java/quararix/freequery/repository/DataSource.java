package quararix.freequery.repository;

import javax.persistence.*;
import quararix.repository.IEditableResource;

/**
 * A relational data source of the free-query module; its queries run on the repository's JDBC connection.
 */
@Entity
@Table(name = "t_datasource")
public class DataSource implements IEditableResource {
	@Id
	@Column(name = "c_id")
	private String id;

	@Column(name = "c_name")
	private String name;

	@Column(name = "c_alias")
	private String alias;

	@Column(name = "c_desc")
	private String desc;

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

}
