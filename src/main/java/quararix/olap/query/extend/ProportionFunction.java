/*
 * Builds an MDX calculated-member expression for a member's share: its value at the current cell
 * divided by the sum of its values across every other axis's full set. getMemberExp first finds
 * the axis holding the member's hierarchy and forms the current-cell tuple. It then crossjoins the
 * member with each other axis's filtered set, holding fixed the other hierarchies on the member's
 * own axis, and divides the current value by the sum. isValidate requires a single String
 * parameter naming a resolvable member that appears on an axis or in the model's formulas, plus at
 * least one other hierarchy. The function serialises to XML and reads from XML or JSON.
 */
package quararix.olap.query.extend;

import com.tonbeller.jpivot.core.Extension;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.MemberProperty;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.SortRankBase;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.net.sf.json.JSONObject;
import quararix.olap.query.OlapQueryBO;

/**
 * 占比
 *
 */
public class ProportionFunction extends AbstractFunction {	
	
	private static Logger log = Logger.getLogger(ProportionFunction.class);
	
	public static final String FUNCTIONTYPE="Proportion";
	
	OlapQueryBO bo;
	/**
	 * param[0] is the member's unique name; isValidate rejects any array that is not exactly one
	 * String.
	 */
	Object[] param;
	/**
	 * 
	 * @param bo
	 * @param param[0]成员名称，String类型
	 */
	public ProportionFunction(OlapQueryBO bo,Object[] param){
		this.bo = bo;
		this.param = param;
	}

	/**
	 * Contributes no set expression; the share is produced only as a member expression.
	 */
	public Exp getSetExp(List<String[]> otherFuncList)
	{
		return null;
	}
	
	public Exp getMemberExp(List<String[]> otherFuncList)
	{
		XMLA_Model olapModel = bo.getOlapModel();
    	String memberName = (String)param[0];
        XMLA_Member member = (XMLA_Member)bo.getMember(memberName);
    	XMLA_Hierarchy hierarchy = (XMLA_Hierarchy)member.getHierarchy();
    	XMLA_QuaxUti util=new XMLA_QuaxUti();
    	// Index of the axis holding the member's hierarchy; it stays -1 if that hierarchy is on no
    	// axis, and the method then returns null.
    	int axisIndex = -1;
    	List<Object> currentValueList = new ArrayList<Object>();

    	int len = olapModel.getQueryAdapter().getQuaxes().length;
    	for (int quaxIndex = 0; quaxIndex < len; quaxIndex++) {
            Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
            Hierarchy[] hiers = quax.getHiers();
            if (hiers == null)
                return null;
            for (int i = 0; i < hiers.length; i++) {
                XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) hiers[i];
                if(xmlaHierarchy.equals(hierarchy))
                {
                	axisIndex = quaxIndex;
                }
                else
                {
					Object current = util.createFunCall("CurrentMember",
							new Object[] { xmlaHierarchy }, 1);
					currentValueList.add(current);
                }
            }
        }
    	// With no other hierarchy there is nothing to divide over, and the method returns null.
    	if(currentValueList.size()==0)
    		return null;
    	if(axisIndex==-1)
    		return null;

    	Object[] currentValueObjectList = new Object[currentValueList.size() + 1];
    	for (int i = 0; i < currentValueList.size(); i++) {
    		currentValueObjectList[i]=currentValueList.get(i);
    	}
    	currentValueObjectList[currentValueObjectList.length-1]=member;
    	// Numerator tuple: the current member of every other hierarchy plus the member itself, for
    	// example (Region.CurrentMember, Sales).
    	Object currentSet = util.createFunCall("()", currentValueObjectList,2);
        
    	List<Object> totalValueList = new ArrayList<Object>();
    	int len1 = olapModel.getQueryAdapter().getQuaxes().length;
    	// Second pass over the axes builds the denominator set, one entry per axis.
    	for (int quaxIndex = 0; quaxIndex < len1; quaxIndex++) {
            Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
            Hierarchy[] hiers = quax.getHiers();
            if (hiers == null)
                return null;
            
            
            // hierarchize, except for sort rank
            int iQuaxToSort = -1; // must not be 0
            Extension ext = olapModel.getExtension("sortRank");
            SortRankBase sortMan = ext == null ? null : (SortRankBase) ext;
            if (sortMan != null)
                iQuaxToSort = sortMan.activeQuaxToSort();
            boolean doHierarchize = false;
            // An axis is hierarchized when it needs it, unless it is the one the sortRank
            // extension is sorting, so that sort order is kept.
            if (quax.isHierarchizeNeeded()) {
                if (quaxIndex != iQuaxToSort) {
                    doHierarchize = true;
                }
            }                      

            
            // On the member's own axis the other hierarchies stay at their current members, so the
            // total runs only over the other axes.
            if(quaxIndex == axisIndex)
            {
            	for (int i = 0; i < hiers.length; i++) {
                    XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) hiers[i];
                    if(!xmlaHierarchy.equals(hierarchy))
                    {
                    	Object current = util.createFunCall("CurrentMember", new Object[] { xmlaHierarchy},1);
    					totalValueList.add(current);
                    }
                }
            }
            else
            {
                Exp exp = (Exp)quax.genExp(doHierarchize);
                for (int i = 0; i < hiers.length; i++) {
                    XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) hiers[i];
                    try {
						// Each hierarchy's filter is applied in turn to the axis expression; a
						// failing filter is logged and skipped, and the expression gathered so far
						// is kept.
						exp = bo.addFilter(xmlaHierarchy.getUniqueName(), exp);
					} catch (OlapException e) {
						log.error(e);
					}
                }
                totalValueList.add(exp);
            }
            
       }
        
    	// The crossjoin starts from the member alone. Example: Sales on columns and Region on rows
    	// give sum(crossjoin((Sales), rowsSet)); with East 30 and West 70, East's share is 30/100
    	// = 0.3, shown as 30%.
    	Object sumSet = util.createFunCall("()", new Object[]{member},2);
    	for (Object obj : totalValueList) {
    		sumSet = util.createFunCall("crossjoin", new Object[]{sumSet,obj},0);
		}
        // filterOtherFunction may narrow the crossjoined set using otherFuncList before it is
        // summed.
        sumSet=filterOtherFunction(olapModel, hierarchy, util, (Exp)sumSet, otherFuncList);
        
        sumSet=util.createFunCall("sum", new Object[]{sumSet}, 0);

        
        // A zero or empty total is not guarded here, unlike the growth-rate function's IIF.
        Object rtn = util.createFunCall("/", new Object[] { currentSet, sumSet}, 4);
        
        
        rtn=exceptOtherFunction(olapModel, hierarchy, util, (Exp)rtn, otherFuncList);        
        return (Exp)rtn;
	}
	
	/**
	 * The checks mirror getMemberExp's null returns: the member's hierarchy must be on an axis,
	 * and at least one other hierarchy must exist.
	 */
	public boolean isValidate()
	{
		if(param.length != 1)
            return false;
		else
		{
			if(param[0] instanceof String)
			{
			}
			else
            	return false;
		}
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
    	int hierarchyCount = 0;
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
                else
                {
                	// Counts hierarchies other than the member's, on any axis, because
                	// getMemberExp needs at least one to build its tuples.
                	hierarchyCount ++;
                }
            }       
        }
    	if(findHierarchy == false)
    	{
    		return false;
    	}
    	if(hierarchyCount == 0)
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
    	if(findFlag == false)
    		return false;
    	else
    		return true;		
	}
	
	/**
	 * Stores only the member name; the remaining fields come from the superclass and are restored
	 * by loadFromXML in fromXML.
	 */
	public Element toXML(Document doc)
	{
		Element node = super.toXML(doc);
		String memberName = (String)param[0];
		node.setAttribute("memberName", memberName);
		return node;
	}
	
	public static ProportionFunction fromXML(OlapQueryBO bo, Element node)
	{
		String memberName = node.getAttribute("memberName");
		ProportionFunction func = new ProportionFunction(bo,new Object[]{memberName});
		func.loadFromXML(node);
		return func;
	}
	
	public static ProportionFunction fromJSONObject(OlapQueryBO bo, JSONObject jobj)
	{
		// memberName is passed through uncast, so a non-String value is caught by isValidate's
		// instanceof check.
		ProportionFunction func = new ProportionFunction(bo,new Object[]{jobj.get("memberName")});
		func.setName((String)jobj.get("name"));
		func.setHierarchyName((String)jobj.get("hierarchyName"));
		func.setFunctionName((String)jobj.get("functionName"));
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
