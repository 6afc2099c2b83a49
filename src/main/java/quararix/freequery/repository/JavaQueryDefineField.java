package quararix.freequery.repository;

import javax.persistence.*;
import quararix.util.ValueType;
import quararix.repository.IEditableResource;

/**
 * A field of a Java query.
 */
@Entity
@Table(name = "t_javaquerydefinefield")
public class JavaQueryDefineField implements IEditableResource {
	@Id
	@Column(name = "c_id")
	private String id;

	@Column(name = "c_name")
	private String name;

	@Column(name = "c_alias")
	private String alias;

	@Column(name = "c_desc")
	private String desc;

	@Column(name = "c_dataformat")
	private String dataFormat;

	@Enumerated(EnumType.STRING)
	@Column(name = "c_datatype")
	private ValueType dataType;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_defineid")
	private JavaQueryDefine queryDefine;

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

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public JavaQueryDefine getQueryDefine() {
		return queryDefine;
	}

	public void setQueryDefine(JavaQueryDefine queryDefine) {
		this.queryDefine = queryDefine;
	}

}
