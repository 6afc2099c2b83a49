/*
 * Reads and writes Java query definitions by string id through the free-query DAO module.
 */
package quararix.freequery.repository;

import quararix.oltp.FreeQueryModule;
import quararix.repository.AbstractDAO;

public class JavaQueryDefineDAO extends AbstractDAO<JavaQueryDefine, String> {
	JavaQueryDefineDAO() {
		super(FreeQueryModule.getInstance().getDaoModule());
	}
}
