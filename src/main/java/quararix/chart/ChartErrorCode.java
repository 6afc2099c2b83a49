package quararix.chart;

import quararix.util.MessageHelper;

/**
 * Errors of the chart module; toString gives the localized message.
 */
public enum ChartErrorCode {

	CHART_INFO_CONVERT_FAIL, CHART_INFO_CONVERT_RESULT_IS_NULL, CHART_NOT_EXIST;

	private static final MessageHelper helper = MessageHelper.getInstance(ChartErrorCode.class);

	/**
	 * Gives the localized message, not the constant's name. Use name() for the key.
	 */
	public String toString() {
		return helper.getMessage(name());
	}
}
