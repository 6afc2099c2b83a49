// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.mdxparse;

/** One axis of a SELECT: its set expression, name (COLUMNS, ROWS, ...) and NON EMPTY flags. */
public class QueryAxis implements Exp {
	private boolean nonEmpty;
	private boolean nonEmptyEx;
	private Exp exp;
	private String name;

	public QueryAxis(boolean nonEmpty, Exp exp, String name) {
		this.nonEmpty = nonEmpty;
		this.exp = exp;
		this.name = name;
	}

	public Exp getExp() {
		return exp;
	}

	public void setExp(Exp exp) {
		this.exp = exp;
	}

	public String getName() {
		return name;
	}

	public void setNonEmpty(boolean nonEmpty) {
		this.nonEmpty = nonEmpty;
	}

	/** The row compression of the extended setting: either flag makes the axis NON EMPTY. */
	public void setNonEmptyEx(boolean nonEmptyEx) {
		this.nonEmptyEx = nonEmptyEx;
	}

	public String toMdx() {
		return (nonEmpty || nonEmptyEx ? "NON EMPTY " : "") + exp.toMdx() + " ON " + name;
	}

	public Object clone() {
		QueryAxis a = new QueryAxis(nonEmpty, exp == null ? null : (Exp) exp.clone(), name);
		a.nonEmptyEx = nonEmptyEx;
		return a;
	}
}
