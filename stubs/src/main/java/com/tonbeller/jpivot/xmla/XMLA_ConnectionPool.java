// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

/** Limits the XMLA calls running at once per data source: each call holds a connection. */
public interface XMLA_ConnectionPool {
	Object getConnection(String dsId);

	void closeConnection(String dsId, Object connection);

	void closeConnectionPool(String dsId);
}
