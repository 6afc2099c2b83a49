package quararix.freequery.util;

import quararix.chart.data.DataFormat;
import quararix.util.ValueType;

/**
 * Turns free-query data formats into chart data formats.
 */
public class ChartDataUtil {
	/**
	 * The chart format for values of the type, written with the stored format's pattern; without
	 * a stored format, the chart's default for the type.
	 */
	public static DataFormat toChartDataFormat(quararix.freequery.repository.DataFormat df, ValueType type) {
		DataFormat format = new DataFormat(type);
		// With no stored format, the pattern stays as the new chart format set it for the type.
		if (df != null)
			format.setPattern(df.getFormat());
		return format;
	}
}
