/*
 * Maps a Java query to t_javaquerydefine: the name of the class that supplies its data, its
 * settings as a large JSON text, and its fields.
 */
package quararix.freequery.repository;

import javax.persistence.*;
import java.util.List;

/**
 * A Java query: the class that supplies the data, its saved settings (JSON) and its fields.
 */
@Entity
@Table(name = "t_javaquerydefine")
public class JavaQueryDefine extends FreeQueryResource {
	@Column(name = "c_classname")
	private String className;

	@Lob
	@Column(name = "c_configs")
	private String configs;

	/**
	 * The fields are saved and removed with the query, and one dropped from this list is deleted.
	 * They load eagerly in id order. Each field's queryDefine must point back to this query.
	 */
	@OneToMany(mappedBy = "queryDefine", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("id")
	private List<JavaQueryDefineField> fields;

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
