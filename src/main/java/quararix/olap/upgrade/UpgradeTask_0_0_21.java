/*
 * Adds an ASCII column c_component_define to t_ap_custom_member, running the add-column SQL from
 * UpgradeHelper through a PreparedStatement with no parameters.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_21 extends UpgradeTask {

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        PreparedStatement ps = null;
        try {
            String addColumnSql = UpgradeHelper.getAddColumnSQL(type, "t_ap_custom_member",
                "c_component_define", ValueType.ASCII, true);
            // A PreparedStatement without placeholders runs the built SQL as is. The row count
            // that executeUpdate returns is not used here.
            ps = conn.prepareStatement(addColumnSql);
            ps.executeUpdate();
        } catch (SQLException ex) {
            Logger.getLogger(this.getClass()).error("upgrade failed", ex);
            return false;
        } finally {
            // Closed in finally; a close error is swallowed.
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                }
            }
        }
        return true;
    }

    @Override
    public String getNewVersion() {
        return "0.0.22";
    }

}
