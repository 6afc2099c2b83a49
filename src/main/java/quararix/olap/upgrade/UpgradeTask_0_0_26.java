/*
 * Adds a member-property-setting function under BROWSE_ANALYSISREPORT to t_funclist, named from
 * the Memberpropertiessettings property, and grants it to the ADMINS role in t_role_func.
 * doUpgrade passes the fixed ID, name and parent to insertFunction. insertFunction runs two
 * inserts in order, each through its own prepared statement closed in a finally block.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_26 extends UpgradeTask
{
	private Logger logger = Logger.getLogger(UpgradeTask_0_0_26.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type)
	{
		if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_MEMBER_PROPERTY_SETTING", getProperty("Memberpropertiessettings"), "BROWSE_ANALYSISREPORT"))
			return false;
		return true;
	}

	/**
	 * The function insert is attempted without first looking for an existing row. Any SQLException
	 * from it, such as a duplicate key where the table enforces one, is logged and returns false
	 * before the grant is tried.
	 */
	private boolean insertFunction(Connection conn, DBType type, String functionId, String functionName, String parentId)
	{
		PreparedStatement ps = null;
		
		try
		{
			ps = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
			ps.setString(1, functionId);
			ps.setString(2, functionName);
			ps.setString(3, functionName);
			ps.setString(4, functionName);
			ps.setString(5, "DEFAULT_SYS");
			ps.setString(6, parentId);
			ps.executeUpdate();
		}
		catch (SQLException ex)
		{
			logger.error("Upgrade module0.0.26 '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", ex);
			return false;
		}
		finally
		{
			closePreparedStatement(ps);
		}
		// Reached only after the function row was inserted. A failure here returns false but
		// leaves that row in place.
		try
		{
			ps = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values" + "(?,?)");
			ps.setString(1, "ADMINS");
			ps.setString(2, functionId);
			ps.executeUpdate();
		}
		catch (SQLException ex)
		{
			logger.error("Upgrade module0.0.26 '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", ex);
			return false;
		}
		finally
		{
			closePreparedStatement(ps);
		}

		return true;
	}

	/**
	 * Ignores null and swallows close errors so cleanup cannot alter the result.
	 */
	private void closePreparedStatement(PreparedStatement ps)
	{
		if (ps != null)
		{
			try
			{
				ps.close();
			}
			catch (SQLException e)
			{
			}
		}
	}

	/**
	 * Used in the failure log messages of insertFunction.
	 */
	@Override
	public String getNewVersion()
	{
		return "0.0.27";
	}

}
