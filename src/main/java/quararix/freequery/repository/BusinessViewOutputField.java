package quararix.freequery.repository;

import javax.persistence.*;
import quararix.repository.IEditableResource;

/**
 * An output field of a saved business view.
 */
@Entity
@Table(name = "t_businessviewfield")
public class BusinessViewOutputField implements IEditableResource, IField {
	@Id
	@Column(name = "c_id")
	private String id;

	@Column(name = "c_name")
	private String name;

	@Column(name = "c_alias")
	private String alias;

	@Column(name = "c_desc")
	private String desc;

	@Column(name = "c_datatype")
	private String dataType;

	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_viewid")
	private BusinessView view;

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

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public BusinessView getView() {
		return view;
	}

	public void setView(BusinessView view) {
		this.view = view;
	}

}
