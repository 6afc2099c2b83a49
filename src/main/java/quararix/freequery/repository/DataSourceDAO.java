/*
 * Reads and writes data sources by string id through the free-query DAO module.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class DataSourceDAO extends AbstractDAO<DataSource, String> {
	DataSourceDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
}
