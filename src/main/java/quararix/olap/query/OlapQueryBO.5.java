package quararix.olap.query;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.query.ExpBean;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QuaxBean;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Memento;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_Quax;
import com.tonbeller.jpivot.xmla.XMLA_QueryAdapter;
import com.tonbeller.jpivot.xmla.XMLA_SortRank;
import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import quararix.catalogtree.PurviewType;
import quararix.chart.IChartBO;
import quararix.chart.define.ChartDefine;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.OlapQueryService;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapQuery;
import quararix.olap.query.navi.ExpParser;
import quararix.olap.query.navi.OlapQuaxUtil;
import quararix.olap.query.navi.PlaceExpressionsOnDice;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

public class OlapQueryBO implements IOlapQueryBO {
    private static Logger log = Logger.getLogger(OlapQueryBO.class);
    private Cube cube;
    private OlapQuery olapQuery = null;
    private XMLA_Model olapModel;
    private WarningHelper warningHelper = new WarningHelper();
    private Result result;
    OlapQueryDefine queryDefine = new OlapQueryDefine();

    XMLA_Memento memo;
    private com.tonbeller.jpivot.olap.model.Axis[] axes = null;

    private List<CustomMember> globalCustomMembers = new ArrayList<CustomMember>();
    private QueryStatus queryStatus = new QueryStatus(this);
    private List<NamedSet> globalNamedSets = new ArrayList<NamedSet>();
    private java.util.List<String> delHierList = new java.util.ArrayList();

    private List<IChartBO> charts = new ArrayList<IChartBO>();
    private List<IChartBO> deletedCharts = new ArrayList<IChartBO>();

    private BusinessViewBO viewBO;

    private boolean updateQuaxsFromMemo() {
        boolean success = true;
        if (memo == null) {
            return success;
        }
        boolean useQuax = memo.isUseQuax();
        olapModel.getQueryAdapter().setUseQuax(useQuax);
        if (useQuax) {
            QuaxBean[] quaxBeans = memo.getQuaxes();
            // Both the adapter's quaxes and the parsed query's axes are emptied first, so
            // createQuax rebuilds them in index order and quax i lines up with quaxBeans[i].
            olapModel.getQueryAdapter().setQuaxes(new XMLA_Quax[0]);
            olapModel.getPQuery().setAxes(new QueryAxis[0]);
            if (quaxBeans != null) {
                for (int i = 0; i < quaxBeans.length; i++) {
                    createQuax(i);
                }

                Quax[] quaxes = olapModel.getQueryAdapter().getQuaxes();
                for (int i = 0; i < quaxes.length; i++) {
                    try {
                        olapModel.quaxFromBean(quaxes[i], quaxBeans[i]);
                    } catch (OlapException e) {
                        // On failure the axis is dropped unless it is the columns axis (index 0)
                        // while other axes exist; a lone axis 0 is also dropped, and success turns
                        // false either way.
                        boolean isTheOnlyAxis = i == 0 && quaxes.length == 1;
                        boolean isNotColsAxis = i > 0;
                        if (isTheOnlyAxis || isNotColsAxis)
                            OlapQuaxUtil.removeQuax(i, olapModel);
                        success = false;
                    }
                }
                // The result is cleared so the next execution reflects the restored axes instead
                // of a cached result.
                olapModel.setResultNull();
            }
        } else {
            try {
                olapModel.setUserMdx(memo.getMdxQuery());
            } catch (OlapException e) {
                throw newQuararixException(OlapErrorCode.OLAP_QUERY_MDX_ERROR, e);
            }
        }

        ExpBean slicerBean = memo.getSlicerMembers();
        if (slicerBean != null) {
            Exp[] exps = null;
            java.util.List<Exp> expressions = new java.util.ArrayList<Exp>();
            try {
                exps = new Exp[slicerBean.getArgs().length];
                // Create Parameters for hierarchy
                PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel.getExtension("expressionsOnDice");
                placeExpressionsOnDice.setUseAggregate(isUseAggregate());
                ExpParser parser = new ExpParser();

                for (int i = 0; i < slicerBean.getArgs().length; i++) {
                    String hierName = null;
                    try {
                        ExpBean arg = slicerBean.getArgs()[i];
                        XMLA_Hierarchy hier;
                        String paramName;
                        String old;
                        switch (arg.getType()) {
                            case 0:
                                XMLA_Member m = (XMLA_Member) olapModel.lookupMemberByUName(arg.getName());
                                old = null;
                                if (m != null) {
                                    hier = (XMLA_Hierarchy) m.getHierarchy();
                                    // The parameter name is the hierarchy unique name with '[',
                                    // ']' and '.' turned into '_', so "[Time].[Year]" becomes
                                    // "_QUARARIX_Dice_CustomerMember__Time___Year_".
                                    paramName = "_QUARARIX_Dice_CustomerMember_" + hier.getUniqueName().replace('[', '_').replace(']', '_').replace('.', '_');
                                    // Recording the hierarchy as on-dice here means a hierarchy
                                    // already present yields a non-null old, which sends the
                                    // member down the reuse branch below instead of defining a
                                    // second calculated member.
                                    old = (String) queryStatus.getHierarchiesOnDice().put(hier.getUniqueName(), hier.getUniqueName());
                                }

                                if (old == null) {
                                    XMLA_Hierarchy hier1;
                                    if (arg.getHierarchyName() == null) {
                                        String memName = arg.getName();
                                        // Member names without a hierarchy name are cut at the
                                        // first dot, e.g. "[Time].[2020]" gives "[Time]"; if that
                                        // is not a hierarchy, the cut moves to the second dot,
                                        // e.g. "[Time].[Fiscal].[2020]" gives "[Time].[Fiscal]".
                                        int index = memName.indexOf('.');
                                        hier1 = olapModel.lookupHierByUName(memName.substring(0,index));
                                        if(hier1 == null){
                                            index = memName.indexOf('.',index+1);
                                            hier1 = olapModel.lookupHierByUName(memName.substring(0,index));
                                        }
                                    } else {
                                        hier1 = olapModel.lookupHierByUName(arg.getHierarchyName());
                                    }
                                    String paramName1 = "_QUARARIX_Dice_CustomerMember_" + hier1.getUniqueName().replace('[', '_').replace(']', '_').replace('.', '_');
                                    old = (String) queryStatus.getHierarchiesOnDice().put(hier1.getUniqueName(), hier1.getUniqueName());
                                    String memName = hier1.getUniqueName() + ".[" + paramName1 + "]";
                                    // The slicer member sums or aggregates the members bound to
                                    // the output parameter; Aggregate is used when isUseAggregate
                                    // is set, Sum otherwise.
                                    String text = "Sum({Parameter(\"" + paramName1 + "\")})";
                                    if (isUseAggregate())
                                        text = "Aggregate({Parameter(\"" + paramName1 + "\")})";
                                    Formula f = parser.parseCustomMember(memName, text);
                                    olapModel.getPQuery().addFormula(f);
                                    m = (XMLA_Member) olapModel.lookupMemberByUName(memName);
                                    if (m == null)
                                        m = new XMLA_Member(olapModel, memName, hier1.getLabel(), hier1, null, true);
                                    placeExpressionsOnDice.createOutputParameter(this, paramName1, hier1, new HashSet(), true);
                                    f.setHierarchy(hier1);
                                    // The formula expression is unpacked as Sum/Aggregate, then
                                    // braces, then Parameter, matching the text built above;
                                    // changing that text breaks these casts.
                                    FunCall sumExp = (FunCall) f.getExp();
                                    sumExp.setHierarchy(hier1);
                                    FunCall bracesFunCall = (FunCall) sumExp.getArgs()[0];
                                    FunCall paramFunCall = (FunCall) bracesFunCall.getArgs()[0];
                                    // The Parameter call needs the parsed query so it can be
                                    // resolved when the MDX is generated.
                                    paramFunCall.setPQuery(olapModel.getPQuery());
                                } else {
                                    XMLA_Hierarchy hier1 = (XMLA_Hierarchy) m.getHierarchy();
                                    String paramName1 = "_QUARARIX_Dice_CustomerMember_" + hier1.getUniqueName().replace('[', '_').replace(']', '_').replace('.', '_');
                                    // If the hierarchy does not use a member set, the slicer takes
                                    // the bare Parameter call and this break skips adding the
                                    // member at the end of case 0.
                                    if (!placeExpressionsOnDice.getHierarchiesUsingMemberSet().contains(paramName1)) {
                                        String memName = hier1.getUniqueName() + ".[" + paramName1 + "]";
                                        FunCall param = new FunCall("Parameter",
                                                new Exp[]{Literal.createString("\"" + paramName1 + "\"")},
                                                0);
                                        param.setPQuery(olapModel.getPQuery());
                                        param.setHierarchy(hier1);
                                        exps[i] = param;
                                        expressions.add(param);
                                        break;
                                    } else {
                                        String memName = hier1.getUniqueName() + ".[" + paramName1 + "]";
                                        m = (XMLA_Member) olapModel.lookupMemberByUName(memName);
                                        if (m == null)
                                            m = new XMLA_Member(olapModel, memName, hier1.getLabel(), hier1, null, true);
                                    }
                                }
                                exps[i] = m;
                                expressions.add(m);
                                break;
                            case 1:
                                hierName = arg.getHierarchyName();
                                hier = (XMLA_Hierarchy) olapModel.lookupHierByUName(hierName);
                                paramName = "_QUARARIX_Dice_CustomerMember_" + hier.getUniqueName().replace('[', '_').replace(']', '_').replace('.', '_');
                                // Only the first time a hierarchy is placed on the dice is its
                                // output parameter created; repeated hierarchies reuse the
                                // existing one.
                                old = (String) queryStatus.getHierarchiesOnDice().put(hierName, hierName);
                                if (old == null)
                                    placeExpressionsOnDice.createOutputParameter(this, paramName, hier, new HashSet(), false);

                                if (placeExpressionsOnDice.getHierarchiesUsingMemberSet().contains(paramName)) {
                                    String memName = hierName + ".[" + paramName + "]";

                                    m = (XMLA_Member) olapModel.lookupMemberByUName(memName);
                                    if (m == null)
                                        m = new XMLA_Member(olapModel, memName, hier.getLabel(), hier, null, true);
                                    exps[i] = m;
                                    expressions.add(m);
                                } else {
                                    FunCall param = new FunCall("Parameter",
                                            new Exp[]{Literal.createString("\"" + paramName + "\"")},
                                            0);
                                    param.setPQuery(olapModel.getPQuery());
                                    param.setHierarchy(hier);
                                    exps[i] = param;
                                    expressions.add(param);
                                }
                                break;
                        }
                    } catch (Exception e) {
                        success = false;
                        if (hierName != null) {
                            delHierList.add(hierName);
                        }
                    }
                }

                // All collected slicer expressions form one tuple; skipped arguments leave null
                // slots in exps but are absent from this list.
                FunCall f = new FunCall("()",
                        expressions.toArray(new Exp[expressions.size()]),
                        6);
                olapModel.getPQuery().setSlicer(f);

            } catch (Exception e) {
                throw new IllegalArgumentException(e.toString(), e);
            }
        }

        // restore sort information
        XMLA_SortRank sortExt = (XMLA_SortRank) olapModel.getExtension("sortRank");
        // Sort state and axis swapping are restored after axes and slicer so they apply to the
        // rebuilt query.
        olapModel.restoreSort(sortExt, memo);
        ((XMLA_QueryAdapter) olapModel.getQueryAdapter()).setSwapAxes(memo.isAxesSwapped());
        // False means at least one axis or slicer argument could not be restored.
        return success;
    }

    /**
     * Serializes the memento with java.beans.XMLEncoder; returns null only if UTF-8 decoding were
     * unavailable.
     */
    private String memoToXml() {
        ByteArrayOutputStream outs = new ByteArrayOutputStream();
        XMLEncoder e = new XMLEncoder(outs);
        e.writeObject(memo);
        e.close();
        String xml = null;
        try {
            xml = outs.toString("UTF-8");
        } catch (UnsupportedEncodingException ex) {
            log.error(ex.getMessage(), ex);
            // ignore, UTF-8 should exist
        }
        return xml;
    }

    /**
     * 保存查询定义和图形定义等
     */
    public void save() {
        // Nothing is saved when no query is loaded; write access on the query's catalog node is
        // checked before anything is persisted.
        if (olapQuery == null)
            return;
        OlapMetadataService.getInstance().getCatalogTreeModule().assertAccessible(olapQuery.getId(), PurviewType.WRITE);
        updateOlapQueryFromModel();
        OlapDAOFactory.getOlapQueryDAO().save(olapQuery);
        warningHelper.saveWarnings(olapQuery.getId());

        // Charts are stamped with this query's id before saving so they stay attached to it.
        for (IChartBO chart : charts) {
            ChartDefine define = chart.getChartDefine();
            define.setResId(olapQuery.getId());
            chart.save();
        }

        // Charts marked deleted are removed from the chart service and storage, then forgotten so
        // a second save does not delete them again.
        for (IChartBO chart : deletedCharts) {
            OlapQueryService.getInstance().getChartService().deleteChartBO(chart.getClientId());
            chart.delete();
        }
        deletedCharts.clear();
    }

    public void saveAs() {
        if (olapQuery == null)
            return;
        // 用户对于目录需要有可写权限
        OlapMetadataService.getInstance().getCatalogTreeModule().assertAccessible(olapQuery.getId(), PurviewType.WRITE);

        // 另存为时，生成的元数据对象有新的Id
        updateCustomMembers();
        updateNamedSets();
        updateOlapQueryFromModel();
        OlapDAOFactory.getOlapQueryDAO().save(olapQuery);

        // 另存为时替换定义中的 OLTP 视图 Id
        String oldOltpId = queryStatus.getOltpViewId();
        // The OLTP view id inside the define text is swapped for a fresh UUID so the copy does not
        // refer to the source's view id.
        if (oldOltpId != null) {
            String newOltpId = UUIDGenerator.generate();
            olapQuery.setDefine(StringUtil.replace(olapQuery.getDefine(), oldOltpId, newOltpId));
        }

        warningHelper.saveWarnings(olapQuery.getId());
        for (IChartBO chart : charts) {
            chart.saveAs(olapQuery.getId());
        }
    }

    /**
     * 另存为时 修改计算成员的Id
     */
    private void updateCustomMembers() {
        List<CustomMember> oldCustomMembers = getCustomMembers();
        List<CustomMember> newCustomMembers = new ArrayList<CustomMember>();
        // Each item is cloned with a new id, and any copy currently used by the query is given the
        // same id so references stay consistent.
        for (CustomMember oldCustomMember : oldCustomMembers) {
            CustomMember newCustomMember = (CustomMember) oldCustomMember.clone();
            newCustomMember.setId(UUIDGenerator.generate());
            CustomMember usedCustomMember = getUsedCustomMemberById(oldCustomMember.getId());
            if (usedCustomMember != null) {
                usedCustomMember.setId(newCustomMember.getId());
            }
            newCustomMembers.add(newCustomMember);
        }
        getCustomMembers().clear();
        getCustomMembers().addAll(newCustomMembers);
    }

    /**
     * 修改命名集的Id
     */
    private void updateNamedSets() {
        List<NamedSet> oldNamedSets = getNamedSets();
        List<NamedSet> newNamedSets = new ArrayList<NamedSet>();
        for (NamedSet oldNamedSet : oldNamedSets) {
            NamedSet newNamedSet = (NamedSet) oldNamedSet.clone();
            newNamedSet.setId(UUIDGenerator.generate());
            NamedSet usedNamedSet = getUsedNamedSetById(oldNamedSet.getId());
            if (usedNamedSet != null) {
                usedNamedSet.setId(newNamedSet.getId());
            }
            newNamedSets.add(newNamedSet);
        }
        getNamedSets().clear();
        getNamedSets().addAll(newNamedSets);
    }

    /**
     * Save olap query the model information, queryDefine, memo xml and mdx.
     */
    private void updateOlapQueryFromModel() {
        // The query is executed first so the result and memo reflect the current state before
        // being stored.
        execute(); //先执行查询

        fillQueryDefine();

        // The memo is refreshed from the live quaxes and then serialized as the stored content.
        updateMemoFromQuaxs();
        String xml = memoToXml();

        olapQuery.setContent(xml);
        olapQuery.setCubeId(cube.getId());


        // 更新 queryStatus
        OlapQueryDefine olapQueryDefine = getCurrentQueryState();
        queryStatus.setQueryDefine(olapQueryDefine);
        queryStatus.setMdx(getMdx());
        queryStatus.setParameterMDX(getMdxWithParam());
        //查询结果字段指标保存

        JSONArray gridHeaders = new JSONArray();

        List<OlapQueryAxisDefine> axes = olapQueryDefine.getAxisList();
        // Axis 1 hierarchies become string headers; positions of result axis 0 become double
        // headers.
        if (axes != null && axes.size() > 1) {
            OlapQueryAxisDefine axis1 = axes.get(1);
            for (HierarchyDefine hierDefine : axis1.getHierarchys()) {
                JSONObject header = new JSONObject();
                header.put("name", hierDefine.getName());
                header.put("caption", hierDefine.getCaption());
                header.put("type", "string");
                gridHeaders.put(header);
            }
        }

        if (this.result != null && this.result.getAxes().length > 0) {
            com.tonbeller.jpivot.olap.model.Axis axis = this.result.getJpivotResult().getAxes()[0];
            for (com.tonbeller.jpivot.olap.model.Position item : axis.getPositions()) {
                String uname = "";
                String cap = "";
                // Multi-member positions join captions with "_", e.g. members "2020" and "Beijing"
                // give "2020_Beijing"; uname is also built from captions, not unique names.
                for (com.tonbeller.jpivot.olap.model.Member mem : item.getMembers()) {
                    XMLA_Member xmlaMember = (XMLA_Member) mem;
                    if (!StringUtil.isNullOrEmpty(uname)) {
                        uname += "_";
                        cap += "_";
                    }
                    uname += xmlaMember.getCaption();
                    cap += xmlaMember.getCaption();
                }

                JSONObject header = new JSONObject();
                header.put("name", uname);
                header.put("caption", cap);
                header.put("type", "double");
                gridHeaders.put(header);
            }
        }
        queryStatus.setGridHeaders(gridHeaders);

        String defineXML = XmlUtility.save(queryStatus.toXmlNode());
        // Output parameter references prefixed by the business view id are rewritten to use this
        // query's id plus the OLTP view id; when the two view ids match, only the trailing part as
        // long as this query's id is kept.
        if (viewBO != null && getId() != null) {
            String oltpViewId = queryStatus.getOltpViewId();
            if (oltpViewId.equals(viewBO.getId()))
                oltpViewId = oltpViewId.substring(oltpViewId.length() - getId().length());
            defineXML = StringUtil.replace(defineXML,
                    "OutputParameter." + viewBO.getId() + ".",
                    "OutputParameter." + getId() + oltpViewId + ".");
        }
        olapQuery.setDefine(defineXML);

        // Custom members and named sets are synced to storage, then quaxes are rebuilt from the
        // refreshed memo.
        saveCustomMembers(olapQuery.getId());
        saveNameSets(olapQuery.getId());
        updateQuaxsFromMemo();
    }

    /**
     * Syncs stored custom members with the current list by id: unknown ids are inserted with this
     * report id, matching ones get alias, description, MDX and component define updated, and
     * stored rows left unmatched are deleted.
     */
    private void saveCustomMembers(String olapQueryId) {
        List<CustomMember> dbItems = OlapDAOFactory.getCustomMemberDAO().getByReportId(olapQueryId);
        List<CustomMember> deletedDBItems = new ArrayList<CustomMember>(dbItems);
        List<CustomMember> currentItem = getCustomMembers();
        boolean isExist;
        Iterator<CustomMember> it;
        for (int i = 0; i < currentItem.size(); i++) {
            isExist = false;
            CustomMember item = currentItem.get(i);
            it = deletedDBItems.iterator();
            while (it.hasNext()) {
                CustomMember deleteItem = it.next();
                if (deleteItem.getId().equals(item.getId())) {
                    isExist = true;
                    it.remove();
                    break;
                }
            }
            if (!isExist) {
                item.setReportId(olapQueryId);
                OlapDAOFactory.getCustomMemberDAO().save(item);
            } else {
                CustomMember dbItem = (CustomMember) OlapDAOFactory.getCustomMemberDAO().load(item.getId());
                dbItem.setAlias(item.getAlias());
                dbItem.setDesc(item.getDesc());
                dbItem.setMdxDefine(item.getMdxDefine());
                dbItem.setComponentDefine(item.getComponentDefine());
                OlapDAOFactory.getCustomMemberDAO().update(dbItem);
            }
        }

        for (CustomMember deleteItem : deletedDBItems) {
            OlapDAOFactory.getCustomMemberDAO().delete(deleteItem);
        }
    }

    /**
     * Same id-based sync as for custom members, applied to named sets; there is no component
     * define to copy.
     */
    private void saveNameSets(String olapQueryId) {
        List<NamedSet> dbItems = OlapDAOFactory.getNamedSetDAO().getByReportId(olapQueryId);
        List<NamedSet> deletedDBItems = new ArrayList<NamedSet>(dbItems);
        List<NamedSet> currentItem = getNamedSets();
        boolean isExist;
        Iterator<NamedSet> it;
        for (int i = 0; i < currentItem.size(); i++) {
            isExist = false;
            NamedSet item = currentItem.get(i);
            it = deletedDBItems.iterator();
            while (it.hasNext()) {
                NamedSet deleteItem = it.next();
                if (deleteItem.getId().equals(item.getId())) {
                    isExist = true;
                    it.remove();
                    break;
                }
            }
            if (!isExist) {
                item.setReportId(olapQueryId);
                OlapDAOFactory.getNamedSetDAO().save(item);
            } else {
                NamedSet dbItem = (NamedSet) OlapDAOFactory.getNamedSetDAO().load(item.getId());
                dbItem.setAlias(item.getAlias());
                dbItem.setDesc(item.getDesc());
                dbItem.setMdxDefine(item.getMdxDefine());
                OlapDAOFactory.getNamedSetDAO().update(dbItem);
            }
        }

        for (NamedSet deleteItem : deletedDBItems) {
            OlapDAOFactory.getNamedSetDAO().delete(deleteItem);
        }
    }

    //TODO:实现填充
    private void fillQueryDefine() {
    }

    public static OlapQuery loadOlapQuery(String olapQueryId) {
        return OlapDAOFactory.getOlapQueryDAO().load(olapQueryId);
    }

    private QueryStatus loadQueryStatusFromXml(OlapQuery olapQuery) {
        String queryStatusXmlDefine = olapQuery.getDefine();

        return new QueryStatus(this, olapQuery, XmlUtility.parse(queryStatusXmlDefine));
    }

    /**
     * Loaded items are appended, not replacing, so calling this twice duplicates them.
     */
    private void loadCustomMembers(String olapQueryId) {
        List<CustomMember> dbItems = OlapDAOFactory.getCustomMemberDAO().getByReportId(olapQueryId);
        for (CustomMember item : dbItems) {
            getCustomMembers().add(item);
        }
    }

    private void loadGlobalCustomMember() {
        globalCustomMembers = OlapMetadataService.getInstance().getCubeCustomMembers(cube.getId());
    }

    private void loadGlobalNamedSet() {
        globalNamedSets = OlapMetadataService.getInstance().getCubeNamedSets(cube.getId());
    }

    private void loadNamedSets(String olapQueryId) {
        List<NamedSet> dbItems = OlapDAOFactory.getNamedSetDAO().getByReportId(olapQueryId);
        for (NamedSet item : dbItems) {
            getNamedSets().add(item);
        }
    }

    /**
     * 查询Olap查询定义
     */
    public OlapQuery getOlapQueryById(String reportId) {
        return OlapDAOFactory.getOlapQueryDAO().load(reportId);
    }

    /**
     * 查询CUBE
     */
    private Cube loadCube(OlapQuery olapQuery) {
        String cubeId = olapQuery.getCubeId();
        return OlapDAOFactory.getCubeDAO().load(cubeId);
    }

    public OlapQueryDefine getQueryDefine() {
        return queryDefine;
    }

    public void setQueryDefine(OlapQueryDefine queryDefine) {
        this.queryDefine = queryDefine;
    }

    @Override
    public OlapQueryDefine getCurrentQueryState() {
        return QueryDefineUtil.genQueryDefineFromModel(this, olapModel);
    }

    /**
     * The parsed query axis is added before the quax for the same ordinal, keeping both lists
     * aligned.
     */
    private void createQuax(int axisOrdinal) {
        addAxisToParsedQuery(axisOrdinal);
        addQuaxToQueryAdapter(axisOrdinal);
    }
}
