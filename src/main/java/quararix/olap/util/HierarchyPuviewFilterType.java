package quararix.olap.util;

/**
 * How a hierarchy permission filter restricts members; stored by name in t_ap_purview.c_type.
 */
public enum HierarchyPuviewFilterType {
	/**
	 * MappingMember and MappingGroup give the two sides that a MAPPING filter compares.
	 */
	ALL, SUBTREE, EXPR, MAPPING;

	/** Which member value a MAPPING filter compares with the user's group values. */
	public enum MappingMember {
		MEMBER_KEY, MEMBER_NAME, MEMBER_PROP
	}

	/** Which value of the current user's departments (or a user property) a MAPPING filter uses. */
	public enum MappingGroup {
		GROUP_ID, GROUP_NAME, GROUP_ALIAS, GROUP_DESC, USER_PROP
	}
}
