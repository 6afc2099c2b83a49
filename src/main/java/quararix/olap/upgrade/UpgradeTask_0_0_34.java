/*
 * Renames the BROWSE_ANALYSISREPORT_SETTING function in t_funclist, setting its name, alias and
 * description all to the Reportsettings property value.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_34 extends UpgradeTask
{

	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		try
		{
			// The function ID is written into the SQL as a literal, so only the three text values
			// are bound. An update matching no row still returns true.
			String sql = "update t_funclist set c_funcname = ?, c_funcalias = ?, c_funcdesc = ? where c_funcid = 'BROWSE_ANALYSISREPORT_SETTING' ";
			PreparedStatement prep = conn.prepareStatement(sql);
			prep.setString(1, getProperty("Reportsettings"));
			prep.setString(2, getProperty("Reportsettings"));
			prep.setString(3, getProperty("Reportsettings"));
			prep.executeUpdate();
			prep.close();
			
			return true;
		}
		catch (SQLException ex)
		{
			// Logs and falls through to return false. The statement is closed only on the success
			// path.
			Logger.getLogger(this.getClass()).error("upgrade failed", ex);
		}
		return false;
	}

	@Override
	public String getNewVersion()
	{
		return "0.0.35";
	}

}
