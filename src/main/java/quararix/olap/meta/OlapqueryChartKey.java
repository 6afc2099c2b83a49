/*
 * Holds the two ids that together identify an OlapQueryChart row, and compares them by value.
 */
package quararix.olap.meta;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of OlapQueryChart: the report id and the chart id.
 */
public class OlapqueryChartKey implements Serializable {
	private static final long serialVersionUID = 1L;

	private String olapQueryId;

	private String chartId;

	public String getOlapQueryId() {
		return olapQueryId;
	}

	public void setOlapQueryId(String olapQueryId) {
		this.olapQueryId = olapQueryId;
	}

	public String getChartId() {
		return chartId;
	}

	public void setChartId(String chartId) {
		this.chartId = chartId;
	}

	@Override
	public boolean equals(Object o) {
		// The instanceof check also rejects null and lets subclass instances compare equal.
		if (!(o instanceof OlapqueryChartKey))
			return false;
		OlapqueryChartKey key = (OlapqueryChartKey) o;
		return Objects.equals(olapQueryId, key.olapQueryId) && Objects.equals(chartId, key.chartId);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal keys hash alike, which Hibernate and
		// hash maps rely on.
		return Objects.hash(olapQueryId, chartId);
	}
}
