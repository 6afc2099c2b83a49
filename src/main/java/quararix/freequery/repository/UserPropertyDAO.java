package quararix.freequery.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class UserPropertyDAO extends AbstractDAO<UserProperty, String> {
	UserPropertyDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}

	/**
	 * Looks the property up with the UserProperty.getByName query, the name bound to its one
	 * parameter.
	 */
	public UserProperty getByName(String name) {
		return findByNamedQueryUnique("UserProperty.getByName", name);
	}

	/**
	 * The property's value for the user: the first column of the first row of its SQL, run on the
	 * repository with the user id bound to its parameter; null when the SQL gives no row.
	 */
	public String getValue(UserProperty prop, String userId) {
		try (Connection conn = FreeQueryModule.getInstance().getDaoModule().getConnection();
				PreparedStatement ps = conn.prepareStatement(prop.getSql())) {
			// SQL without parameters runs as it is. When it has any, the user id is bound to the
			// first one only.
			if (ps.getParameterMetaData().getParameterCount() > 0)
				ps.setString(1, userId);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		} catch (SQLException e) {
			// Any database failure, bad SQL included, is thrown as SQL_EXECUTE_ERROR with the
			// property's name as detail.
			throw new QuararixException(FreeQueryErrorCode.SQL_EXECUTE_ERROR, e).setDetail(prop.getName());
		}
	}
}
