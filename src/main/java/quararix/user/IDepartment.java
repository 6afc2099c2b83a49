package quararix.user;

/**
 * A department (user group) users belong to.
 */
public interface IDepartment {
	/**
	 * The id that users and child departments name this department by.
	 */
	String getId();

	String getName();

	String getAlias();

	String getDesc();

	String getDepartmentCode();
}
