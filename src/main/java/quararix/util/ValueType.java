package quararix.util;

/**
 * Types of stored and displayed values; ASCII is a long text.
 */
public enum ValueType {
	STRING, INTEGER, LONG, DOUBLE, ASCII
}
