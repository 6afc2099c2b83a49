/*
 * Tells the ANTLR parser which AST node class to create for each token type, so parsed expressions
 * are built from the project's own node classes. Token types 4 through 13 each map to one node
 * class, so this table must stay in step with the token numbering the grammar produces.
 */
package quararix.olap.expression;

import antlr.ASTFactory;
import antlr.CommonAST;

import quararix.olap.expression.ast.APParamNode;
import quararix.olap.expression.ast.CustomMemberNode;
import quararix.olap.expression.ast.ExpressionNode;
import quararix.olap.expression.ast.FunctionNode;
import quararix.olap.expression.ast.FunctionParamNode;
import quararix.olap.expression.ast.NamedSetNode;
import quararix.olap.expression.ast.ParamIgnoreAreaNode;
import quararix.olap.expression.ast.ParamNode;
import quararix.olap.expression.ast.TextNode;
import quararix.olap.expression.ast.UserPropNode;

public class ExpressionASTFactory extends ASTFactory {
	public Class getASTNodeType(int tokenType) {

		switch (tokenType) {
		case 4:
			return ExpressionNode.class;
		case 5:
			return TextNode.class;
		case 6:
			return ParamNode.class;
		case 7:
			return APParamNode.class;
		case 8:
			return FunctionNode.class;
		case 9:
			return FunctionParamNode.class;
		case 10:
			return UserPropNode.class;
		case 11:
			return NamedSetNode.class;
		case 12:
			return CustomMemberNode.class;
		case 13:
			return ParamIgnoreAreaNode.class;
		// Any other token type gets a plain CommonAST.
		default:
			return CommonAST.class;
		}

	}
}
