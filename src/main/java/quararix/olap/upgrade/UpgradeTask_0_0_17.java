/*
 * Renames the t_restree row whose c_resid is ROW_PERMISSION, setting its name, alias and
 * description to the text getProperty returns for the key Dataaccess.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_17 extends UpgradeTask {

    /**
     * 修改多维分析权限的名称
     */
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        PreparedStatement ps = null;
        try {
            // The same value is bound three times. If no row has that c_resid, nothing changes and
            // the method still returns true.
            String sql = " update t_restree set c_resname = ?, c_resalias = ?, c_resdesc = ? where c_resid = ?";
            ps = conn.prepareStatement(sql);
            ps.setString(1, this.getProperty("Dataaccess"));
            ps.setString(2, this.getProperty("Dataaccess"));
            ps.setString(3, this.getProperty("Dataaccess"));
            ps.setString(4, "ROW_PERMISSION");
            ps.executeUpdate();
        } catch (SQLException ex) {
            Logger.getLogger(this.getClass()).error("upgrade failed", ex);
            return false;
        } finally {
            // ps is null only if prepareStatement threw; a failing close is ignored, so the result
            // stays as set above.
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
        return "0.0.18";
    }

}
