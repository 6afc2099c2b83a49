/*
 * Creates the t_ap_named_set table with ten columns, all typed ValueType.STRING, through
 * UpgradeHelper's dialect-specific SQL. It returns false after logging if the statement fails.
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

public class UpgradeTask_0_0_10 extends UpgradeTask {

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        Statement statement = null;
        try {
            statement = conn.createStatement();
            // The three arrays must keep the same length and order, because the flag at each index
            // belongs to the column at that index. So c_type (index 5) and c_mdx_define (index 8)
            // get false, while c_alias (index 2) gets true.
            String sql = UpgradeHelper
                .getCreateSQL(type, "t_ap_named_set", new String[] {
                    "c_id", "c_name", "c_alias", "c_cubeid", "c_reportid", "c_type", "c_hierarchy_name", "c_hierarchy_caption",
                    "c_mdx_define", "c_desc"
                }, new ValueType[] {
                    ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING,
                    ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING
                }, new boolean[] {
                    false, false, true, true, true, false, true, true, false, true 
                },new String[] {"c_id"});
            statement.executeUpdate(sql);
        } catch (SQLException ex) {
            Logger.getLogger(this.getClass()).error("upgrade failed", ex);
            return false;
        } finally {
            // statement stays null when createStatement itself throws, and this check avoids
            // calling close on null. A failure while closing is ignored and does not change the
            // result.
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                }
            }
        }
        return true;
    }

    @Override
    public String getNewVersion() {
        return "0.0.11";
    }
}
