package quararix.olap.meta;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import quararix.repository.IEditableResource;

/**
 * Id, name, alias and description columns (c_id, c_name, c_alias, c_desc) shared by the OLAP
 * resources that appear in the catalog tree.
 */
@MappedSuperclass
public abstract class OlapResource implements IEditableResource {
	private String id;

	private String name;

	private String alias;

	private String desc;

	/**
	 * No generator is declared, so the id must be set before the object is saved.
	 */
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_alias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
