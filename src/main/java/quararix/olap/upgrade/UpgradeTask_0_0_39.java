/*
 * Registers the BROWSE_ANALYSISREPORT_ADVANCEDSETTING function under BROWSE_ANALYSISREPORT and
 * grants it to ADMINS, GROUPADMINS and POWERUSERS. It then removes
 * BROWSE_ANALYSISREPORT_MEMBER_PROPERTY_SETTING together with its role grants. hasFunction guards
 * the insert so that a rerun does not add the function twice. The deletes run every time and
 * simply match zero rows once they have been applied. Any exception is logged and the task returns
 * false.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_39 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_39.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prepStmt = null;
		try {
			if (!hasFunction(conn, "BROWSE_ANALYSISREPORT_ADVANCEDSETTING")) {
				prepStmt = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid, c_isbuiltin) values(?, ?, ?, ?, ?, ?, ?)");
				prepStmt.setString(1, "BROWSE_ANALYSISREPORT_ADVANCEDSETTING");
				prepStmt.setString(2, getProperty("AdvancedSettings"));
				prepStmt.setString(3, getProperty("AdvancedSettings"));
				prepStmt.setString(4, getProperty("AdvancedSettings"));
				prepStmt.setString(5, "DEFAULT_SYS");
				prepStmt.setString(6, "BROWSE_ANALYSISREPORT");
				// c_isbuiltin is given the four-character string "NULL", not SQL NULL.
				prepStmt.setString(7, "NULL");
				prepStmt.executeUpdate();
				prepStmt.close();

				// One prepared statement is reused for the three grants. Both parameters are
				// rebound before each executeUpdate, which inserts one row per role.
				prepStmt = conn.prepareStatement("insert into t_role_func(c_funcid, c_roleid) values(?, ?)");
				prepStmt.setString(1, "BROWSE_ANALYSISREPORT_ADVANCEDSETTING");
				prepStmt.setString(2, "ADMINS");
				prepStmt.executeUpdate();
				
				prepStmt.setString(1, "BROWSE_ANALYSISREPORT_ADVANCEDSETTING");
				prepStmt.setString(2, "GROUPADMINS");
				prepStmt.executeUpdate();
				
				prepStmt.setString(1, "BROWSE_ANALYSISREPORT_ADVANCEDSETTING");
				prepStmt.setString(2, "POWERUSERS");
				prepStmt.executeUpdate();
				prepStmt.close();
			}
			
			// Role grants are deleted before the function row itself, so no t_role_func row is
			// left pointing at a removed function.
			prepStmt = conn.prepareStatement("delete from t_role_func where c_funcid = ?");
			prepStmt.setString(1, "BROWSE_ANALYSISREPORT_MEMBER_PROPERTY_SETTING");
			prepStmt.executeUpdate();
			prepStmt.close();
			
			prepStmt = conn.prepareStatement("delete from t_funclist where c_funcid = ?");
			prepStmt.setString(1, "BROWSE_ANALYSISREPORT_MEMBER_PROPERTY_SETTING");
			prepStmt.executeUpdate();
			prepStmt.close();
		} catch (Exception e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		} finally {
			try {prepStmt.close();} catch (Exception e) {}
		}		
		return true;
	}
	
	@Override
	public String getNewVersion() {
		return "0.0.40";
	}
}
