/*
 * One function argument whose children are the argument's content nodes; its expression text is
 * their texts concatenated.
 */
package quararix.olap.expression.ast;

import java.util.ArrayList;
import java.util.List;

import quararix.olap.util.NodeType;

public class FunctionParamNode extends Node {
	private static final long serialVersionUID = -8279573300434298104L;

	@Override
	public String getExpressionText() {
		StringBuilder buf = new StringBuilder();
		Node child = this.getFirstChild();
		while (child != null){
			buf.append(child.getExpressionText());
			child = child.getNextSibling();
		}
		return buf.toString();
	}

	@Override
	public NodeType getNodeType() {
		return NodeType.FUNCTION_PARAM;
	}

	@Override
	public boolean clearEmptyParam() {
		Node node = this.getFirstChild();
		while (node != null && node instanceof TextNode) {
			node.setText(node.getText().trim());
			if(node.getText().length() == 0) {
				node = node.getNextSibling();
			}else{
				break;
			}
		}
		if(node == null){
			return true;
		}
		setFirstChild(node);
		List<Node> children = new ArrayList<Node>();
		node = node.getNextSibling();
		while (node != null) {
			children.add(node);
			node = node.getNextSibling();
		}
		int index = children.size()-1;
		for(;index >= 0; index--){
			node = children.remove(index);
			if(!(node instanceof TextNode)){
				break;
			}
			node.setText(node.getText().trim());
			if(node.getText().length() != 0) {
				break;
			}
		}
		if(index < 0){
			return getFirstChild() == null;
		}
		node.setNextSibling(null);
		return false;
	}
}
