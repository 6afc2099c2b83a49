// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import java.util.LinkedHashMap;
import java.util.Map;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.model.Level;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.model.OlapItem;

public class XMLA_Level implements Level, Exp {
	private final XMLA_Model model;
	private final String uniqueName;
	private final String caption;
	private final int depth;
	private final XMLA_Hierarchy hierarchy;
	private Map<String, XMLA_MemberProp> props;

	XMLA_Level(XMLA_Model model, String uniqueName, String caption, int depth, XMLA_Hierarchy hierarchy) {
		this.model = model;
		this.uniqueName = uniqueName;
		this.caption = caption;
		this.depth = depth;
		this.hierarchy = hierarchy;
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

	/** The LEVEL_NUMBER: 0 for the top level. */
	public int getDepth() {
		return depth;
	}

	public XMLA_Hierarchy getHierarchy() {
		return hierarchy;
	}

	public String getHierUniqueName() {
		return hierarchy.getUniqueName();
	}

	public String getDimUniqueName() {
		return hierarchy.getDimUniqueName();
	}

	/** The member properties of the level by name, discovered on first use. */
	public Map<String, XMLA_MemberProp> getProps() {
		if (props == null) {
			props = new LinkedHashMap<String, XMLA_MemberProp>();
			try {
				for (OlapItem i : model.soap().discoverProp(model.getCatalog(), model.getCube(), getDimUniqueName(),
						getHierUniqueName(), uniqueName))
					props.put(i.getName(), new XMLA_MemberProp(i.getName(), i.getCaption()));
			} catch (OlapException e) {
				throw new IllegalStateException(e);
			}
		}
		return props;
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
