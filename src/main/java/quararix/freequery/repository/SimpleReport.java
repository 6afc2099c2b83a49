package quararix.freequery.repository;

import javax.persistence.*;

/**
 * A simple report: a report showing the rows of one business view.
 */
@Entity
@Table(name = "t_simplereport")
public class SimpleReport extends FreeQueryResource {
	/**
	 * Eager many-to-one, so several reports may share one view through c_viewid.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_viewid")
	private BusinessView view;

	public BusinessView getView() {
		return view;
	}

	public void setView(BusinessView view) {
		this.view = view;
	}
}
