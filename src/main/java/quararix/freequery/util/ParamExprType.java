package quararix.freequery.util;

/**
 * How a parameter's default or standby value is given: a constant list, an SQL query or an MDX
 * expression.
 */
public enum ParamExprType {
	CONSTLIST, SQL, MDX, MEMBERTREE
}
