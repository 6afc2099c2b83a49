/*
 * Replaces t_ap_warning_style with a fresh table of eight columns keyed on c_id, moving the schema
 * to 0.0.6; dropping first discards any rows the old table held.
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

public class UpgradeTask_0_0_5 extends UpgradeTask{

	@Override
	public String getNewVersion() {
		return "0.0.6";
	}

	@Override
	public boolean doUpgrade(Connection conn, DBType dbType) {
		Statement sta = null;
		try{
			sta = conn.createStatement();
			String sql = "drop table t_ap_warning_style";
			sta.executeUpdate(sql);
			// The drop statement is closed and a new one created before the create runs; the
			// finally block closes whichever statement is current.
			sta.close();
			sta = conn.createStatement();
			// Column names, value types and per-column flags are parallel arrays and must keep the
			// same length and order; c_number is the only INTEGER column.
			sql = UpgradeHelper.getCreateSQL(dbType, "t_ap_warning_style",
					new String[]{"c_id","c_number","c_alias","c_type","c_fontcolor","c_backgroundcolor","c_imageurl","c_desc"}, 
					new ValueType[]{ValueType.STRING,ValueType.INTEGER,ValueType.STRING,ValueType.STRING
					,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING}, 
					new boolean[]{false,false,true,false,true,true,true,true},
					new String[]{"c_id"});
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
