// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.model;

/** One tuple of an axis. */
public interface Position {
	Member[] getMembers();
}
