/*
 * Creates the t_ap_query table with seven columns through UpgradeHelper's dialect-specific SQL. It
 * returns false after logging if creation fails.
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

public class UpgradeTask_0_0_2 extends UpgradeTask {

	    public boolean doUpgrade(Connection conn, DBType type) {        
			try {
				Statement stat = conn.createStatement();
				// Flags align with columns by index: c_cubeid, c_id and c_name get false, and the
				// remaining four get true. c_content and c_define are the two ASCII columns.
				String sql = UpgradeHelper.getCreateSQL(type,
					"t_ap_query",
					new String[]{
					"c_cubeid",
					"c_id",
					"c_name",
					"c_alias",
					"c_desc",
					"c_content",
					"c_define"},
					new ValueType[]{
					ValueType.STRING,// cubeid
					ValueType.STRING,// id
					ValueType.STRING,// name
					ValueType.STRING,// alias
					ValueType.STRING,// desc
					ValueType.ASCII,// content
					ValueType.ASCII},// define
					new boolean[] { false, false, false, true, true, true, true},
					new String[] { "c_id" });
				stat.executeUpdate(sql);
				stat.close();
				} catch (SQLException ex) {
					Logger.getLogger(this.getClass()).error("upgrade failed", ex);
					return false;
				}
				// Reached only when the create statement ran without an SQLException.
				return true;
	    }

	    @Override
	    public String getNewVersion() {
	        return "0.0.3";
	    }
}
