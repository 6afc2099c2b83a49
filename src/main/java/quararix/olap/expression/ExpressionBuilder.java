package quararix.olap.expression;

import antlr.ASTFactory;

import quararix.QuararixException;
import quararix.olap.OlapErrorCode;
import quararix.olap.expression.ast.ExpressionNode;
import quararix.olap.expression.ast.Node;

/**
 * Parses the expression syntax of parameters and filters into a tree of
 * quararix.olap.expression.ast nodes. An expression is MDX text with embedded items:
 * <ul>
 * <li>^O_id^ an OLAP parameter, ^P_id^ a report parameter, ^C_id^ a custom member, ^N_id^ a
 * named set, ^U_name^ a property of the current user;</li>
 * <li>^F_name(arg, ...)^ a function, each argument an expression of its own;</li>
 * <li>^{ ... }^ the part of an expression that belongs to its parameters.</li>
 * </ul>
 * A line break is a text node of its own. Node.getExpressionText gives the syntax back and
 * Node.toMdxString the MDX (see ExpressionUtil).
 */
public class ExpressionBuilder {
	// Token types of ExpressionASTFactory
	private static final int EXPRESSION = 4;
	private static final int TEXT = 5;
	private static final int PARAM = 6;
	private static final int APPARAM = 7;
	private static final int FUNCTION = 8;
	private static final int FUNCTION_PARAM = 9;
	private static final int USER_PROP = 10;
	private static final int NAMEDSET = 11;
	private static final int CUSTOMMEMBER = 12;
	private static final int PARAM_IGNORE_AREA = 13;

	/**
	 * The letter at index i maps to ITEM_TYPES[i]: P to PARAM, O to APPARAM, C to CUSTOMMEMBER, N
	 * to NAMEDSET, U to USER_PROP and F to FUNCTION. Keep both in the same order.
	 */
	private static final String ITEM_LETTERS = "POCNUF";
	private static final int[] ITEM_TYPES = { PARAM, APPARAM, CUSTOMMEMBER, NAMEDSET, USER_PROP, FUNCTION };

	// What ends the items being read: the end of the text, "}^" of an area, or "," / ")" of a
	// function argument.
	private static final int IN_EXPRESSION = 0;
	private static final int IN_AREA = 1;
	private static final int IN_ARGUMENT = 2;

	private final String text;
	private final ASTFactory factory = new ExpressionASTFactory();
	/**
	 * Index of the next unread character, shared by nested readItems calls as they read areas and
	 * arguments.
	 */
	private int pos;

	private ExpressionBuilder(String text) {
		this.text = text;
	}

	/**
	 * Parses text (null counts as empty) into its tree; a malformed item throws EXPR_PARSE_ERROR.
	 */
	public static ExpressionNode parseExpression(String text) {
		ExpressionBuilder builder = new ExpressionBuilder(text == null ? "" : text);
		Node root = builder.create(EXPRESSION, "");
		builder.readItems(root, IN_EXPRESSION);
		return (ExpressionNode) root;
	}

	private Node create(int type, String nodeText) {
		return (Node) factory.create(type, nodeText);
	}

	/**
	 * Reads text and items into parent up to the end of what context reads. Brackets, braces,
	 * parentheses and quotes are followed only so that an argument ends at its own "," or ")".
	 */
	private void readItems(Node parent, int context) {
		StringBuilder buf = new StringBuilder();
		int depth = 0;
		// 0 when outside quotes. Otherwise the character that closes them: the same quote, or ']'
		// for an opening '['.
		char closeQuote = 0;
		while (pos < text.length()) {
			char c = text.charAt(pos);
			// Items are recognized even inside quotes and brackets, so ^P_x^ within '...' is still
			// a parameter.
			if (isItemStart()) {
				addText(parent, buf);
				readItem(parent);
				continue;
			}
			// Inside quotes, braces, parentheses and separators are plain text.
			if (closeQuote != 0) {
				if (c == closeQuote) {
					closeQuote = 0;
				}
			} else if (context == IN_AREA && c == '}' && text.startsWith("}^", pos)) {
				addText(parent, buf);
				pos += 2;
				return;
			} else if (context == IN_ARGUMENT && depth == 0 && (c == ',' || c == ')')) {
				addText(parent, buf);
				return;
			} else if (c == '\n' || c == '\r') {
				addText(parent, buf);
				buf.append(c);
				addText(parent, buf);
				pos++;
				continue;
			} else if (c == '(' || c == '{') {
				depth++;
			} else if (c == ')' || c == '}') {
				depth--;
			} else if (c == '"' || c == '\'') {
				closeQuote = c;
			} else if (c == '[') {
				closeQuote = ']';
			}
			buf.append(c);
			pos++;
		}
		addText(parent, buf);
		// Running out of text inside an area or an argument means a "}^" or ")" is missing.
		if (context != IN_EXPRESSION) {
			throw parseError();
		}
	}

	private boolean isItemStart() {
		// A '^' that is the last character is plain text.
		if (text.charAt(pos) != '^' || pos + 1 >= text.length()) {
			return false;
		}
		char next = text.charAt(pos + 1);
		// An item needs '^', then '{' or a letter of ITEM_LETTERS followed by '_'. "^X_" and a
		// bare "^P" stay text.
		return next == '{' || (pos + 2 < text.length() && ITEM_LETTERS.indexOf(next) >= 0 && text.charAt(pos + 2) == '_');
	}

	private void readItem(Node parent) {
		if (text.charAt(pos + 1) == '{') {
			pos += 2;
			Node area = create(PARAM_IGNORE_AREA, "");
			readItems(area, IN_AREA);
			parent.addChild(area);
			return;
		}
		// isItemStart has checked that the character at pos + 1 is one of ITEM_LETTERS.
		int type = ITEM_TYPES[ITEM_LETTERS.indexOf(text.charAt(pos + 1))];
		// Skips the '^', the letter and the '_'.
		pos += 3;
		if (type == FUNCTION) {
			readFunction(parent);
			return;
		}
		// The id runs up to the next '^' and may contain any other character, spaces included. For
		// example, ^P_year^ gives a PARAM node with the text year.
		int end = text.indexOf('^', pos);
		if (end < 0) {
			throw parseError();
		}
		parent.addChild(create(type, text.substring(pos, end)));
		pos = end + 1;
	}

	/**
	 * Reads name(arg, ...)^ after ^F_; blank text around the arguments and empty arguments are
	 * dropped, so ^F_Now( )^ has no argument.
	 */
	private void readFunction(Node parent) {
		int open = text.indexOf('(', pos);
		// A '^' before the '(' means the item closed without an argument list, as in ^F_Now^,
		// which is an error.
		if (open < 0 || text.substring(pos, open).indexOf('^') >= 0) {
			throw parseError();
		}
		Node function = create(FUNCTION, text.substring(pos, open));
		pos = open + 1;
		while (true) {
			Node argument = create(FUNCTION_PARAM, "");
			readItems(argument, IN_ARGUMENT);
			function.addChild(argument);
			// readItems returned at a ',' or ')', since it throws at the end of the text, so pos
			// is in range. A ',' starts the next argument.
			if (text.charAt(pos++) == ')') {
				break;
			}
		}
		// The closing ')' must be followed directly by '^'.
		if (pos >= text.length() || text.charAt(pos) != '^') {
			throw parseError();
		}
		pos++;
		function.clearEmptyParam();
		parent.addChild(function);
	}

	private void addText(Node parent, StringBuilder buf) {
		if (buf.length() > 0) {
			parent.addChild(create(TEXT, buf.toString()));
			buf.setLength(0);
		}
	}

	private QuararixException parseError() {
		return new QuararixException(OlapErrorCode.EXPR_PARSE_ERROR).setDetail(text);
	}
}
