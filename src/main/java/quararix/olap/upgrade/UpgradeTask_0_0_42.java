/*
 * Sets c_resname of the t_restree row whose c_resid is MDXTEMPLATES to the literal MDXTEMPLATES,
 * replacing the getProperty value written by UpgradeTask_0_0_40. If no such row exists, the update
 * changes nothing and the task still returns true. The statement is released through the inherited
 * closeDBObject.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_42 extends UpgradeTask {
	
	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_42.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		PreparedStatement prep = null;
		try {
			String sql = "update t_restree set c_resname=? where c_resid=?";
			prep = conn.prepareStatement(sql);
			prep.setString(1, "MDXTEMPLATES");
			prep.setString(2, "MDXTEMPLATES");
			prep.executeUpdate();
			return true;
		} catch (SQLException e) {
			LOG.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
		finally{
			closeDBObject(null,prep);
		}
	}
	
	@Override
	public String getNewVersion() {
		return "0.0.43";
	}

}
