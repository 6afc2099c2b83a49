package quararix.chart;

import java.io.ByteArrayOutputStream;

import quararix.chart.data.BaseChartData;
import quararix.chart.define.ChartDefine;
import quararix.net.sf.json.JSONObject;

/**
 * An opened chart, known to the chart service by its client id.
 */
public interface IChartBO {

	/**
	 * The id the chart service knows this opened chart by; getChartBO and deleteChartBO take it.
	 */
	String getClientId();

	ChartDefine getChartDefine();

	/**
	 * Replaces the define that save, saveAs and the drawing methods work on.
	 */
	void setChartDefine(ChartDefine chartDefine);

	/**
	 * Saves the define under its own id.
	 */
	void save();

	/**
	 * Saves a copy of the define under a new id as a chart of resource resId; with keepOpen the copy
	 * becomes this chart's define.
	 */
	void saveAsInner(String resId, boolean keepOpen);

	/**
	 * Saves a copy as a chart of resource resId and goes on with the copy.
	 */
	void saveAs(String resId);

	void delete();

	/**
	 * Chart options of the page theme; they are the base the chart's own options are laid over.
	 */
	void setPageThemeChartOptions(JSONObject pageThemeChartOptions);

	/**
	 * The options (JSON) the browser draws the chart from; width and height below 1 leave the size
	 * to the browser.
	 */
	String getChartOptionsFromView(BaseChartData data, int width, int height);

	/**
	 * The chart drawn from the data, as PNG bytes.
	 */
	ByteArrayOutputStream getPng(BaseChartData data);

	ByteArrayOutputStream getJpg(BaseChartData data);

	String getSvg(BaseChartData data);
}
