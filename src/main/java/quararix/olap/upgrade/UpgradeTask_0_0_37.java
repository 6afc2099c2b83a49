/*
 * Adds a c_desc column to t_ap_level_setting when that column is missing and reports the schema as
 * being at version 0.0.38. To find out whether the column is there, it runs a select on it. Any
 * SQLException from that probe is taken to mean the column is absent, and only then is the
 * add-column SQL built by UpgradeHelper for the given DBType and executed.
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

public class UpgradeTask_0_0_37 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_37.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		String sql = null;
		Statement stmt = null;
		try {
			boolean isColumnExist = true;
			try {
				stmt = conn.createStatement();
				// The rows from this probe are never read. Only whether executing it throws
				// matters, so a failure for any other reason also leads to the add-column attempt.
				sql = "select c_desc from t_ap_level_setting";
				stmt.executeQuery(sql);
			} catch (SQLException ex) {
				isColumnExist = false;
			} finally {
				// The probe statement is closed here, before the variable is reused for the ALTER
				// statement.
				try {if (stmt != null) {stmt.close();}}catch(SQLException ex) {}
			}
			if (!isColumnExist) {
				stmt = conn.createStatement();
				sql = UpgradeHelper.getAddColumnSQL(type, "t_ap_level_setting", "c_desc", ValueType.ASCII, true);
				log.debug(sql);
				stmt.executeUpdate(sql);
				
				stmt.close();
				// Setting stmt to null keeps the outer finally from closing this already-closed
				// statement a second time.
				stmt = null;
			}
			
			return true;
		} catch (SQLException ex) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		} finally {
			try {
				if (stmt != null) {
					stmt.close();
				}
			}
			catch (SQLException ex) {
			}
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.38";
	}

}
