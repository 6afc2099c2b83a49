/*
 * Registers a Print function, named from the Print property, under the BROWSE_ANALYSISREPORT
 * parent in t_funclist, then grants it to the ADMINS role in t_role_func. doUpgrade delegates to
 * insertFunction. insertFunction first asks the inherited hasFunction whether the ID is already
 * present. If it is, it returns true and inserts neither row, so running the task again adds
 * nothing. Otherwise the function row is inserted before the grant, and each insert uses its own
 * statement closed in a finally block.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_24 extends UpgradeTask {
	
	private Logger logger = Logger.getLogger(UpgradeTask_0_0_24.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_PRINT", getProperty("Print"), "BROWSE_ANALYSISREPORT"))
			return false;
		
		return true;
	}
	
	/**
	 * Name, alias and description all receive functionName, and c_sysid is fixed to DEFAULT_SYS. A
	 * SQLException from the existence check or either insert is logged and yields false. If only
	 * the grant fails, the function row already inserted is not removed here.
	 */
	private boolean insertFunction(Connection conn, DBType type, String functionId, String functionName, String parent) {
		PreparedStatement ps = null;
		try {
			if (hasFunction(conn, functionId)){
				return true;
			}
			ps = conn.prepareStatement("insert into t_funclist"
					+ "(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values"
					+ "(?,?,?,?,?,?)");
			ps.setString(1, functionId);
			ps.setString(2, functionName);
			ps.setString(3, functionName);
			ps.setString(4, functionName);
			ps.setString(5, "DEFAULT_SYS");
			ps.setString(6, parent);
			ps.executeUpdate();
		} catch (SQLException ex) {
			logger.error("Upgrade module0.0.24 '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", ex);
			return false;
		} finally {
			closePreparedStatement(ps);
		}
		
		// ps is reassigned here after the previous finally closed it. The grant runs only once the
		// function row has been inserted.
		try {
			ps = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values"
					+ "(?,?)");
			ps.setString(1, "ADMINS");
			ps.setString(2, functionId);
			ps.executeUpdate();
		} catch (SQLException ex) {
			logger.error("Upgrade module0.0.24 '" + this.getClass().getPackage().getName() + "' to "  + this.getNewVersion() + " fail.", ex);
			return false;
		} finally {
			closePreparedStatement(ps);
		}
		
		return true;
	}
	
	/**
	 * Ignores null and swallows close errors, so cleanup never changes the caller's return value.
	 */
	private void closePreparedStatement(PreparedStatement ps) {
		if (ps != null) {
			try {
				ps.close();
			} catch(SQLException e){}
		}
	}
	
	@Override
	public String getNewVersion() {
		return "0.0.25";
	}

}
