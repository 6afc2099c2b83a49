package quararix.usermanager;

import java.util.List;

import quararix.user.IDepartment;
import quararix.user.IRole;
import quararix.user.IUser;

/**
 * Users, their roles and departments, and the signed-in user.
 */
public interface IUserManagerModule {
	/**
	 * Null when nobody is signed in on the current session.
	 */
	IUser getCurrentUser();

	boolean isAdmin(String userId);

	boolean isCurrentUserAdmin();

	/**
	 * Null for an unknown role id.
	 */
	IRole getRoleById(String roleId);

	/**
	 * The roles given to the user, with USERS, the role every user has.
	 */
	List<? extends IRole> getAllRolesOfUser(String userId);

	/**
	 * The departments the user belongs to.
	 */
	List<? extends IDepartment> getDepartmentsOfUser(String userId);

	/**
	 * The departments the user belongs to, followed by the departments above them.
	 */
	List<? extends IDepartment> getAllDepartmentsOfUser(String userId);

	/**
	 * Empty when nobody is signed in.
	 */
	List<? extends IDepartment> getDepartmentsOfCurrentUser();

	/**
	 * The user's first department, or null.
	 */
	IDepartment getDefaultDepartment(String userId);

	/**
	 * The most rows a query of the current user may return; Integer.MAX_VALUE for no limit.
	 */
	int getCurrentUserQueryMaxRow();

	/**
	 * The licensed product parts.
	 */
	List<String> getLicenses();
}
