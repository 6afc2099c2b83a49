/*
 * Creates the t_ap_member_setting table with four STRING columns, c_id, c_cubeid, c_name and
 * c_alias. The statement comes from UpgradeHelper.getCreateSQL for the given DBType. The method
 * returns true when the statement runs and false after logging a SQLException.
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

public class UpgradeTask_0_0_30 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		try {
            Statement stat = conn.createStatement();
            // The arrays match by position. c_id is the only column with the flag false, and the
            // trailing array names c_id.
            String sql = UpgradeHelper.getCreateSQL(type,
                    "t_ap_member_setting",
                    new String[]{"c_id", "c_cubeid", "c_name", "c_alias"},
                    new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING},
                    new boolean[] {false, true, true, true},
                    new String[] {"c_id"});
            stat.executeUpdate(sql);
            stat.close();
            return true;
        }catch (SQLException ex){
            // Falls through to return false. The statement is closed only on the success path
            // above.
            Logger.getLogger(this.getClass()).error("upgrade failed", ex);
        }
		return false;
	}

	@Override
	public String getNewVersion() {
		return "0.0.31";
	}

}
