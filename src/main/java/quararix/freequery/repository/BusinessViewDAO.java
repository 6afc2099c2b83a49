/*
 * Reads and writes saved business views by string id through the free-query DAO module.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class BusinessViewDAO extends AbstractDAO<BusinessView, String> {
	BusinessViewDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
}
