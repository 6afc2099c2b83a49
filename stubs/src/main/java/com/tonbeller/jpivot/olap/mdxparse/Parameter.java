// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.mdxparse;

/**
 * A query parameter, referenced as Parameter("name") in the MDX. Its value (MDX text, an Exp, or
 * any object whose toString is MDX) replaces the reference when the query is rendered. The type
 * and axis numbers the callers pass are not needed for that.
 */
public class Parameter {
	private String name;
	private Object oValue;

	public Parameter(String name, int type, int axis) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setOValue(Object oValue) {
		this.oValue = oValue;
	}

	String valueMdx() {
		if (oValue == null)
			return null;
		return oValue instanceof Exp ? ((Exp) oValue).toMdx() : oValue.toString();
	}
}
