/*
 * Builds an MDX calculated-member expression that divides a chosen member's value at the current
 * cell by its value at a fixed base member of a time hierarchy. The result is a fixed-base ratio
 * formatted as a percentage. getMemberExp walks every hierarchy on every query axis to form two
 * tuples that differ only in the time position. isValidate checks that both members resolve and
 * that their hierarchies sit on the axes. All methods share the two positional parameters, which
 * round-trip through XML and JSON.
 */
package quararix.olap.query.extend;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.MemberProperty;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.net.sf.json.JSONObject;
import quararix.olap.query.OlapQueryBO;

/**
 * 封装所有定基比方法
 */
public class KibbeeFunction extends AbstractFunction{

	public static final String FUNCTIONTYPE = "Kibbee";
	
	/**
	 * Supplies the OLAP model and resolves member names.
	 */
	OlapQueryBO bo;
	/**
	 * Positional parameters in order: target member unique name, then base time member unique
	 * name. Each method reads them by index and casts them to String.
	 */
	Object[] param;
	
	public KibbeeFunction(OlapQueryBO bo, Object[] param){
		this.bo = bo;
		this.param = param;
	}
	
	@Override
	public Exp getSetExp(List<String[]> otherFuncList) {
		return null;
	}

	/**
	 * Returns null when an axis has no hierarchies or when no hierarchy other than the member's is
	 * on the axes. Example: with [Measures] on columns and [Time] and [Product] on rows, target
	 * [Measures].[Sales] and base [Time].[Q1] give ([Time].CurrentMember, [Product].CurrentMember,
	 * [Measures].[Sales]) / ([Time].[Q1], [Product].CurrentMember, [Measures].[Sales]). Cell
	 * values of 150 and 100 give 1.5.
	 */
	@Override
	public Exp getMemberExp(List<String[]> otherFuncList) {
		XMLA_Model olapModel = (XMLA_Model)bo.getOlapModel();
		String memberName = (String)param[0];
		XMLA_Member member = (XMLA_Member)bo.getMember(memberName);
		XMLA_Hierarchy hierarchy = (XMLA_Hierarchy)member.getHierarchy();
		
		String timeName = (String)param[1];
		XMLA_Member timeMember = (XMLA_Member)bo.getMember(timeName);
		// The base member's own hierarchy decides which tuple position gets the fixed member.
		XMLA_Hierarchy timeHierarchy = (XMLA_Hierarchy)timeMember.getHierarchy();
		
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		List<Object> currentValueList = new ArrayList<Object>();
		List<Object> prevValueList = new ArrayList<Object>();
		int len = olapModel.getQueryAdapter().getQuaxes().length;
		for(int quaxIndex = 0;quaxIndex < len; quaxIndex++){
			Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
			Hierarchy[] hiers = quax.getHiers();
			if(hiers == null)
				return null;
			// Both lists grow together, one entry per hierarchy other than the member's, so they
			// always have equal length and matching order.
			for(int i=0;i<hiers.length;i++){
				XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy)hiers[i];
				if(!xmlaHierarchy.equals(hierarchy)){
					if(xmlaHierarchy.equals(timeHierarchy)){
						Object current = util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, 1);
						currentValueList.add(current);
						prevValueList.add(timeMember);
					}else{
						Object current = util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, 1);
						currentValueList.add(current);
						prevValueList.add(current);
					}
				}
			}
		}
		if(currentValueList.size() == 0)
			return null;

		Object[] currentValueObjectList = new Object[currentValueList.size()+1];
		for(int i = 0; i < currentValueList.size(); i++){
			currentValueObjectList[i] = currentValueList.get(i);
		}
		currentValueObjectList[currentValueObjectList.length-1] = member;
		Object currentObject = util.createFunCall("()",currentValueObjectList, 2);
	
		
		Object[] prevValueObjectList = new Object[prevValueList.size()+1];
		// Bounded by the current list's size, which equals the base list's size.
		for(int i = 0; i < currentValueList.size(); i++){
			prevValueObjectList[i] = prevValueList.get(i);
		}
		// As in the current tuple, the target member closes the base tuple.
		prevValueObjectList[prevValueObjectList.length-1] = member;
		Object prevObject = util.createFunCall("()",prevValueObjectList, 2);
		Object rtn = util.createFunCall("/", new Object[]{currentObject,prevObject}, 4);

		// The quotient is passed through the inherited exceptOtherFunction together with
		// otherFuncList.
		rtn = exceptOtherFunction(olapModel, hierarchy, util,(Exp)rtn, otherFuncList);
		return (Exp)rtn;
	}

	/**
	 * True only when four conditions hold: both members resolve, the target's hierarchy is on an
	 * axis, the target appears in that axis's expression or in the model's formulas, and the base
	 * member's hierarchy is also on an axis.
	 */
	@Override
	public boolean isValidate() {
		XMLA_Model olapModel = (XMLA_Model)bo.getOlapModel();
		String memberName = (String)param[0];
		XMLA_Member member = null;
		try{
			member = (XMLA_Member)bo.getMember(memberName);
		}catch(Exception e){
		}
		if(member == null)
			return false;
		XMLA_Hierarchy hierarchy = (XMLA_Hierarchy)member.getHierarchy();
		
		String timeName = (String)param[1];
		// As for the target member, a failed lookup of the base member makes the function invalid.
		XMLA_Member timeMember = null;
		try{
			timeMember = (XMLA_Member)bo.getMember(timeName);
		}catch(Exception e){
		}
		if(timeMember == null)
			return false;
		XMLA_Hierarchy timeHierarchy = (XMLA_Hierarchy)timeMember.getHierarchy();
		
		int timeAxis = -1;
		boolean findFlag = false;
		boolean findHierarchy = false;
		int len = olapModel.getQueryAdapter().getQuaxes().length;
		for(int quaxIndex = 0;quaxIndex < len; quaxIndex++){
			Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
			Hierarchy[] hiers = quax.getHiers();
			if(hiers == null)
				return false;
			for(int i=0;i<hiers.length;i++){
				XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy)hiers[i];
				if(xmlaHierarchy.equals(hierarchy)){
					findHierarchy = true;
					XMLA_QuaxUti util = new XMLA_QuaxUti();
					Exp exp = (Exp)quax.genExp(false);
					try{
						findFlag = util.isMemberInFunCall(exp, member);
					}catch(Quax.CannotHandleException e){
						findFlag = false;
					}
				}else if(xmlaHierarchy.equals(timeHierarchy)){
					timeAxis = quaxIndex;
				}
			}
		}
		if(!findHierarchy)
			return false;
		// Falls back to the model's formula expressions. Any error there counts as not found.
		if(!findFlag){
			try{
				findFlag = olapModel.isMemberInFormulasExp(member);
			}catch(Exception e){
				findFlag = false;
			}
		}
		return findFlag && (timeAxis != -1);
	}

	/**
	 * Stores the base member under timeMemberName, the same key that fromXML and fromJSONObject
	 * read.
	 */
	@Override
	public Element toXML(Document doc) {
		Element node = super.toXML(doc);
		String memberName = (String)param[0];
		node.setAttribute("memberName", memberName);
		String timeName = (String)param[1];
		node.setAttribute("timeMemberName", timeName);
		return node;
	}
	
	public static KibbeeFunction fromXML(OlapQueryBO bo, Element node) {
		String memberName = node.getAttribute("memberName");
		String timeName = node.getAttribute("timeMemberName");
		KibbeeFunction func = new KibbeeFunction(bo, new Object[]{memberName,timeName});
		// Base-class state is restored from the element after the parameters are set.
		func.loadFromXML(node);
		return func;
	}
	
	/**
	 * Base fields are set one by one rather than through loadFromXML. The JSON values are passed
	 * uncast, and the other methods expect strings.
	 */
	public static KibbeeFunction fromJSONObject(OlapQueryBO bo, JSONObject jobj) {
		Object memberName = jobj.get("memberName");
		Object timeMemberName = jobj.get("timeMemberName");
		KibbeeFunction func = new KibbeeFunction(bo, new Object[]{memberName,timeMemberName});
		func.setName((String)jobj.get("name"));
		func.setHierarchyName((String)jobj.get("hierarchyName"));
		func.setFunctionName((String)jobj.get("functionName"));
		return func;
	}

	/**
	 * Adds a FORMAT_STRING of Percent to the inherited properties, so a ratio such as 1.5 is
	 * displayed as a percentage rather than a plain number.
	 */
	@Override
	public List<MemberProperty> getPropertys() {
		List<MemberProperty> rtn = super.getPropertys();
		rtn.add(new MemberProperty("FORMAT_STRING", Literal.createString("'Percent'")));
		return rtn;
	}
	
}
