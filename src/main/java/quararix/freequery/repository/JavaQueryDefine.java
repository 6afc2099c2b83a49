package quararix.freequery.repository;

import javax.persistence.*;
import java.util.List;
import quararix.repository.IEditableResource;

/**
 * A Java query: the class that supplies the data, its saved settings (JSON) and its fields.
 */
@Entity
@Table(name = "t_javaquerydefine")
public class JavaQueryDefine implements IEditableResource {
	@Id
	@Column(name = "c_id")
	private String id;

	@Column(name = "c_name")
	private String name;

	@Column(name = "c_alias")
	private String alias;

	@Column(name = "c_desc")
	private String desc;

	@Column(name = "c_classname")
	private String className;

	@Lob
	@Column(name = "c_configs")
	private String configs;

	@OneToMany(mappedBy = "queryDefine", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("id")
	private List<JavaQueryDefineField> fields;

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

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getConfigs() {
		return configs;
	}

	public void setConfigs(String configs) {
		this.configs = configs;
	}

	public List<JavaQueryDefineField> getFields() {
		return fields;
	}

	public void setFields(List<JavaQueryDefineField> fields) {
		this.fields = fields;
	}

}
