/*
 * Creates the t_ap_level_setting table with four STRING columns, c_id, c_cubeid, c_name and
 * c_alias, using UpgradeHelper.getCreateSQL. It returns true when the statement runs and false
 * after logging a SQLException.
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

public class UpgradeTask_0_0_33 extends UpgradeTask
{
	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
			Statement stat = conn.createStatement();
			// The trailing commas inside the array initializers are legal Java and add no
			// elements, so each array still holds four entries. Only c_id is flagged false, and
			// c_id is named in the trailing array.
			String sql = UpgradeHelper.getCreateSQL(type, "t_ap_level_setting",
					new String[] { "c_id", "c_cubeid", "c_name", "c_alias", }, new ValueType[] { ValueType.STRING,
							ValueType.STRING, ValueType.STRING, ValueType.STRING, }, new boolean[] { false, true, true,
							true, }, new String[] { "c_id" });
			stat.executeUpdate(sql);
			stat.close();
			return true;
		}
		catch (SQLException ex)
		{
			Logger.getLogger(this.getClass()).error("upgrade failed", ex);
		}
		return false;
	}

	@Override
	public String getNewVersion()
	{
		return "0.0.34";
	}

}
