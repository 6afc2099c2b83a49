package quararix.freequery.config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.oltp.FreeQueryModule;
import quararix.user.IUser;
import quararix.util.UUIDGenerator;

/**
 * Resource auditing: resources waiting for an auditor are recorded in t_resaudit.
 */
public class ResAuditBO {
	private static final ResAuditBO instance = new ResAuditBO();

	public static ResAuditBO getInstance() {
		return instance;
	}

	/**
	 * Records that the resource waits for audit, with the current user and time.
	 */
	public void insertAudit(String resId) {
		IUser user = FreeQueryModule.getInstance().getStateModule().getCurrentUser();
		try (Connection conn = FreeQueryModule.getInstance().getDaoModule().getConnection();
				PreparedStatement ps = conn.prepareStatement("insert into t_resaudit (c_id, c_resid, c_userid, c_time) values (?, ?, ?, ?)")) {
			ps.setString(1, UUIDGenerator.generate());
			ps.setString(2, resId);
			ps.setString(3, user == null ? null : user.getId());
			ps.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			ps.executeUpdate();
		} catch (SQLException e) {
			throw new QuararixException(FreeQueryErrorCode.SQL_EXECUTE_ERROR, e).setDetail(resId);
		}
	}
}
