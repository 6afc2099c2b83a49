/*
 * Creates the t_ap_parameter table. It builds the statement with UpgradeHelper.getCreateSQL for
 * the given DBType and runs it once. On success the method returns true. Any SQLException is
 * logged and the method returns false.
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

/**
 * @Description : 增加表结构t_ap_parameter
 */
public class UpgradeTask_0_0_3 extends UpgradeTask {
	/**
	 * Column names, value types and boolean flags are passed as parallel arrays matched by
	 * position, 17 entries each. The trailing array names c_id.
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
        try {
            Statement stat = conn.createStatement();
            // Worked pairing: the eighth entries give c_displayWidth with INTEGER and true.
            // c_visible is the only other INTEGER column. The four value columns, c_defaultValue,
            // c_standbyValue, c_defaultValue2 and c_standbyValue2, use ASCII. Only c_cubeid and
            // c_id have the flag false.
            String sql = UpgradeHelper.getCreateSQL(type,
                    "t_ap_parameter",
                    new String[]{"c_cubeid", "c_id", "c_name", "c_alias", "c_desc", "c_type", "c_displayType",
                    "c_displayWidth", "c_visible", "c_defaultType", "c_defaultValue", "c_standbyType", "c_standbyValue",
                    "c_defaultType2", "c_defaultValue2", "c_standbyType2", "c_standbyValue2"},
                    new ValueType[] {ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING,
                    ValueType.STRING, ValueType.STRING, ValueType.INTEGER, ValueType.INTEGER, ValueType.STRING, ValueType.ASCII,
                    ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.ASCII, ValueType.STRING, ValueType.ASCII},
                    new boolean[] {false, false, false, true, true, true, true, true, true, true, true, true, true, true, true, true, true},
                    new String[] {"c_id"});
            stat.executeUpdate(sql);
            stat.close();
            return true;
        }catch (SQLException ex){
            // The logger is looked up per call from the runtime class. Control then falls through
            // to return false.
            Logger.getLogger(this.getClass()).error("upgrade failed", ex);
        }
		return false;
	}

    @Override
    public String getNewVersion() {
        return "0.0.4";
    }
}
