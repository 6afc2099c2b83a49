/*
 * Reads chart data into a list of categories and one array of numbers for each series, all inside
 * the constructor. paint then draws them to the target it was given: SVG text added to the builder
 * when svg is not null, or else Java2D calls on g. ChartBO also reads the category, name and value
 * lists without painting, to build client options. Every drawing helper checks svg in the same
 * way, so g must not be null when svg is null and paint is called.
 */
package quararix.chart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.ArrayList;
import java.util.List;

import quararix.chart.data.BaseChartData;
import quararix.chart.data.ChartCellData;
import quararix.chart.data.ChartDataField;
import quararix.chart.define.AxisTypeEnum;
import quararix.chart.define.ChartDefine;
import quararix.chart.define.ChartField;

/**
 * STAND-IN for the product's chart renderer: draws a plain picture of chart data, bars per series
 * (lines when the chart or series type names a line, a pie when the chart type names a pie), one
 * category per data row, with Java2D or as SVG text. It draws no styles from the chart define
 * beyond its size and type.
 */
class ChartPainter {
	/**
	 * Six colours chosen by index modulo six, so a seventh series or slice reuses the first
	 * colour.
	 */
	private static final Color[] COLORS = { new Color(0x4572A7), new Color(0xAA4643), new Color(0x89A54E),
			new Color(0x80699B), new Color(0x3D96AE), new Color(0xDB843D) };

	private final Graphics2D g;
	private final StringBuilder svg;
	private final List<String> categories = new ArrayList<String>();
	private final List<String> seriesNames = new ArrayList<String>();
	private final List<String> seriesTypes = new ArrayList<String>();
	private final List<double[]> series = new ArrayList<double[]>();
	private final String chartType;
	private final int width, height;

	ChartPainter(ChartDefine define, BaseChartData data, Graphics2D g, StringBuilder svg) {
		this.g = g;
		this.svg = svg;
		this.width = define.getWidth();
		this.height = define.getHeight();
		// The type is lowercased once, so the "pie" and "line" checks ignore case; a null type
		// becomes empty, matches neither, and gives bars.
		this.chartType = define.getChartType() == null ? "" : define.getChartType().toLowerCase();
		List<ChartDataField> fields = data == null ? new ArrayList<ChartDataField>() : data.getFields();
		int idColumn = -1;
		List<Integer> columns = new ArrayList<Integer>();
		// An IDColumn field, or one whose chart field sits on the CATEGORIES axis, becomes the
		// category column; if several qualify, the last one wins. Any other field becomes a series
		// only when the define lists no chart fields, or lists this one. With fields [IDColumn,
		// sales, cost] and a chart field only for sales: categories come from column 0, "sales" is
		// the one series, and cost is left out.
		for (int i = 0; i < fields.size(); i++) {
			ChartDataField f = fields.get(i);
			if (f == null) {
				continue;
			}
			ChartField cf = findField(define, f.getId());
			if ("IDColumn".equals(f.getId()) || cf != null && cf.getAxisType() == AxisTypeEnum.CATEGORIES) {
				idColumn = i;
			} else if (define.getChartFields() == null || cf != null) {
				columns.add(i);
				seriesNames.add(f.getAlias() == null ? f.getId() : f.getAlias());
				// A series uses its own field's chart type, lowercased, and falls back to the
				// chart's type.
				seriesTypes.add(cf == null || cf.getChartType() == null ? chartType : cf.getChartType().toLowerCase());
			}
		}
		List<List<ChartCellData>> rows = data == null ? new ArrayList<List<ChartCellData>>() : data.getData();
		for (int c = 0; c < columns.size(); c++) {
			// One array per series, sized to the row count; the arrays start as zeros, so cells
			// that are missing stay 0.
			series.add(new double[rows.size()]);
		}
		for (int r = 0; r < rows.size(); r++) {
			List<ChartCellData> row = rows.get(r);
			// The category label is the text of the id column. With no id column, or a row too
			// short to reach it, the label is the row number counted from 1, so three rows give
			// "1", "2", "3".
			categories.add(idColumn >= 0 && idColumn < row.size() ? text(row.get(idColumn)) : String.valueOf(r + 1));
			for (int c = 0; c < columns.size(); c++) {
				series.get(c)[r] = columns.get(c) < row.size() ? number(row.get(columns.get(c))) : 0;
			}
		}
	}

	private static ChartField findField(ChartDefine define, String id) {
		if (define.getChartFields() != null) {
			for (ChartField f : define.getChartFields()) {
				if (f.getId() != null && f.getId().equals(id)) {
					return f;
				}
			}
		}
		return null;
	}

	private static String text(ChartCellData cell) {
		// Prefers the display value and falls back to the raw value; String.valueOf makes a null
		// raw value into "null".
		return cell == null ? "" : cell.getDisplayValue() != null ? cell.getDisplayValue() : String.valueOf(cell.getValue());
	}

	private static double number(ChartCellData cell) {
		try {
			// A null or non-numeric cell counts as 0, so "n/a" plots as zero.
			return cell == null || cell.getValue() == null ? 0 : Double.parseDouble(cell.getValue());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	List<String> getCategories() {
		return categories;
	}

	List<String> getSeriesNames() {
		return seriesNames;
	}

	List<double[]> getSeries() {
		return series;
	}

	void paint() {
		if (svg != null) {
			svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(width).append("\" height=\"")
					.append(height).append("\">");
		} else {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
		}
		// Fills the whole area first so every later shape is drawn over a white background.
		rect(0, 0, width, height, Color.WHITE);
		if (chartType.contains("pie")) {
			paintPie();
		} else {
			paintAxes();
		}
		// a pie has a slice per category, the other charts a colour per series
		List<String> legend = chartType.contains("pie") ? categories : seriesNames;
		// The legend sits in a strip at the right: each swatch at x = width-120, rows 16 px apart
		// from y = 10, with the label at width-105 on a baseline 9 px below the swatch top.
		for (int s = 0; s < legend.size(); s++) {
			rect(width - 120, 10 + s * 16, 10, 10, COLORS[s % COLORS.length]);
			text(width - 105, 19 + s * 16, legend.get(s));
		}
		if (svg != null) {
			svg.append("</svg>");
		}
	}

	private void paintPie() {
		// A pie plots only the first series; with no series no slices are drawn.
		if (series.isEmpty()) {
			return;
		}
		double[] values = series.get(0);
		double total = 0;
		for (double v : values) {
			// Slices are sized from absolute values, so a negative value gets a slice like a
			// positive one; a total of zero stops the slice loop before it starts.
			total += Math.abs(v);
		}
		// The radius fits the space left of the legend: width 400 and height 300 give min(260,
		// 280) / 2 = 130, centred at (140, 150).
		int r = Math.min(width - 140, height - 20) / 2;
		int cx = 10 + r, cy = height / 2;
		double start = 0;
		for (int i = 0; i < values.length && total > 0; i++) {
			double angle = Math.abs(values[i]) / total * 360;
			Color color = COLORS[i % COLORS.length];
			if (svg != null) {
				double a1 = Math.toRadians(start), a2 = Math.toRadians(start + angle);
				// Angles run counterclockwise from three o'clock, and y is subtracted because SVG
				// y grows downward. The large-arc flag is 1 for slices over 180 degrees, and sweep
				// flag 0 keeps the same direction as fillArc.
				svg.append("<path d=\"M").append(cx).append(',').append(cy).append(" L")
						.append(cx + r * Math.cos(a1)).append(',').append(cy - r * Math.sin(a1)).append(" A").append(r)
						.append(',').append(r).append(" 0 ").append(angle > 180 ? 1 : 0).append(" 0 ")
						.append(cx + r * Math.cos(a2)).append(',').append(cy - r * Math.sin(a2)).append(" Z\" fill=\"")
						.append(hex(color)).append("\"/>");
			} else {
				g.setColor(color);
				// fillArc takes whole degrees counterclockwise from three o'clock; the start and
				// extent are rounded apart, so nearby slices can overlap or gap by up to a degree.
				g.fillArc(cx - r, cy - r, 2 * r, 2 * r, (int) Math.round(start), (int) Math.round(angle));
			}
			start += angle;
		}
	}

	private void paintAxes() {
		// The plot area keeps 50 px at the left for axis labels, 130 px at the right for the
		// legend and 30 px at the bottom for category labels.
		int left = 50, top = 20, right = width - 130, bottom = height - 30;
		// Starting max and min at 0 keeps zero inside the range: values from 3 to 8 give a 0 to 8
		// scale, with bars rising from zero.
		double max = 0, min = 0;
		for (double[] values : series) {
			for (double v : values) {
				max = Math.max(max, v);
				min = Math.min(min, v);
			}
		}
		// When every value is equal, here meaning all zero, the range becomes 0 to 1 so the
		// divisions below never divide by zero.
		if (max == min) {
			max = min + 1;
		}
		// The y of the zero line is bottom - (0 - min) / (max - min) * (bottom - top): with min
		// -2, max 8, top 20 and bottom 270, that is 270 - 0.2 * 250 = 220.
		int zero = bottom - (int) ((0 - min) / (max - min) * (bottom - top));
		line(left, top, left, bottom);
		line(left, zero, right, zero);
		text(2, top + 4, format(max));
		text(2, bottom, format(min));
		int n = Math.max(categories.size(), 1);
		double slot = (double) (right - left) / n;
		int bars = 0;
		for (String t : seriesTypes) {
			bars += t.contains("line") ? 0 : 1;
		}
		// Only bar series share a slot; line series take no width. Bars fill 80% of the slot,
		// after a 10% gap at the left added below, so a 50 px slot with two bar series gives bars
		// 20 px wide.
		double barWidth = slot * 0.8 / Math.max(bars, 1);
		for (int i = 0; i < categories.size(); i++) {
			text(left + (int) (i * slot + 2), bottom + 14, categories.get(i));
		}
		int bar = 0;
		for (int s = 0; s < series.size(); s++) {
			double[] values = series.get(s);
			Color color = COLORS[s % COLORS.length];
			boolean isLine = seriesTypes.get(s).contains("line");
			for (int i = 0; i < values.length; i++) {
				int y = bottom - (int) ((values[i] - min) / (max - min) * (bottom - top));
				if (isLine) {
					// A line point sits in the middle of its slot and joins back to the point
					// before it, so a series with a single value draws no line.
					int x = left + (int) (i * slot + slot / 2);
					if (i > 0) {
						int py = bottom - (int) ((values[i - 1] - min) / (max - min) * (bottom - top));
						// x - slot gives the previous point's x, which can be off by a pixel from
						// truncation.
						lineColored(x - (int) slot, py, x, y, color);
					}
				} else {
					int x = left + (int) (i * slot + slot * 0.1 + bar * barWidth);
					// Each bar runs from the zero line to its value, up or down, and is at least 1
					// px wide; a value of zero gives a bar of height 0.
					rect(x, Math.min(y, zero), Math.max((int) barWidth - 1, 1), Math.abs(zero - y), color);
				}
			}
			// The bar position moves on only after a bar series, so bars of different series sit
			// side by side within each slot.
			bar += isLine ? 0 : 1;
		}
	}

	private static String format(double v) {
		// Whole numbers print without decimals and others with two, so 8.0 gives "8" and 2.5 gives
		// "2.50"; String.format uses the default locale, which may put a comma as the decimal
		// mark.
		return v == Math.rint(v) ? String.valueOf((long) v) : String.format("%.2f", v);
	}

	private static String hex(Color c) {
		// Masking drops the alpha byte so the colour always prints as six hex digits.
		return String.format("#%06x", c.getRGB() & 0xFFFFFF);
	}

	private void rect(int x, int y, int w, int h, Color color) {
		if (svg != null) {
			svg.append("<rect x=\"").append(x).append("\" y=\"").append(y).append("\" width=\"").append(w)
					.append("\" height=\"").append(h).append("\" fill=\"").append(hex(color)).append("\"/>");
		} else {
			g.setColor(color);
			g.fillRect(x, y, w, h);
		}
	}

	private void line(int x1, int y1, int x2, int y2) {
		lineColored(x1, y1, x2, y2, Color.GRAY);
	}

	private void lineColored(int x1, int y1, int x2, int y2, Color color) {
		if (svg != null) {
			svg.append("<line x1=\"").append(x1).append("\" y1=\"").append(y1).append("\" x2=\"").append(x2)
					.append("\" y2=\"").append(y2).append("\" stroke=\"").append(hex(color)).append("\" stroke-width=\"2\"/>");
		} else {
			g.setColor(color);
			// Sets a 2 px stroke on every call; the stroke stays on g afterwards.
			g.setStroke(new BasicStroke(2));
			g.drawLine(x1, y1, x2, y2);
		}
	}

	private void text(int x, int y, String text) {
		if (svg != null) {
			svg.append("<text x=\"").append(x).append("\" y=\"").append(y).append("\" font-size=\"11\">")
					.append(text.replace("&", "&amp;").replace("<", "&lt;")).append("</text>");
		} else {
			g.setColor(Color.BLACK);
			g.drawString(text, x, y);
		}
	}
}
