/*
 * Holds where one data field goes on a chart: id and alias name the field, and axisType picks the
 * axis it is drawn on. chartType and seriesOptions stay null unless they are set for that series.
 */
package quararix.chart.define;

import java.util.Map;

/**
 * A data field placed on a chart axis; chartType and seriesOptions, when set, apply to its series
 * only.
 */
public class ChartField {
	private String id;
	private String alias;
	private AxisTypeEnum axisType;
	private String chartType;
	private Map<String, Object> seriesOptions;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public AxisTypeEnum getAxisType() {
		return axisType;
	}

	public void setAxisType(AxisTypeEnum axisType) {
		this.axisType = axisType;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	/**
	 * Returns the stored map itself, so a caller's changes to it show up in this field.
	 */
	public Map<String, Object> getSeriesOptions() {
		return seriesOptions;
	}

	public void setSeriesOptions(Map<String, Object> seriesOptions) {
		this.seriesOptions = seriesOptions;
	}
}
