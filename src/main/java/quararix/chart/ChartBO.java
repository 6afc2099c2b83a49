/*
 * Wraps one chart define opened by a client, known by a random client id fixed when the object is
 * made. It saves, copies and deletes that define through the chart service's DAO. Each picture or
 * option set is worked out anew from the data passed in: ChartPainter turns the data into
 * categories and series. getChartOptionsFromView merges those into JSON options, while getPng,
 * getJpg and getSvg have it draw an image or SVG text at the define's width and height. Page theme
 * options only take part if they are set before getChartOptionsFromView is called.
 */
package quararix.chart;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import quararix.QuararixException;
import quararix.chart.data.BaseChartData;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.util.CommonErrorCode;
import quararix.util.UUIDGenerator;

/**
 * An opened chart. Pictures are drawn by ChartPainter, a stand-in for the product's chart renderer.
 */
public class ChartBO implements IChartBO {
	/**
	 * Generated once for each instance; ChartService keys its map of open charts by this value.
	 */
	private final String clientId = UUIDGenerator.generate();
	private ChartDefine chartDefine;
	private JSONObject pageThemeChartOptions;

	ChartBO(ChartDefine chartDefine) {
		this.chartDefine = chartDefine;
	}

	public String getClientId() {
		return clientId;
	}

	public ChartDefine getChartDefine() {
		return chartDefine;
	}

	public void setChartDefine(ChartDefine chartDefine) {
		this.chartDefine = chartDefine;
	}

	public void save() {
		ChartDefineDAO dao = ChartService.getInstance().getChartDefineDAO();
		// Insert or update is chosen by loading the id first: a define whose id is not stored yet
		// is saved, any other is updated.
		if (dao.load(chartDefine.getId()) == null) {
			dao.save(chartDefine);
		} else {
			dao.update(chartDefine);
		}
	}

	public void saveAsInner(String resId, boolean keepOpen) {
		// Stores a copy under a fresh id tied to resId. The open define stays as it was unless
		// keepOpen is set; then later saves and drawings work on the copy.
		ChartDefine copy = chartDefine.clone();
		copy.setId(UUIDGenerator.generate());
		copy.setResId(resId);
		ChartService.getInstance().getChartDefineDAO().save(copy);
		if (keepOpen) {
			chartDefine = copy;
		}
	}

	public void saveAs(String resId) {
		saveAsInner(resId, true);
	}

	public void delete() {
		ChartDefineDAO dao = ChartService.getInstance().getChartDefineDAO();
		// Looks the stored row up first, so deleting a define that was never saved does nothing.
		ChartDefine saved = dao.load(chartDefine.getId());
		if (saved != null) {
			dao.delete(saved);
		}
	}

	public void setPageThemeChartOptions(JSONObject pageThemeChartOptions) {
		this.pageThemeChartOptions = pageThemeChartOptions;
	}

	/**
	 * The page theme's options, then the define's own keys over them, then the categories and
	 * series taken from the data.
	 */
	public String getChartOptionsFromView(BaseChartData data, int width, int height) {
		JSONObject options = new JSONObject();
		if (pageThemeChartOptions != null && !pageThemeChartOptions.isNullObject()) {
			// Theme keys go in first and the define's keys are put after them, so a key in both
			// takes the define's value. putAll replaces whole top-level values: theme
			// {"chart":{"a":1}} and define {"chart":{"b":2}} give {"chart":{"b":2}}.
			putAll(options, pageThemeChartOptions);
		}
		putAll(options, chartDefine.getChartDefineJSONObject());
		// Reuses the merged "chart" object when there is one, so the chart type and size below are
		// added to the options already there.
		JSONObject chart = options.optJSONObject("chart") == null ? new JSONObject() : options.getJSONObject("chart");
		if (chartDefine.getChartType() != null) {
			chart.put("type", chartDefine.getChartType());
		}
		// The size is set only when both sides are positive; with zero or a negative value the
		// merged options keep any size of their own.
		if (width > 0 && height > 0) {
			chart.put("width", width);
			chart.put("height", height);
		}
		options.put("chart", chart);
		ChartPainter painter = new ChartPainter(chartDefine, data, null, null);
		JSONObject xAxis = options.optJSONObject("xAxis") == null ? new JSONObject() : options.getJSONObject("xAxis");
		// Categories from the data replace any xAxis categories in the options. The series list
		// below is built from scratch, which drops any series the theme or define held.
		xAxis.put("categories", JSONArray.fromObject(painter.getCategories()));
		options.put("xAxis", xAxis);
		JSONArray series = new JSONArray();
		for (int i = 0; i < painter.getSeriesNames().size(); i++) {
			JSONObject s = new JSONObject();
			ChartField field = getSeriesField(painter.getSeriesNames().get(i));
			if (field != null && field.getSeriesOptions() != null) {
				// The field's own series options are copied first, so the name, type, yAxis and
				// data put after them always win.
				for (Iterator<Map.Entry<String, Object>> it = field.getSeriesOptions().entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, Object> e = it.next();
					s.put(e.getKey(), e.getValue());
				}
			}
			s.put("name", painter.getSeriesNames().get(i));
			if (field != null && field.getChartType() != null) {
				s.put("type", field.getChartType());
			}
			// Axis index 1 only for fields on the secondary Y axis; 0 for every other field, and
			// for series that match no field.
			s.put("yAxis", field != null && field.getAxisType() == AxisTypeEnum.SYAXIS ? 1 : 0);
			s.put("data", JSONArray.fromObject(painter.getSeries().get(i)));
			series.put(s);
		}
		options.put("series", series);
		return options.toString();
	}

	private ChartField getSeriesField(String alias) {
		List<ChartField> fields = chartDefine.getChartFields();
		if (fields != null) {
			for (ChartField f : fields) {
				// Matches on alias or id, because the painter names a series after the data
				// field's alias, or its id when there is no alias. The first match wins.
				if (alias.equals(f.getAlias()) || alias.equals(f.getId())) {
					return f;
				}
			}
		}
		return null;
	}

	public ByteArrayOutputStream getPng(BaseChartData data) {
		return draw(data, "png", BufferedImage.TYPE_INT_ARGB);
	}

	public ByteArrayOutputStream getJpg(BaseChartData data) {
		return draw(data, "jpg", BufferedImage.TYPE_INT_RGB);
	}

	public String getSvg(BaseChartData data) {
		StringBuilder svg = new StringBuilder();
		new ChartPainter(chartDefine, data, null, svg).paint();
		return svg.toString();
	}

	private ByteArrayOutputStream draw(BaseChartData data, String format, int imageType) {
		// Sized from the define; BufferedImage throws IllegalArgumentException when the width or
		// height is not positive. JPEG has no alpha channel, so getJpg draws on an RGB image and
		// getPng on an ARGB one.
		BufferedImage image = new BufferedImage(chartDefine.getWidth(), chartDefine.getHeight(), imageType);
		Graphics2D g = image.createGraphics();
		try {
			new ChartPainter(chartDefine, data, g, null).paint();
		} finally {
			// Disposed in finally so the graphics context is released even when painting throws.
			g.dispose();
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, format, out);
		} catch (IOException e) {
			// Turns the checked IOException into the unchecked QuararixException, so callers need
			// no throws clause.
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
		}
		return out;
	}

	private static void putAll(JSONObject target, JSONObject source) {
		for (Iterator<?> keys = source.keys(); keys.hasNext();) {
			String key = (String) keys.next();
			target.put(key, source.get(key));
		}
	}
}
