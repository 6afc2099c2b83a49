package quararix.olap.expression.ast;

import quararix.olap.util.NodeType;

/**
 * Marks the part of an expression that belongs to its parameters, written ^{ ... }^. The marker
 * itself adds nothing to MDX: its children, which ExpressionUtil lists right after it, do.
 */
public class ParamIgnoreAreaNode extends Node {

	private static final long serialVersionUID = 1L;

	@Override
	public NodeType getNodeType() {
		return NodeType.PARAM_IGNORE_AREA;
	}

	@Override
	public String getExpressionText() {
		// Wraps the children's own text, so a ParamNode child with text 7 gives ^{^P_7^}^ and
		// parsing it again rebuilds the area.
		StringBuilder buf = new StringBuilder("^{");
		for (Node child = getFirstChild(); child != null; child = child.getNextSibling()) {
			buf.append(child.getExpressionText());
		}
		return buf.append("}^").toString();
	}

	@Override
	public String toMdxString() {
		// Empty, so the children listed right after the marker are not written to MDX twice.
		return "";
	}
}
