package quararix.chart;

import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import quararix.chart.define.ChartDefine;

/**
 * Saved charts of resources and the charts opened from them.
 */
public interface IChartService {

	/**
	 * Ids of the charts saved for a resource, in id order.
	 */
	List<String> getChartIdList(String resId);

	/**
	 * Opens a saved chart; returns the client id of the opened chart.
	 */
	String createChartBO(String chartId);

	/**
	 * Opens a chart from a define not saved yet; returns the client id of the opened chart.
	 */
	String createChartBO(ChartDefine chartDefine);

	/**
	 * The opened chart with a client id returned by createChartBO.
	 */
	IChartBO getChartBO(String clientId);

	/**
	 * Forgets an opened chart; what was saved stays.
	 */
	void deleteChartBO(String clientId);

	/**
	 * Writes the charts of a resource as one ChartDefines element.
	 */
	void exportCharts(String resId, TransformerHandler handler) throws SAXException;

	/**
	 * Saves the charts of the ChartDefines child of an exported resource element, replacing those
	 * with the same ids.
	 */
	void importCharts(Element resourceElement);

	/**
	 * Deletes the charts saved for a resource.
	 */
	void deleteCharts(String resId);

	/**
	 * Ids of the map interval colour settings the charts of a resource use.
	 */
	List<String> getMapIntervalColorsIdList(String resId);

	/**
	 * Ids of the chart themes the charts of a resource use.
	 */
	List<String> getChartThemesIdList(String resId);
}
