/*
 * Updates the t_restree row AP_WARNING_STYLE_SETTTING. Its name, alias and description become
 * getProperty's value for Alarmformat, and its c_order becomes 590.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_18 extends UpgradeTask {
    /**
     * 修改预警格式名称
     */
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        PreparedStatement ps = null;
        try {
            String sql = " update t_restree set c_resname = ?, c_resalias = ?, c_resdesc = ?, c_order = ?  where c_resid = ?";
            ps = conn.prepareStatement(sql);
            ps.setString(1, this.getProperty("Alarmformat"));
            ps.setString(2, this.getProperty("Alarmformat"));
            ps.setString(3, this.getProperty("Alarmformat"));
            // This is the only integer binding. Parameter indexes follow the placeholders left to
            // right, so index 5 is the c_resid in the where clause.
            ps.setInt(4, 590);
            ps.setString(5, "AP_WARNING_STYLE_SETTTING");
            ps.executeUpdate();
        } catch (SQLException ex) {
            Logger.getLogger(this.getClass()).error("upgrade failed", ex);
            return false;
        } finally {
            // Closed in finally, so the statement is released whether the update succeeded or
            // failed.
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
        return "0.0.19";
    }

}
