/*
 * A parameter reference whose token text is the parameter id; it renders as ^O_id^ in expression
 * text and as Parameter("id") in MDX.
 */
package quararix.olap.expression.ast;

import quararix.olap.util.NodeType;

public class APParamNode extends Node  {
	
	private static final long serialVersionUID = 832658819578686965L;
	
	public String getParamId() {
		return this.getText();
	}
	
	public String getExpressionText() {
		return "^O_" + this.getParamId() + "^";
	}
	
	public NodeType getNodeType() {
		return NodeType.APPARAM;
	}

	@Override
	public String toMdxString() {
		return "Parameter(\"" + getText() + "\")";
	}
}
