package quararix.repository;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

/**
 * Base of the data access objects: each call runs in its own Hibernate session and transaction
 * on the repository. Named queries take their arguments in order for the positional '?'.
 */
public abstract class AbstractDAO<T, ID extends Serializable> {
	private final IDAOModule daoModule;
	private final Class<T> entityClass;

	protected AbstractDAO(IDAOModule daoModule) {
		this.daoModule = daoModule;
		this.entityClass = findEntityClass();
	}

	@SuppressWarnings("unchecked")
	private Class<T> findEntityClass() {
		// Climbs to the nearest parameterized superclass and takes its first type argument. For
		// class UserDAO extends AbstractReportDAO<User, String>, this gives User. Intermediate
		// bases must keep the entity type first.
		Type type = getClass().getGenericSuperclass();
		while (!(type instanceof ParameterizedType)) {
			type = ((Class<?>) type).getGenericSuperclass();
		}
		return (Class<T>) ((ParameterizedType) type).getActualTypeArguments()[0];
	}

	/**
	 * Work done inside one session and transaction.
	 */
	protected interface Work<R> {
		R run(Session session);
	}

	/**
	 * Each call opens and closes its own session, so returned objects are detached. The commit
	 * happens only if run returns normally, and the session is always closed.
	 */
	protected <R> R execute(Work<R> work) {
		Session session = daoModule.getSessionFactory().openSession();
		Transaction tx = session.beginTransaction();
		try {
			R result = work.run(session);
			tx.commit();
			return result;
		} catch (RuntimeException e) {
			// Rolls back only a transaction that is still active, so the original exception is the
			// one that propagates.
			if (tx.isActive()) {
				tx.rollback();
			}
			throw e;
		} finally {
			session.close();
		}
	}

	/**
	 * The object with the given id, or null when there is none.
	 */
	public T load(final ID id) {
		return execute(new Work<T>() {
			public T run(Session session) {
				return session.get(entityClass, id);
			}
		});
	}

	/**
	 * Inserts the object, or writes it over its row when one with its id exists (callers save objects
	 * they loaded and changed).
	 */
	@SuppressWarnings("unchecked")
	public ID save(final T object) {
		return execute(new Work<ID>() {
			public ID run(Session session) {
				session.saveOrUpdate(object);
				return (ID) session.getIdentifier(object);
			}
		});
	}

	public void update(final T object) {
		execute(new Work<Object>() {
			public Object run(Session session) {
				session.update(object);
				return null;
			}
		});
	}

	public void delete(final T object) {
		execute(new Work<Object>() {
			public Object run(Session session) {
				session.delete(object);
				return null;
			}
		});
	}

	public void deleteById(final ID id) {
		execute(new Work<Object>() {
			public Object run(Session session) {
				// Loaded in the same session so that delete gets a persistent instance. A missing
				// id changes nothing.
				T object = session.get(entityClass, id);
				if (object != null) {
					session.delete(object);
				}
				return null;
			}
		});
	}

	public void deleteAll(final Collection<T> objects) {
		execute(new Work<Object>() {
			public Object run(Session session) {
				// All deletes share one transaction: if one fails, none of them are kept.
				for (T object : objects) {
					session.delete(object);
				}
				return null;
			}
		});
	}

	public List<T> findAll() {
		return execute(new Work<List<T>>() {
			public List<T> run(Session session) {
				// The fully qualified class name serves as the entity name in HQL.
				return session.createQuery("from " + entityClass.getName(), entityClass).list();
			}
		});
	}

	/**
	 * Rows of a named query; args fill its positional parameters in order.
	 */
	@SuppressWarnings("unchecked")
	protected List<T> findByNamedQuery(final String queryName, final Object... args) {
		return execute(new Work<List<T>>() {
			public List<T> run(Session session) {
				return bind(session.getNamedQuery(queryName), args).list();
			}
		});
	}

	/**
	 * The first row of a named query, or null when it has none.
	 */
	protected T findByNamedQueryUnique(String queryName, Object... args) {
		List<T> list = findByNamedQuery(queryName, args);
		// Takes the first row even when there are more; several rows are not an error.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Runs a named update or delete; returns the number of rows changed.
	 */
	protected int executeNamedQuery(final String queryName, final Object... args) {
		return execute(new Work<Integer>() {
			public Integer run(Session session) {
				return bind(session.getNamedQuery(queryName), args).executeUpdate();
			}
		});
	}

	@SuppressWarnings("rawtypes")
	private static Query bind(Query query, Object[] args) {
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				// Positions count from 0, so args[0] fills the first '?'. A null args array binds
				// nothing.
				query.setParameter(i, args[i]);
			}
		}
		return query;
	}
}
