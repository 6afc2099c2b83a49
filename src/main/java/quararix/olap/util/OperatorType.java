package quararix.olap.util;

/**
 * Comparison a filter applies to its define values.
 */
public enum OperatorType {
	/**
	 * Warning rules use their own operator strings, which include GREATEREQUAL and LESSEQUAL;
	 * those are not constants here.
	 */
	EQUAL, NOTEQUAL, GREATERTHAN, LESSTHAN, BETWEEN, TOPN, BOTTOMN, MEMBERNAMEEQUAL, MEMBERNAMENOTEQUAL, CONTAIN,
	NOTCONTAIN, STARTWITH
}
