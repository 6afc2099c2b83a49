// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.query;

/**
 * A saved expression (a JavaBean for XMLEncoder). Types: 0 member (name is its unique name), 1
 * function call (name is the function; its hierarchy and arguments are kept), 2 any other
 * expression (name is its MDX).
 */
public class ExpBean {
	public static final int TYPE_MEMBER = 0;
	public static final int TYPE_FUNCALL = 1;
	public static final int TYPE_OTHER = 2;

	private int type;
	private String name;
	private String hierarchyName;
	private int syntacticType;
	private ExpBean[] args = new ExpBean[0];

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHierarchyName() {
		return hierarchyName;
	}

	public void setHierarchyName(String hierarchyName) {
		this.hierarchyName = hierarchyName;
	}

	public int getSyntacticType() {
		return syntacticType;
	}

	public void setSyntacticType(int syntacticType) {
		this.syntacticType = syntacticType;
	}

	public ExpBean[] getArgs() {
		return args;
	}

	public void setArgs(ExpBean[] args) {
		this.args = args;
	}
}
