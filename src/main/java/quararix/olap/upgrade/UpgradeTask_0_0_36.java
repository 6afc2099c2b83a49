/*
 * Adds an ASCII c_desc column to t_ap_member_setting only when a probe SELECT of that column
 * fails. The task can therefore be rerun without a second ALTER. Any SQLException from the probe
 * counts as the column missing.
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

public class UpgradeTask_0_0_36 extends UpgradeTask {
	
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_36.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		String sql = null;
		Statement stmt = null;
		try {
			boolean isColumnExist = true;
			try{
				stmt = conn.createStatement();
				sql = "select c_desc from t_ap_member_setting";
				// The result set is not read. Only whether the query throws matters.
				stmt.executeQuery(sql);
			} catch (SQLException e) {
				isColumnExist = false;
			}finally{
				// stmt still refers to this closed probe statement afterwards. If no ALTER
				// follows, the outer finally closes it again, which JDBC defines as having no
				// effect.
				try{ if(stmt != null){stmt.close();} }catch(SQLException ex){}
			}
			if(!isColumnExist){
				stmt = conn.createStatement();
				sql = UpgradeHelper.getAddColumnSQL(type, "t_ap_member_setting","c_desc", ValueType.ASCII, true);
				log.debug(sql);
				// A failure here reaches the outer catch, which logs the package and target
				// version and returns false.
				stmt.executeUpdate(sql);
				
				stmt.close();
				stmt = null;
			}
			
			return true;
		} catch (SQLException ex) {
			log.error("Upgrade module '" + this.getClass().getPackage().getName() + "' to " + this.getNewVersion() + " fail.", ex);
			return false;
		}finally{
			// Closes the ALTER statement when executeUpdate threw before stmt was set to null.
			try{ if(stmt != null){stmt.close();} }catch(SQLException ex){}
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.37";
	}

}
