/*
 * Shared base of the free-query entities, giving each subclass's table the id, name, alias and
 * description columns. As a mapped superclass it has no table of its own. The caller sets the
 * string id, which is the primary key, because no generator is declared.
 */
package quararix.freequery.repository;

import javax.persistence.Column;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

import quararix.repository.IEditableResource;

/**
 * Id, name, alias and description columns (c_id, c_name, c_alias, c_desc) shared by the
 * free-query module's stored resources.
 */
@MappedSuperclass
public abstract class FreeQueryResource implements IEditableResource {
	/**
	 * Must be set before saving; two resources of one type with the same id are the same row.
	 */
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
