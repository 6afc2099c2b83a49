/*
 * Places parsed MDX expressions on the axes of an XMLA query model: it adds expressions for a
 * hierarchy to an axis, removes them (dropping the hierarchy, or the whole axis, when a removed
 * expression covers everything it shows), and swaps one hierarchy's expressions for new ones. Each
 * public call first resolves the axis with getQuax, which grows both the parsed query's axis array
 * and the query adapter's Quax array until that ordinal exists. Strings are then resolved by
 * ExpParser against the model's MDX helper, the Quax is edited directly or the axis is rebuilt
 * through setQueryAxis, and the model fires a change. The two axis arrays must stay the same
 * length, because each creation helper throws unless the new ordinal equals its current length.
 */
package quararix.olap.query.navi;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QueryAdapter;
import com.tonbeller.jpivot.xmla.XMLA_Axis;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_PlaceMembers;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_QueryAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import quararix.olap.query.DummyExp;

public class PlaceExpressionsOnAxes extends XMLA_PlaceMembers {

    public static final String ID = "expressionsOnAxes";
    /**
     * One parser instance is shared by every call on this object; parseExpList resolves each input
     * string through it.
     */
    private ExpParser expParser = new ExpParser();

    public PlaceExpressionsOnAxes() {
        setId(ID);
    }

    /**
     * 将expList的表达式即添加到axisOrdinal轴上已存在该hierarchy中（如果已存在）。
     *
     * @param axisOrdinal
     * @param hierarchyName
     * @param expList
     */
    public void addExpressionsToAxis(int axisOrdinal, String dimensionName, String hierarchyName, String[] expList) {
        Quax quax = getQuax(axisOrdinal);
        int len = quax.getHiers().length;
        // len is read before getHierIndex because that call appends the hierarchy when it is
        // absent. For example, with 2 hierarchies and an unknown name, it appends at index 2 and
        // returns 2, which equals len and selects the new-hierarchy branch.
        int hierIndex = getHierIndex(quax, hierarchyName);

        Exp[] parsedExpList = parseExpList(expList);
        // The hierarchy already existed, so the parsed expressions are added to the quax as they
        // are.
        if (hierIndex != len) {
            quax.addExpressions(parsedExpList);
        } else {
            // With an empty list nothing is added to the expressions, although getHierIndex has
            // already appended the hierarchy to the quax.
            if (parsedExpList.length != 0) {
                // 2: braces function type
                Exp funcall = (Exp) quax.getUti().createFunCall("{}", parsedExpList, 2);
                quax.addExpressions(new Exp[]{funcall});
            }
        }
        ((XMLA_Model) getModel()).fireModelChanged();
        logQuaxStatus("add exp", quax, expList);
    }

    private void logQuaxStatus(String msg, Quax quax, String expList[]) {
    }

    public void removeExpressionsFromAxis(int axisOrdinal, String dimensionName, String hierarchyName, String[] expList) {
        Quax quax = getQuax(axisOrdinal);
        int hierIndex = getHierIndex(quax, hierarchyName);
        Exp[] parsedExpList = parseExpList(expList);

        // An expression that matches everything the hierarchy currently shows removes the whole
        // hierarchy and ends the loop. Any other expression is removed from the quax one at a
        // time.
        for (Exp parsedExp : parsedExpList) {
            boolean needRemoveHierarchy = needRemoveHierarchy(quax, hierIndex, parsedExp);
            if (needRemoveHierarchy) {
                removeHierarchy(quax, hierIndex);
                break;
            } else {
                quax.removeExpression(parsedExp);
            }
        }

        ((XMLA_Model) getModel()).fireModelChanged();
        logQuaxStatus("remove exp", quax, expList);
    }

    /**
     * Drops the whole quax when it holds only this hierarchy and is either the only axis or any
     * axis after columns. Otherwise the axis is rebuilt from the remaining hierarchies, so a
     * columns axis with a rows axis beside it is kept, rebuilt with zero hierarchies.
     */
    private void removeHierarchy(Quax quax, int hierIndex) {
        int axisCount = ((XMLA_Model) getModel()).getQueryAdapter().getQuaxes().length;

        boolean isTheOnlyHier = hierIndex == 0 && quax.getHiers().length == 1;
        boolean isTheOnlyAxis = quax.getOrdinal() == 0 && axisCount == 1;
        boolean isNotColsAxis = quax.getOrdinal() > 0;

        if (isTheOnlyHier && (isTheOnlyAxis || isNotColsAxis)) {
            OlapQuaxUtil.removeQuax(quax.getOrdinal(), (XMLA_Model) getModel());
        } else {
            Object[] memberExpressions = new Object[quax.getHiers().length - 1];
            // Here i indexes the result and j the source hierarchy. Until i reaches hierIndex the
            // two are equal, and at that point j skips one ahead. With 3 hierarchies and hierIndex
            // 1, i=0 takes j=0 and i=1 takes j=2.
            for (int i = 0, j = 0; i < memberExpressions.length; i++, j++) {
                if (hierIndex == i) {
                    j++;
                }

                List memberExp = new ArrayList();
                memberExp.addAll(genHierExpList(quax, j));
                memberExpressions[i] = memberExp;
            }
            // Passes one list of expressions per remaining hierarchy to the inherited
            // setQueryAxis, with an axis of the same ordinal, so the axis is rebuilt.
            setQueryAxis(new XMLA_Axis(quax.getOrdinal(), ""), memberExpressions);
        }
    }

    /**
     * Flattens the expression generated for hierarchy j into a list: a braces or union call yields
     * its arguments, and any other call or object yields a one-element list.
     */
    private Collection genHierExpList(Quax quax, int j) {
        List expList = new ArrayList();
        Object obj = quax.genExpForDim(j);
        if (obj instanceof FunCall) {
            FunCall funCall = (FunCall) obj;
            if (!funCall.isCallTo("{}") && !funCall.isCallTo("union")) { // 用{}包括起的[Quax#genExpForDim]
                expList.add(obj);
                return expList;
            }

            Exp[] args = funCall.getArgs();
            for (Exp arg : args) {
                expList.add(arg);
            }
            return expList;
        } else {
            expList.add(obj);
            return expList;
        }
    }

    /**
     * True when exp equals the hierarchy's whole generated expression, or equals it after
     * single-argument braces are unwrapped.
     */
    private boolean needRemoveHierarchy(Quax quax, int hierIndex, Exp exp) {
        Object hierExp = quax.genExpForDim(hierIndex);
        if (exp.equals(hierExp)) {
            return true;
        } else {
            if (hierExp instanceof FunCall) {
                FunCall funCall = (FunCall) hierExp;
                Exp expInHier = getExpFromFunCall(funCall);
                if (exp.equals(expInHier)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Unwraps nested single-argument braces recursively, so {{X}} yields X. A braces call with
     * several arguments, or any other call, is returned unchanged.
     */
    private Exp getExpFromFunCall(FunCall funCall) {
        if (funCall.isCallTo("{}") && funCall.getArgs().length == 1) {
            Exp firstArg = funCall.getArgs()[0];
            if (firstArg instanceof FunCall) {
                return getExpFromFunCall((FunCall) firstArg);
            }
            return firstArg;
        } else {
            return funCall;
        }
    }

    /**
     * Keeps input order one to one, so an empty input gives an empty array.
     */
    private Exp[] parseExpList(String[] expList) {
        XMLA_Model xmlaModel = (XMLA_Model) getModel();
        Exp[] parsedExpList = new Exp[expList.length];
        for (int i = 0; i < expList.length; i++) {
            Exp exp = expParser.resolve(expList[i], xmlaModel.getMdxExpHelper());
            parsedExpList[i] = exp;
        }
        return parsedExpList;
    }

    /**
     * Unlike findHierIndex, an absent hierarchy is looked up by unique name and appended, and the
     * old length is returned as its index. Callers depend on this to detect a newly added
     * hierarchy.
     */
    private int getHierIndex(Quax quax, String hierarchyName) {
        Hierarchy[] hiers = quax.getHiers();
        for (int i = 0; i < hiers.length; i++) {
            if (((XMLA_Hierarchy) hiers[i]).getUniqueName().equals(hierarchyName)) {
                return i;
            }
        }

        Hierarchy[] newHiers = new Hierarchy[hiers.length + 1];
        System.arraycopy(hiers, 0, newHiers, 0, hiers.length);
        XMLA_Model xmlaModel = (XMLA_Model) getModel();
        newHiers[hiers.length] = xmlaModel.lookupHierByUName(hierarchyName);
        quax.setHiers(newHiers);

        return hiers.length;
    }

    private Quax getQuax(int axisOrdinal) {
        XMLA_Model xmlaModel = (XMLA_Model) getModel();
        QueryAdapter queryAdapter = xmlaModel.getQueryAdapter();
        // The length is re-read on each pass, so missing axes are created one ordinal at a time.
        // With 1 existing axis and ordinal 2, axes 1 and 2 are created.
        for (int axesCount = queryAdapter.getQuaxes().length; axesCount <= axisOrdinal; axesCount = queryAdapter
                .getQuaxes().length) {
            createQuax(axesCount);
        }
        return queryAdapter.getQuaxes()[axisOrdinal];
    }

    private void createQuax(int axisOrdinal) {
        // The parsed query gets its axis before the adapter gets its Quax, and each step checks
        // that its own array length equals the ordinal.
        addAxisToParsedQuery(axisOrdinal);
        addQuaxToQueryAdapter(axisOrdinal);
    }

    private void addQuaxToQueryAdapter(int axisOrdinal) {
        XMLA_Model xmlaModel = (XMLA_Model) getModel();
        Quax[] axes = xmlaModel.getQueryAdapter().getQuaxes();
        if (axes.length != axisOrdinal) {
            throw new RuntimeException("assert faild.(TODO)");
        }
        Quax[] newAxes = new Quax[axes.length + 1];
        for (int i = 0; i < axes.length; i++) {
            newAxes[i] = axes[i];
        }

        // The new Quax reports changes to the query adapter, gets an XMLA utility for building
        // expressions, and starts with no hierarchies.
        Quax quax = new Quax(axisOrdinal);
        quax.addChangeListener((XMLA_QueryAdapter) xmlaModel.getQueryAdapter());
        quax.setUti(new XMLA_QuaxUti(xmlaModel));
        quax.init(new ArrayList());
        newAxes[axes.length] = quax;

        xmlaModel.getQueryAdapter().setQuaxes(newAxes);
    }

    private void addAxisToParsedQuery(int axisOrdinal) {
        XMLA_Model xmlaModel = (XMLA_Model) getModel();
        QueryAxis[] axes = xmlaModel.getPQuery().getAxes();
        if (axes.length != axisOrdinal) {
            throw new RuntimeException("assert faild.(TODO)");
        }
        QueryAxis[] newAxes = new QueryAxis[axes.length + 1];
        for (int i = 0; i < axes.length; i++) {
            newAxes[i] = axes[i];
        }
        // Axis 0 is named COLUMNS and every later axis ROWS. A DummyExp fills the set expression
        // until the axis is rebuilt.
        QueryAxis queryAxis = new QueryAxis(false, new DummyExp(), 0 == axisOrdinal ? "COLUMNS"
                : "ROWS");
        newAxes[axes.length] = queryAxis;
        xmlaModel.getPQuery().setAxes(newAxes);
    }

    /**
     * 用expList的表达式替换oldHierarchyName所在轴上的该hierarchy，替换后的hierarchy为newHierarchyName。
     *
     * @return 替换到的轴的ordinal
     */
    public int replaceExpressionsOnAxis(String oldHierarchyName, String newHierarchyName, String[] expList) {
        XMLA_Model xmlaModel = (XMLA_Model) getModel();
        QueryAdapter queryAdapter = xmlaModel.getQueryAdapter();
        Quax[] quaxes = queryAdapter.getQuaxes();

        int axisOrdinal = -1;
        int hierIndex = -1;
        // If the old hierarchy appears on several axes, the last one found wins.
        for (int i = 0; i < quaxes.length; i++) {
            if (findHierIndex(quaxes[i], oldHierarchyName) != -1) {
                axisOrdinal = i;
                hierIndex = findHierIndex(quaxes[i], oldHierarchyName);
            }
        }
        if (hierIndex == -1) {
            throw new RuntimeException("assert faild.(TODO)");
        }

        //1、找到oldHierarchyName
        //2、找newHierarchyName，如果存在则报错。
        //3、取对应轴上的所有地泪子，gen setQueryAxis
        for (int i = 0; i < quaxes.length; i++) {
            // The replacement hierarchy must not already be on any axis.
            if (findHierIndex(quaxes[i], newHierarchyName) != -1) {
                throw new RuntimeException("assert faild.(TODO)");
            }
        }

        // Every hierarchy on the axis keeps its generated expressions, except the one at
        // hierIndex, which takes the parsed replacement list.
        Object[] memberExpressions = new Object[quaxes[axisOrdinal].getHiers().length];
        for (int i = 0; i < memberExpressions.length; i++) {
            List memberExp = new ArrayList();
            if (hierIndex == i) {
                Exp[] parsedExpList = parseExpList(expList);
                for (Exp exp : parsedExpList) {
                    memberExp.add(exp);
                }
            } else {
                memberExp.addAll(genHierExpList(quaxes[axisOrdinal], i));
            }
            memberExpressions[i] = memberExp;
        }

        setQueryAxis(new XMLA_Axis(quaxes[axisOrdinal].getOrdinal(), ""), memberExpressions);
        ((XMLA_Model) getModel()).fireModelChanged();
        // Returns the array index of the axis, while the rebuild above uses the Quax's own
        // ordinal.
        return axisOrdinal;
    }

    /**
     * Read-only lookup that returns -1 when the name is absent and never changes the quax.
     */
    private int findHierIndex(Quax quax, String hierarchyName) {
        Hierarchy[] hiers = quax.getHiers();
        for (int i = 0; i < hiers.length; i++) {
            if (((XMLA_Hierarchy) hiers[i]).getUniqueName().equals(hierarchyName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns -1 for an axis that does not exist yet, without creating it as getQuax would.
     */
    public int findHierIndex(int axisOrdinal, String hierarchyName) {
        XMLA_Model xmlaModel = (XMLA_Model) getModel();
        QueryAdapter queryAdapter = xmlaModel.getQueryAdapter();
        if (axisOrdinal >= queryAdapter.getQuaxes().length) {
            return -1;
        }
        Quax quax = queryAdapter.getQuaxes()[axisOrdinal];
        return findHierIndex(quax, hierarchyName);
    }

}
