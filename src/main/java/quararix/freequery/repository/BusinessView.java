package quararix.freequery.repository;

import javax.persistence.*;
import java.util.List;
import quararix.repository.IEditableResource;

/**
 * A saved business view: the XML definition of its query and its output fields.
 */
@Entity
@Table(name = "t_businessview")
public class BusinessView implements IEditableResource {
	@Id
	@Column(name = "c_id")
	private String id;

	@Column(name = "c_name")
	private String name;

	@Column(name = "c_alias")
	private String alias;

	@Column(name = "c_desc")
	private String desc;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_dsid")
	private DataSource dataSource;

	@Lob
	@Column(name = "c_define")
	private String defineXml;

	@OneToMany(mappedBy = "view", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("id")
	private List<BusinessViewOutputField> fields;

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

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public String getDefineXml() {
		return defineXml;
	}

	public void setDefineXml(String defineXml) {
		this.defineXml = defineXml;
	}

	public List<BusinessViewOutputField> getFields() {
		return fields;
	}

	public void setFields(List<BusinessViewOutputField> fields) {
		this.fields = fields;
	}

}
