// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.mdxparse;

/**
 * A query parameter referenced as Parameter("name") in the MDX. Its value (MDX text, an Exp, or
 * any object whose toString is MDX) replaces the reference when the query is rendered.
 */
public class Parameter {
	private String name;
	private int type;
	private int axis;
	private Object oValue;

	public Parameter(String name, int type, int axis) {
		this.name = name;
		this.type = type;
		this.axis = axis;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public int getAxis() {
		return axis;
	}

	public void setAxis(int axis) {
		this.axis = axis;
	}

	public Object getOValue() {
		return oValue;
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
