/*
 * Creates the t_ap_querychart table, which holds pairs of c_olapqueryid and c_chartid, both
 * STRING. It reports success as a boolean after logging any SQLException.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_16 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement createTableStat = null;
		try {
			createTableStat = conn.createStatement();
			// Unlike the other create tasks here, both columns appear in the last array as well as
			// in the column list, and both flags are false.
			String sql = UpgradeHelper.getCreateSQL(type, 
					"t_ap_querychart", 
					new String[] { "c_olapqueryid", "c_chartid"}, 
					new ValueType[] { ValueType.STRING, ValueType.STRING}, 
					new boolean[] { false, false }, 
					new String[] { "c_olapqueryid", "c_chartid"});
			createTableStat.executeUpdate(sql);
		} catch (SQLException ex) {
			Logger.getLogger(this.getClass()).error("upgrade failed", ex);
			return false;
		} finally {
			if (createTableStat != null) {
				try {
					createTableStat.close();
				} catch (SQLException e) {
				}
			}
		}
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.17";
	}

}
