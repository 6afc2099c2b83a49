/*
 * Adds an integer c_maxconn column to t_ap_datasource, using the database-specific SQL built by
 * UpgradeHelper for the given DBType, then sets the column to 100 in every existing row.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_25 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		String sql;
		try {
			sql = UpgradeHelper.getAddColumnSQL(type, "t_ap_datasource", "c_maxconn", ValueType.INTEGER, true);
			Statement stat = conn.createStatement();
			stat.executeUpdate(sql);
			// Runs after the ALTER so the column exists. Rows inserted later do not get 100 from
			// this statement.
			stat.executeUpdate("update t_ap_datasource set c_maxconn = 100");
			stat.close();
			
			return true;
		} catch (SQLException e) {
			// Errors go to standard error rather than a logger, and the task reports false.
			e.printStackTrace();
			return false;
		}

	}

	@Override
	public String getNewVersion() {
		return "0.0.26";
	}

}
