package quararix.user;

/**
 * A role users are given; access rules are stated per role.
 */
public interface IRole {
	/**
	 * The id that users' role lists and access rules name the role by.
	 */
	String getId();
}
