package quararix.freequery.metadata;

import java.text.DecimalFormat;

import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.FreeQueryDAOFactory;

/**
 * Formats values with a stored data format, given by its id: numbers with the format's decimal
 * pattern (such as #,##0.00), strings by putting the value in place of {0} in its pattern. An
 * unknown id is taken as the pattern itself; no format leaves the value as it is.
 */
public class DataFormatBO {

	private static String pattern(String formatType) {
		if (formatType == null || formatType.length() == 0)
			return null;
		DataFormat df = FreeQueryDAOFactory.getDataFormatDAO().load(formatType);
		return df == null ? formatType : df.getFormat();
	}

	public String formatString(String value, String formatType) {
		String p = pattern(formatType);
		return p == null || value == null ? value : p.replace("{0}", value);
	}

	public String formatInteger(long value, String formatType) {
		String p = pattern(formatType);
		return p == null ? String.valueOf(value) : new DecimalFormat(p).format(value);
	}

	public String formatDouble(double value, String formatType) {
		String p = pattern(formatType);
		return p == null ? String.valueOf(value) : new DecimalFormat(p).format(value);
	}
}
