/*
 * Drops t_ap_warning_style again and recreates it with nine columns, adding c_name after c_number,
 * to reach version 0.0.7; rows in the table are lost.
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

public class UpgradeTask_0_0_6 extends UpgradeTask{

	@Override
	public String getNewVersion() {
		return "0.0.7";
	}

	@Override
	public boolean doUpgrade(Connection conn, DBType dbType) {
		Statement sta = null;
		try{
			sta = conn.createStatement();
			String sql = "drop table t_ap_warning_style";
			sta.executeUpdate(sql);
			sta.close();
			sta = conn.createStatement();
			// The flag array gains a false entry for c_name, matching c_id and c_number; the three
			// arrays are matched by index, so a column added to one must be added to all.
			sql = UpgradeHelper.getCreateSQL(dbType, "t_ap_warning_style",
					new String[]{"c_id","c_number","c_name","c_alias","c_type","c_fontcolor","c_backgroundcolor","c_imageurl","c_desc"}, 
					new ValueType[]{ValueType.STRING,ValueType.INTEGER,ValueType.STRING,ValueType.STRING,ValueType.STRING
					,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING}, 
					new boolean[]{false,false,false,true,false,true,true,true,true},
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
