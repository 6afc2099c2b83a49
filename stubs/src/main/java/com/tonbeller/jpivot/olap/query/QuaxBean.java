// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.query;

/**
 * A saved axis (a JavaBean for XMLEncoder): hierarchy unique names and the position tree in
 * preorder, each node written as "depth:mdx".
 */
public class QuaxBean {
	private int ordinal;
	private String[] hierarchyNames = new String[0];
	private String[] nodes = new String[0];
	private boolean hierarchizeNeeded;

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public String[] getHierarchyNames() {
		return hierarchyNames;
	}

	public void setHierarchyNames(String[] hierarchyNames) {
		this.hierarchyNames = hierarchyNames;
	}

	public String[] getNodes() {
		return nodes;
	}

	public void setNodes(String[] nodes) {
		this.nodes = nodes;
	}

	public boolean isHierarchizeNeeded() {
		return hierarchizeNeeded;
	}

	public void setHierarchizeNeeded(boolean hierarchizeNeeded) {
		this.hierarchizeNeeded = hierarchizeNeeded;
	}
}
