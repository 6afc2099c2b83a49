package quararix.freequery.expression.function;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.SQLPart;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.UserProperty;
import quararix.oltp.FreeQueryModule;

/**
 * GetUserProperty('name'): the value the named user property has for the current user.
 */
public class GetUserProperty extends Function {
	private String propName;

	public void setPropName(String propName) {
		this.propName = propName;
	}

	public boolean checkParams() {
		return propName != null || apParams.length == 1;
	}

	public void execute() {
		String name = propName;
		if (name == null) {
			name = apParams[0].trim();
			if (name.length() > 1 && (name.charAt(0) == '\'' || name.charAt(0) == '"'))
				name = name.substring(1, name.length() - 1);
		}
		UserProperty prop = FreeQueryDAOFactory.getUserPropertyDAO().getByName(name);
		if (prop == null)
			throw new QuararixException(FreeQueryErrorCode.USER_PROPERTY_NOT_EXIST).setDetail(name);
		String userId = FreeQueryModule.getInstance().getStateModule().getCurrentUser().getId();
		result = new SQLPart(FreeQueryDAOFactory.getUserPropertyDAO().getValue(prop, userId));
	}
}
