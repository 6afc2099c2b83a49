// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.mdxparse;

import java.util.ArrayList;
import java.util.List;

/** An identifier such as [Time].[1997]; each name keeps its MDX quoting. */
public class CompoundId implements Exp {
	private List<String> names = new ArrayList<String>();

	public CompoundId(String name) {
		names.add(name);
	}

	public void add(String name) {
		names.add(name);
	}

	public String[] toStringArray() {
		return names.toArray(new String[names.size()]);
	}

	public String toMdx() {
		return String.join(".", names);
	}

	public Object clone() {
		CompoundId c = new CompoundId(names.get(0));
		c.names = new ArrayList<String>(names);
		return c;
	}

	public boolean equals(Object o) {
		return o instanceof CompoundId && toMdx().equals(((CompoundId) o).toMdx());
	}

	public int hashCode() {
		return toMdx().hashCode();
	}

	public String toString() {
		return toMdx();
	}
}
