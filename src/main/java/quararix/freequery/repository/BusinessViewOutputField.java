/*
 * Maps one output field of a saved business view to t_businessviewfield. The field keeps its data
 * type as plain text and refers to its view by c_viewid.
 */
package quararix.freequery.repository;

import javax.persistence.*;

/**
 * An output field of a saved business view.
 */
@Entity
@Table(name = "t_businessviewfield")
public class BusinessViewOutputField extends FreeQueryResource implements IField {
	@Column(name = "c_datatype")
	private String dataType;

	/**
	 * This is the owning side of BusinessView.fields, so c_viewid is written from this reference.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_viewid")
	private BusinessView view;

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
