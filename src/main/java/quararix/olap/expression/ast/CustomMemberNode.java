/*
 * A custom-member reference whose token text is the member id. Its expression text wraps the id as
 * ^C_id^, while its MDX output resolves the id to the member's unique name.
 */
package quararix.olap.expression.ast;

import quararix.olap.OlapQueryService;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.util.NodeType;
import quararix.util.StringUtil;

public class CustomMemberNode extends Node  {
	public String getId() {
		return this.getText();
	}
	
	public String getExpressionText() {
		return "^C_" + this.getText() + "^";
	}
	
	public NodeType getNodeType() {
		return NodeType.CUSTOMMEMBER;
	}

	/**
	 * Looks up the stored member by id; an id with no stored member is emitted unchanged.
	 */
	public String toMdxString() {
		String id = getText();
		CustomMember cm = OlapDAOFactory.getCustomMemberDAO().load(id);
		if(cm != null) {
			return cm.getUniqueName();
		}else{
			return getText();
		}
	}
	/**
	 * If no stored member matches and a non-empty client id is given, the client-scoped member
	 * held by the query service is tried; if that also fails, the raw id is returned.
	 */
	public String toMdxStringWithClientId(String clientId) {
		String id = getText();
		CustomMember cm = OlapDAOFactory.getCustomMemberDAO().load(id);
		if(cm != null) {
			return cm.getUniqueName();
		}else{
			if(!StringUtil.isNullOrEmpty(clientId)){
				cm = OlapQueryService.getInstance().getCustomMember(clientId, id);
				if(cm != null) {
					return cm.getUniqueName();
				}
			}
			
			return getText();
		}
	}
}
