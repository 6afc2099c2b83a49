/*
 * Wraps an XMLA member from an OLAP result as the query layer's IMember. It copies caption, unique
 * name, parent flag and child count at construction, and answers hierarchy, dimension, parent and
 * calculated-flag questions from the wrapped object. Its level comes from Level.getLevel, so
 * members of one level share a single cached Level. Equality and hash code follow the wrapped
 * member.
 */
package quararix.olap.query;

import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;

import quararix.freequery.util.SysParams;
import quararix.olap.OlapMetadataService;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

@JSONFields(
	fields = {"caption", "uniqueName", "childrenCardinality", "hasParent", 
	"hierarchyName", "hierarchyAlias", "dimemsionName", "dimemsionType", "calculated"}
)
public class Member extends AbstractMember implements IMember {

	private XMLA_Member jpivotMember;
	
	public Member(com.tonbeller.jpivot.olap.model.Member member) {
		jpivotMember = (XMLA_Member) member;
		level = Level.getLevel(jpivotMember.getLevel());
		if (jpivotMember.getLabel() == null) {
			// A member without a label gets a configured placeholder caption, falling back to the
			// localized "Blank" text when nothing is configured. The value is stored as a request
			// attribute so later unlabeled members in the same request reuse it without another
			// config lookup.
			String configValue = (String)OlapMetadataService.getInstance().getStateModule().getRequestAttribute("SystemConfig_OLAP_NULL_MEMBER");
			if (configValue == null) {
				configValue = OlapMetadataService.getInstance().getSystemConfigService().getValue(SysParams.OLAP_NULL_MEMBER_CAPTION_DISPLAY.name());
				if (configValue == null)
					configValue = StringUtil.getLanguageValue("Blank");
				
				OlapMetadataService.getInstance().getStateModule().setRequestAttribute("SystemConfig_OLAP_NULL_MEMBER", configValue);
			}
			caption = configValue;
		} else {
			caption = jpivotMember.getLabel();
		}
		uniqueName = jpivotMember.getUniqueName();
		// Only members on depth-zero levels are treated as having no parent.
		hasParent = ((XMLA_Level)jpivotMember.getLevel()).getDepth() > 0;
		childrenCardinality = jpivotMember.getChildrenCardinality();
	}
	
	@Override
	public IMember getParent() {
		try {
			// Each call builds a new wrapper, which still compares equal to other wrappers of the
			// same member; an OlapException from the lookup is rethrown unchecked.
			XMLA_Member p = (XMLA_Member)jpivotMember.getParent();
			if (p == null)
				return null;
			return new Member(p);
		} catch (OlapException e) {
			throw new RuntimeException("TODO:", e);
		}
	}
	
	public String getHierarchyName(){
		if(jpivotMember!=null){
			return ((XMLA_Level)jpivotMember.getLevel()).getHierUniqueName();
		}else{
			return null;
		}
	}
	
	public String getHierarchyAlias(){
		if(jpivotMember!=null){
			return ((XMLA_Hierarchy)((XMLA_Level)jpivotMember.getLevel()).getHierarchy()).getCaption();
		}else{
			return null;
		}
	}
	
	public String getDimemsionName(){
		if(jpivotMember!=null){
			return ((XMLA_Level)jpivotMember.getLevel()).getDimUniqueName();
		}else{
			return null;
		}
	}
	
	public int getDimemsionType(){
		if(jpivotMember!=null){
			return ((XMLA_Hierarchy)((XMLA_Level)jpivotMember.getLevel()).getHierarchy()).getDimType();
		}else{
			return 0;
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		// Two wrappers are equal exactly when their wrapped XMLA members are equal, matching
		// hashCode below.
		if (!(obj instanceof Member))
			return false;
		
		Member member = (Member)obj;
		return member.jpivotMember.equals(this.jpivotMember);
	}
	
	@Override
	public int hashCode() {
		return jpivotMember.hashCode();
	}

	@Override
	public boolean isCalculated() {
		return this.jpivotMember.isCalculated();
	}

	@Override
	public String getParentUniqueName() {
		return this.jpivotMember.getParentUniqueName();
	}

	@Override
	public void setParentUniqueName(String parentUniqueName) {
		this.jpivotMember.setParentUniqueName(parentUniqueName);
	}
}
