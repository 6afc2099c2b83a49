/*
 * Sets up warning-style support in four steps: creating t_ap_warning_style, adding the
 * AP_WARNING_STYLE_SETTTING node under ADVANCED_SECURITY in t_restree, registering the
 * CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING function, and granting that function to ADMINS.
 * Each step runs in its own try block that logs the SQLException and returns false. A failure
 * therefore stops the later steps while the earlier ones stay applied. Nothing checks whether the
 * table or the rows already exist.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

public class UpgradeTask_0_0_4 extends UpgradeTask {

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement createTableStat = null;
		try {
			createTableStat = conn.createStatement();
			// The names, types and flags arrays are parallel, so position i in each describes the
			// same column. There are seven entries in each, and every column is STRING.
			String sql = UpgradeHelper.getCreateSQL(type, "t_ap_warning_style",
					new String[] { "c_id", "c_name", "c_alias",
							"c_type", "c_fontcolor", "c_backgroundcolor",
							"c_imageurl" }, new ValueType[] { ValueType.STRING,
							ValueType.STRING, ValueType.STRING, ValueType.STRING,
							ValueType.STRING, ValueType.STRING, ValueType.STRING },
					new boolean[] { false, false, true, false, true, true, true },
					new String[] { "c_id"});
			createTableStat.executeUpdate(sql);
		} catch (SQLException ex) {
			Logger.getLogger(getClass()).error("upgrade failed", ex);
			return false;
		} finally {
			if (createTableStat != null) {
				try {
					createTableStat.close();
				} catch (SQLException ex) {
				}
			}
		}
		
		// This one variable is reused for all three inserts. Each block closes it in its finally
		// before the next prepareStatement replaces it.
		PreparedStatement insertdataPreparedstatement = null;
		try{
			insertdataPreparedstatement = conn.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			insertdataPreparedstatement.setString(1, "AP_WARNING_STYLE_SETTTING");
			insertdataPreparedstatement.setString(2, getProperty("OLAPAlertFormatSetting"));
			insertdataPreparedstatement.setString(3, getProperty("OLAPAlertFormatSetting"));
			insertdataPreparedstatement.setString(4, "ADVANCED_SECURITY");
			insertdataPreparedstatement.setString(5, "AP_WARNING_STYLE_SETTTING");
			insertdataPreparedstatement.setInt(6, 100);
			// c_perm holds an inline XML element with inherited="true" and role ADMINS.
			insertdataPreparedstatement.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
			insertdataPreparedstatement.setString(8, getProperty("OLAPAlertFormatSetting"));
			// The two timestamps come from separate currentTimeMillis calls, so c_created and
			// c_lastmodified can differ by a millisecond.
			insertdataPreparedstatement.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
			insertdataPreparedstatement.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
			insertdataPreparedstatement.executeUpdate();
		}
		catch(SQLException ex){
			Logger.getLogger(getClass()).error("upgrade failed", ex);
			return false;
		}
		finally {
			if (insertdataPreparedstatement != null) {
				try {
					insertdataPreparedstatement.close();
				} catch (SQLException ex) {
				}
			}
		}
		
		
		try{
			insertdataPreparedstatement = conn.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
			insertdataPreparedstatement.setString(1, "CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING");
			insertdataPreparedstatement.setString(2, getProperty("OLAPAlertFormatSetting"));
			insertdataPreparedstatement.setString(3, getProperty("OLAPAlertFormatSetting"));
			insertdataPreparedstatement.setString(4, getProperty("OLAPAlertFormatSetting"));
			insertdataPreparedstatement.setString(5, "DEFAULT_SYS");
			// c_pfuncid is bound as SQL NULL of type VARCHAR, so this function has no parent.
			// UpgradeTask_0_0_40, by contrast, sets CUSTOM_COMMONSETTINGS as the parent.
			insertdataPreparedstatement.setNull(6, Types.VARCHAR);
			insertdataPreparedstatement.executeUpdate();
		}
		catch(SQLException ex){
			Logger.getLogger(getClass()).error("upgrade failed", ex);
			return false;
		}
		finally {
			if (insertdataPreparedstatement != null) {
				try {
					insertdataPreparedstatement.close();
				} catch (SQLException ex) {
				}
			}
		}
		
		try{
			// Here the role column comes first and the function second, matching the bind order
			// below.
			insertdataPreparedstatement = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			insertdataPreparedstatement.setString(1, "ADMINS");
			insertdataPreparedstatement.setString(2, "CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING");
			insertdataPreparedstatement.executeUpdate();
		}
		catch(SQLException ex){
			Logger.getLogger(getClass()).error("upgrade failed", ex);
			return false;
		}
		finally {
			if (insertdataPreparedstatement != null) {
				try {
					insertdataPreparedstatement.close();
				} catch (SQLException ex) {
				}
			}
		}				
		return true;
	}

	@Override
	public String getNewVersion() {
		return "0.0.5";
	}
}
