package quararix.freequery.repository;

import javax.persistence.*;
import quararix.repository.IEditableResource;

/**
 * A simple report: a report showing the rows of one business view.
 */
@Entity
@Table(name = "t_simplereport")
public class SimpleReport implements IEditableResource {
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

	public BusinessView getView() {
		return view;
	}

	public void setView(BusinessView view) {
		this.view = view;
	}

}
