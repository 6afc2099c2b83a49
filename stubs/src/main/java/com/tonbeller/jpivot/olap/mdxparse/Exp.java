// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.mdxparse;

/** A node of the MDX syntax tree. */
public interface Exp extends Cloneable {
	String toMdx();

	Object clone();
}
