/*
 * Renders chart SVG markup to a raster image and encodes images to bytes. svgToImage sizes a white
 * canvas from the root element and hands it to draw, which walks the element tree recursively,
 * passing down an inherited style map and composing each element's transform onto the graphics
 * state before restoring it. Shapes become Java2D shapes, with path data and point lists parsed by
 * path and colours by color; containers and unknown tags are only recursed into.
 * chartImageToStream then encodes the finished image with ImageIO.
 */
package quararix.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Chart images: draws the SVG of a chart (rect, circle, ellipse, line, polyline, polygon, path,
 * text, groups with translate/scale/matrix transforms and fill/stroke colours) and encodes images.
 */
public class FusionChartUtil {
	/**
	 * An optional minus, digits with an optional fraction or a fraction with a leading dot, and an
	 * optional exponent; a leading plus sign is not part of the match.
	 */
	private static final Pattern NUMBER = Pattern.compile("-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	/**
	 * Commas and spaces match nothing, so they act only as separators: "M10,20L30-5" gives M, 10,
	 * 20, L, 30, -5.
	 */
	private static final Pattern PATH_TOKEN = Pattern.compile("[A-Za-z]|-?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

	public static BufferedImage svgToImage(String svg) {
		Element root = XmlUtility.parse(svg).getDocumentElement();
		// Only the first number is taken, so "500px" gives 500; a missing width or height falls
		// back to 400 by 300.
		int width = (int) number(root.getAttribute("width"), 400);
		int height = (int) number(root.getAttribute("height"), 300);
		// TYPE_INT_RGB has no alpha, so the canvas is filled white before drawing; a width or
		// height of 0 makes the constructor throw IllegalArgumentException.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, width, height);
		draw(g, root, new HashMap<String, String>());
		g.dispose();
		return image;
	}

	public static ByteArrayOutputStream chartImageToStream(BufferedImage image, String format) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, format, out);
		return out;
	}

	private static void draw(Graphics2D g, Element element, Map<String, String> inherited) {
		// A copy, so properties set by this element reach its children but not its siblings or
		// parent.
		Map<String, String> style = new HashMap<String, String>(inherited);
		for (String name : new String[] { "fill", "stroke", "stroke-width", "font-size", "visibility" }) {
			if (element.hasAttribute(name)) {
				style.put(name, element.getAttribute(name));
			}
		}
		// Entries of the style attribute are applied after the presentation attributes, so they
		// win over an attribute of the same name.
		for (String item : StringUtil.split(element.getAttribute("style"), ";")) {
			int colon = item.indexOf(':');
			if (colon > 0) {
				style.put(item.substring(0, colon).trim(), item.substring(colon + 1).trim());
			}
		}
		// Visibility is inherited from ancestors, while display is checked only on the element
		// itself; a hidden element's children are skipped too.
		if ("hidden".equals(style.get("visibility")) || "none".equals(element.getAttribute("display"))) {
			return;
		}
		AffineTransform saved = g.getTransform();
		g.transform(transform(element.getAttribute("transform")));
		// Drops any namespace prefix, so "svg:rect" is handled as "rect".
		String tag = element.getTagName().replaceFirst(".*:", "");
		Shape shape = null;
		if (tag.equals("rect")) {
			shape = new Rectangle2D.Double(num(element, "x"), num(element, "y"), num(element, "width"), num(element, "height"));
		} else if (tag.equals("circle")) {
			double r = num(element, "r");
			shape = new Ellipse2D.Double(num(element, "cx") - r, num(element, "cy") - r, 2 * r, 2 * r);
		} else if (tag.equals("ellipse")) {
			double rx = num(element, "rx"), ry = num(element, "ry");
			shape = new Ellipse2D.Double(num(element, "cx") - rx, num(element, "cy") - ry, 2 * rx, 2 * ry);
		} else if (tag.equals("line")) {
			shape = new Line2D.Double(num(element, "x1"), num(element, "y1"), num(element, "x2"), num(element, "y2"));
		} else if (tag.equals("polyline") || tag.equals("polygon")) {
			// Point lists reuse the path parser: "0,0 10,0 10,10" becomes a moveto followed by
			// implicit linetos, and a polygon is closed with Z.
			shape = path("M" + element.getAttribute("points") + (tag.equals("polygon") ? "Z" : ""));
		} else if (tag.equals("path")) {
			shape = path(element.getAttribute("d"));
		} else if (tag.equals("text") || tag.equals("tspan")) {
			// getTextContent includes the text of nested tspans and children of a text element are
			// not visited, so each string is drawn once; the font size is truncated to whole
			// points.
			Color fill = color(style.containsKey("fill") ? style.get("fill") : "black");
			String text = element.getTextContent();
			if (fill != null && text != null) {
				g.setColor(fill);
				g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, (int) number(style.get("font-size"), 12)));
				g.drawString(text.trim(), (float) num(element, "x"), (float) num(element, "y"));
			}
		} else {
			// Any other tag, such as svg or g, is treated as a group and drawn child by child.
			for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
				if (child instanceof Element) {
					draw(g, (Element) child, style);
				}
			}
		}
		if (shape != null) {
			Color fill = color(style.containsKey("fill") ? style.get("fill") : "black");
			// Fill defaults to black, but lines and polylines are never filled, only stroked.
			if (fill != null && !tag.equals("line") && !tag.equals("polyline")) {
				g.setColor(fill);
				g.fill(shape);
			}
			// Nothing is stroked unless a stroke colour is set; the width defaults to 1.
			Color stroke = color(style.get("stroke"));
			if (stroke != null) {
				g.setColor(stroke);
				g.setStroke(new BasicStroke((float) number(style.get("stroke-width"), 1)));
				g.draw(shape);
			}
		}
		g.setTransform(saved);
	}

	private static Path2D path(String d) {
		Path2D.Double path = new Path2D.Double();
		Matcher m = PATH_TOKEN.matcher(d == null ? "" : d);
		java.util.List<String> tokens = new java.util.ArrayList<String>();
		while (m.find()) {
			tokens.add(m.group());
		}
		// The command persists across tokens, so numbers that follow without a letter repeat the
		// last command.
		char command = 'M';
		double x = 0, y = 0, startX = 0, startY = 0;
		int i = 0;
		while (i < tokens.size()) {
			if (Character.isLetter(tokens.get(i).charAt(0))) {
				command = tokens.get(i++).charAt(0);
				// Closing returns the current point to the start of the subpath for the next
				// relative command.
				if (command == 'Z' || command == 'z') {
					path.closePath();
					x = startX;
					y = startY;
					continue;
				}
			}
			boolean rel = Character.isLowerCase(command);
			// Lowercase commands are relative, so their coordinates are offset from the current
			// point.
			double ox = rel ? x : 0, oy = rel ? y : 0;
			switch (Character.toUpperCase(command)) {
			case 'M':
				x = ox + d(tokens, i++);
				y = oy + d(tokens, i++);
				path.moveTo(x, y);
				startX = x;
				startY = y;
				// Pairs after a moveto are implicit linetos, relative when the moveto was
				// relative.
				command = rel ? 'l' : 'L';
				break;
			case 'L':
				x = ox + d(tokens, i++);
				y = oy + d(tokens, i++);
				path.lineTo(x, y);
				break;
			case 'H':
				x = ox + d(tokens, i++);
				path.lineTo(x, y);
				break;
			case 'V':
				y = oy + d(tokens, i++);
				path.lineTo(x, y);
				break;
			case 'C':
				// All control points are offset from the same start point, and x and y are set to
				// the end point inside the call.
				path.curveTo(ox + d(tokens, i), oy + d(tokens, i + 1), ox + d(tokens, i + 2), oy + d(tokens, i + 3),
						x = ox + d(tokens, i + 4), y = oy + d(tokens, i + 5));
				i += 6;
				break;
			case 'Q':
				path.quadTo(ox + d(tokens, i), oy + d(tokens, i + 1), x = ox + d(tokens, i + 2), y = oy + d(tokens, i + 3));
				i += 4;
				break;
			case 'A':
				// An arc is drawn as the chord to its end point.
				x = ox + d(tokens, i + 5);
				y = oy + d(tokens, i + 6);
				path.lineTo(x, y);
				i += 7;
				break;
			default:
				// Unsupported commands such as S or T drop one number per pass, so their arguments
				// are skipped and the current point does not move.
				i++;
			}
		}
		return path;
	}

	private static double d(java.util.List<String> tokens, int i) {
		// A missing token or a command letter reads as 0; the caller still advances past the
		// position.
		return i < tokens.size() && !Character.isLetter(tokens.get(i).charAt(0)) ? Double.parseDouble(tokens.get(i)) : 0;
	}

	private static AffineTransform transform(String text) {
		AffineTransform transform = new AffineTransform();
		// Each name(arguments) group is applied in order of appearance, each one inside the
		// previous, as SVG composes a transform list.
		Matcher m = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)").matcher(text == null ? "" : text);
		while (m.find()) {
			Matcher n = NUMBER.matcher(m.group(2));
			double[] v = new double[6];
			int count = 0;
			// At most six numbers are read and missing ones stay 0, so translate(5) moves by (5,
			// 0) and rotate(30) turns about the origin.
			while (n.find() && count < 6) {
				v[count++] = Double.parseDouble(n.group());
			}
			if (m.group(1).equals("translate")) {
				transform.translate(v[0], v[1]);
			} else if (m.group(1).equals("scale")) {
				// A single scale argument scales both axes.
				transform.scale(v[0], count > 1 ? v[1] : v[0]);
			} else if (m.group(1).equals("rotate")) {
				transform.rotate(Math.toRadians(v[0]), v[1], v[2]);
			} else if (m.group(1).equals("matrix")) {
				// The array order m00, m10, m01, m11, m02, m12 matches the SVG matrix order a, b,
				// c, d, e, f.
				transform.concatenate(new AffineTransform(v));
			}
		}
		return transform;
	}

	private static double num(Element element, String name) {
		return number(element.getAttribute(name), 0);
	}

	private static double number(String text, double defaultValue) {
		Matcher m = NUMBER.matcher(text == null ? "" : text);
		// Text without any number, including null, gives the default.
		return m.find() ? Double.parseDouble(m.group()) : defaultValue;
	}

	/**
	 * A colour written #rgb, #rrggbb, rgb(r,g,b) or by one of the basic names; null for none.
	 */
	private static Color color(String text) {
		if (text == null || text.equals("none") || text.startsWith("url(")) {
			return null;
		}
		text = text.trim();
		// The short form doubles each digit: "#abc" becomes "#aabbcc".
		if (text.startsWith("#") && text.length() == 4) {
			text = "#" + text.charAt(1) + text.charAt(1) + text.charAt(2) + text.charAt(2) + text.charAt(3) + text.charAt(3);
		}
		if (text.startsWith("#")) {
			return StringUtil.parseToColor(text);
		}
		if (text.startsWith("rgb")) {
			Matcher m = NUMBER.matcher(text);
			int[] c = new int[3];
			// Missing components stay 0 and percentages are read as plain numbers: "rgb(100%,0%)"
			// gives (100, 0, 0); a value above 255 makes Color throw IllegalArgumentException.
			for (int i = 0; i < 3 && m.find(); i++) {
				c[i] = (int) Double.parseDouble(m.group());
			}
			return new Color(c[0], c[1], c[2]);
		}
		try {
			// Names are looked up as public static fields of java.awt.Color, so "Red" finds
			// Color.red, while a name with no such field, such as "purple", comes out black.
			return (Color) Color.class.getField(text.toLowerCase()).get(null);
		} catch (Exception e) {
			return Color.BLACK;
		}
	}
}
