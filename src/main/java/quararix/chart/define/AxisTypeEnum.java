package quararix.chart.define;

/**
 * Where a chart field is drawn: the categories axis, the Y axis or the secondary Y axis.
 */
public enum AxisTypeEnum {
	/**
	 * Each ChartField carries one of these as its axis type.
	 */
	CATEGORIES, YAXIS, SYAXIS
}
