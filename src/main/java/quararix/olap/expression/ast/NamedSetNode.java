/*
 * A named-set reference whose token text is the set id. MDX output resolves the id to the
 * bracketed set name, and expression text wraps that resolved name rather than the id, e.g.
 * ^N_[Top Sellers]^.
 */
package quararix.olap.expression.ast;

import quararix.olap.OlapQueryService;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.util.NodeType;
import quararix.util.StringUtil;

public class NamedSetNode extends Node  {
	public String getId() {
		return this.getText();
	}
	
	public String getExpressionText() {
		return "^N_" + this.toMdxString() + "^";
	}
	
	public NodeType getNodeType() {
		return NodeType.NAMEDSET;
	}

	public String toMdxString() {
		String id = getText();
		NamedSet ns = OlapDAOFactory.getNamedSetDAO().load(id);
		if(ns != null) {
			return "[" + ns.getName() + "]";
		}else{
			return getText();
		}
	}
	
	/**
	 * Tries the stored set first, then the client-scoped set if a non-empty client id is given,
	 * and otherwise returns the raw id.
	 */
	public String toMdxStringWithClientId(String clientId) {
		String id = getText();
		NamedSet ns = OlapDAOFactory.getNamedSetDAO().load(id);
		if(ns != null) {
			return "[" + ns.getName() + "]";
		}else{
			if(!StringUtil.isNullOrEmpty(clientId)){
				ns = OlapQueryService.getInstance().getNamedSet(clientId, id);
				if(ns != null) {
					return "[" + ns.getName() + "]";
				}
			}
			return getText();
		}
	}
}
