/*
 * Adds a STRING column c_comptype to the t_ap_parameter table, using add-column SQL that
 * UpgradeHelper builds for the given DBType. It logs that SQL at debug level before running it.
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

public class UpgradeTask_0_0_13 extends UpgradeTask {

    /**
     * Shared by all instances and used only for the debug output; the error path looks up a logger
     * by runtime class instead.
     */
    private static final Logger log = Logger.getLogger(UpgradeTask_0_0_13.class);
    
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        Statement statement = null;
        try {
            statement = conn.createStatement();
            String sql = UpgradeHelper.getAddColumnSQL(type, "t_ap_parameter", "c_comptype", ValueType.STRING,
                true);
            log.debug(sql);
            // Any SQLException here, including one raised when the database cannot add the column,
            // is logged and makes the method return false.
            statement.executeUpdate(sql);
        } catch (SQLException ex) {
            Logger.getLogger(this.getClass()).error("upgrade failed", ex);
            return false;
        } finally {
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
        return "0.0.14";
    }

}
