package quararix.freequery.client.userproperty;

import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.UserProperty;
import quararix.oltp.FreeQueryModule;
import quararix.util.UUIDGenerator;

/**
 * User properties for the client.
 */
public class UserPropertyService {
	private static final UserPropertyService instance = new UserPropertyService();

	public static UserPropertyService getInstance() {
		return instance;
	}

	/**
	 * Stores the property (name, alias, SQL) under the USER_PROPERTIES node; gives it back with its
	 * new id.
	 */
	public UserProperty createUserProperty(UserProperty prop) {
		prop.setId(UUIDGenerator.generate());
		FreeQueryDAOFactory.getUserPropertyDAO().save(prop);
		FreeQueryModule.getInstance().getCatalogTreeModule().createResourceNode("USER_PROPERTIES", prop, "USER_PROPERTY");
		return prop;
	}
}
