/*
 * Strips brackets, line breaks, hyphens and dots from a caption and keeps everything else.
 */
package quararix.olap.meta;

public class JavaBeanStringUtil {

	/**
	 * 去除名称中的圆括号、方括号、换行符、连字符和点号
	 */
	public static String processName(String caption) {
		// Null gives ""; example: "Sales (2.0)-[A]" becomes "Sales 20A", with the space kept.
		if (caption == null)
			return "";
		caption = caption.replaceAll("\\(", "").replaceAll("\\)", "");
		caption = caption.replaceAll("\\\n", "").replaceAll("\\\r", "");
		caption = caption.replaceAll("\\[", "");
		caption = caption.replaceAll("\\]", "");
		caption = caption.replaceAll("-", "");
		caption = caption.replaceAll("\\.", "");

		return caption;
	}
}
