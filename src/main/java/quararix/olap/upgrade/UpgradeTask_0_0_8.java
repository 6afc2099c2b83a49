/*
 * Creates the t_ap_custom_member table, keyed on c_id, moving the schema to 0.0.9; no existing
 * table is dropped first.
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

public class UpgradeTask_0_0_8 extends UpgradeTask {

	@Override
	public String getNewVersion() {
		return "0.0.9";
	}

	@Override
	public boolean doUpgrade(Connection conn, DBType dbType) {
		Statement sta = null;
		try{
			sta = conn.createStatement();
			// All fourteen columns are STRING; the flag array holds false only for c_id, c_name,
			// c_unique_name, c_type and c_mdx_define, and true for the rest. The name, type and
			// flag arrays are read by position, so they must stay the same length and order.
			String sql = UpgradeHelper.getCreateSQL(dbType, "t_ap_custom_member",
					new String[]{"c_id","c_name","c_unique_name","c_alias","c_cubeid","c_reportid","c_type",
					"c_hierarchy_id","c_hierarchy_name","c_hierarchy_caption","c_parent_name","c_parent_caption","c_mdx_define","c_desc"}, 
					new ValueType[]{ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,
					ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,
					ValueType.STRING, ValueType.STRING,ValueType.STRING},  
					new boolean[]{false,false,false,true,true,true,false,true,true,true,true,true,false,true},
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
