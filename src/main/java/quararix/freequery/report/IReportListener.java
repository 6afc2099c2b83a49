package quararix.freequery.report;

import java.util.Map;

import quararix.user.IUser;

/**
 * Told before a user runs or exports a report; paramValues holds the report's parameter values
 * by id when the caller knows them, else null.
 */
public interface IReportListener {
	void onBeforeExecute(IUser user, String reportId, Map<String, String> paramValues);

	/**
	 * Works like onBeforeExecute but for an export, and paramValues may likewise be null.
	 */
	void onBeforeExport(IUser user, String reportId, Map<String, String> paramValues);
}
