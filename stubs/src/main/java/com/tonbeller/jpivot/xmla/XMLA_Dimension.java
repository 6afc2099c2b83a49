// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import java.util.ArrayList;
import java.util.List;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.model.Dimension;
import com.tonbeller.jpivot.olap.model.Hierarchy;

/** A cube dimension; type is the XMLA DIMENSION_TYPE (1 time, 2 measures). */
public class XMLA_Dimension implements Dimension, Exp {
	private final String uniqueName;
	private final String name;
	private final String caption;
	private final int type;
	final List<XMLA_Hierarchy> hierarchies = new ArrayList<XMLA_Hierarchy>();

	XMLA_Dimension(String uniqueName, String name, String caption, int type) {
		this.uniqueName = uniqueName;
		this.name = name;
		this.caption = caption;
		this.type = type;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}

	public String getLabel() {
		return caption;
	}

	public int getType() {
		return type;
	}

	public boolean isMeasure() {
		return type == 2;
	}

	public Hierarchy[] getHierarchies() {
		return hierarchies.toArray(new Hierarchy[hierarchies.size()]);
	}

	public String toMdx() {
		return uniqueName;
	}

	public Object clone() {
		return this;
	}

	public String toString() {
		return uniqueName;
	}
}
