/*
 * Reorganises function entries in four stages. It moves the warning-style function under
 * CUSTOM_COMMONSETTINGS, removes the OLAP parameter function and its role grants, then adds the
 * analysis-report function tree and grants each new entry to ADMINS. doUpgrade runs these steps in
 * a fixed order and stops at the first one that returns false; this class does not undo the steps
 * already done. Every helper closes its statements through closePreparedStatement and turns an
 * SQLException into a logged false.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;

public class UpgradeTask_0_0_14 extends UpgradeTask {
    /**
     * Instance logger that all helpers use for the version-specific failure message.
     */
    private Logger logger = Logger.getLogger(UpgradeTask_0_0_14.class);

    /**
     * BROWSE_ANALYSISREPORT is inserted before the entries that name it as their parent.
     * CUSTOM_DISPLAYCUSTOM_ANALYSISREPORT goes first, under its own parent, CUSTOM_DISPLAYCUSTOM.
     */
    @Override
    public boolean doUpgrade(Connection conn, DBType type) {

        // 预警样式设置的父功能点分类变更为参数设置
        if (!updateWarningStyleFunction(conn, type)) {
            // The update reports true even when no row matched, so only an SQLException stops the
            // task here.
            return false;
        }
        
        // 删除参数设置中OLAP分析参数
        if (!deleteAPParamFunction(conn, type)) {
            return false;
        }
        
        // 添加功能点 分析展示
        if (!insertFunction(conn, type, "CUSTOM_DISPLAYCUSTOM_ANALYSISREPORT",
            getProperty("Multidimensionalanalysis"), "CUSTOM_DISPLAYCUSTOM")) {
            return false;
        }

        // 添加功能点 多维分析报表
        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT", getProperty("Multidimensionalanalysis"),
                "BROWSE")) {
            return false;
        }

        // 添加功能点 多维分析报表-保存
        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_SAVE", getProperty("Save"),
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        // 添加功能点 多维分析报表-另存为
        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_SAVEAS", getProperty("Saveas"),
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        // 添加功能点 多维分析报表-刷新
        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_REFRESH", getProperty("Refresh"),
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        // 添加功能点 多维分析报表-收藏
        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_ADDTOFAVORITE", getProperty("AddtoFavorites"),
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        // 添加功能点 多维分析报表-数据面板
        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_VIEWPANEL", getProperty("Views"),
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        // 添加功能点 多维分析报表-分析设置
        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_SETTING", getProperty("AnalysisReportSetting"),
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }
        
        // 添加功能点 多维分析报表-分析小计
        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_SUBTOTAL", getProperty("AnalysisSubtotal"),
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        // 添加功能点 多维分析报表-参数设置
        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_PARAMETERSETTING",
                getProperty("Parametersettings"), "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        // 添加功能点 多维分析报表-图形设置
        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_GRAPH", getProperty("Graphicsettings"),
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        // 添加功能点 多维分析报表-预览MDX
        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_PREVIEWMDX", getProperty("PreviewMDX"),
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }

        // 添加功能点 多维分析报表-导出
        if (!insertFunction(conn, type, "BROWSE_ANALYSISREPORT_EXPORT", getProperty("Export"),
                "BROWSE_ANALYSISREPORT")) {
            return false;
        }
        
        // Reached only when every step returned true, including inserts that were skipped because
        // the function already existed.
        return true;
    }

    /**
     * 删除参数设置中“OLAP分析参数”功能点
     * @param conn
     * @param type
     * @return
     */
    private boolean deleteAPParamFunction(Connection conn, DBType type) {
        // Removes the function row first and its role grants second. Each delete has its own try
        // block, so a failure in the first returns before the second runs. Deleting zero rows is
        // not an error, so running this on a database without the function still returns true.
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement("delete from t_funclist " + " where c_funcid = ?");
            ps.setString(1, "CUSTOM_COMMONSETTINGS_OLAP_PARAMETER");
            ps.executeUpdate();
        } catch (SQLException ex) {
            // The message reads for example "Upgrade module0.0.14 'quararix.olap.upgrade' to 0.0.15
            // fail.".
            this.logger.error(
                "Upgrade module0.0.14 '" + this.getClass().getPackage().getName()
                        + "' to " + this.getNewVersion() + " fail.", ex);
            return false;
        } finally {
            // closePreparedStatement runs even on the failure path; ps is then reassigned for the
            // second delete.
            closePreparedStatement(ps);
        }
        try {
            ps = conn.prepareStatement("delete from t_role_func " + " where c_funcid = ?");
            ps.setString(1, "CUSTOM_COMMONSETTINGS_OLAP_PARAMETER");
            ps.executeUpdate();
        } catch (SQLException ex) {
            this.logger.error(
                "Upgrade module0.0.14 '" + this.getClass().getPackage().getName()
                        + "' to " + this.getNewVersion() + " fail.", ex);
            return false;
        } finally {
            closePreparedStatement(ps);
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
    private boolean insertFunction(Connection conn, DBType type, String functionId, String functionName,
            String parentId) {
        // Returns true without inserting anything when hasFunction reports the id as already
        // present, so a repeated run does not add that function twice. Otherwise it inserts the
        // t_funclist row, using the same text as name, alias and description, and then inserts the
        // ADMINS grant. If the grant fails, the function row stays inserted and false is returned.
        PreparedStatement ps = null;
        try {
            // The early return still passes through finally, where ps is still null, so nothing is
            // closed.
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
            this.logger.error(
                "Upgrade module0.0.14 '" + this.getClass().getPackage().getName()
                        + "' to " + this.getNewVersion() + " fail.", ex);
            return false;
        } finally {
            closePreparedStatement(ps);
        }

        try {
            // Runs only when the function row was inserted just above, since an existing function
            // returns earlier.
            ps = conn.prepareStatement("insert into t_role_func(c_roleid, c_funcid) values(?,?)");
            ps.setString(1, "ADMINS");
            ps.setString(2, functionId);
            ps.executeUpdate();
        } catch (SQLException ex) {
            this.logger.error(
                "Upgrade module0.0.14 '" + this.getClass().getPackage().getName()
                        + "' to " + this.getNewVersion() + " fail.", ex);
            return false;
        } finally {
            closePreparedStatement(ps);
        }
        return true;
    }

    /**
     * 更新预警样式设置的父功能点分类变更为参数设置
     * @param conn
     * @param type
     * @return
     */
    private boolean updateWarningStyleFunction(Connection conn, DBType type) {
        // Sets c_pfuncid for that one function id. If no row matches, the update changes nothing
        // and the method still returns true.
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement("update t_funclist " + " set c_pfuncid = ? where c_funcid = ?");
            ps.setString(1, "CUSTOM_COMMONSETTINGS");
            ps.setString(2, "CUSTOM_COMMONSETTINGS_AP_WARNING_STYLE_SETTTING");
            ps.executeUpdate();
        } catch (SQLException ex) {
            this.logger.error(
                "Upgrade module0.0.14 '" + this.getClass().getPackage().getName()
                        + "' to " + this.getNewVersion() + " fail.", ex);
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
        // Accepts null, so callers can close in finally even when prepareStatement threw; a close
        // error is dropped.
        if (ps != null) {
            try {
                ps.close();
            } catch (SQLException e) {
            }
        }
    }

    @Override
    public String getNewVersion() {
        return "0.0.15";
    }

}
