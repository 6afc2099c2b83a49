// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.OlapException;

/** A member; the model keeps it by unique name once created, so lookups find it. */
public class XMLA_Member implements Member, Exp {
	private final XMLA_Model model;
	private final String uniqueName;
	private String caption;
	private final XMLA_Hierarchy hierarchy;
	private XMLA_Level level;
	private final boolean calculated;
	private String parentUniqueName;
	private long childrenCardinality;
	private long displayInfo;

	public XMLA_Member(XMLA_Model model, String uniqueName, String caption, XMLA_Hierarchy hierarchy, XMLA_Level level,
			boolean calculated) {
		this.model = model;
		this.uniqueName = uniqueName;
		this.caption = caption;
		this.hierarchy = hierarchy;
		// A member given without a level (a calculated one) sits on the top level of its hierarchy.
		this.level = level != null || hierarchy == null || hierarchy.levels.isEmpty() ? level : hierarchy.levels.get(0);
		this.calculated = calculated;
		if (model != null)
			model.addMember(this);
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getLabel() {
		return caption;
	}

	public XMLA_Level getLevel() {
		return level;
	}

	void setLevel(XMLA_Level level) {
		this.level = level;
	}

	public XMLA_Hierarchy getHierarchy() {
		return hierarchy;
	}

	public boolean isCalculated() {
		return calculated;
	}

	public String getParentUniqueName() {
		return parentUniqueName;
	}

	public void setParentUniqueName(String parentUniqueName) {
		this.parentUniqueName = parentUniqueName;
	}

	/** The parent member, retrieved from the server when not known yet; null at the top. */
	public XMLA_Member getParent() throws OlapException {
		if (parentUniqueName == null && level != null && level.getDepth() > 0 && !calculated)
			model.retrieveMember(uniqueName);
		if (parentUniqueName == null || parentUniqueName.length() == 0)
			return null;
		XMLA_Member p = model.lookupMemberByUName(parentUniqueName);
		if (p == null) {
			model.retrieveMember(parentUniqueName);
			p = model.lookupMemberByUName(parentUniqueName);
		}
		return p;
	}

	public long getChildrenCardinality() {
		return childrenCardinality;
	}

	void setChildrenCardinality(long childrenCardinality) {
		this.childrenCardinality = childrenCardinality;
	}

	/** The XMLA DisplayInfo: the low 16 bits estimate the number of children. */
	public long getDisplayInfo() {
		return displayInfo;
	}

	void setDisplayInfo(long displayInfo) {
		this.displayInfo = displayInfo;
	}

	public String toMdx() {
		return uniqueName;
	}

	public Object clone() {
		return this;
	}

	public boolean equals(Object o) {
		return o instanceof XMLA_Member && uniqueName.equals(((XMLA_Member) o).uniqueName);
	}

	public int hashCode() {
		return uniqueName.hashCode();
	}

	public String toString() {
		return uniqueName;
	}
}
