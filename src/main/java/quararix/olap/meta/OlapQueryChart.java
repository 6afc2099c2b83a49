/*
 * Maps one report-to-chart link of t_ap_querychart, keyed by both ids together through
 * OlapqueryChartKey.
 */
package quararix.olap.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.util.JSONFields;

/**
 * Links a chart to the analysis report it belongs to.
 */
@Entity
@Table(name = "t_ap_querychart")
@IdClass(OlapqueryChartKey.class)
@NamedQueries({
	// The ? is a positional parameter that takes the report id; with no order by clause, the links
	// come back in no set order.
	@NamedQuery(name = "OlapQueryChart.getByOlapQueryId", query = "from OlapQueryChart chart where chart.olapQueryId = ?")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"olapQueryId", "chartId"})
public class OlapQueryChart {
	private String olapQueryId;

	private String chartId;

	// Together with chartId this forms the key; each @Id property must have the same name and type
	// as in OlapqueryChartKey.
	@Id
	@Column(name = "c_olapqueryid")
	public String getOlapQueryId() {
		return olapQueryId;
	}

	public void setOlapQueryId(String olapQueryId) {
		this.olapQueryId = olapQueryId;
	}

	@Id
	@Column(name = "c_chartid")
	public String getChartId() {
		return chartId;
	}

	public void setChartId(String chartId) {
		this.chartId = chartId;
	}
}
