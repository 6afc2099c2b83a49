/*
 * Builds an MDX calculated-member expression that gives the period-over-period growth rate of one
 * member: the value at the current time member minus the value at the parallel member one period
 * earlier, divided by that earlier value. getMemberExp walks every hierarchy on every query axis
 * to form two tuples that differ only in the time position, then wraps the ratio in an IIF guard.
 * isValidate checks that the query state allows this: the member resolves, sits in its axis
 * expression or in the model's formulas, and the time hierarchy is on some axis. The function
 * round-trips through XML attributes and through a JSON object.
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
 * 上期同比增长率
 *
 */
public class PrevValueGrowthRateFunction extends AbstractFunction {
	
	public static final String FUNCTIONTYPE="PrevValueGrowthRate";
	OlapQueryBO bo;
	/**
	 * param[0] is the member's unique name and param[1] the time hierarchy's unique name;
	 * getMemberExp, isValidate and toXML cast both to String, so values read from JSON must
	 * already be strings.
	 */
	Object[] param;
	/**
	 * 
	 * @param bo
	 * @param param param[0]成员，String类型；param[1]时间维度，String类型
	 */
	public PrevValueGrowthRateFunction(OlapQueryBO bo,
			Object[] param){
		this.bo = bo;
		this.param = param;
	}

	/**
	 * Contributes no set expression; the growth rate is produced only as a member expression.
	 */
	public Exp getSetExp(List<String[]> otherFuncList)
	{
		return null;
	}
	/**
	 * Returns null when any axis has no hierarchy array, when no hierarchy other than the member's
	 * own is on the axes, or when the time hierarchy is on no axis; otherwise returns the guarded
	 * ratio after exceptOtherFunction has processed it together with otherFuncList.
	 */
	public Exp getMemberExp(List<String[]> otherFuncList)
	{
		XMLA_Model olapModel = bo.getOlapModel();
    	String memberName = (String)param[0];
        XMLA_Member member = (XMLA_Member)bo.getMember(memberName);
    	XMLA_Hierarchy hierarchy = (XMLA_Hierarchy)member.getHierarchy();
    	String timeHierarchyName = (String)param[1];
    	XMLA_Hierarchy timeHierarchy = olapModel.lookupHierByUName(timeHierarchyName);
    	XMLA_QuaxUti util=new XMLA_QuaxUti();
    	Exp timePrevMemberExp=null;
    	List<Object> currentValueList = new ArrayList<Object>();
    	List<Object> prevValueList = new ArrayList<Object>();
    	int len = olapModel.getQueryAdapter().getQuaxes().length;
    	for (int quaxIndex = 0; quaxIndex < len; quaxIndex++) {
            Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
            Hierarchy[] hiers = quax.getHiers();
            if (hiers == null)
                return null;
            for (int i = 0; i < hiers.length; i++) {
                XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) hiers[i];
                // The member's own hierarchy is left out of both lists because the member itself
                // is appended as the last element of each tuple.
                if(xmlaHierarchy.equals(hierarchy))
                {
                	
                }
                else if(xmlaHierarchy.equals(timeHierarchy))
                {
                	// The previous-period position is ParallelPeriod over the level of the time
                	// hierarchy's current member, lag 1, from that current member. If the time
                	// hierarchy appears more than once, the last occurrence supplies
                	// timePrevMemberExp.
                	Object current = util.createFunCall("CurrentMember", new Object[] { xmlaHierarchy},1);
                	Object parallelPeriod=util.createFunCall("level", new Object[]{current}, 1);
                	parallelPeriod=util.createFunCall("ParallelPeriod", new Object[]{parallelPeriod,Literal.create(1),current},0);
                	currentValueList.add(current);
                	prevValueList.add(parallelPeriod);
                	timePrevMemberExp=(Exp) parallelPeriod;
                }
                else
                {
                	// Every other hierarchy keeps its current member in both tuples, so the two
                	// tuples differ only in the time coordinate.
                	Object current = util.createFunCall("CurrentMember", new Object[] { xmlaHierarchy},1);
                	currentValueList.add(current);
                	prevValueList.add(current);
                }
            }
        }
    	if(currentValueList.size()==0)
    		return null;
    	if(timePrevMemberExp==null)
    		return null;
    	// Example with rows [Product, Time] and member Sales: current tuple
    	// (Product.CurrentMember, Time.CurrentMember, Sales); the previous tuple has the
    	// ParallelPeriod expression in the Time slot.
    	Object[] currentValueObjectList = new Object[currentValueList.size()+1];
    	for (int i = 0; i < currentValueList.size(); i++) {
			currentValueObjectList[i]=currentValueList.get(i);
		}
    	currentValueObjectList[currentValueObjectList.length-1]=member;
        Object currentObject = util.createFunCall("()", currentValueObjectList,2);
        
        Object[] prevValueObjectList = new Object[prevValueList.size()+1];
    	// Both lists receive one entry per non-member hierarchy, so bounding this loop by
    	// currentValueList.size() covers every prevValueList entry.
    	for (int i = 0; i < currentValueList.size(); i++) {
    		prevValueObjectList[i]=prevValueList.get(i);
		}
    	prevValueObjectList[prevValueObjectList.length-1]=member;
        Object prevObject = util.createFunCall("()", prevValueObjectList,2);
        
    	
    	
        // The difference is parenthesised before dividing by the previous value. For current 120
        // and previous 100 the result is (120-100)/100 = 0.2, which shows as 20% through the
        // Percent format string.
        Object growth = util.createFunCall("-", new Object[]{currentObject,prevObject}, 4);
        growth = util.createFunCall("()", new Object[]{growth}, 2);
        
        Object rtn= util.createFunCall("/", new Object[] {growth,prevObject}, 4);
        
        // Yields null when no earlier parallel member exists or the current cell is empty, instead
        // of evaluating the ratio.
        Object condiction1=util.createFunCall("IS", new Object[]{timePrevMemberExp,Literal.createSymbol("null")}, 4);
        Object condiction2=util.createFunCall("IsEmpty", new Object[]{currentObject},0);
        Object condiction=util.createFunCall("OR", new Object[]{condiction1,condiction2}, 4);
        rtn=util.createFunCall("IIF", new Object[]{condiction,Literal.createSymbol("null"),rtn}, 0);
        
        rtn=exceptOtherFunction(olapModel, hierarchy, util, (Exp)rtn, otherFuncList);        
        return (Exp)rtn;
	}
	
	/**
	 * True only if the member resolves, its hierarchy is on an axis, the member is found in that
	 * axis's expression or in the model's formulas, and the time hierarchy is on some axis.
	 */
	public boolean isValidate()
	{
		XMLA_Model olapModel = bo.getOlapModel();
		String memberName = (String)param[0];
        XMLA_Member member = null;
        // Any lookup failure is swallowed and leaves member null, which yields false.
        try {
        	member = (XMLA_Member)bo.getMember(memberName);
		} catch (Exception e) {
			
		}
        if(member == null)
        	return false;
    	XMLA_Hierarchy hierarchy = (XMLA_Hierarchy)member.getHierarchy();
    	String timeHierarchyName = (String)param[1];
    	XMLA_Hierarchy timeHierarchy = olapModel.lookupHierByUName(timeHierarchyName);
    	int timeAxis = -1;
    	boolean findFlag = false;
    	boolean findHierarchy = false;
    	int len = olapModel.getQueryAdapter().getQuaxes().length;
    	for (int quaxIndex = 0; quaxIndex < len; quaxIndex++) {
            Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
            Hierarchy[] hiers = quax.getHiers();
            if (hiers == null)
                return false;
            
            for (int i = 0; i < hiers.length; i++) {
                XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) hiers[i];
                if(xmlaHierarchy.equals(hierarchy))
                {
                	findHierarchy = true;
                	XMLA_QuaxUti util = new XMLA_QuaxUti();
                	// The axis expression is generated without hierarchizing and searched for the
                	// member; a CannotHandleException counts as not found.
                	Exp exp = (Exp)quax.genExp(false);
                	try {
                		findFlag = util.isMemberInFunCall(exp,member);
                	} catch (Quax.CannotHandleException e) {
                		findFlag = false;
                	}
                }
                else if(xmlaHierarchy.equals(timeHierarchy))
                {
                	timeAxis = quaxIndex;
                }
            }       
        }
    	if(findHierarchy == false)
    	{
    		return false;
    	}
    	
    	// Fallback for a member that is defined as a calculated formula rather than listed on the
    	// axis.
    	if(findFlag == false)
        {
        	try {
        		findFlag = olapModel.isMemberInFormulasExp(member);
			} catch (Exception e) {
				findFlag = false;
			}
        }
    	return (findFlag&&(timeAxis!=-1));
	}
	
	/**
	 * Adds the two parameters as attributes to the element built by the superclass; fromXML reads
	 * the same attribute names back.
	 */
	public Element toXML(Document doc)
	{
		Element node = super.toXML(doc);
		String memberName = (String)param[0];
		node.setAttribute("memberName", memberName);
		String timeHierarchyName = (String)param[1];
		node.setAttribute("timeHierarchyName", timeHierarchyName);
		return node;
	}
	
	public static PrevValueGrowthRateFunction fromXML(OlapQueryBO bo, Element node)
	{
		String memberName = node.getAttribute("memberName");
		String timeHierarchyName = node.getAttribute("timeHierarchyName");
		PrevValueGrowthRateFunction func = new PrevValueGrowthRateFunction(bo,new Object[]{memberName,timeHierarchyName});
		func.loadFromXML(node);
		return func;
	}
	
	/**
	 * Fills name, functionName and hierarchyName directly from the JSON object, where fromXML
	 * relies on loadFromXML for them instead.
	 */
	public static PrevValueGrowthRateFunction fromJSONObject(OlapQueryBO bo,JSONObject jobj)
	{
		Object memberName = jobj.get("memberName");
		Object timeHierarchyName = jobj.get("timeHierarchyName");
		PrevValueGrowthRateFunction func = new PrevValueGrowthRateFunction(bo,new Object[]{memberName,timeHierarchyName});
		func.setName((String)jobj.get("name"));
		func.setFunctionName((String)jobj.get("functionName"));
		func.setHierarchyName((String)jobj.getString("hierarchyName"));
		return func;
	}
	
	/**
	 * Adds a Percent FORMAT_STRING to the superclass's properties so the ratio displays as a
	 * percentage.
	 */
	@Override
	public List<MemberProperty> getPropertys() {
		List<MemberProperty> rtn = super.getPropertys();
		rtn.add(new MemberProperty("FORMAT_STRING", Literal.createString("'Percent'")));
		return rtn;
	}
}
