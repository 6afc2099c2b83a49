package quararix.olap.expression.ast;

import quararix.olap.util.NodeType;

/**
 * A report (free query) parameter, written ^P_id^; in MDX it becomes a Parameter reference the
 * query resolves by the parameter id.
 */
public class ParamNode extends Node {

	private static final long serialVersionUID = 1L;

	public String getParamId() {
		// The parameter id is the token text, so text 7 writes ^P_7^ and Parameter("7").
		return getText();
	}

	@Override
	public NodeType getNodeType() {
		return NodeType.PARAM;
	}

	@Override
	public String getExpressionText() {
		return "^P_" + getParamId() + "^";
	}

	@Override
	public String toMdxString() {
		return "Parameter(\"" + getParamId() + "\")";
	}
}
