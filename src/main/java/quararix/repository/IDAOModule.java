package quararix.repository;

import java.sql.Connection;

import org.hibernate.SessionFactory;

import quararix.util.DBType;

/**
 * The repository: the database holding the modules' objects, reached through Hibernate.
 */
public interface IDAOModule {
	/**
	 * Registers an annotated entity; must be called before the first use of the repository.
	 */
	void addPOJOClass(Class<?> clazz);

	/**
	 * Resolved through the thread's context class loader when one is set.
	 */
	Class<?> loadClass(String className) throws ClassNotFoundException;

	/**
	 * The session factory, built on first call over the entities registered so far.
	 */
	SessionFactory getSessionFactory();

	/**
	 * A new JDBC connection to the repository; the caller closes it.
	 */
	Connection getConnection() throws java.sql.SQLException;

	/**
	 * Lets the upgrade tasks choose their DDL.
	 */
	DBType getDBType();
}
