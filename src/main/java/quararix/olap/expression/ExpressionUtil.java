/*
 * Flattens an expression tree into a list of its content nodes in document order by recursing
 * through first-child and next-sibling links. Container nodes add only their contents, while
 * leaf-like nodes add themselves and then continue along their siblings.
 */
package quararix.olap.expression;

import java.util.ArrayList;
import java.util.List;

import quararix.olap.expression.ast.Node;

/**
 * Utility that walks an expression AST and flattens it into a list of nodes.
 * @see quararix.olap.expression.ast.Node
 *
 */
public class ExpressionUtil {

	public static List<Node> parseExpressionNode(Node root) {
		List<Node> children = new ArrayList<Node>();
		// A null link ends a branch, so recursion stops after the last child or sibling.
		if(root == null) {
			return children;
		}
		switch (root.getNodeType()) {
		// Expression and function-parameter containers are not added themselves; only their
		// children are walked, and their own siblings are not followed.
		case EXPRESSION:
			;
		case FUNCTION_PARAM:
			children.addAll(parseExpressionNode(root.getFirstChild()));
			break;
		// A function is added whole, and its parameters are not descended into, so nodes inside
		// function arguments never reach the result.
		case FUNCTION:
			children.add(root);
			children.addAll(parseExpressionNode(root.getNextSibling()));
			break;
		case PARAM:
			;
		case TEXT:
			;
		case APPARAM:
			;
		case NAMEDSET:
			;
		case CUSTOMMEMBER:
			;
		case USER_PROP:
			children.add(root);
			children.addAll(parseExpressionNode(root.getNextSibling()));
			break;
		// An ignore area adds itself, then its contents, then its siblings, e.g. [area, text
		// inside it, param after it].
		case PARAM_IGNORE_AREA:
			children.add(root);
			children.addAll(parseExpressionNode(root.getFirstChild()));
			children.addAll(parseExpressionNode(root.getNextSibling()));
			break;
		// An unrecognised node type ends the walk here, and its following siblings are not
		// visited.
		default:
			break;
		}

		return children;
	}
	
}
