// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import java.util.LinkedHashMap;
import java.util.Map;

import com.tonbeller.jpivot.olap.model.OlapItem;

/** One rowset row of a Discover answer. */
public class XMLA_OlapItem implements OlapItem {
	private final Map<String, String> properties = new LinkedHashMap<String, String>();
	private final String nameColumn;
	private final String captionColumn;
	private final String uniqueNameColumn;

	XMLA_OlapItem(String nameColumn, String captionColumn, String uniqueNameColumn) {
		this.nameColumn = nameColumn;
		this.captionColumn = captionColumn;
		this.uniqueNameColumn = uniqueNameColumn;
	}

	public String getName() {
		return properties.get(nameColumn);
	}

	public String getCaption() {
		String c = properties.get(captionColumn);
		return c == null ? getName() : c;
	}

	public String getUniqueName() {
		String u = properties.get(uniqueNameColumn);
		return u == null ? getName() : u;
	}

	public String getProperty(String name) {
		return properties.get(name);
	}

	public Map<String, String> getProperties() {
		return properties;
	}
}
