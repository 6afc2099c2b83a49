package quararix.olap.expression.ast;

import quararix.olap.util.NodeType;

/**
 * Plain text of an expression, passed on to MDX as it is.
 */
public class TextNode extends Node {

	private static final long serialVersionUID = 1L;

	@Override
	public NodeType getNodeType() {
		return NodeType.TEXT;
	}

	@Override
	public String getExpressionText() {
		// The same text in both forms, so plain text passes unchanged into the expression and into
		// MDX.
		return getText();
	}

	@Override
	public String toMdxString() {
		return getText();
	}
}
