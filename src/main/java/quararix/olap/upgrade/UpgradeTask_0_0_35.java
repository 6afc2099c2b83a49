/*
 * Adds an ASCII c_extended column to t_ap_parameter only when it is missing, so the task can run
 * again without altering the table twice. It detects the column with a probe SELECT. Any
 * SQLException from that probe is treated as the column being absent, not only an unknown-column
 * error. The ALTER is then built by UpgradeHelper for the given DBType.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_35 extends UpgradeTask {

	private static final Logger log;
	
	static {
		log = Logger.getLogger(UpgradeTask_0_0_35.class);
	}
	
	public boolean doUpgrade(Connection conn, DBType type) {
		String sql = null;
		Statement stmt = null;
		try {
			// Starts as true and is cleared only by the probe's catch block.
			boolean isColumnExist = true;
			try{
				stmt = conn.createStatement();
				sql = "select c_extended from t_ap_parameter";
				ResultSet rs = stmt.executeQuery(sql);
				rs.close();
			} catch (SQLException e) {
				isColumnExist = false;
			}finally{
				try{ if(stmt != null){stmt.close();} }catch(SQLException ex){}
			}
			// Clearing stmt keeps the outer finally from closing the probe statement a second time
			// when no ALTER is needed.
			stmt = null;
			if(!isColumnExist){
				stmt = conn.createStatement();
				sql = UpgradeHelper.getAddColumnSQL(type, "t_ap_parameter","c_extended", ValueType.ASCII, true);
				log.debug(sql);
				// A SQLException here, not in the probe, goes to the outer catch, is logged with
				// the target version, and returns false.
				stmt.executeUpdate(sql);
				
				stmt.close();
				stmt = null;
			}
			
			return true;
		} catch (SQLException ex) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", ex);
			return false;
		}finally{
			// Closes the ALTER statement if executeUpdate threw before stmt was reset.
			try{ if(stmt != null){stmt.close();} }catch(SQLException ex){}
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.36";
	}

}
