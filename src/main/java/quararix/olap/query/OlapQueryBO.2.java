package quararix.olap.query;

import com.tonbeller.jpivot.core.Extension;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.MemberProperty;
import com.tonbeller.jpivot.olap.mdxparse.Parameter;
import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.SortRankBase;
import com.tonbeller.jpivot.util.TreeNode;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.freequery.report.ReportParameterBO;
import quararix.macro.IMacroModule;
import quararix.macro.IMacroService;
import quararix.macro.ResourceType;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.OlapQueryService;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CubeFormatter;
import quararix.olap.meta.Filter;
import quararix.olap.meta.FilterBO;
import quararix.olap.meta.GridFilter;
import quararix.olap.meta.GridFilterBO;
import quararix.olap.meta.HiddenSetting;
import quararix.olap.meta.HierarchyPurviewFilterBO;
import quararix.olap.meta.MemberFormatter;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.meta.Variable;
import quararix.olap.meta.WarningBO;
import quararix.olap.util.OlapDataSourceType;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class OlapQueryBO implements IOlapQueryBO {
    private Cube cube;
    private XMLA_Model olapModel;
    private Result result;
    private String currentMdx;
    private com.tonbeller.jpivot.olap.model.Axis[] axes = null;
    private QueryStatus queryStatus = new QueryStatus(this);
    private IParameterPanel parameterPanel;
    private ParsedQuery parsedQuery = null;
    private String clientId = null;

    public Result execute() throws QuararixException {
        // Integer.MAX_VALUE means no limit; any other value is checked against startIndex plus the
        // returned row count after the query runs.
        int queryMaxRow = OlapMetadataService.getInstance().getUserManagerModule().getCurrentUserQueryMaxRow();
        int startIndex = 0;
        if (isPaging()) {
            startIndex = getStartIndex();
        }
        Map<TreeNode, Exp> treeExpMap = new HashMap<TreeNode, Exp>();
        Exp gridOldExp = null;
        // The grid filters are copied before placeSubtotalInfosOnAxis, which can change the list;
        // the copy is written back right after it and again in finally.
        List<GridFilter> gridFilter = new ArrayList<GridFilter>(getGridFilters());
        FunCall slicerFunCall = null;
        try {
            placeSubtotalInfosOnAxis();
            getGridFilters().clear();
            getGridFilters().addAll(gridFilter);
            if (olapModel.getQueryAdapter().getQuaxes().length >= 1) {
                Quax quax = olapModel.getQueryAdapter().getQuaxes()[0];
                quax.setUsedHierarchize(isAxis0UsedHierarchize());
                quax.setUsedDistinct(isAxis0UsedDistinct());
                // The reference left on the position tree root by a previous run is cleared, so
                // genExp builds from the axis itself and not from an old filtered expression.
                if (quax.getPosTreeRoot() != null)
                    quax.getPosTreeRoot().setReference(null);
            }
            if (olapModel.getQueryAdapter().getQuaxes().length >= 2) {
                Quax quax = olapModel.getQueryAdapter().getQuaxes()[1];
                quax.setUsedHierarchize(isAxis1UsedHierarchize());
                quax.setUsedDistinct(isAxis1UsedDistinct());
                if (quax.getPosTreeRoot() != null)
                    quax.getPosTreeRoot().setReference(null);
            }

            Map<String, HierarchyPurviewFilterBO> purviewFilterMap = HierarchyPurviewFilterBO.getFiltersByCubeId(cube.getId());
            Map<String, List<Filter>> reportFilterMap = getReportFilterMap();
            // Purview filters for the cube and report filters are both keyed by hierarchy unique
            // name; this block runs only if at least one kind exists.
            if (purviewFilterMap != null || reportFilterMap.size() != 0) {
                if (purviewFilterMap != null)
                    purviewFilterMap = new HashMap<String, HierarchyPurviewFilterBO>(purviewFilterMap);

                // If any axis has no hierarchies yet, the cleanup of old dice members and the
                // adding of new ones are both skipped.
                boolean quaxHiersNull = false;
                int len = olapModel.getQueryAdapter().getQuaxes().length;
                for (int quaxIndex = 0; quaxIndex < len; quaxIndex++) {
                    Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
                    com.tonbeller.jpivot.olap.model.Hierarchy[] hiers = quax.getHiers();
                    if (hiers == null) {
                        quaxHiersNull = true;
                        break;
                    }
                }

                // 清除上次执行遗留的dice筛选成员
                if (!quaxHiersNull) {
                    for (Formula formula : olapModel.getPQuery().getFormulas()) {
                        if (formula.getLastName().startsWith("_QUARARIX_FilterDice_Member_")) {
                            olapModel.getPQuery().removeFormula(formula.getUniqeName());
                            removeMembersFromDice(new String[]{formula.getUniqeName()}, true);
                            XMLA_Member mem = (XMLA_Member) olapModel.lookupMemberByUName(formula.getUniqeName());
                            olapModel.removeMember(mem);
                        }
                    }
                }

                int len1 = olapModel.getQueryAdapter().getQuaxes().length;
                for (int quaxIndex = 0; quaxIndex < len1; quaxIndex++) {
                    Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
                    com.tonbeller.jpivot.olap.model.Hierarchy[] hiers = quax.getHiers();
                    if (hiers != null) {
                        TreeNode root = quax.getPosTreeRoot();
                        // 当前要进行sort的axis，该轴不做hierarchize。
                        int iQuaxToSort = -1;
                        Extension sortExt = olapModel.getExtension("sortRank");
                        SortRankBase sortMan = (sortExt == null) ? null : (SortRankBase) sortExt;
                        if (sortMan != null)
                            iQuaxToSort = sortMan.activeQuaxToSort();
                        boolean doHierarchize = false;
                        if (quax.isHierarchizeNeeded()) {
                            if (quaxIndex != iQuaxToSort)
                                doHierarchize = true;
                        }
                        Exp rootExp = (Exp) quax.genExp(doHierarchize);
                        // The unfiltered axis expression is cloned and kept per tree root so
                        // finally can restore it.
                        Exp oldRootExp = cloneExp(rootExp);
                        treeExpMap.put(root, oldRootExp);
                        for (int i = 0; i < hiers.length; i++) {
                            XMLA_Hierarchy xmlaHier = (XMLA_Hierarchy) hiers[i];
                            HierarchyPurviewFilterBO purviewFilter = null;
                            if (purviewFilterMap != null)
                                purviewFilter = purviewFilterMap.remove(xmlaHier.getUniqueName());
                            List<Filter> reportFilterList = reportFilterMap.get(xmlaHier.getUniqueName());
                            if (purviewFilter == null && reportFilterList == null) continue;
                            Exp exp = (Exp) quax.genExp(doHierarchize);
                            cloneExp(exp);
                            Exp filterExp = exp;
                            if (purviewFilter != null)
                                filterExp = purviewFilter.filterExpr(olapModel, filterExp);
                            if (reportFilterList != null) {
                                for (Filter reportFilter : reportFilterList) {
                                    FilterBO filterBO = new FilterBO(reportFilter);
                                    filterBO.setSubtotalInfos(queryStatus.getSubtotalInfos());
                                    filterBO.setFunctionList(queryStatus.getFunctionList());
                                    filterBO.setCompressColumn(isCompressColumn());
                                    filterBO.setCompressRow(isCompressRow());
                                    filterExp = filterBO.filterExpr(olapModel, filterExp);
                                    // Parameters referenced inside the filter expression are
                                    // registered against this axis index.
                                    olapModel.getPQuery().walkTreeForParams(filterExp, quaxIndex);
                                }
                            }
                            // Each filter applied in this loop replaces the root reference, so
                            // with several filtered hierarchies on one axis only the last
                            // filterExp remains set.
                            root.setReference(filterExp);
                        }
                    }
                }
                // Slicer members whose hierarchy has a purview filter are checked here; a single
                // member only has matching sum() formulas rewritten, while a set is replaced by a
                // temporary filtered member.
                if (purviewFilterMap != null && olapModel.getPQuery().getSlicer() != null) {
                    FunCall call = (FunCall) olapModel.getPQuery().getSlicer();
                    List<Exp> newExps = new ArrayList<Exp>();
                    boolean rebuild = false;
                    for (Exp arg : call.getArgs()) {
                        if (arg instanceof XMLA_Member) {
                            XMLA_Hierarchy hier = (XMLA_Hierarchy) ((XMLA_Member) arg).getHierarchy();
                            String hierName = hier.getUniqueName();
                            HierarchyPurviewFilterBO filterBO = purviewFilterMap.remove(hier.getUniqueName());
                            if (filterBO != null) {
                                filterBO.setCube(cube);
                                if (filterBO.getDiceExpr(olapModel) != null) {
                                    for (Formula formula : olapModel.getPQuery().getFormulas()) {
                                        if (formula.getHierarchy() != null && StringUtil.equals(formula.getHierarchy().getUniqueName(), hierName)) {
                                            Exp exp = formula.getExp();
                                            if (exp instanceof FunCall) {
                                                FunCall f = (FunCall) exp;
                                                if (f.isCallTo("sum")) {
                                                    List<Exp> argExps = new ArrayList<Exp>();
                                                    for (Exp argExp : f.getArgs())
                                                        argExps.add(filterBO.filterExpr(olapModel, argExp));
                                                    FunCall newFunc = new FunCall("sum", argExps.toArray(new Exp[argExps.size()]), 0);
                                                    formula.setExp(newFunc);
                                                }
                                            }
                                            // Only the first formula on the member's hierarchy is
                                            // examined, whether or not it was a sum.
                                            break;
                                        }
                                    }
                                }
                            }
                            newExps.add(arg);
                        } else if (arg instanceof FunCall) {
                            FunCall argCall = (FunCall) arg;
                            String hierName = argCall.getHierarchy().getUniqueName();
                            HierarchyPurviewFilterBO filterBO = purviewFilterMap.remove(argCall.getHierarchy().getUniqueName());
                            if (filterBO != null) {
                                filterBO.setCube(cube);
                                if (filterBO.getDiceExpr(olapModel) != null) {
                                    rebuild = true;
                                    // A UUID keeps the temporary member name unique, and the fixed
                                    // prefix lets it be found and removed later; for example,
                                    // hierarchy [Time] gives
                                    // [Time].[_QUARARIX_FilterDice_Member_<uuid>].
                                    String memberCaption = "_QUARARIX_FilterDice_Member_" + UUIDGenerator.generate();
                                    String memberName = hierName + ".[" + memberCaption + "]";
                                    // The set member is wrapped in {} so the purview filter is
                                    // applied to it as a set, and the result is summed into a
                                    // single slicer value.
                                    Exp f = new FunCall("{}", new Exp[]{argCall}, 5);
                                    f = filterBO.filterExpr(olapModel, f);
                                    f = new FunCall("sum", new Exp[]{f}, 0);
                                    olapModel.getPQuery().addFormula(new String[]{hierName, memberCaption}, f, new MemberProperty[0]);
                                    XMLA_Member filterMember = createXMLA_Member(hierName, null, memberName, memberCaption);
                                    newExps.add(filterMember);
                                }
                            } else {
                                newExps.add(argCall);
                            }
                        }
                    }
                    // The slicer is replaced only if a set argument was turned into a filter
                    // member; the original is saved for restoring in finally.
                    if (rebuild) {
                        slicerFunCall = call;
                        FunCall f = new FunCall("()", newExps.toArray(new Exp[newExps.size()]), 6);
                        olapModel.getPQuery().setSlicer(f);
                    }
                }

                if (!quaxHiersNull && purviewFilterMap != null) {
                    // 先保存参数，添加dice筛选成员后再放回
                    Map<String, Parameter> map = new HashMap<String, Parameter>(olapModel.getPQuery().getParaMap());
                    Map<String, IParameter> paramMap = new HashMap<String, IParameter>(parameterPanel.getParams());
                    // Purview filters not used on an axis or in the slicer are applied by putting
                    // a computed member on the dice for their hierarchy.
                    for (Map.Entry<String, HierarchyPurviewFilterBO> entry : purviewFilterMap.entrySet()) {
                        HierarchyPurviewFilterBO hpfBo = entry.getValue();
                        hpfBo.setCube(cube);
                        Exp exp = hpfBo.getDiceExpr(olapModel);
                        if (exp == null) continue;
                        String hierName = entry.getKey();
                        String memberCaption = "_QUARARIX_FilterDice_Member_" + UUIDGenerator.generate();
                        String memberName = hierName + ".[" + memberCaption + "]";
                        olapModel.getPQuery().addFormula(new String[]{hierName, memberCaption}, exp, new MemberProperty[0]);
                        createXMLA_Member(hierName, null, memberName, memberCaption);
                        placeMembersOnDiceStub(null, hierName, new String[]{memberName}, false, true);
                    }

                    parameterPanel.getParams().putAll(paramMap);
                    olapModel.getPQuery().getParaMap().putAll(map);

                    for (IParameter p : paramMap.values()) {
                        for (IParameter op : queryStatus.getOutputParameters()) {
                            if (op.getId().equals(p.getId())) {
                                op.setValue(p.getValue(), p.getDisplayValue());
                                if (op instanceof ReportParameterBO) {
                                    ((ReportParameterBO) op).setDisplay(((ReportParameterBO) p).isDisplay());
                                } else if (op instanceof OutputOlapParameter) {
                                    ((OutputOlapParameter) op).setDisplay(((OutputOlapParameter) p).isDisplay());
                                }
                            }
                        }
                    }
                }
            }

            // NON EMPTY on columns follows the column-compress setting, and rows use separate
            // extended and normal row settings.
            for (QueryAxis axis : olapModel.getPQuery().getAxes()) {
                if (axis.getName().equalsIgnoreCase("columns")) {
                    axis.setNonEmpty(isCompressColumn());
                } else if (axis.getName().equalsIgnoreCase("rows")) {
                    axis.setNonEmptyEx(queryStatus.isCompressRowEx());
                    axis.setNonEmpty(queryStatus.isCompressRow());
                }
            }

            //GridFilter
            if (getGridFilters().size() > 0) {
                int quaxesLength = olapModel.getQueryAdapter().getQuaxes().length;
                // The grid filter is applied only when there are exactly two axes, and only to the
                // row axis.
                if (quaxesLength == 2) {
                    {
                        Quax rowQuax = olapModel.getQueryAdapter().getQuaxes()[1];
                        com.tonbeller.jpivot.olap.model.Hierarchy[] hiers = rowQuax.getHiers();
                        if (hiers != null) {
                            TreeNode root = rowQuax.getPosTreeRoot();
                            // 当前要进行sort的axis，该轴不做hierarchize。
                            int iQuaxToSort = -1;
                            Extension sortExt = olapModel.getExtension("sortRank");
                            SortRankBase sortMan = (sortExt == null) ? null : (SortRankBase) sortExt;
                            if (sortMan != null)
                                iQuaxToSort = sortMan.activeQuaxToSort();
                            boolean doHierarchize = false;
                            if (rowQuax.isHierarchizeNeeded()) {
                                // 1 is the row axis index; a row axis being sorted is not
                                // hierarchized.
                                if (iQuaxToSort != 1)
                                    doHierarchize = true;
                            }
                            rowQuax.genExp(doHierarchize);
                            Exp rootExp = (Exp) rowQuax.genExp(doHierarchize);
                            // The clone kept in gridOldExp is what finally writes back to the row
                            // root.
                            gridOldExp = cloneExp(rootExp);
                            Exp filterExp = new GridFilterBO(getGridFilters()).filterExpr(this, olapModel, rootExp);
                            root.setReference(filterExp);
                        }
                    }
                }
            }


            setParameterValues();

            // For SAP sources every cube variable starts from its default value and is overridden
            // by the first value of its bound parameter when that value is non-empty.
            if (getCube().getDataSource().getType() == OlapDataSourceType.SAP) {
                Map<String, String> variableMap = new HashMap<String, String>();
                List<Variable> variableList = OlapDAOFactory.getVariableDAO().getVariableByCubeId(getCube().getId());
                for (Variable v : variableList) {
                    String key = v.getName();
                    String defaultValue = v.getDefaultValue();
                    variableMap.put(key, defaultValue);
                    if (!StringUtil.isNullOrEmpty(v.getParamId())) {
                        String paramId = v.getParamId();
                        String[] paramValue = getParameterPanel().getParameterValue(paramId);
                        if (paramValue != null && !StringUtil.isNullOrEmpty(paramValue[0])) {
                            variableMap.put(key, paramValue[0]);
                        }
                    }
                }
                olapModel.setVariable(variableMap);
            }

            com.tonbeller.jpivot.olap.model.Result jpivotResult = olapModel.getResult();
            axes = jpivotResult.getAxes();
            Result result = new Result(jpivotResult);
            // The limit is checked only after the result arrives, so the server query still runs
            // in full; startIndex counts the rows of earlier pages when paging.
            if (queryMaxRow != Integer.MAX_VALUE && (startIndex + result.getRowCount()) > queryMaxRow) {
                throw new QuararixException(OlapErrorCode.OLAP_QUERY_EXCEED_QUERY_MAX_ROW).setDetail(StringUtil.getLanguageValue("Currentusercanquerythemaximumnumberofrows") + String.valueOf(queryMaxRow));
            }
            hiddenCells(result);

            CubeFormatter formatter = OlapDAOFactory.getCubeFormatterDAO().getCubeFormatterByCubeId(cube.getId());
            List<MemberFormatter> formatters = (formatter == null ? new ArrayList<MemberFormatter>() : formatter.getMemberFormatters());
            Collections.sort(formatters, memberFormatterComparator);

            if (formatter != null) {
                List<String> hierarchyPart = StringUtil.split(formatter.getHierarchy(), ".");
                // Part 3 of the dot-split formatter hierarchy name is passed as the hierarchy; a
                // name with fewer than four parts throws.
                formattingResult(result, formatters, hierarchyPart.get(3));
            }
            //用户自定义格式化
            List<MemberFormatter> usedCustomMemberFormatters = getUsedCustomMemberFormatters();
            if (usedCustomMemberFormatters.size() > 0)
                formattingResult(result, usedCustomMemberFormatters, null);

            IMacroService macroService = OlapQueryService.getInstance().getMacroService();
            List<String[]> scripts = new ArrayList<String[]>();
            for (WarningBO warn : getWarnings()) {
                if (!warn.isDisable())
                    scripts.add(new String[]{warn.getName(), warn.toScript()});
            }
            List<? extends IMacroModule> macroList = macroService.getMacroModules(clientId, "", "olapQuery", "onWarning");
            for (IMacroModule module : macroList)
                if (!module.isDisabled())
                    scripts.add(new String[]{module.getName(), module.getScript()});
            // The result is stored before warning scripts fire, because the scripts get this
            // object and can read it.
            this.result = result;
            macroService.fire(this, ResourceType.olapQuery.name(), "onWarning", new Object[]{result}, scripts, false);
            return result;
        } catch (OlapException e) {
            throw newQuararixException(OlapErrorCode.OLAP_QUERY_EXECUTE_ERROR, e);
        } finally {
            // The finally block restores every piece of model state the try block changed, so the
            // next execute starts from the stored query and not from this run's filtered one; it
            // runs on success, on OlapException and on the max-row exception alike.
            currentMdx = olapModel.getCurrentMdx();
            // MDX text and a clone of the parsed query are captured before the dice formulas and
            // the slicer are reverted, so they reflect what was actually sent to the server.
            parsedQuery = (ParsedQuery) olapModel.getPQuery().clone();
            Map<String, IParameter> paramMap = new HashMap<String, IParameter>(parameterPanel.getParams());
            // Temporary dice members are identified only by the "_QUARARIX_FilterDice_Member_"
            // caption prefix; each one is removed from the formulas, from the dice and from the
            // model's member lookup, and skipping any of the three leaves a stale member behind.
            for (Formula formula : olapModel.getPQuery().getFormulas()) {
                if (formula.getLastName().startsWith("_QUARARIX_FilterDice_Member_")) {
                    olapModel.getPQuery().removeFormula(formula.getUniqeName());
                    removeMembersFromDice(new String[]{formula.getUniqeName()}, true);
                    XMLA_Member mem = (XMLA_Member) olapModel.lookupMemberByUName(formula.getUniqeName());
                    olapModel.removeMember(mem);
                }
            }
            // The slicer is restored only if it was replaced by the purview rebuild; slicerFunCall
            // holds the original call object.
            if (slicerFunCall != null)
                olapModel.getPQuery().setSlicer(slicerFunCall);
            parameterPanel.getParams().putAll(paramMap);

            // The grid filter rewrote only the row axis (quax 1), so only that tree root gets its
            // saved expression back.
            if (gridOldExp != null) {
                Quax rowQuax = olapModel.getQueryAdapter().getQuaxes()[1];
                rowQuax.getPosTreeRoot().setReference(gridOldExp);
            }
            // Every tree root whose reference was replaced by a purview or report filter is reset
            // to the cloned expression taken before filtering.
            Iterator<TreeNode> it = treeExpMap.keySet().iterator();
            while (it.hasNext()) {
                TreeNode root = it.next();
                Exp exp = treeExpMap.get(root);
                root.setReference(exp);
            }

            removeSubtotalInfosFromAxis();

            // Output parameters are resynchronized with the panel values saved above, copying the
            // display flag for the two known parameter types.
            for (IParameter p : paramMap.values()) {
                for (IParameter op : queryStatus.getOutputParameters()) {
                    if (op.getId().equals(p.getId())) {
                        op.setValue(p.getValue(), p.getDisplayValue());
                        if (op instanceof ReportParameterBO) {
                            ((ReportParameterBO) op).setDisplay(((ReportParameterBO) p).isDisplay());
                        } else if (op instanceof OutputOlapParameter) {
                            ((OutputOlapParameter) op).setDisplay(((OutputOlapParameter) p).isDisplay());
                        }
                    }
                }
            }
            // The grid filter list is put back to the copy taken at entry, because
            // placeSubtotalInfosOnAxis and filtering can change the live list.
            getGridFilters().clear();
            getGridFilters().addAll(gridFilter);
            olapModel.clearResult();
        }
    }

    private void hiddenCells(Result result) {
        for (HiddenSetting hiddenSetting : queryStatus.getHiddenSettings()) {
            hiddenCellsByHiddenSetting(result, hiddenSetting);
        }
    }

    /**
     * Removes the cells, and then the axis positions, whose member path on the configured axis
     * matches the hidden setting; "ROW" means axis 1, anything else axis 0.
     */
    private void hiddenCellsByHiddenSetting(Result result, HiddenSetting hiddenSetting) {
        //对每个cell进行判断
        List<ICell> cells = result.getCells();
        for (Iterator<ICell> it = cells.iterator(); it.hasNext(); ) {
            ICell cell = it.next();
            IPosition position = null;
            if (StringUtil.equals(hiddenSetting.getAxis(), "ROW")) {
                position = cell.getRowsPosition();
            } else {
                position = cell.getColumnsPosition();
            }
            if (position != null &&
                    compareMemberForHidden(position.getMembers(), hiddenSetting.getMemberPath())) {
                it.remove();
            }
        }
        //对每个position进行判断
        List<IPosition> positions = new ArrayList<IPosition>();
        if (StringUtil.equals(hiddenSetting.getAxis(), "ROW")) {
            if (result.getAxes().length > 1)
                positions = result.getAxes()[1].getPositions();
        } else {
            if (result.getAxes().length > 0)
                positions = result.getAxes()[0].getPositions();
        }
        for (Iterator<IPosition> it = positions.iterator(); it.hasNext(); ) {
            IPosition position = it.next();
            if (compareMemberForHidden(position.getMembers(), hiddenSetting.getMemberPath())) {
                it.remove();
            }
        }
    }

    /**
     * 判断成员组的唯一名是否与给定的成员路径逐一相同
     */
    private boolean compareMemberForHidden(IMember[] memebrs, List<String> memberNames) {
        if (memebrs.length == memberNames.size()) {
            for (int i = 0; i < memebrs.length; i++) {
                if (!StringUtil.equals(memebrs[i].getUniqueName(), memberNames.get(i))) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
}
