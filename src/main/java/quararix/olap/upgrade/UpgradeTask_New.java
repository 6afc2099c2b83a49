/*
 * Builds the first schema version, 0.0.1, by creating four tables in order: t_ap_datasource,
 * t_ap_cube, t_ap_dim and t_ap_hierarchy. Each table is keyed on c_id, and each after the first
 * holds a column named for the previous table's id (c_datasrcid, c_cubeid, c_dimid). One Statement
 * runs all four create texts from UpgradeHelper.getCreateSQL. On any SQLException the error is
 * logged and false is returned, and the tables after the failing one are not created.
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

public class UpgradeTask_New extends UpgradeTask{

	private static final Logger log = Logger.getLogger(UpgradeTask_New.class);

	@Override
	public String getNewVersion() {
		return "0.0.1";
	}

	@Override
	public boolean doUpgrade(Connection conn,DBType dbType) {
		try {
			Statement stat = conn.createStatement();
			/*---------------------t_ap_datasource-------------------*/
			String sql = UpgradeHelper.getCreateSQL(dbType, "t_ap_datasource",
					new String[]{"c_id","c_name","c_alias","c_desc","c_url","c_xmldatasource","c_catalog","c_username","c_password","c_dbtype"},
					new ValueType[]{ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING},
					new boolean[]{false,false,true,true,true,true,true,true,true,true},
					new String[]{"c_id"});
			stat.executeUpdate(sql);

			/*---------------------t_ap_cube-------------------*/
			sql = UpgradeHelper.getCreateSQL(dbType, "t_ap_cube",
					new String[]{"c_id","c_name","c_alias","c_desc","c_datasrcid"},
					new ValueType[]{ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING},
					new boolean[]{false,false,true,true,true},
					new String[]{"c_id"});
			stat.executeUpdate(sql);

			/*---------------------t_ap_dim-------------------*/
			sql = UpgradeHelper.getCreateSQL(dbType, "t_ap_dim",
					new String[]{"c_id","c_name","c_alias","c_desc","c_cubeid","c_dimtype","c_default_hier"},
					new ValueType[]{ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING},
					new boolean[]{false,false,true,true,true,true,true},
					new String[]{"c_id"});
			stat.executeUpdate(sql);

			/*---------------------t_ap_hierarchy-------------------*/
			sql = UpgradeHelper.getCreateSQL(dbType, "t_ap_hierarchy",
					new String[]{"c_id","c_name","c_alias","c_desc","c_dimid","c_origin","c_order","c_folder"},
					new ValueType[]{ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.STRING,
					ValueType.INTEGER,ValueType.INTEGER,ValueType.STRING},
					new boolean[]{false,false,true,true,true,false,false,true},
					new String[]{"c_id"});
			stat.executeUpdate(sql);

			stat.close();
		}
		catch(SQLException e){
			log.error("Upgrade fail",e);
			return false;
		}

		return true;
	}

}
