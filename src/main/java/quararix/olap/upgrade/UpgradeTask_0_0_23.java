/*
 * Renames one t_funclist row, the one whose c_funcid is
 * CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING, by setting its name, alias and description all
 * to the Alarmformat property value.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_23 extends UpgradeTask {

	private Logger logger = Logger.getLogger(UpgradeTask_0_0_22.class);
		
	/**
	 * Returns false only when preparing or running the update throws. An update that matches no
	 * row still returns true, because the row count from executeUpdate is not checked.
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement("update t_funclist set c_funcname = ?, c_funcalias = ?, c_funcdesc= ? where c_funcid = ?");
			ps.setString(1, getProperty("Alarmformat"));
			ps.setString(2, getProperty("Alarmformat"));
			ps.setString(3, getProperty("Alarmformat"));
			ps.setString(4, "CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING");
			ps.executeUpdate();
			
		} catch (SQLException ex) {
			logger.error(this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", ex);
			return false;
		} finally {
			if (ps != null) {
				try {
					// A close error is swallowed so it cannot turn a completed update into a false
					// result.
					ps.close();
				} catch(SQLException e){}
			}
		}
		
		return true;
	}
	
	/**
	 * Appears in the failure log message written by doUpgrade.
	 */
	public String getNewVersion() {
		return "0.0.24";
	}

}
