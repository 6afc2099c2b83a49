/*
 * Builds an MDX calculated-member expression that gives a chosen member's value in the matching
 * earlier period, one step back on a given time level, and checks whether the current query can
 * carry it. getMemberExp walks every hierarchy on every query axis. For the time hierarchy it uses
 * ParallelPeriod, and for each other hierarchy it keeps the current member. It then closes the
 * tuple with the target member. isValidate inspects the same axes for the member and the time
 * hierarchy. All methods share the three positional parameters, which round-trip through XML and
 * JSON.
 */
package quararix.olap.query.extend;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.query.OlapQueryBO;

/**
 * 同期值
 */
public class CorrespondingPeriodValueFunction extends AbstractFunction {
	
	public static final String FUNCTIONTYPE = "CorrespondingPeriodValue";
	
	/**
	 * Supplies the OLAP model and resolves member names.
	 */
	OlapQueryBO bo;
	/**
	 * Positional parameters in order: member unique name, time hierarchy unique name, time level
	 * unique name. Every method reads them by index and casts them to String.
	 */
	Object[] param;
	
	public CorrespondingPeriodValueFunction(OlapQueryBO bo, Object[] param){
		this.bo = bo;
		this.param = param;
	}

	@Override
	public Exp getSetExp(List<String[]> otherFuncList) {
		return null;
	}

	/**
	 * Returns null in three cases: an axis has no hierarchies, no hierarchy other than the
	 * member's is on the axes, or the time hierarchy is on none of them. Example: with [Measures]
	 * on columns and [Time] and [Product] on rows, [Measures].[Sales] gives the tuple
	 * (ParallelPeriod(level, 1, [Time].CurrentMember), [Product].CurrentMember,
	 * [Measures].[Sales]).
	 */
	@Override
	public Exp getMemberExp(List<String[]> otherFuncList) {
		XMLA_Model olapModel = (XMLA_Model)bo.getOlapModel();
		String memberName = (String)param[0];
		XMLA_Member member = (XMLA_Member)bo.getMember(memberName);
		XMLA_Hierarchy hierarchy = (XMLA_Hierarchy)member.getHierarchy();
		
		String timeHierarchyName = (String)param[1];
		XMLA_Hierarchy timeHierarchy = (XMLA_Hierarchy)olapModel.lookupHierByUName(timeHierarchyName);
		
		String timeLevelName = (String)param[2];
		XMLA_Level timeLevel = (XMLA_Level)olapModel.lookupLevelByUName(timeLevelName);
		// A missing level aborts with an execute-script error that names the level, because
		// ParallelPeriod needs it.
		if(timeLevel == null){
			throw new QuararixException(OlapErrorCode.EXECUTE_SCRIPT_ERROR)
				.setDetail("level " + timeLevelName + " is missing.");
		}
		
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		Exp timePrevMemberExp = null;
		List<Object> currentValueList = new ArrayList<Object>();
		int len = olapModel.getQueryAdapter().getQuaxes().length;
		// The member's own hierarchy is skipped because the member itself closes the tuple. The
		// remaining entries follow axis order, then hierarchy order within each axis.
		for(int quaxIndex = 0;quaxIndex < len; quaxIndex++){
			Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
			Hierarchy[] hiers = quax.getHiers();
			// One axis without hierarchies makes the whole expression null, not just that axis.
			if(hiers == null)
				return null;
			for(int i=0;i<hiers.length;i++){
				XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy)hiers[i];
				if(!xmlaHierarchy.equals(hierarchy)){
					if(xmlaHierarchy.equals(timeHierarchy)){
						Object current = util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, 1);
						Object parallelPeriod = util.createFunCall("ParallelPeriod", new Object[]{timeLevel, Literal.create(1), current}, 0);
						
						currentValueList.add(parallelPeriod);
						// Kept for the null test below. If the time hierarchy appears more than
						// once, the last occurrence wins.
						timePrevMemberExp = (Exp)parallelPeriod;
					}else{
						Object current = util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, 1);
						currentValueList.add(current);
					}
				}
			}
		}
		if(currentValueList.size() == 0)
			return null;
		// Without the time hierarchy on an axis there is no earlier period to look up.
		if(timePrevMemberExp == null)
			return null;
	
		Object[] currentValueObjectList = new Object[currentValueList.size()+1];
		for(int i = 0; i < currentValueList.size(); i++){
			currentValueObjectList[i] = currentValueList.get(i);
		}
		// The target member goes last, after every current-member entry.
		currentValueObjectList[currentValueObjectList.length-1] = member;
		Object rtn = util.createFunCall("()",currentValueObjectList, 2);
		// 当同期不存在时，同比值为null
		Object condiction = util.createFunCall("IS", new Object[]{timePrevMemberExp,Literal.createSymbol("null")}, 4);
		rtn = util.createFunCall("IIF", new Object[]{condiction,Literal.createSymbol("null"),rtn}, 0);
		
		// The guarded tuple is passed through the inherited exceptOtherFunction together with
		// otherFuncList before it is returned.
		rtn = exceptOtherFunction(olapModel, hierarchy, util,(Exp)rtn, otherFuncList);
		
		return (Exp)rtn;
	}

	/**
	 * True only when four conditions hold: the member resolves, its hierarchy is on an axis, the
	 * member appears in that axis's expression or in the model's formulas, and the time hierarchy
	 * is also on an axis. The time level is not checked here.
	 */
	@Override
	public boolean isValidate() {
		XMLA_Model olapModel = (XMLA_Model)bo.getOlapModel();
		String memberName = (String)param[0];
		XMLA_Member member = null;
		// A failed lookup counts as invalid instead of propagating.
		try{
			member = (XMLA_Member)bo.getMember(memberName);
		}catch(Exception e){
		}
		if(member == null)
			return false;
		XMLA_Hierarchy hierarchy = (XMLA_Hierarchy)member.getHierarchy();
		String timeHierarchyName = (String)param[1];
		XMLA_Hierarchy timeHierarchy = (XMLA_Hierarchy)olapModel.lookupHierByUName(timeHierarchyName);
		
		// Holds the index of the axis that carries the time hierarchy. Only whether it differs
		// from -1 matters.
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
		// A member not found in the axis expression is then looked up in the model's formula
		// expressions. Any error there counts as not found.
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
	 * Writes the three parameters as attributes on the base element, under the same names fromXML
	 * reads back.
	 */
	@Override
	public Element toXML(Document doc) {
		Element node = super.toXML(doc);
		String memberName = (String)param[0];
		node.setAttribute("memberName", memberName);
		String timeHierarchyName = (String)param[1];
		node.setAttribute("timeHierarchyName", timeHierarchyName);
		String timeLevelName = (String)param[2];
		node.setAttribute("timeLevelName", timeLevelName);
		return node;
	}
	
	public static CorrespondingPeriodValueFunction fromXML(OlapQueryBO bo, Element node) {
		String memberName = node.getAttribute("memberName");
		String timeHierarchyName = node.getAttribute("timeHierarchyName");
		String timeLevelName = node.getAttribute("timeLevelName");
		CorrespondingPeriodValueFunction func = new CorrespondingPeriodValueFunction(bo, new Object[]{memberName,timeHierarchyName,timeLevelName});
		// Base-class state is restored from the element after the parameters are set.
		func.loadFromXML(node);
		return func;
	}
	
	/**
	 * The JSON values are passed uncast, and the other methods expect them to be strings. The base
	 * fields are set one by one here rather than through loadFromXML.
	 */
	public static CorrespondingPeriodValueFunction fromJSONObject(OlapQueryBO bo, JSONObject jobj) {
		Object memberName = jobj.get("memberName");
		Object timeHierarchyName = jobj.get("timeHierarchyName");
		Object timeLevelName = jobj.get("timeLevelName");
		CorrespondingPeriodValueFunction func = new CorrespondingPeriodValueFunction(bo, new Object[]{memberName,timeHierarchyName,timeLevelName});
		func.setName((String)jobj.get("name"));
		func.setHierarchyName((String)jobj.get("hierarchyName"));
		func.setFunctionName((String)jobj.get("functionName"));
		return func;
	}
}
