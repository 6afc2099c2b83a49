// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.model;

import java.util.Map;

/** One row of a Discover answer: name, caption, unique name and all its columns. */
public interface OlapItem {
	String getName();

	String getCaption();

	String getUniqueName();

	String getProperty(String name);

	Map<String, String> getProperties();
}
