/*
 * Writes an operation log entry over plain JDBC on a fresh repository connection. Each entry is
 * one t_operationlog row under a new UUID, plus one t_operationlog_detail row per detail, all
 * committed together. setDaoModule has to be called before the first log call, because the
 * singleton starts with no repository. SQL failures are only logged, so the operation being logged
 * carries on.
 */
package quararix.repository;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import quararix.util.UUIDGenerator;

/**
 * Writes the operation log into the repository tables t_operationlog and t_operationlog_detail
 * (created by UpgradeRunner). Every operation type is logged.
 */
public class OperationLogModule implements IOperationLogModule {
	private static final Logger log = Logger.getLogger(OperationLogModule.class);
	private static final OperationLogModule instance = new OperationLogModule();

	private IDAOModule daoModule;

	private OperationLogModule() {
	}

	public static OperationLogModule getInstance() {
		return instance;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	/**
	 * True for every operation type, null included.
	 */
	public boolean isWirteLog(String operationType) {
		return true;
	}

	/**
	 * An empty detail list means only the main row is inserted.
	 */
	public void addOperationLog(String userName, String userAlias, String operation, String detail, String sessionId) {
		addOperationLog(userName, userAlias, operation, detail, sessionId, Collections.<OperationLogDetail> emptyList());
	}

	public void addOperationLog(String userName, String userAlias, String operation, String detail, String sessionId,
			List<OperationLogDetail> details) {
		String id = UUIDGenerator.generate();
		StringClobType clob = new StringClobType();
		try {
			Connection conn = daoModule.getConnection();
			try {
				// Autocommit is off so that the entry and its details are committed only together,
				// by the commit below.
				conn.setAutoCommit(false);
				PreparedStatement prep = conn.prepareStatement("insert into t_operationlog(c_id, c_username, "
						+ "c_useralias, c_operation, c_detail, c_sessionid, c_time) values(?, ?, ?, ?, ?, ?, ?)");
				prep.setString(1, id);
				prep.setString(2, userName);
				prep.setString(3, userAlias);
				prep.setString(4, operation);
				// The detail text is sent as a character stream through StringClobType, so a null
				// detail becomes SQL NULL.
				clob.nullSafeSet(prep, detail, 5);
				prep.setString(6, sessionId);
				prep.setTimestamp(7, new Timestamp(System.currentTimeMillis()));
				prep.executeUpdate();
				prep.close();
				prep = conn.prepareStatement("insert into t_operationlog_detail(c_logid, c_order, c_name, c_type, "
						+ "c_value) values(?, ?, ?, ?, ?)");
				// Each detail row reuses the entry id and is keyed by (id, order). Two details
				// with the same order clash on that key, and the whole entry is then dropped and
				// logged.
				for (OperationLogDetail item : details) {
					prep.setString(1, id);
					prep.setInt(2, item.getOrder());
					prep.setString(3, item.getName());
					prep.setString(4, item.getType().name());
					clob.nullSafeSet(prep, item.getValue(), 5);
					prep.executeUpdate();
				}
				prep.close();
				conn.commit();
			} finally {
				conn.close();
			}
		} catch (SQLException e) {
			log.error("Cannot write operation log '" + operation + "'", e);
		}
	}
}
