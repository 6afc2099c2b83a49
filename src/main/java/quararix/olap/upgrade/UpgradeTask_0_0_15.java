/*
 * Adds an INTEGER column c_notitle to t_ap_parameter, using add-column SQL from UpgradeHelper for
 * the given DBType. It logs the SQL at debug level first and returns false after logging any
 * SQLException.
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

public class UpgradeTask_0_0_15 extends UpgradeTask {

    /**
     * Static logger used only for the debug line; errors go through a logger looked up by runtime
     * class instead.
     */
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_15.class);
    
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        Statement statement = null;
        try {
            statement = conn.createStatement();
            String sql = UpgradeHelper.getAddColumnSQL(type, "t_ap_parameter", "c_notitle", ValueType.INTEGER,
                true);
            log.debug(sql);
            statement.executeUpdate(sql);
        } catch (SQLException ex) {
            Logger.getLogger(this.getClass()).error("upgrade failed", ex);
            return false;
        } finally {
            // statement is null only when createStatement threw; closing errors are ignored.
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
        return "0.0.16";
    }

}
