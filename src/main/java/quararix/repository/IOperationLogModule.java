package quararix.repository;

import java.util.List;

/**
 * The operation log: who did what, when, in which session.
 */
public interface IOperationLogModule {
	/**
	 * Whether operations of the given type are written to the log.
	 */
	boolean isWirteLog(String operationType);

	/**
	 * The same as the next method, with no details.
	 */
	void addOperationLog(String userName, String userAlias, String operation, String detail, String sessionId);

	/**
	 * Each detail's order must differ within one entry.
	 */
	void addOperationLog(String userName, String userAlias, String operation, String detail, String sessionId,
			List<OperationLogDetail> details);
}
