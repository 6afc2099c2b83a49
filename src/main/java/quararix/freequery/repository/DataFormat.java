package quararix.freequery.repository;

import javax.persistence.*;
import quararix.util.ValueType;
import quararix.repository.IEditableResource;

/**
 * A named display format for values of one type.
 */
@Entity
@NamedQueries({ @NamedQuery(name = "DataFormat.getByType", query = "from DataFormat f where f.type = ? order by f.name") })
@Table(name = "t_dataformat")
public class DataFormat implements IEditableResource {
	@Id
	@Column(name = "c_id")
	private String id;

	@Column(name = "c_name")
	private String name;

	@Column(name = "c_alias")
	private String alias;

	@Column(name = "c_desc")
	private String desc;

	@Enumerated(EnumType.STRING)
	@Column(name = "c_type")
	private ValueType type;

	@Column(name = "c_format")
	private String format;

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

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

}
