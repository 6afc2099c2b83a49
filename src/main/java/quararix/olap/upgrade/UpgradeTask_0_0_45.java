/*
 * Adds a c_auth_type string column to t_ap_datasource and then sets it to STATIC on every existing
 * row. The column has to exist before the update, so the two steps run in order. The first failure
 * is logged and returns false before the second step runs. The update has no WHERE clause, so
 * every row gets STATIC whatever value it held before.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_45  extends UpgradeTask {

	private static final Logger LOGGER = Logger.getLogger(UpgradeTask_New.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type ) {	
		
		PreparedStatement prep = null;
		String newColumnName = "c_auth_type";
		try {
			// The add-column DDL is built for the DBType by UpgradeHelper and run through a
			// PreparedStatement that has no parameters.
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_ap_datasource", newColumnName, ValueType.STRING, true);
			prep = conn.prepareStatement(sql); 			
			prep.executeUpdate(); 
		} catch (SQLException e) {
			LOGGER.error("upgrade failed", e);
			return false;
		} finally {
			if(prep != null) {
				try {
					prep.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		
		try {
			// The column name is concatenated from the local newColumnName, so both steps always
			// refer to the same column.
			String sql = "update t_ap_datasource set "+ newColumnName + "='STATIC'";
			prep = conn.prepareStatement(sql); 			
			prep.executeUpdate(); 
		} catch (SQLException e) {
			LOGGER.error("upgrade failed", e);
			return false;
		} finally {
			if(prep != null) {
				try {
					prep.close();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		return true;
	}

	
	@Override
	public String getNewVersion() {
		return "0.0.46";
	}

}
