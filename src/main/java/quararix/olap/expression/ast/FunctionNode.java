/*
 * A function call whose token text is the function name and whose children are parameter nodes. It
 * rebuilds its marked-up expression text, prunes blank parameters, and produces MDX by creating
 * the named function class through reflection and passing it each parameter's MDX.
 */
package quararix.olap.expression.ast;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.expression.function.Function;
import quararix.olap.query.IFunctionOlapQueryBOAware;
import quararix.olap.query.OlapQueryBO;
import quararix.olap.util.NodeType;
import quararix.util.StringUtil;

public class FunctionNode extends Node {
	private static final long serialVersionUID = -7665678901709452251L;

	@Override
	public String getExpressionText() {
		StringBuilder buf = new StringBuilder();
		buf.append("^F_").append(this.getText()).append("(");
		Node child = this.getFirstChild();
		while (child != null) {
			buf.append(child.getExpressionText()).append(',');
			child = child.getNextSibling();
		}
		// Drops the comma after the last parameter; with no parameters the last character is '(',
		// so the result is ^F_name()^.
		if (buf.charAt(buf.length() - 1) == ',')
			buf.setLength(buf.length() - 1);
		buf.append(")^");
		return buf.toString();
	}

	@Override
	public NodeType getNodeType() {
		return NodeType.FUNCTION;
	}

	@Override
	public boolean clearEmptyParam() {
		Node child = this.getFirstChild();
		Node prev = null;
		while (child != null){
			if(child.clearEmptyParam()){
				if(prev == null){
					this.setFirstChild(child.getNextSibling());
				}else{
					prev.setNextSibling(child.getNextSibling());
				}
			}else{
				prev = child;
			}
			child = child.getNextSibling();
		}
		return false;
	}

	public String toMdxStringWithCubeId(String cubeId, OlapQueryBO queryBO){
		
		String fname = this.getText().trim();
		Function func = null;
		try {
			// The trimmed function name must match a class's simple name in the function package.
			// Any failure to find, create or cast it ends in the catch below.
			Class c = Class.forName("quararix.freequery.expression.function." + fname);
			func = (Function) c.newInstance();
			if(func instanceof IFunctionOlapQueryBOAware) {
				// A function that needs query context cannot be evaluated without it, so the raw
				// name text is returned instead.
				if(queryBO == null) {
					return this.getText();
				}else{
					((IFunctionOlapQueryBOAware)func).setOlapQueryBO(queryBO);
				}
			}
			int childCount = this.getNumberOfChildren();
			func.initApParamCount(childCount);
			
			for (int i = 0; i < childCount; i++) {
				// Each child is cast to a parameter node and its first child is read; any other
				// shape throws and is wrapped as an initialization error.
				FunctionParamNode pNode = (FunctionParamNode) this.getChild(i);
				func.initApParam(i, pNode.getFirstChild().toMdxString());
			}
			return func.getMDXValue();
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.FUNCTION_CANNOT_INIT, e)
					.setDetail(StringUtil.getLanguageValue("Initializationfunction") + "\"" + fname + "\""
							+ StringUtil.getLanguageValue("Error") + ".");
		}
	}
	@Override
	public String toMdxString() {
		// No query object is passed, so functions that need one return their raw text.
		return toMdxStringWithCubeId(null, null);
	}

}
