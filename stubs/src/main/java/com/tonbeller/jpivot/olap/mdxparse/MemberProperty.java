// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.mdxparse;

/** A property of a calculated member, such as SOLVE_ORDER = 50. */
public class MemberProperty implements Exp {
	private String name;
	private Exp exp;

	public MemberProperty(String name, Exp exp) {
		this.name = name;
		this.exp = exp;
	}

	public Exp getExp() {
		return exp;
	}

	public String toMdx() {
		return name + " = " + exp.toMdx();
	}

	public Object clone() {
		return new MemberProperty(name, (Exp) exp.clone());
	}
}
