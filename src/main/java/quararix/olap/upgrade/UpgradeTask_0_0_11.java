/*
 * Registers the CUSTOM_COMMONSETTINGS_OLAP_PARAMETER function under CUSTOM_COMMONSETTINGS in
 * t_funclist, then grants it to the ADMINS role in t_role_func, in that order. Any SQLException is
 * logged and turns into a false result.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_11 extends UpgradeTask {

    @Override
    public boolean doUpgrade(Connection conn, DBType type) {
        PreparedStatement ps = null;
        try {
            ps = conn
                    .prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid,c_isbuiltin) values(?,?,?,?,?,?,?)");
            ps.setString(1, "CUSTOM_COMMONSETTINGS_OLAP_PARAMETER");
            // Name, alias and description all take the same value: the one getProperty gives for
            // the key OLAPParameter. Column c_isbuiltin is set to the string 1.
            ps.setString(2, getProperty("OLAPParameter"));
            ps.setString(3, getProperty("OLAPParameter"));
            ps.setString(4, getProperty("OLAPParameter"));
            ps.setString(5, "DEFAULT_SYS");
            ps.setString(6, "CUSTOM_COMMONSETTINGS");
            ps.setString(7, "1");
            ps.executeUpdate();
            ps.close();

            // The first statement is closed before ps is reused, so the finally block only has to
            // close the second one.
            ps = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
            ps.setString(1, "ADMINS");
            ps.setString(2, "CUSTOM_COMMONSETTINGS_OLAP_PARAMETER");
            ps.executeUpdate();
        } catch (SQLException ex) {
            Logger.getLogger(this.getClass()).error("upgrade failed", ex);
            return false;
        } finally {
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
        return "0.0.12";
    }
}
