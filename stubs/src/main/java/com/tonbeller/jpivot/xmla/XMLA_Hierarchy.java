// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import java.util.ArrayList;
import java.util.List;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.model.Level;

public class XMLA_Hierarchy implements Hierarchy, Exp {
	private final String uniqueName;
	private final String caption;
	private final XMLA_Dimension dimension;
	private final String defaultMember;
	final List<XMLA_Level> levels = new ArrayList<XMLA_Level>();

	XMLA_Hierarchy(String uniqueName, String caption, XMLA_Dimension dimension, String defaultMember) {
		this.uniqueName = uniqueName;
		this.defaultMember = defaultMember;
		this.caption = caption;
		this.dimension = dimension;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getCaption() {
		return caption;
	}

	public String getLabel() {
		return caption;
	}

	/** The unique name of the default member. */
	public String getDefaultMember() {
		return defaultMember;
	}

	public XMLA_Dimension getDimension() {
		return dimension;
	}

	public String getDimUniqueName() {
		return dimension.getUniqueName();
	}

	/** The XMLA DIMENSION_TYPE of its dimension. */
	public int getDimType() {
		return dimension.getType();
	}

	public Level[] getLevels() {
		return levels.toArray(new Level[levels.size()]);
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
