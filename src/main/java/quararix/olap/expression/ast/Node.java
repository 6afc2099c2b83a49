package quararix.olap.expression.ast;

import antlr.CommonAST;

import quararix.olap.util.NodeType;

/**
 * Node of a parsed parameter or filter expression (see ExpressionBuilder). Children and siblings
 * are Nodes too, since the builder creates every node through ExpressionASTFactory.
 */
public abstract class Node extends CommonAST {

	private static final long serialVersionUID = 1L;

	public abstract NodeType getNodeType();

	/**
	 * The node in the expression syntax, so that parsing it again gives the same tree.
	 */
	public abstract String getExpressionText();

	/**
	 * The node as MDX; by default the MDX of its children one after another.
	 */
	public String toMdxString() {
		StringBuilder buf = new StringBuilder();
		// A leaf has no children, so it gives the empty string.
		for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
			buf.append(child.toMdxString());
		}
		return buf.toString();
	}

	/**
	 * Removes empty parts below this node; true when this node itself is empty and its parent
	 * should drop it. A plain node is never empty.
	 */
	public boolean clearEmptyParam() {
		return false;
	}

	@Override
	public Node getFirstChild() {
		// This cast holds only because every node is made through ExpressionASTFactory; a plain
		// CommonAST child would throw ClassCastException here.
		return (Node) super.getFirstChild();
	}

	@Override
	public Node getNextSibling() {
		return (Node) super.getNextSibling();
	}

	/**
	 * The child at index, counting from 0; null past the last child.
	 */
	public Node getChild(int index) {
		Node child = getFirstChild();
		// The loop stops early at the end of the list. A negative index never enters the loop and
		// gives the first child.
		for (int i = 0; i < index && child != null; i++) {
			child = child.getNextSibling();
		}
		return child;
	}
}
