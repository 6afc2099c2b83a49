/*
 * Gives each cube listed in t_ap_cube two child nodes in the resource tree t_restree, one of type
 * CUBECUSTOMMEMBERS and one of type CUBENAMEDSETS, to reach version 0.0.10. Names, aliases and
 * descriptions come from getProperty. The inserts run while the cube query's result set is still
 * open.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.UUIDGenerator;

public class UpgradeTask_0_0_9 extends UpgradeTask{

	@Override
	public String getNewVersion() {
		return "0.0.10";
	}

	@Override
	public boolean doUpgrade(Connection conn, DBType dbType) {
		PreparedStatement stat = null;
		ResultSet rs = null;
		try{
			String sql = "select c_id from t_ap_cube";
			stat = conn.prepareStatement(sql);
			rs = stat.executeQuery();
			while(rs.next()) {
				String cubeId = rs.getString(1);
				// Each insert prepares and closes its own statement; the cube id becomes c_pid so
				// the new node sits under that cube.
				PreparedStatement stat1 = conn.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				// A new UUID is generated per node, so running the loop over two cubes yields four
				// distinct c_resid values.
				stat1.setString(1, UUIDGenerator.generate());
				stat1.setString(2, getProperty("CustomMember"));
				stat1.setString(3, getProperty("CustomMember"));
				stat1.setString(4, cubeId);
				stat1.setString(5, "CUBECUSTOMMEMBERS");
				// Both nodes get order 100 and a permission string that inherits from the parent
				// with role ADMINS.
				stat1.setInt(6, 100);
				stat1.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\"/>");
				stat1.setString(8, getProperty("CustomMember"));
				// c_created and c_lastmodified take separate clock readings, so they can differ by
				// a millisecond.
				stat1.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
				stat1.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
				stat1.executeUpdate();
				stat1.close();

				stat1 = conn.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_pid, c_restype, c_order, c_perm, c_resdesc,c_created,c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				stat1.setString(1, UUIDGenerator.generate());
				stat1.setString(2, getProperty("Customnamedsets"));
				stat1.setString(3, getProperty("Customnamedsets"));
				stat1.setString(4, cubeId);
				stat1.setString(5, "CUBENAMEDSETS");
				stat1.setInt(6, 100);
				stat1.setString(7, "<Permissions inherited=\"true\" role=\"ADMINS\"/>");
				stat1.setString(8, getProperty("Customnamedsets"));
				stat1.setTimestamp(9, new java.sql.Timestamp(System.currentTimeMillis()));
				stat1.setTimestamp(10, new java.sql.Timestamp(System.currentTimeMillis()));
				stat1.executeUpdate();
				stat1.close();
			}
		}
		catch(SQLException ex){
			Logger.getLogger(this.getClass()).error("upgrade failed", ex);
			return false;
		}
		finally{
			try {
				rs.close();
			} catch (SQLException e) {
			}
			try {
				stat.close();
			} catch (SQLException e) {
			}
		}
		return true;
	}

}
