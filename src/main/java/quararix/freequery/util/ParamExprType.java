package quararix.freequery.util;

/**
 * How a parameter's default or standby value is given: a constant list, an SQL query, an MDX
 * expression or a tree of OLAP members.
 */
public enum ParamExprType {
	/**
	 * Code refers to these by name, so renaming a constant changes what name() gives and what
	 * valueOf accepts.
	 */
	CONSTLIST, SQL, MDX, MEMBERTREE
}
