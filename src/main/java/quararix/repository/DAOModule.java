package quararix.repository;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;

import quararix.util.DBType;

/**
 * The repository over Hibernate and an H2 database given by its JDBC URL (a file database for
 * the server, an in-memory one for tests). Entities are registered with addPOJOClass in the
 * modules' activate(); the session factory is built on first use.
 */
public class DAOModule implements IDAOModule {
	private static final Logger log = Logger.getLogger(DAOModule.class);

	private final String url;
	private final List<Class<?>> pojoClasses = new ArrayList<Class<?>>();
	private SessionFactory sessionFactory;

	public DAOModule(String url) {
		this.url = url;
	}

	public synchronized void addPOJOClass(Class<?> clazz) {
		if (sessionFactory != null) {
			throw new IllegalStateException("Session factory already built, cannot add " + clazz.getName());
		}
		if (!pojoClasses.contains(clazz)) {
			pojoClasses.add(clazz);
		}
	}

	public Class<?> loadClass(String className) throws ClassNotFoundException {
		return Class.forName(className, true, Thread.currentThread().getContextClassLoader() != null
				? Thread.currentThread().getContextClassLoader() : DAOModule.class.getClassLoader());
	}

	public synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			StandardServiceRegistryBuilder registry = new StandardServiceRegistryBuilder()
					.applySetting("hibernate.connection.driver_class", "org.h2.Driver")
					.applySetting("hibernate.connection.url", url)
					.applySetting("hibernate.connection.username", "sa")
					.applySetting("hibernate.connection.password", "")
					.applySetting("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
					.applySetting("hibernate.cache.use_second_level_cache", "false")
					.applySetting("hibernate.cache.use_query_cache", "false")
					// Each DAO call has its own session, so a lazy association is read later
					// in a session of its own.
					.applySetting("hibernate.enable_lazy_load_no_trans", "true");
			MetadataSources sources = new MetadataSources(registry.build());
			for (Class<?> clazz : pojoClasses) {
				sources.addAnnotatedClass(clazz);
			}
			sessionFactory = sources.buildMetadata().buildSessionFactory();
			log.info("Repository session factory built with " + pojoClasses.size() + " entities");
		}
		return sessionFactory;
	}

	public Connection getConnection() throws SQLException {
		return DriverManager.getConnection(url, "sa", "");
	}

	public DBType getDBType() {
		return DBType.H2;
	}
}
