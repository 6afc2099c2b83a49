// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.mdxparse;

import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;

/**
 * A WITH MEMBER or WITH SET definition. Names are kept as given; the unique name puts brackets
 * around any part written without them.
 */
public class Formula implements Exp {
	private String[] names;
	private Exp exp;
	private MemberProperty[] memberProperties;
	private boolean isSet;
	private boolean needComma = true;
	private XMLA_Hierarchy hierarchy;

	/** A calculated member. */
	public Formula(String[] names, Exp exp, MemberProperty[] memberProperties) {
		this.names = names;
		this.exp = exp;
		this.memberProperties = memberProperties == null ? new MemberProperty[0] : memberProperties;
	}

	/** A named set. */
	public Formula(String[] names, Exp exp) {
		this(names, exp, null);
		isSet = true;
	}

	public boolean isMember() {
		return !isSet;
	}

	public String getUniqeName() {
		StringBuilder sb = new StringBuilder();
		for (String n : names) {
			if (sb.length() > 0)
				sb.append('.');
			sb.append(n.startsWith("[") ? n : "[" + n + "]");
		}
		return sb.toString();
	}

	public String getLastName() {
		return names[names.length - 1];
	}

	public Exp getExp() {
		return exp;
	}

	public void setExp(Exp exp) {
		this.exp = exp;
	}

	public XMLA_Hierarchy getHierarchy() {
		return hierarchy;
	}

	public void setHierarchy(XMLA_Hierarchy hierarchy) {
		this.hierarchy = hierarchy;
	}

	/** SAP sources want the member properties without a comma before them. */
	public void setNeedComma(boolean needComma) {
		this.needComma = needComma;
	}

	public String toMdx() {
		StringBuilder sb = new StringBuilder(isSet ? "SET " : "MEMBER ");
		sb.append(getUniqeName()).append(" AS ").append(exp.toMdx());
		for (MemberProperty p : memberProperties)
			sb.append(needComma ? ", " : " ").append(p.toMdx());
		return sb.toString();
	}

	public Object clone() {
		MemberProperty[] props = new MemberProperty[memberProperties.length];
		for (int i = 0; i < props.length; i++)
			props[i] = (MemberProperty) memberProperties[i].clone();
		Formula f = new Formula(names.clone(), (Exp) exp.clone(), props);
		f.isSet = isSet;
		f.needComma = needComma;
		f.hierarchy = hierarchy;
		return f;
	}
}
