package quararix.decisionpanel.dashboard;

import quararix.freequery.metadata.BusinessViewBO;

/**
 * Dashboards of the decision panel.
 */
public interface IDashboardService {

	/**
	 * The business view a dashboard takes its data from.
	 */
	BusinessViewBO getBusinessViewByDashboardId(String dashboardId);
}
