/*
 * Builds an in-memory directory of roles, departments and users from the framework configuration
 * and answers lookups on it by id. setFramework empties and refills the three maps, so every
 * lookup reflects the last configuration read. login finds a matching user and stores it in the
 * session through the state module; getCurrentUser and the methods built on it read it back from
 * there. setStateModule must be called before login or any current-user method, and the session
 * user must be one of this class's own User objects, because getCurrentUserQueryMaxRow casts it.
 */
package quararix.usermanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;
import quararix.state.IStateModule;
import quararix.state.StateModule;
import quararix.user.IDepartment;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.util.StringUtil;

/**
 * Users, roles and departments read from the configuration file; lists are comma separated,
 * a department's parent is optional, queryMaxRow is optional (no limit):
 * 
 * <pre>
 * &lt;users&gt;
 *     &lt;role id="ADMINS"/&gt;
 *     &lt;department id="D1" name="sales" alias="Sales" desc="" code="S01" parent=""/&gt;
 *     &lt;user id="admin" name="admin" password="admin" alias="Administrator" roles="ADMINS"
 *         departments="D1" queryMaxRow="10000"/&gt;
 * &lt;/users&gt;
 * </pre>
 * 
 * A user signs in with login(name, password), which puts the user in the HTTP session.
 */
public class UserManagerModule implements IUserManagerModule, IFrameworkAware {
	/**
	 * The one shared instance; the constructor is private, so callers go through getInstance.
	 */
	private static final UserManagerModule instance = new UserManagerModule();

	private static final String ADMINS = "ADMINS";
	private static final String USERS = "USERS";

	/**
	 * Keyed by id, in the order the elements appear in the configuration; a later element with the
	 * same id replaces the earlier one.
	 */
	private final Map<String, Role> roles = new LinkedHashMap<String, Role>();
	private final Map<String, Department> departments = new LinkedHashMap<String, Department>();
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private IStateModule stateModule;

	private UserManagerModule() {
	}

	public static UserManagerModule getInstance() {
		return instance;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public void setFramework(IFramework framework) {
		// Clearing first lets the framework call this again to reload the configuration without
		// keeping users that were removed.
		roles.clear();
		departments.clear();
		users.clear();
		// USERS is put before the configured roles, so it exists even with no users section; a
		// configured role with id USERS replaces it.
		roles.put(USERS, new Role(USERS));
		NodeList sections = framework.getFrameworkConfiguraion().getDocument().getElementsByTagName("users");
		if (sections.getLength() == 0) {
			return;
		}
		// Only the first users section is read, and getElementsByTagName finds role, department
		// and user elements at any depth below it.
		Element root = (Element) sections.item(0);
		NodeList nodes = root.getElementsByTagName("role");
		for (int i = 0; i < nodes.getLength(); i++) {
			String id = ((Element) nodes.item(i)).getAttribute("id");
			roles.put(id, new Role(id));
		}
		nodes = root.getElementsByTagName("department");
		for (int i = 0; i < nodes.getLength(); i++) {
			Department department = new Department((Element) nodes.item(i));
			departments.put(department.id, department);
		}
		nodes = root.getElementsByTagName("user");
		for (int i = 0; i < nodes.getLength(); i++) {
			User user = new User((Element) nodes.item(i));
			users.put(user.id, user);
		}
	}

	/**
	 * Signs in the user with that name and password on the current HTTP session; returns the
	 * user, or null (and nobody signed in) when they do not match.
	 */
	public IUser login(String name, String password) {
		// Users are tried in configuration order and the first whose name and password both match
		// exactly (case-sensitive) is signed in.
		for (User user : users.values()) {
			if (user.name.equals(name) && user.password.equals(password)) {
				stateModule.setSessionAttribute(StateModule.CURRENT_USER, user);
				return user;
			}
		}
		// A failed attempt also signs out whoever was signed in on this session.
		stateModule.removeSessionAttribute(StateModule.CURRENT_USER);
		return null;
	}

	public IUser getCurrentUser() {
		return stateModule.getCurrentUser();
	}

	public boolean isAdmin(String userId) {
		User user = users.get(userId);
		// ADMINS only has to appear in the user's roles attribute; it need not be declared as a
		// role element.
		return user != null && user.roleIds.contains(ADMINS);
	}

	public boolean isCurrentUserAdmin() {
		IUser user = getCurrentUser();
		return user != null && isAdmin(user.getId());
	}

	public IRole getRoleById(String roleId) {
		return roles.get(roleId);
	}

	public List<? extends IRole> getAllRolesOfUser(String userId) {
		List<Role> result = new ArrayList<Role>();
		User user = users.get(userId);
		if (user != null) {
			for (String id : user.roleIds) {
				// Ids with no role element are dropped, and USERS is skipped here so it appears
				// once, at the end; roles="ADMINS,X,USERS" with X undeclared gives [ADMINS,
				// USERS].
				if (roles.containsKey(id) && !USERS.equals(id)) {
					result.add(roles.get(id));
				}
			}
			// An unknown user id gets an empty list, not one holding USERS.
			result.add(roles.get(USERS));
		}
		return result;
	}

	public List<? extends IDepartment> getDepartmentsOfUser(String userId) {
		List<Department> result = new ArrayList<Department>();
		User user = users.get(userId);
		if (user != null) {
			for (String id : user.departmentIds) {
				// Order follows the user's departments attribute; undeclared ids are skipped and
				// an id listed twice is returned twice.
				if (departments.containsKey(id)) {
					result.add(departments.get(id));
				}
			}
		}
		return result;
	}

	public List<? extends IDepartment> getAllDepartmentsOfUser(String userId) {
		List<IDepartment> result = new ArrayList<IDepartment>(getDepartmentsOfUser(userId));
		// The loop bound is read each pass, so parents added to the list are visited in turn; with
		// D3 under D2 under D1, a user in D3 gets [D3, D2, D1]. The contains check keeps a cycle
		// of parents from looping forever.
		for (int i = 0; i < result.size(); i++) {
			Department parent = departments.get(((Department) result.get(i)).parentId);
			if (parent != null && !result.contains(parent)) {
				result.add(parent);
			}
		}
		return result;
	}

	public List<? extends IDepartment> getDepartmentsOfCurrentUser() {
		IUser user = getCurrentUser();
		return user == null ? Collections.<IDepartment> emptyList() : getDepartmentsOfUser(user.getId());
	}

	public IDepartment getDefaultDepartment(String userId) {
		List<? extends IDepartment> list = getDepartmentsOfUser(userId);
		// The first entry of the user's departments attribute that names a declared department.
		return list.isEmpty() ? null : list.get(0);
	}

	public int getCurrentUserQueryMaxRow() {
		IUser user = getCurrentUser();
		// No one signed in means no limit, the same value a user without queryMaxRow gets.
		return user == null ? Integer.MAX_VALUE : ((User) user).queryMaxRow;
	}

	public List<String> getLicenses() {
		return Collections.emptyList();
	}

	/**
	 * Splits on commas, trims each item and drops blank ones: " A, ,B " gives [A, B].
	 */
	private static List<String> list(Element element, String attribute) {
		List<String> result = new ArrayList<String>();
		for (String item : StringUtil.split(element.getAttribute(attribute), ",")) {
			if (!StringUtil.isNullOrEmpty(item.trim())) {
				result.add(item.trim());
			}
		}
		return result;
	}

	private static class Role implements IRole {
		private final String id;

		Role(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	private static class Department implements IDepartment {
		private final String id, name, alias, desc, code, parentId;

		Department(Element element) {
			id = element.getAttribute("id");
			name = element.getAttribute("name");
			alias = element.getAttribute("alias");
			desc = element.getAttribute("desc");
			code = element.getAttribute("code");
			parentId = element.getAttribute("parent");
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getAlias() {
			return alias;
		}

		public String getDesc() {
			return desc;
		}

		public String getDepartmentCode() {
			return code;
		}
	}

	private static class User implements IUser {
		private final String id, name, password, alias;
		private final List<String> roleIds, departmentIds;
		private final int queryMaxRow;

		User(Element element) {
			name = element.getAttribute("name");
			// A user with no id attribute uses its name as id; an empty alias likewise falls back
			// to the name.
			id = StringUtil.isNullOrEmpty(element.getAttribute("id")) ? name : element.getAttribute("id");
			password = element.getAttribute("password");
			alias = StringUtil.isNullOrEmpty(element.getAttribute("alias")) ? name : element.getAttribute("alias");
			roleIds = list(element, "roles");
			departmentIds = list(element, "departments");
			String maxRow = element.getAttribute("queryMaxRow");
			// A value that is not an integer throws NumberFormatException out of the constructor
			// and so out of setFramework, leaving the maps part filled.
			queryMaxRow = StringUtil.isNullOrEmpty(maxRow) ? Integer.MAX_VALUE : Integer.parseInt(maxRow.trim());
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public String getAlias() {
			return alias;
		}
	}
}
