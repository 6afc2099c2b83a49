package quararix.chart.util;

/**
 * Turns the client macros of older chart versions into macros of the current chart module.
 */
public class ConversionMacroTool {

	/**
	 * Only static use.
	 */
	private ConversionMacroTool() {
	}

	/**
	 * "AP_newMacro" turns an onInitPopupMenu handler into a pointClick handler with the same body;
	 * a script without that handler, or another type, gives null.
	 */
	public static String convert(String script, String type) {
		// Null tells the caller there is nothing to convert.
		if (!"AP_newMacro".equals(type) || script == null || !script.contains("onInitPopupMenu")) {
			return null;
		}
		// Every occurrence is replaced, including ones inside strings or longer names.
		return script.replace("onInitPopupMenu", "pointClick");
	}
}
