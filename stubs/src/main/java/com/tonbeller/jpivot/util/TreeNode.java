// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.util;

import java.util.ArrayList;
import java.util.List;

/** A node of an axis position tree, holding one expression (the reference). */
public class TreeNode {
	private Object reference;
	private List<TreeNode> children = new ArrayList<TreeNode>();

	public TreeNode(Object reference) {
		this.reference = reference;
	}

	public Object getReference() {
		return reference;
	}

	public void setReference(Object reference) {
		this.reference = reference;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	/**
	 * Unlike the library's TreeNode, no parent link is set.
	 */
	public void addChildNode(TreeNode child) {
		children.add(child);
	}

	/** A copy of this node and all below it. */
	public TreeNode deepCopy() {
		TreeNode copy = new TreeNode(reference);
		for (TreeNode c : children)
			copy.addChildNode(c.deepCopy());
		return copy;
	}
}
