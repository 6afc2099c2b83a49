package quararix.olap.query;

/**
 * One position on an axis: one member per hierarchy of the axis.
 */
public interface IPosition {

	/**
	 * One entry per hierarchy on the axis. Each member's unique name is what a warning rule's
	 * applyTo refers to.
	 */
	IMember[] getMembers();
}
