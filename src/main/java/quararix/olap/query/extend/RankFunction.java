/*
 * Builds the MDX for a calculated rank of one member, whose unique name is in param[0], against
 * the tuples currently shown on the query axes. getSetExp crossjoins every axis's set expression
 * after passing it through the business object's filters. getMemberExp builds a tuple from the
 * ranked member plus the current members of every other axis hierarchy, orders the displayed
 * tuples and returns that tuple's position, or null when there is nothing to rank. isValidate
 * checks the preconditions getMemberExp relies on, and the XML and JSON methods carry the member
 * name so the function can be rebuilt.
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

public class RankFunction extends AbstractFunction {
    private static Logger log = Logger.getLogger(AbstractFunction.class);
    public static final String FUNCTIONTYPE = "Rank";
    
    /**
     * Business object that supplies the OLAP model, member lookup and the per-hierarchy axis
     * filters.
     */
    OlapQueryBO bo;
    /**
     * param[0] is expected to be the ranked member's unique name as a String, which isValidate
     * checks.
     */
    Object[] param;

    public RankFunction(OlapQueryBO bo, Object[] param) {
        this.bo = bo;
        this.param = param;
    }





    /**
     * Returns one set: the first axis expression wrapped in braces, with each later axis
     * crossjoined onto it, so axes C and R give crossjoin({C}, R); null if any axis has no
     * hierarchies or there are no axes; otherFuncList is not consulted.
     */
    public Exp getSetExp(List<String[]> otherFuncList) {
        XMLA_Model olapModel = bo.getOlapModel();
        XMLA_QuaxUti util = new XMLA_QuaxUti();
        List<Object> totalValueList = new ArrayList<Object>();

        int len = olapModel.getQueryAdapter().getQuaxes().length;
        for (int quaxIndex = 0; quaxIndex < len; quaxIndex++) {
            Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
            Hierarchy[] hiers = quax.getHiers();
            if (hiers == null){
                return null;
            }

            // The axis sorted by the sortRank extension is left unhierarchized so its sort order
            // is kept; without the extension no axis counts as sorted.
            int iQuaxToSort = -1;
            Extension sortExt = olapModel.getExtension("sortRank");
            SortRankBase sortMan = sortExt == null? null: (SortRankBase)sortExt;
            if (sortMan != null)
                iQuaxToSort = sortMan.activeQuaxToSort();
            boolean doHierarchize = false;
            if (quax.isHierarchizeNeeded() && quaxIndex != iQuaxToSort)
                doHierarchize = true;
            Exp exp = (Exp) quax.genExp(doHierarchize);

            for (int i = 0; i < hiers.length; i++) {
                XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) hiers[i];
                // A failing filter is logged and skipped, so the expression stays as it was before
                // that hierarchy.
                try {
                    exp = bo.addFilter( xmlaHierarchy.getUniqueName(),exp);
                } catch (OlapException e) {
                    log.error(e);
                }
            }
            totalValueList.add(exp);
        }
        Object rtn = null;
        for (Object obj: totalValueList) {
            if (rtn == null) {
                rtn = util.createFunCall("{}",new Object[]{obj}, 2);
            } else {
                rtn = util.createFunCall("crossjoin",new Object[]{rtn,obj}, 0);
            }
        }
        return (Exp)rtn;
    }



    /**
     * Relies on the state isValidate checks: param[0] is a String naming a resolvable member, and
     * that member's hierarchy is on an axis alongside at least one other hierarchy; it returns
     * null if either axis condition fails.
     */
    public Exp getMemberExp(List<String[]> otherFuncList) {
        XMLA_Model olapModel = bo.getOlapModel();
        String memberName = (String)param[0];
        XMLA_Member member = (XMLA_Member)bo.getMember(memberName);

        XMLA_Hierarchy hierarchy = (XMLA_Hierarchy)member.getHierarchy();
        XMLA_QuaxUti util = new XMLA_QuaxUti();

        int axisIndex = -1;
        int memberPos = -1;
        List<Object> currentValueList = new ArrayList<Object>();


        int len = olapModel.getQueryAdapter().getQuaxes().length;
        for (int quaxIndex = 0; quaxIndex < len; quaxIndex++) {
            Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
            Hierarchy[] hiers = quax.getHiers();
            if (hiers == null) {
                return null;
            }
            // memberPos counts the other hierarchies seen before the ranked hierarchy across all
            // axes, which is the member's slot in the tuple below.
            for (int i = 0; i < hiers.length; i++) {
                XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) hiers[i];
                if (xmlaHierarchy.equals(hierarchy)) {
                    axisIndex = quaxIndex;
                    memberPos = currentValueList.size();
                } else {
                    Object current = util.createFunCall("CurrentMember",new Object[]{ xmlaHierarchy}, 1);
                    currentValueList.add(current);
                }
            }
        }
        if (currentValueList.size() == 0) {
            return null;
        }
        if (axisIndex == -1) {
            return null;
        }

        // The tuple is the current members of all the other hierarchies with the ranked member
        // placed at its hierarchy's position, in the same order as the axes.
        Object[] currentValueObjectList = new Object[currentValueList.size()+1];
        // Example: axis hierarchies A, H, B with the member in H give currentValueList
        // [A.CurrentMember, B.CurrentMember] and memberPos 1, so entries 0 and 1 land in slots 0
        // and 2 and the member fills slot 1.
        for (int i=0;i < currentValueList.size(); i++) {
            currentValueObjectList[i < memberPos ? i : i + 1] = currentValueList.get(i);
        }
        currentValueObjectList[memberPos] = (Object)member;

        Object currentSet = util.createFunCall("()",currentValueObjectList, 2);




        List<Object> totalValueList = new ArrayList<Object>();
        int len1 = olapModel.getQueryAdapter().getQuaxes().length;
        for (int quaxIndex = 0; quaxIndex < len1; quaxIndex++) {
            Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
            Hierarchy[] hiers = quax.getHiers();
            if (hiers == null)
                return null;

            int iQuaxToSort = -1;
            Extension sortExt = olapModel.getExtension("sortRank");
            SortRankBase sortMan = sortExt == null? null: (SortRankBase)sortExt;
            if (sortMan != null)
                iQuaxToSort = sortMan.activeQuaxToSort();
            boolean doHierarchize = false;
            if (quax.isHierarchizeNeeded() && quaxIndex != iQuaxToSort)
                doHierarchize = true;

            // On the member's own axis, the other hierarchies are pinned to their current members
            // and the ranked hierarchy is fixed to the member, so only tuples from the other axes
            // vary in the comparison set.
            if (quaxIndex == axisIndex) {
                for (int i = 0; i < hiers.length; i++) {
                    XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) hiers[i];
                    if (!xmlaHierarchy.equals(hierarchy)) {
                        Object current = util.createFunCall("CurrentMember",new Object[]{ xmlaHierarchy}, 1);
                        totalValueList.add(current);
                    } else {
                        Object current = util.createFunCall("{}",new Object[]{member}, 2);
                        totalValueList.add(current);
                    }
                }
            } else {
                Exp exp = (Exp) quax.genExp(doHierarchize);

                for (int i = 0; i < hiers.length; i++) {
                    XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) hiers[i];
                    try {
                        exp = bo.addFilter( xmlaHierarchy.getUniqueName(),exp);
                    } catch (OlapException e) {
                        log.error(e);
                    }
                }
                totalValueList.add(exp);
            }
        }
        Object sumSet = null;
        for (Object obj: totalValueList) {
            if (sumSet == null) {
                sumSet = util.createFunCall("{}",new Object[]{obj}, 2);
            } else {
                sumSet = util.createFunCall("crossjoin",new Object[]{sumSet,obj}, 0);
            }
        }
        // Intersecting with the named set from getExpSetName keeps only the tuples that set holds;
        // the same intersection is counted below to detect an empty comparison set.
        Object intersect = util.createFunCall("Intersect",new Object[]{Literal.createSymbol("[" + getExpSetName() + "]"),sumSet}, 0);
        sumSet = filterOtherFunction(olapModel, hierarchy, util, (Exp) intersect, otherFuncList);

        // Orders the comparison set in descending order by the value at the ranked hierarchy's
        // current member, ignoring hierarchy (bdesc), so Rank gives 1 to the largest value.
        Object rtn = util.createFunCall("CurrentMember",new Object[]{hierarchy}, 1);
    	rtn = util.createFunCall("Order",new Object[]{sumSet,rtn,Literal.createSymbol("bdesc")},0);
    	Object rank = util.createFunCall("Rank",new Object[]{currentSet,rtn},0);
    	Object count = util.createFunCall("Count",new Object[]{intersect},0);
    	// When the intersection is empty there is nothing to rank against, so the result is null
    	// rather than a rank.
    	Object equals = util.createFunCall("=",new Object[]{ count, Literal.create(Integer.valueOf(0))},4);
    	rtn = util.createFunCall("IIF",new Object[]{equals,Literal.createSymbol("null"),rank},0);
    	
        rtn = exceptOtherFunction(olapModel, hierarchy, util, (Exp)rtn, otherFuncList);

        // A tuple with no value at all also yields null instead of a rank.
        Object condiction = util.createFunCall("ISEMPTY",new Object[]{currentSet},0);
        rtn = util.createFunCall("IIF",new Object[]{condiction,Literal.createSymbol("null"),rtn},0);
        return (Exp)rtn;
    }

    /**
     * True only if there is exactly one String parameter, it resolves to a member (lookup
     * exceptions count as not found), the member's hierarchy is on an axis, another hierarchy is
     * also on the axes, and the member appears in that axis expression or, failing that, in the
     * model's formula expressions.
     */
    public boolean isValidate() {
        if (!(param.length == 1 && param[0] instanceof String)) {
            return false;
        }
        XMLA_Model olapModel = bo.getOlapModel();
        String memberName = (String)param[0];
        XMLA_Member member = null;
        try {
            member = (XMLA_Member)bo.getMember(memberName);
        } catch (Exception ex) {
        }
        if (member == null) {
            return false;
        }

        XMLA_Hierarchy hierarchy = (XMLA_Hierarchy)member.getHierarchy();

        int hierarchyCount = 0;
        boolean findFlag = false;
        boolean findHierarchy = false;

        int len = olapModel.getQueryAdapter().getQuaxes().length;
        for (int quaxIndex = 0; quaxIndex < len; quaxIndex++) {
            Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
            Hierarchy[] hiers = quax.getHiers();
            if (hiers == null){
                return false;
            }

            for (int i = 0; i < hiers.length; i++) {
                XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) hiers[i];

                if (xmlaHierarchy.equals(hierarchy)) {
                    findHierarchy = true;
                    XMLA_QuaxUti util = new XMLA_QuaxUti();
                    Exp exp = (Exp) quax.genExp(false);
                    try {
                        // An axis expression the helper cannot inspect counts as not containing
                        // the member.
                        findFlag = util.isMemberInFunCall(exp, member);
                    } catch (Quax.CannotHandleException ex) {
                        findFlag = false;
                    }
                } else {
                    hierarchyCount ++;
                }
            }
        }

        if (!findHierarchy) {
            return false;
        }

        // With no other hierarchy the rank tuple would be the member alone, and getMemberExp
        // refuses to build that case.
        if (hierarchyCount == 0) {
            return false;
        }

        if (!findFlag) {
            try {
                findFlag = olapModel.isMemberInFormulasExp(member);
            } catch (Exception ex) {
                findFlag = false;
            }
        }
        if (!findFlag) {
            return false;
        }
        return true;
    }


    
    public Element toXML(Document doc) {
        Element node = super.toXML(doc);
        String memberName = (String) param[0];
        node.setAttribute("memberName", memberName);
        return node;
    }

    public static RankFunction fromXML(OlapQueryBO bo, Element node) {
        String memberName = node.getAttribute("memberName");
        RankFunction func = new RankFunction(bo, new Object[]{memberName});
        // The constructor sets the member name, and loadFromXML then restores the remaining base
        // state from the same element that toXML wrote.
        func.loadFromXML(node);
        return func;
    }

    public static RankFunction fromJSONObject(OlapQueryBO bo, JSONObject jobj) {


        // Read without a cast, so a non-String value still constructs and is then rejected by
        // isValidate.
        Object memberName = jobj.get("memberName");

        RankFunction func = new RankFunction(bo, new Object[]{memberName});
        func.setName((String) jobj.get("name"));
        func.setHierarchyName((String) jobj.get("hierarchyName"));
        func.setFunctionName((String) jobj.get("functionName"));
        return func;
    }
    
    public List<MemberProperty> getPropertys() {
    	List<MemberProperty> rtn = super.getPropertys();
    	// A FORMAT_STRING of '#' shows the rank as a whole number.
    	rtn.add(new MemberProperty("FORMAT_STRING", Literal.createString("'#'")));
    	return rtn;
    }
}
