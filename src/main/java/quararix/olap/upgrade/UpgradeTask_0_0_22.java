/*
 * Adds the BROWSE_ANALYSISREPORT_DISCOVER function under BROWSE_ANALYSISREPORT and grants it to
 * ADMINS, skipping both when hasFunction finds it already present. The class has its own copies of
 * insertFunction and closePreparedStatement. They differ from the ones in UpgradeTask_0_0_14 only
 * in the wording of the failure message.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_22 extends UpgradeTask {
	/**
	 * Per-instance logger for the failure messages built in insertFunction.
	 */
	private Logger logger = Logger.getLogger(UpgradeTask_0_0_22.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		// 添加功能点 多维分析报表-探索
		if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_DISCOVER",
				getProperty("Explore"), "BROWSE_ANALYSISREPORT")) {
			return false;
		}

		return true;
	}

	/**
	 * 添加菜单
	 * @param conn
	 * @param type
	 * @param functionId 菜单ID
	 * @param functionName 菜单名称
	 * @param parentId 父菜单ID
	 * @return
	 */
	private boolean insertFunction(Connection conn, DBType type,
			String functionId, String functionName, String parentId) {
		// Returns true without touching the tables when the id already exists. Otherwise it
		// inserts the t_funclist row before the ADMINS grant. A failed grant leaves that row in
		// place and returns false.
		PreparedStatement ps = null;
		try {
			if (hasFunction(conn, functionId)) {
				return true;
			}

			ps = conn
					.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc, c_sysid, c_pfuncid) values(?,?,?,?,?,?)");
			ps.setString(1, functionId);
			ps.setString(2, functionName);
			ps.setString(3, functionName);
			ps.setString(4, functionName);
			ps.setString(5, "DEFAULT_SYS");
			ps.setString(6, parentId);
			ps.executeUpdate();
		} catch (SQLException ex) {
			// The message starts mid-phrase, for example "quararix.olap.upgrade' to 0.0.23 fail.".
			this.logger.error(this.getClass().getPackage().getName() + "' to "
					+ getNewVersion() + " fail.", ex);
			return false;
		} finally {
			closePreparedStatement(ps);
		}
		try {
			ps = conn
					.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
			ps.setString(1, "ADMINS");
			ps.setString(2, functionId);
			ps.executeUpdate();
		} catch (SQLException ex) {
			this.logger.error(this.getClass().getPackage().getName() + "' to "
					+ getNewVersion() + " fail.", ex);
			return false;
		} finally {
			closePreparedStatement(ps);
		}
		return true;
	}

	/**
	 * 关闭PreparedStatement
	 * @param ps
	 */
	private void closePreparedStatement(PreparedStatement ps) {
		// Accepts null, so it can run in finally after prepareStatement has thrown.
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
			}
		}
	}

	@Override
	public String getNewVersion() {
		return "0.0.23";
	}
}
