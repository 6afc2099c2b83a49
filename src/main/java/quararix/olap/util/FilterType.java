package quararix.olap.util;

/**
 * Kind of a report filter: on members, on a member property, on a measure value, or a hand-written (manual) one.
 */
public enum FilterType {
	MEMBER, ATTRIBUTE, MEASUREVALUE, MANUAL
}
