/*
 * Creates the t_ap_purview table in the dialect that the DBType selects, using SQL that
 * UpgradeHelper builds. It reports success as a boolean instead of throwing.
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

public class UpgradeTask_0_0_1 extends UpgradeTask {    
    /**
     * 执行升级
     */
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {        
        try {
            Statement stat = conn.createStatement();
            // The column names, value types and flags are parallel arrays matched by index. For
            // example, c_expr sits at index 4 and so gets ValueType.ASCII and flag true, while
            // c_id at index 0 gets STRING and false.
            String sql = UpgradeHelper.getCreateSQL(
                    type,
                    "t_ap_purview",
                    new String[] { "c_id", "c_hierarchy", "c_type", "c_role",
                            "c_expr" }, new ValueType[] { ValueType.STRING,
                            ValueType.STRING, ValueType.STRING,
                            ValueType.STRING, ValueType.ASCII }, new boolean[] {
                            false, false, false, true, true }, new String[] {
                                    "c_id" });
            stat.executeUpdate(sql);
            stat.close();
        } catch (SQLException ex) {
            Logger.getLogger(this.getClass()).error("upgrade failed", ex);
            return false;
        }
        
        return true;
    }

    @Override
    public String getNewVersion() {
        return "0.0.2";
    }
}
