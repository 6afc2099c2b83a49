package quararix.freequery.util;

/**
 * Group aggregation applied to a query output field.
 */
public enum AggregateMethod {
	/**
	 * Code refers to these by name, so renaming a constant changes what name() gives and what
	 * valueOf accepts.
	 */
	SUM, AVG, COUNT, DISTINCT_COUNT, MAX, MIN
}
