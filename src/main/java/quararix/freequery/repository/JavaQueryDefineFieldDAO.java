/*
 * Reads and writes Java query fields by string id through the free-query DAO module.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class JavaQueryDefineFieldDAO extends AbstractDAO<JavaQueryDefineField, String> {
	JavaQueryDefineFieldDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
}
