package quararix.olap.expression.ast;

import quararix.freequery.expression.function.GetUserProperty;
import quararix.olap.util.NodeType;

/**
 * A property of the current user, written ^U_name^; in MDX it becomes the property's value.
 */
public class UserPropNode extends Node {

	private static final long serialVersionUID = 1L;

	public String getPropName() {
		return getText();
	}

	@Override
	public NodeType getNodeType() {
		return NodeType.USER_PROP;
	}

	@Override
	public String getExpressionText() {
		return "^U_" + getPropName() + "^";
	}

	/**
	 * Null when the property cannot be read for the current user.
	 */
	@Override
	public String toMdxString() {
		// A new function on every call, so the value is read again for the current user each time.
		GetUserProperty fn = new GetUserProperty();
		fn.setPropName(getPropName());
		try {
			fn.execute();
			return fn.getResult().getSqlStr();
		} catch (Exception e) {
			return null;
		}
	}
}
