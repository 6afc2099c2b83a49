package quararix.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import quararix.CommonConfiguration;
import quararix.util.DBType;
import quararix.util.StringUtil;

/**
 * One step of a module's repository schema. A module's tasks are the classes UpgradeTask_New and
 * UpgradeTask_a_b_c of its upgrade package; the task named for version a.b.c brings the schema
 * from that version to getNewVersion().
 */
public abstract class UpgradeTask {
	/**
	 * Changes the schema; true when the module has reached getNewVersion().
	 */
	public abstract boolean doUpgrade(Connection conn, DBType type);

	/**
	 * The version the schema is at once doUpgrade of this task has succeeded.
	 */
	public abstract String getNewVersion();

	/**
	 * The text of a key in the language resource.
	 */
	protected String getProperty(String key) {
		return StringUtil.getLanguageValue(key, CommonConfiguration.getInstance().getLocale());
	}

	/**
	 * Whether t_funclist holds the function.
	 */
	protected boolean hasFunction(Connection conn, String functionId) throws SQLException {
		// Closing the statement in finally also closes its result set, as JDBC does; any row at
		// all means the function is listed.
		PreparedStatement prep = conn.prepareStatement("select 1 from t_funclist where c_funcid = ?");
		try {
			prep.setString(1, functionId);
			return prep.executeQuery().next();
		} finally {
			prep.close();
		}
	}

	/**
	 * Each object is closed only when not null, and close failures are ignored, so the statement
	 * is still closed when closing the result set throws.
	 */
	protected void closeDBObject(ResultSet rs, Statement stat) {
		try {
			if (rs != null) {
				rs.close();
			}
		} catch (SQLException e) {
		}
		try {
			if (stat != null) {
				stat.close();
			}
		} catch (SQLException e) {
		}
	}
}
