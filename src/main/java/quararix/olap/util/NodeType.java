package quararix.olap.util;

/**
 * Kind of a node of a parsed OLAP expression tree.
 */
public enum NodeType {
	EXPRESSION, FUNCTION, FUNCTION_PARAM, APPARAM, CUSTOMMEMBER, NAMEDSET
}
