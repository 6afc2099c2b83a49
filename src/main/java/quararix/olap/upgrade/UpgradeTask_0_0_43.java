/*
 * Creates the t_ap_dataset table with six string columns: c_cubeid, c_id, c_name, c_alias, c_desc
 * and c_configs. The CREATE statement is built by UpgradeHelper for the given DBType. Unlike
 * UpgradeTask_0_0_40, this task makes no existence check. If the database rejects the create, for
 * example because the table is already there, the SQLException is logged and the task returns
 * false.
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

public class UpgradeTask_0_0_43 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stat = conn.createStatement();
			// The names, types and flags arrays are parallel, six entries each. c_cubeid, c_id and
			// c_name are flagged false, and the last three columns are flagged true.
			String sql = UpgradeHelper.getCreateSQL(type, "t_ap_dataset",
					new String[] { "c_cubeid", "c_id", "c_name", "c_alias", "c_desc", "c_configs"}, 
					new ValueType[] { ValueType.STRING,
							ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING},
					new boolean[] { false, false, false, true, true, true},
					new String[] { "c_id"});
			stat.executeUpdate(sql);
			stat.close();
		} catch (SQLException ex) {
			Logger.getLogger(getClass()).error("upgrade failed", ex);
			return false;
		}
		return true;
	}
	
	@Override
	public String getNewVersion() {
		return "0.0.44";
	}

}
