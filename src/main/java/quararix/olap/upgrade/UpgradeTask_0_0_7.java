/*
 * Adds a c_define column of type ASCII to t_ap_parameter, bringing the schema to version 0.0.8.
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

public class UpgradeTask_0_0_7 extends UpgradeTask {

	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_7.class);
	@Override
	public String getNewVersion() {
		return "0.0.8";
	}

	@Override
	public boolean doUpgrade(Connection conn, DBType dbType) {
		Statement sta = null;
		try{
			sta = conn.createStatement();
			// The statement text is built for the given dbType and logged at debug level before it
			// runs; the final true is the flag passed for the new column.
			String sql = UpgradeHelper.getAddColumnSQL(dbType, "t_ap_parameter",
						"c_define", ValueType.ASCII,true);
			log.debug(sql);
			sta.executeUpdate(sql);
		}
		catch(SQLException ex){
			Logger.getLogger(this.getClass()).error("upgrade failed", ex);
			return false;
		}
		finally{
			try {
				sta.close();
			} catch (SQLException e) {	}
		}
		return true;
	}

}
