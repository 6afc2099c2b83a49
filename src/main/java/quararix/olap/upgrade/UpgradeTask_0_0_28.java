/*
 * Grants the POWERUSERS role sixteen analysis-report functions by inserting one t_role_func row
 * per function ID. A single prepared statement is reused: both parameters are set before each
 * executeUpdate, and the rows go in the order listed. The task returns true only if all sixteen
 * inserts succeed.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_28 extends UpgradeTask {
	private Logger logger = Logger.getLogger(UpgradeTask_0_0_28.class);

	/**
	 * Appears in the failure log message written by doUpgrade.
	 */
	@Override
	public String getNewVersion() {
		return "0.0.29";
	}

	/**
	 * The first SQLException stops the sequence, for example from a grant that already exists
	 * where the table rejects duplicates. Rows inserted before it stay, later IDs are not tried,
	 * and false is returned. For example, a failure on the third ID leaves two new rows and skips
	 * thirteen.
	 */
	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		try {
			prep = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?, ?)");
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "CUSTOM_DISPLAYCUSTOM_ANALYSISREPORT");
			prep.executeUpdate();
			// JDBC keeps parameter values between executions, so only c_funcid really changes.
			// Setting c_roleid again keeps each pair self-contained.
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "BROWSE_ANALYSISREPORT");
			prep.executeUpdate();
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "BROWSE_ANALYSISREPORT_SAVE");
			prep.executeUpdate();
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "BROWSE_ANALYSISREPORT_PARAMETERSETTING");
			prep.executeUpdate();
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "BROWSE_ANALYSISREPORT_PREVIEWMDX");
			prep.executeUpdate();
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "BROWSE_ANALYSISREPORT_MEMBER_PROPERTY_SETTING");
			prep.executeUpdate();
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "BROWSE_ANALYSISREPORT_PRINT");
			prep.executeUpdate();
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "BROWSE_ANALYSISREPORT_EXPORT");
			prep.executeUpdate();
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "BROWSE_ANALYSISREPORT_SETTING");
			prep.executeUpdate();
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "BROWSE_ANALYSISREPORT_SUBTOTAL");
			prep.executeUpdate();
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "BROWSE_ANALYSISREPORT_SAVEAS");
			prep.executeUpdate();
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "BROWSE_ANALYSISREPORT_VIEWPANEL");
			prep.executeUpdate();
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "BROWSE_ANALYSISREPORT_REFRESH");
			prep.executeUpdate();
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "BROWSE_ANALYSISREPORT_DISCOVER");
			prep.executeUpdate();
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "BROWSE_ANALYSISREPORT_ADDTOFAVORITE");
			prep.executeUpdate();
			prep.setString(1, "POWERUSERS");
			prep.setString(2, "BROWSE_ANALYSISREPORT_GRAPH");
			prep.executeUpdate();
			// Reached only after all sixteen inserts succeed.
			prep.close();
			
			return true;
		} catch (SQLException e) {
			// The log names the package and the target version from getNewVersion.
			logger.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", e);
			return false;
		}
	}

}
