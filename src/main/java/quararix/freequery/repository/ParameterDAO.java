/*
 * Reads and writes parameters by string id through the free-query DAO module.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class ParameterDAO extends AbstractDAO<Parameter, String> {
	ParameterDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
}
