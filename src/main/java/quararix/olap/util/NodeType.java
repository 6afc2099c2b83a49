package quararix.olap.util;

/**
 * Kind of a node of a parsed OLAP expression tree.
 */
public enum NodeType {
	EXPRESSION, TEXT, PARAM, APPARAM, FUNCTION, FUNCTION_PARAM, USER_PROP, NAMEDSET, CUSTOMMEMBER, PARAM_IGNORE_AREA
}
