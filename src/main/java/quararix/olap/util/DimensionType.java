package quararix.olap.util;

/**
 * Kind of a cube dimension, stored by name in t_ap_dim.c_dimtype.
 */
public enum DimensionType {
	/**
	 * Renaming a constant makes stored c_dimtype values unreadable.
	 */
	STANDARD, TIME, MEASURES
}
