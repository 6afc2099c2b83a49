/*
 * Creates the t_ap_formatter table through UpgradeHelper's dialect-specific SQL and reports
 * success, or a logged failure, as a boolean.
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

public class UpgradeTask_0_0_12 extends UpgradeTask {

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        Statement statement = null;
        try {
            statement = conn.createStatement();
            // Columns, types and flags line up by index. c_formatters is the only ASCII column,
            // and c_id is the only column whose flag is false; c_id is also the sole entry of the
            // last array.
            String sql = UpgradeHelper
                    .getCreateSQL(type, "t_ap_formatter",
                        new String[] { "c_id", "c_cube", "c_hierarchy", "c_formatters" }, 
                        new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.ASCII }, 
                        new boolean[] { false, true, true, true }, new String[] { "c_id" });
            statement.executeUpdate(sql);
        } catch (SQLException ex) {
            Logger.getLogger(this.getClass()).error("upgrade failed", ex);
            return false;
        } finally {
            if (statement != null) {
                // Errors from close are swallowed, so they cannot turn a successful upgrade into
                // false.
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
        return "0.0.13";
    }
}
