/*
 * Registers the CUSTOM_DEFINEDATASET_OLAPQUERY function as a child of MANAGE_CREATEVIEW, with
 * order 0 and c_isbuiltin set to "0", and grants it to ADMINS. Its name comes from the
 * MultiDimensionQuery property. The two inserts run in separate try blocks, and a failure in
 * either is logged and returns false. An exception raised while closing a statement is rethrown as
 * a RuntimeException. No existence check is made, so the insert is attempted on every run.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_44  extends UpgradeTask {

	private static final Logger LOGGER = Logger.getLogger(UpgradeTask_New.class);
	
	@Override
	public boolean doUpgrade(Connection conn, DBType type ) {	
		
		PreparedStatement prep = null;
		
 		String funcId = "CUSTOM_DEFINEDATASET_OLAPQUERY";
 		
		try {
			prep = conn.prepareStatement("insert into t_funclist (c_funcid, c_funcname, c_sysid, c_order, c_funcdesc, c_funcalias, c_isbuiltin, c_pfuncid) values(?,?,?,?,?,?,?,?)"); 
			// The same property value fills c_funcname, c_funcdesc and c_funcalias.
			String funcName = getProperty("MultiDimensionQuery");
			prep.setString(1, funcId);
			prep.setString(2, funcName);
			prep.setString(3, "DEFAULT_SYS");
			prep.setInt(4, 0);
			prep.setString(5, funcName);
			prep.setString(6, funcName);
			prep.setString(7, "0");
			prep.setString(8, "MANAGE_CREATEVIEW");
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
			String adminsRoleId = "ADMINS";
			//加入权限到管理员
			prep = conn.prepareStatement("insert into t_role_func(c_funcid,c_roleid) values(?,?) ");
			prep.setString(1, funcId);
			prep.setString(2, adminsRoleId);
			prep.executeUpdate();
			
		} catch(Exception e) {
			LOGGER.error("upgrade failed", e);
			return false;
		} finally {
			if(prep != null) {
				try {
					prep.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
		}

		
		return true;
	}

	
	@Override
	public String getNewVersion() {
		return "0.0.45";
	}

}
