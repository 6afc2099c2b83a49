/*
 * Holds one shared instance, which owns the chart define DAO and a map from client id to opened
 * chart. setDaoModule and then activate must run before any method that uses the DAO, because
 * activate registers ChartDefine with the DAO module and builds the DAO. Charts that are opened
 * stay in the map until deleteChartBO removes them. Exporting writes a resource's charts as
 * ChartDefines XML through a SAX handler, and importing reads the same shape back into stored
 * defines. The id lists collect values held in each define's JSON.
 */
package quararix.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.sax.TransformerHandler;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.QuararixException;
import quararix.chart.define.ChartDefine;
import quararix.framework.IModule;
import quararix.net.sf.json.JSONObject;
import quararix.repository.IDAOModule;
import quararix.util.XmlUtility;

/**
 * Saved charts (t_chartdefine) and the charts opened from them, kept by client id until deleted.
 */
public class ChartService implements IChartService, IModule {
	/**
	 * Created eagerly when the class loads, so getInstance needs no lock.
	 */
	private static final ChartService instance = new ChartService();

	private IDAOModule daoModule;
	private ChartDefineDAO chartDefineDAO;
	/**
	 * A concurrent map, so opening, looking up and removing charts from different threads needs no
	 * lock; entries stay until deleteChartBO.
	 */
	private final Map<String, IChartBO> charts = new ConcurrentHashMap<String, IChartBO>();

	public static ChartService getInstance() {
		return instance;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public void activate() {
		// The class is registered with the DAO module before the DAO that uses it is built.
		daoModule.addPOJOClass(ChartDefine.class);
		chartDefineDAO = new ChartDefineDAO(daoModule);
	}

	ChartDefineDAO getChartDefineDAO() {
		return chartDefineDAO;
	}

	public List<String> getChartIdList(String resId) {
		List<String> ids = new ArrayList<String>();
		// Ids come back in the order the named query returns them.
		for (ChartDefine define : chartDefineDAO.getByResId(resId)) {
			ids.add(define.getId());
		}
		return ids;
	}

	public String createChartBO(String chartId) {
		ChartDefine define = chartDefineDAO.load(chartId);
		// An unknown id fails with CHART_NOT_EXIST, with the id as detail, rather than opening a
		// chart on null.
		if (define == null) {
			throw new QuararixException(ChartErrorCode.CHART_NOT_EXIST).setDetail(chartId);
		}
		return createChartBO(define);
	}

	public String createChartBO(ChartDefine chartDefine) {
		IChartBO chart = new ChartBO(chartDefine);
		// The chart is stored under its own client id, and that id is returned for later
		// getChartBO and deleteChartBO calls.
		charts.put(chart.getClientId(), chart);
		return chart.getClientId();
	}

	public IChartBO getChartBO(String clientId) {
		// Gives null for a client id that was never opened or has been deleted.
		return charts.get(clientId);
	}

	public void deleteChartBO(String clientId) {
		charts.remove(clientId);
	}

	public void exportCharts(String resId, TransformerHandler handler) throws SAXException {
		// Writes ChartDefines, holding one ChartDefine (id, resId, chartType) per stored chart
		// with define and externalDefine children; a resource with no charts gives an empty
		// ChartDefines element.
		handler.startElement("", "", "ChartDefines", new AttributesImpl());
		for (ChartDefine define : chartDefineDAO.getByResId(resId)) {
			AttributesImpl attrs = new AttributesImpl();
			XmlUtility.addAttribute(attrs, "id", define.getId());
			XmlUtility.addAttribute(attrs, "resId", define.getResId());
			XmlUtility.addAttribute(attrs, "chartType", define.getChartType());
			handler.startElement("", "", "ChartDefine", attrs);
			writeText(handler, "define", define.getChartDefine());
			writeText(handler, "externalDefine", define.getExternalDefine());
			handler.endElement("", "", "ChartDefine");
		}
		handler.endElement("", "", "ChartDefines");
	}

	private static void writeText(TransformerHandler handler, String tag, String text) throws SAXException {
		handler.startElement("", "", tag, new AttributesImpl());
		// A null text gives an empty element. Other text goes inside CDATA so its characters are
		// written without being escaped.
		if (text != null) {
			handler.startCDATA();
			handler.characters(text.toCharArray(), 0, text.length());
			handler.endCDATA();
		}
		handler.endElement("", "", tag);
	}

	public void importCharts(Element resourceElement) {
		Element charts = XmlUtility.getChildElementByTagName(resourceElement, "ChartDefines");
		// A resource element without a ChartDefines child imports nothing.
		if (charts == null) {
			return;
		}
		NodeList list = charts.getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			// Skips the text nodes, such as whitespace, that lie between the child elements.
			if (list.item(i).getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element e = (Element) list.item(i);
			ChartDefine define = new ChartDefine();
			define.setId(e.getAttribute("id"));
			define.setResId(e.getAttribute("resId"));
			define.setChartType(e.getAttribute("chartType"));
			Element d = XmlUtility.getChildElementByTagName(e, "define");
			Element x = XmlUtility.getChildElementByTagName(e, "externalDefine");
			// A missing define or externalDefine child leaves that field null.
			define.setChartDefine(d == null ? null : XmlUtility.getTextContent(d));
			define.setExternalDefine(x == null ? null : XmlUtility.getTextContent(x));
			// Deleting by id and then saving replaces any stored define with the same id, so
			// importing the same file again keeps the file's ids and does not double the charts.
			chartDefineDAO.deleteById(define.getId());
			chartDefineDAO.save(define);
		}
	}

	public void deleteCharts(String resId) {
		// Deletes every stored define of the resource in one call; charts already opened from them
		// stay in the map.
		chartDefineDAO.deleteAll(chartDefineDAO.getByResId(resId));
	}

	public List<String> getMapIntervalColorsIdList(String resId) {
		return getDefineValues(resId, "mapIntervalColorsId");
	}

	public List<String> getChartThemesIdList(String resId) {
		return getDefineValues(resId, "chartThemeId");
	}

	/**
	 * The values the defines of a resource's charts hold under the key, once each.
	 */
	private List<String> getDefineValues(String resId, String key) {
		List<String> ids = new ArrayList<String>();
		for (ChartDefine define : chartDefineDAO.getByResId(resId)) {
			JSONObject json = define.getChartDefineJSONObject();
			// A missing key gives null. Empty values and repeats are skipped, so three charts
			// holding "a", "" and "a" give ["a"].
			String id = json.optString(key, null);
			if (id != null && id.length() > 0 && !ids.contains(id)) {
				ids.add(id);
			}
		}
		return ids;
	}
}
