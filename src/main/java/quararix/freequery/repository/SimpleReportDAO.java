/*
 * Reads and writes simple reports by string id through the free-query DAO module.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class SimpleReportDAO extends AbstractDAO<SimpleReport, String> {
	SimpleReportDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
}
