package quararix.repository;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.mapping.PersistentClass;
import org.hibernate.mapping.Property;
import org.hibernate.mapping.SimpleValue;
import org.hibernate.mapping.Value;
import org.hibernate.type.EnumType;
import org.hibernate.usertype.DynamicParameterizedType;

import quararix.util.DBType;

/**
 * The repository over Hibernate and an H2 database given by its JDBC URL (a file database for
 * the server, an in-memory one for tests). Entities are registered with addPOJOClass in the
 * modules' activate(); the session factory is built on first use.
 */
public class DAOModule implements IDAOModule {
	private static final Logger log = Logger.getLogger(DAOModule.class);

	private final String url;
	/**
	 * Kept in registration order without duplicates. It no longer changes once the factory is
	 * built.
	 */
	private final List<Class<?>> pojoClasses = new ArrayList<Class<?>>();
	private SessionFactory sessionFactory;

	public DAOModule(String url) {
		this.url = url;
	}

	public synchronized void addPOJOClass(Class<?> clazz) {
		// The factory's mappings are fixed at build time, so a late registration would never be
		// mapped.
		if (sessionFactory != null) {
			throw new IllegalStateException("Session factory already built, cannot add " + clazz.getName());
		}
		if (!pojoClasses.contains(clazz)) {
			pojoClasses.add(clazz);
		}
	}

	/**
	 * Uses the thread's context class loader when it has one, else this class's loader. The class
	 * is initialised.
	 */
	public Class<?> loadClass(String className) throws ClassNotFoundException {
		return Class.forName(className, true, Thread.currentThread().getContextClassLoader() != null
				? Thread.currentThread().getContextClassLoader() : DAOModule.class.getClassLoader());
	}

	/**
	 * Synchronized so that concurrent first calls build only one factory and see it fully built.
	 */
	public synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			// The same fixed user and password as getConnection. Caches are off, so every read
			// goes to the database.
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
			Metadata metadata = sources.buildMetadata();
			// Must run after the metadata exists and before the factory is built, because the
			// factory builds the types from these parameters.
			useDeclaredEnumTypes(metadata);
			sessionFactory = metadata.buildSessionFactory();
			log.info("Repository session factory built with " + pojoClasses.size() + " entities");
		}
		return sessionFactory;
	}

	/**
	 * Hibernate 5.2 reads an enum property's column kind from its annotations only, so a
	 * {@code @Type(type="org.hibernate.type.EnumType")} with the parameter type=12 (VARCHAR) would
	 * still store ordinals; the entities' queries compare with the names. This makes such
	 * properties take their parameters as declared.
	 */
	private static void useDeclaredEnumTypes(Metadata metadata) {
		for (PersistentClass entity : metadata.getEntityBindings()) {
			// Visits only each entity's direct properties. The identifier and properties nested in
			// components are not visited.
			for (Iterator<?> it = entity.getPropertyIterator(); it.hasNext();) {
				Value value = ((Property) it.next()).getValue();
				if (value instanceof SimpleValue && EnumType.class.getName().equals(((SimpleValue) value).getTypeName())) {
					Properties parameters = ((SimpleValue) value).getTypeParameters();
					// Only properties with an explicit enum type parameter are affected. Without
					// the dynamic keys, EnumType follows the declared type; for example, type=12
					// stores names in VARCHAR.
					if (parameters != null && parameters.containsKey(EnumType.TYPE)) {
						parameters.remove(DynamicParameterizedType.IS_DYNAMIC);
						parameters.remove(DynamicParameterizedType.PARAMETER_TYPE);
					}
				}
			}
		}
	}

	public Connection getConnection() throws SQLException {
		// A plain JDBC connection outside Hibernate, with the same credentials, opened on each
		// call.
		return DriverManager.getConnection(url, "sa", "");
	}

	public DBType getDBType() {
		return DBType.H2;
	}
}
