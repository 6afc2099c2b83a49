/*
 * Turns an expression text into the node list the client shows, mapping token type codes to
 * readable type names.
 */
package quararix.freequery.client.expression;

import java.util.ArrayList;

import quararix.freequery.expression.Expression;

/**
 * Expression services for the client.
 */
public class ExpressionService {
	private static final ExpressionService instance = new ExpressionService();
	/**
	 * Pairs of token code and client type name, read two at a time.
	 */
	private static final String[] TYPES = { "T", "TABLE", "C", "FIELD", "P", "PARAM", "S", "SYSPARAM", "A", "APPARAM" };

	public static ExpressionService getInstance() {
		return instance;
	}

	/**
	 * The nodes of an expression text in order; a syntax error throws QuararixException.
	 */
	public ArrayList<NodeData> getExprNodeSequence(String text) {
		ArrayList<NodeData> nodes = new ArrayList<NodeData>();
		for (String[] token : Expression.tokenize(text)) {
			if ("TEXT".equals(token[0])) {
				nodes.add(new NodeData("TEXT", null, token[1]));
			} else if ("F".equals(token[0])) {
				nodes.add(new NodeData("FUNCTION", null, token[1]));
			} else {
				// An unknown code is kept as it is; e.g. token {"P", "x"} becomes a PARAM node
				// with id and name "x".
				String type = token[0];
				for (int i = 0; i < TYPES.length; i += 2)
					if (TYPES[i].equals(token[0]))
						type = TYPES[i + 1];
				nodes.add(new NodeData(type, token[1], token[1]));
			}
		}
		return nodes;
	}
}
