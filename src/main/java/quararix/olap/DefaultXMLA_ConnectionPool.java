/*
 * Hands out placeholder connection tokens from one commons-pool object pool per data source id,
 * built lazily from the stored data source's connection limit. Each token is a plain new Object
 * with no activation or validation work, so a pool only counts how many tokens are out at once.
 * The temporary data source id bypasses pooling: it gets a fresh object, and its returns and pool
 * closes are ignored.
 */
package quararix.olap;

import com.tonbeller.jpivot.xmla.XMLA_ConnectionPool;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.pool.PoolableObjectFactory;
import org.apache.commons.pool.impl.GenericObjectPool;

import quararix.QuararixException;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapDataSource;

public class DefaultXMLA_ConnectionPool implements XMLA_ConnectionPool {
    public static final String TEMP_DATASOURCE = "TEMP_DATASOURCE";

	/**
	 * Only pool creation and closeConnectionPool hold the instance lock; the lookups in
	 * getConnection and closeConnection run unlocked.
	 */
	private Map<String,GenericObjectPool> pools = new HashMap<String,GenericObjectPool>();
	
	public void closeConnection(String dsId, Object obj) {
		if (TEMP_DATASOURCE.equals(dsId))
			return ;
		try {
			GenericObjectPool pool = pools.get(dsId);
			// A token returned for an unknown or already closed id is dropped without error.
			if(pool != null)
				pool.returnObject(obj);
		} catch (Exception e) {
			throw new QuararixException(OlapErrorCode.CONNECTION_POOL_FAIL,e);
		}
	}

	public Object getConnection(String dsId) {
		if (TEMP_DATASOURCE.equals(dsId))
			return new Object();
		GenericObjectPool pool = pools.get(dsId);
		// Checks again under the lock, so two threads asking for a new id build only one pool.
		if(pool == null) {
			synchronized(this) {
				pool = pools.get(dsId);
				if (pool == null) {
					OlapDataSource ds = (OlapDataSource) OlapDAOFactory.getOlapDataSourceDAO().load(dsId);
					if (ds == null)
						throw new QuararixException(OlapErrorCode.META_DATASOURCE_NOT_EXIST).setDetail(dsId);
					pool = new GenericObjectPool();
					int max = ds.getMaxConnection();
					// A limit of 0 means unset and becomes 100. The same value caps both active
					// and idle tokens.
					if(max == 0)
						max = 100;
					pool.setMaxActive(max);
			        pool.setMaxIdle(max);
					
					pool.setFactory(new PoolableObjectFactory(){
						public void activateObject(Object obj) throws Exception {
						}
						public void destroyObject(Object obj) throws Exception {
						}
						public Object makeObject() throws Exception {
							return new Object();
						}

						
						public void passivateObject(Object obj) throws Exception {
						}

						public boolean validateObject(Object obj) {
							return true;
						}
					});
					pools.put(dsId, pool);
				}
			}
		}
		try {
			return pool.borrowObject();
		} catch (Exception e) {
			throw new QuararixException(OlapErrorCode.CONNECTION_POOL_FAIL,e);
		}
	}

	@Override
	public synchronized void closeConnectionPool(String dsId) {
		if (TEMP_DATASOURCE.equals(dsId))
			return ;
		try {
			// Removing the pool before closing it means the next getConnection for this id builds
			// a fresh pool.
			GenericObjectPool pool = pools.remove(dsId);
			if(pool != null) {
				pool.close();
			}
		} catch (Exception e) {
			throw new QuararixException(OlapErrorCode.CONNECTION_POOL_FAIL,e);
		}
	}
}
