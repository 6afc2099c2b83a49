package quararix.olap.util;

/**
 * Aggregation of a subtotal; the name is also the MDX function applied over the axis set.
 */
public enum AggregationType {
	/**
	 * SubtotalInfo stores these by name, so renaming one breaks saved subtotals.
	 */
	SUM, AVG, MAX, MIN, COUNT
}
