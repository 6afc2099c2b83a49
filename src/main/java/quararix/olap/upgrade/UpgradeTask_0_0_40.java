/*
 * When t_ap_mdxtemplate is absent, creates that table and adds its MDXTEMPLATES node under
 * ADVANCED_SECURITY in t_restree. When the CUSTOM_COMMONSETTINGS_MDXTEMPLATES function is absent,
 * registers it under CUSTOM_COMMONSETTINGS and grants it to ADMINS. Both steps are guarded, so a
 * rerun skips work already done. The tree node is tied to the table check, so it is added only
 * together with the table. All statements share one try block, and an SQLException is logged and
 * returns false.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeHelper;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * 新增保存MDX模版的表t_ap_mdxtemplate，并加入资源树结点
 */
public class UpgradeTask_0_0_40 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_40.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement statement = null;
		PreparedStatement prep = null;
		try {
			// The plain Statement is created before the existence check, so it is opened even when
			// nothing is created, and it is closed in the finally block.
			statement = conn.createStatement();
			if (!UpgradeHelper.isTableExists(conn, "t_ap_mdxtemplate")) {
				// Five STRING columns are described by parallel arrays, with c_id listed alone in
				// the final array.
				String sql = UpgradeHelper.getCreateSQL(type, "t_ap_mdxtemplate", new String[] {
					"c_id", "c_name", "c_alias", "c_desc", "c_content"
				}, new ValueType[] {
					ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING
				}, new boolean[] {
					false, false, true, true, true
				}, new String[] {
					"c_id"
				});
				
				statement.executeUpdate(sql);
				
				sql = "insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
				prep = conn.prepareStatement(sql);
				
				prep.setString(1, "MDXTEMPLATES");
				prep.setString(2, getProperty("MdxTemplate"));
				prep.setString(3, getProperty("MdxTemplate"));
				prep.setString(4, "ADVANCED_SECURITY");
				prep.setString(5, "MDXTEMPLATES");
				prep.setInt(6, 20);
				prep.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
				prep.setString(8, getProperty("MdxTemplate"));
				prep.setTimestamp(9, new Timestamp(System.currentTimeMillis()));
				prep.setTimestamp(10, new Timestamp(System.currentTimeMillis()));
				prep.executeUpdate();
				prep.close();
			}
			
			if (!hasFunction(conn, "CUSTOM_COMMONSETTINGS_MDXTEMPLATES")) {
				String sql = "insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)";
				// prep is reassigned here; the statement from the tree insert has already been
				// closed.
				prep = conn.prepareStatement(sql);
				prep.setString(1, "CUSTOM_COMMONSETTINGS_MDXTEMPLATES");
				prep.setString(2, getProperty("MdxTemplate"));
				prep.setString(3, getProperty("MdxTemplate"));
				prep.setString(4, getProperty("MdxTemplate"));
				prep.setString(5, "DEFAULT_SYS");
				prep.setString(6, "CUSTOM_COMMONSETTINGS");
				prep.executeUpdate();
				prep.close();
				
				sql = "insert into t_role_func (c_roleid,c_funcid) values (?,?)";
				prep = conn.prepareStatement(sql);
				prep.setString(1, "ADMINS");
				prep.setString(2, "CUSTOM_COMMONSETTINGS_MDXTEMPLATES");
				// The grant statement is left open here and closed in the finally block. That
				// block swallows any exception from closing, including the NullPointerException
				// raised when prep was never assigned because neither guarded step ran.
				prep.executeUpdate();
			}
			
			return true;
		} catch (SQLException ex) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", ex);
			return false;
		} finally {
			try {statement.close();} catch(Exception e) {}
			try {prep.close();} catch(Exception e) {}
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.41";
	}
}
