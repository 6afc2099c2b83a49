/*
 * Root of a parsed expression; its expression text is its children's texts joined with no
 * separator, e.g. a text child "a+" followed by parameter p gives "a+^O_p^".
 */
package quararix.olap.expression.ast;

import quararix.olap.util.NodeType;

public class ExpressionNode extends Node {

	private static final long serialVersionUID = -3970829098302016999L;

	@Override
	public String getExpressionText() {
		StringBuilder buf = new StringBuilder();
		Node child = this.getFirstChild();
		while (child != null) {
			buf.append(child.getExpressionText());
			child = child.getNextSibling();
		}
		return buf.toString();
	}

	@Override
	public NodeType getNodeType() {
		return NodeType.EXPRESSION;
	}
}
