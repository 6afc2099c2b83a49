/*
 * Collects, for one catalog element, the ids of the other resources it refers to, so that a caller
 * can build a dependency view of the OLAP catalog. `getResource` checks the element's type with
 * `accept` and then branches on it. Reports get the widest scan: charts, cube, SAP variables,
 * parameters, custom members, named sets, axis selections, resource packs, macro guides and
 * warning styles. MDX and free-query expression texts are parsed by the two text helpers. The
 * instance keeps a call counter and a cached resource-pack list between calls until
 * `resetObjectCache` clears them.
 */
package quararix.olap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.chart.IChartService;
import quararix.freequery.client.expression.ExpressionService;
import quararix.freequery.client.expression.NodeData;
import quararix.freequery.client.warningstyle.WarningStyleService;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.UserProperty;
import quararix.freequery.repository.WarningStyle;
import quararix.freequery.util.ParamExprType;
import quararix.macro.IMacroGuide;
import quararix.macro.IMacroService;
import quararix.macro.IResourcePack;
import quararix.metadata.IReference;
import quararix.metadata.assist.CategoryResource;
import quararix.metadata.assist.RefResource;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.expression.ExpressionBuilder;
import quararix.olap.expression.ExpressionUtil;
import quararix.olap.expression.ast.APParamNode;
import quararix.olap.expression.ast.CustomMemberNode;
import quararix.olap.expression.ast.ExpressionNode;
import quararix.olap.expression.ast.FunctionNode;
import quararix.olap.expression.ast.NamedSetNode;
import quararix.olap.expression.ast.Node;
import quararix.olap.expression.ast.ParamNode;
import quararix.olap.expression.ast.UserPropNode;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.MdxTemplate;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.OlapQuery;
import quararix.olap.meta.Variable;
import quararix.olap.meta.WarningBO;
import quararix.olap.query.OlapQueryBO;
import quararix.olap.query.QueryStatus;
import quararix.olap.query.WarningHelper;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.Selection;
import quararix.olap.query.querydefine.SelectionType;
import quararix.olap.util.OlapDataSourceType;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * Holds per-instance state across `getResource` calls, so one instance is meant to be reused over
 * a whole scan and reset with `resetObjectCache` afterwards.
 */
public class OlapQueryReference implements IReference {
    /**
     * Resource packs of type OLAP_REPORT, loaded on the first report scanned and reused for later
     * reports until `resetObjectCache` sets this back to null.
     */
    protected List<? extends IResourcePack> resourcePacks = null;
    /**
     * Number of accepted elements handled so far; every thousandth one triggers a cache clear in
     * the composite module.
     */
    protected int count = 0;

    @Override
    public boolean accept(String type) {
        // Only these type names are handled; types here that have no case in `getResource`, such
        // as DIMENSION or MEASURE, still get a `RefResource`, but with an empty id list.
        List<String> types = Arrays.asList(CatalogElementType.DIMENSIONS.name(), CatalogElementType.DIMENSION.name(),
                CatalogElementType.HIERARCHIES.name(), CatalogElementType.HIERARCHY.name(), CatalogElementType.LEVEL.name(),
                CatalogElementType.MEMBER.name(), CatalogElementType.MEASURE.name(), CatalogElementType.MDXFUNCION.name(),
                CatalogElementType.MEASURES.name(), CatalogElementType.CUBECUSTOMMEMBERS.name(),
                CatalogElementType.CUBENAMEDSETS.name(), CatalogElementType.AP_WARNING_STYLE_SETTTING.name(),
                CatalogElementType.MDXTEMPLATES.name(), CatalogElementType.OLAP_REPORT.name(),
                CatalogElementType.OLAP_DATASOURCE.name(), CatalogElementType.OLAP_PARAM.name(), CatalogElementType.OLAP_WARNING_STYLE.name(),
                CatalogElementType.PARAM.name(), CatalogElementType.CUBE.name(), CatalogElementType.CUSTOMMEMBER.name(),
                CatalogElementType.NAMEDSET.name(), CatalogElementType.MDXTEMPLATE.name());
        return types.contains(type);
    }

    /**
     * Returns null for a null catalog or an unaccepted type, otherwise a `RefResource` built from
     * the referenced ids, the parameter text (set only for PARAM), the full catalog path and the
     * axis selection resources (filled only for OLAP_REPORT); ids are appended in scan order and
     * duplicates are not removed.
     */
    @Override
    public RefResource getResource(ICatalogElement catalog) {
        if (catalog != null) {
            if (accept(catalog.getType())) {
                // Counted before the switch, so an element whose metadata cannot be loaded still
                // advances the cache-clear counter.
                count++;
                IMacroService macroService = OlapMetadataService.getInstance().getMacroService();
                IChartService chartService = OlapQueryService.getInstance().getChartService();
                CatalogElementType elementType = CatalogElementType.valueOf(catalog.getType());
                String id = catalog.getId();
                String path = OlapMetadataService.getInstance().getCatalogTreeModule().getCatalogElementFullPath(id);
                List<String> refIdList = new ArrayList<String>();
                List<CategoryResource> extResList = new ArrayList<CategoryResource>();
                // Stays null for every element type except PARAM, where it carries the
                // concatenated parameter texts.
                String content = null;
                switch (elementType) {
                    case CUBE: {
                        Cube cube = OlapMetadataService.getInstance().getCube(catalog.getId());
                        if (cube != null) {
                            // A cube refers to its data source.
                            refIdList.add(cube.getDataSource().getId());
                        }
                        break;
                    }
                    case OLAP_REPORT: {
                        OlapQuery query = OlapQueryBO.loadOlapQuery(catalog.getId());
                        if (query != null) {
                            // Chart lookups use the catalog id, while the query itself is loaded
                            // through `OlapQueryBO.loadOlapQuery`.
                            refIdList.addAll(chartService.getMapIntervalColorsIdList(id));
                            refIdList.addAll(chartService.getChartThemesIdList(id));
                            refIdList.add(query.getCubeId());
                            Cube queryCube = OlapMetadataService.getInstance().getCube(query.getCubeId());
                            // Only SAP cubes add the ids of the parameters bound to their
                            // variables; variables with a null or empty parameter id are skipped.
                            if (queryCube.getDataSource().getType() == OlapDataSourceType.SAP) {
                                List<Variable> variableList = OlapDAOFactory.getVariableDAO().getVariableByCubeId(query.getCubeId());
                                for (Variable var : variableList) {
                                    if (!StringUtil.isNullOrEmpty(var.getParamId())) {
                                        refIdList.add(var.getParamId());
                                    }
                                }
                            }

                            // A parameter panel has to be attached before `openWithoutInit`, so
                            // that the query object can report its output parameters; the panel is
                            // closed at the end of this branch.
                            OlapQueryBO queryBO = new OlapQueryBO();
                            IParameterPanel parameterPanel = OlapQueryService.getInstance().getParameterPanelService()
                                    .openParameterPanel();
                            queryBO.setParameterPanel(parameterPanel);
                            queryBO.openWithoutInit(catalog.getId());

                            List<IParameter> pList = queryBO.getOutputParamemters();
                            for (IParameter p : pList) {
                                refIdList.add(p.getId());
                            }

                            // Used custom members and named sets add their own ids, while every
                            // custom member and named set defined in the query adds the ids found
                            // inside its MDX definition.
                            List<CustomMember> cList = queryBO.getUsedCustomMembers();
                            for (CustomMember customMember : cList) {
                                refIdList.add(customMember.getId());
                            }
                            for (CustomMember customMember : queryBO.getCustomMembers()) {
                                refIdList.addAll(this.getIdsFromMdxDefine(customMember.getMdxDefine()));
                            }

                            List<NamedSet> nList = queryBO.getUsedNamedSets();
                            for (NamedSet namedSet : nList) {
                                refIdList.add(namedSet.getId());
                            }
                            for (NamedSet namedSet : queryBO.getNamedSets()) {
                                refIdList.addAll(this.getIdsFromMdxDefine(namedSet.getMdxDefine()));
                            }
                            
                            // The query definition XML is parsed again here to get the axis and
                            // dice layout.
                            QueryStatus status = new QueryStatus(queryBO, query, XmlUtility.parse(query.getDefine()));
                            if(status != null){
                                OlapQueryDefine queryDefine = status.getQueryDefine();
                                if(queryDefine != null){
                                    if(queryDefine.getAxisList() != null){
                                        // Selections on every axis, and then on the dice (slicer),
                                        // become category resources whose id is the selection's
                                        // MDX text.
                                        for (int i = 0; i < queryDefine.getAxisList().size(); i++) {
                                            OlapQueryAxisDefine axisDefine = (OlapQueryAxisDefine) queryDefine.getAxisList().get(i);
                                            extResList.addAll(getExtResListFromAxis(axisDefine));
                                        }
                                    }
                                    
                                    if(queryDefine.getDice() != null){
                                        extResList.addAll(getExtResListFromAxis(queryDefine.getDice()));
                                    }
                                }
                            }
                            
                            // Axis resources are both returned separately in `extResList` and
                            // added by id, that is by MDX text, to the reference list.
                            for (CategoryResource resource : extResList) {
                                refIdList.add(resource.getId());
                            }
                            
                            String resType = CatalogElementType.OLAP_REPORT.name();
                            // The pack list is fetched only once per cache lifetime, so packs
                            // added after the first report are not seen until `resetObjectCache`.
                            if (resourcePacks == null) {
                                resourcePacks = macroService.getResourcePacksByType(resType);
                            }
                            if (resourcePacks != null && resourcePacks.size() > 0) {
                                Cube cb = queryBO.getCube();
                                // A pack counts as referenced when it matches this report's id,
                                // its cube's data-source id and its cube id under these three
                                // keys.
                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("REPORTID", id);
                                map.put("DATASOURCEID", cb.getDataSource().getId());
                                map.put("CUBEID", cb.getId());
                                for (IResourcePack pack : resourcePacks) {
                                    if (pack.matches(map)) {
                                        refIdList.add(pack.getId());
                                    }
                                }
                            }
                            // Each macro guide attached to the report stores XML content whose
                            // root attribute `tresourceid` is taken as a referenced id.
                            List<? extends IMacroGuide> guides = macroService.getMacroGuidesByResId(id);
                            if (guides != null) {
                                for (IMacroGuide guide : guides) {
                                    String guideContent = guide.getContent();
                                    try {
                                        Document doc = XmlUtility.parse(guideContent);
                                        Element root = doc.getDocumentElement();
                                        String tresourceid = root.getAttribute("tresourceid");
                                        refIdList.add(tresourceid);
                                    } catch (Exception e) {
                                        LoggerFactory.getLogger(this.getClass()).error(e.getMessage(), e);
                                    }
                                }
                            }
                            // Warning value settings are a JSON array of objects, and an object
                            // with a `styleNo` refers to the warning style with that number.
                            WarningHelper warningHelper = new WarningHelper();
                            warningHelper.loadWarnings(query.getId());
                            List<WarningBO> wbList = warningHelper.getWarnings();
                            List<WarningStyle> wsList = WarningStyleService.getInstance().getAllWarningStyle();
                            for (int i = 0; i < wbList.size(); i++) {
                                WarningBO warningBO = wbList.get(i);
                                String valueSettings = warningBO.getValueSettings();
                                if (valueSettings != null) {
                                    // Settings that are null are skipped; an array such as
                                    // `[{"styleNo":2}]` yields the id of the first style in the
                                    // full style list whose number is 2.
                                    JSONArray jsons = JSONArray.fromString(valueSettings);
                                    for (int j = 0; j < jsons.length(); j++) {
                                        JSONObject json = jsons.getJSONObject(j);
                                        if (json.has("styleNo")) {
                                            int styleNo = json.getInt("styleNo");
                                            for (int k = 0; k < wsList.size(); k++) {
                                                WarningStyle style = wsList.get(k);
                                                // Stops at the first style with this number, so each
                                                // `styleNo` entry adds at most one id.
                                                if (style.getNumber() == styleNo) {
                                                    refIdList.add(style.getId());
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            parameterPanel.close();
                        }
                        break;
                    }
                    case OLAP_PARAM: {
                        OlapParameter param = OlapMetadataService.getInstance().openOlapParameter(catalog.getId());
                        if (param != null) {
                            String cubeId = param.getCube().getId();
                            refIdList.add(cubeId);
                            // When the default value is MDX, its referenced ids are added, and any
                            // other default type adds nothing.
                            if (param.getDefaultType().equals(ParamExprType.MDX)) {
                                refIdList.addAll(this.getIdsFromMdxDefine(param.getDefaultValue()));
                            }
                            if (param.getStandbyType().equals(ParamExprType.MDX)) {
                                // An MDX standby value is stored as a JSON object, and the MDX
                                // text is read from its `value` field.
                                JSONObject jobj = JSONObject.fromString(param.getStandbyValue());
                                refIdList.addAll(this.getIdsFromMdxDefine(jobj.getString("value")));
                            }
                        }
                        break;
                    }
                    case PARAM: {
                        Parameter parameter = (Parameter) FreeQueryDAOFactory.getParameterDAO().load(catalog.getId());
                        if (parameter != null) {
                            refIdList.add(parameter.getDataSource().getId());
                            String txt = null;
                            // Standby, default and root values are joined in that order, skipping
                            // the null ones; the joined text is returned as the resource content
                            // and scanned for ids.
                            content = "";
                            txt = parameter.getStandByValue();
                            if (txt != null) {
                                content = content + txt;
                            }
                            txt = parameter.getDefaultValue();
                            if (txt != null) {
                                content = content + txt;
                            }
                            txt = parameter.getRootValue();
                            if (txt != null) {
                                content = content + txt;
                            }
                            // If every part is null or blank, the content is reset to null, so no
                            // text is scanned and no content is returned.
                            if ("".equals(content.trim())) {
                                content = null;
                            }

                            if (content != null) {
                                refIdList.addAll(getIdsFromText(content));
                            }
                        }
                        break;
                    }
                    case CUSTOMMEMBER: {
                        CustomMember cm = OlapMetadataService.getInstance().getCubeCustomMemberById(catalog.getId());
                        if (cm != null) {
                            refIdList.add(cm.getCubeId());
                            refIdList.addAll(this.getIdsFromMdxDefine(cm.getMdxDefine()));
                        }
                        break;
                    }
                    case NAMEDSET: {
                        NamedSet ns = OlapMetadataService.getInstance().getCubeNamedSetById(catalog.getId());
                        if (ns != null) {
                            refIdList.add(ns.getCubeId());
                            refIdList.addAll(this.getIdsFromMdxDefine(ns.getMdxDefine()));
                        }
                        break;
                    }
                    case MDXTEMPLATE: {
                        MdxTemplate mdxTemplate = OlapMetadataService.getInstance().getMdxTemplateById(id);
                        if (mdxTemplate != null) {
                            refIdList.addAll(this.getIdsFromMdxDefine(mdxTemplate.getContent()));
                        }
                        break;
                    }
                    default:
                        break;
                }
                // On the 1000th, 2000th and later multiples of accepted calls, the composite
                // module cache is cleared to keep it from growing across a long scan.
                if (count % 1000 == 0) {
                    FreeQueryModule.getInstance().getCompositeModule().clearCache();
                }
                return new RefResource(refIdList, content, path, extResList);
            }
        }
        return null;
    }

    /**
     * Parses an MDX expression and gathers ids from its flattened nodes: parameter, AP parameter,
     * custom member and named set ids, function texts, and for user-property nodes the id of the
     * property with that name. A null text gives an empty list.
     */
    protected List<String> getIdsFromMdxDefine(String mdx) {
        List<String> result = new ArrayList<String>();
        if (mdx != null) {
            // Any exception during parsing or lookup is swallowed, so the ids gathered before the
            // failure are returned and the rest are dropped.
            try {
                ExpressionNode node = (ExpressionNode) ExpressionBuilder.parseExpression(mdx);
                // The parsed tree is flattened into a node list first, so nested references are
                // reached without a recursive walk here.
                List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
                for (Node childNode : childNodes) {
                    switch (childNode.getNodeType()) {
                        case APPARAM: {
                            APParamNode appNode = (APParamNode) childNode;
                            result.add(appNode.getParamId());
                            continue;
                        }
                        case PARAM: {
                            ParamNode pNode = (ParamNode) childNode;
                            result.add(pNode.getParamId());
                            continue;
                        }
                        case CUSTOMMEMBER: {
                            CustomMemberNode cmNode = (CustomMemberNode) childNode;
                            String customMemberid = cmNode.getId();
                            result.add(customMemberid);
                            continue;
                        }
                        case NAMEDSET: {
                            NamedSetNode nsNode = (NamedSetNode) childNode;
                            String nsId = nsNode.getId();
                            result.add(nsId);
                            continue;
                        }
                        case FUNCTION: {
                            FunctionNode fNode = (FunctionNode) childNode;
                            result.add(fNode.getText());
                            continue;
                        }
                        // A user property is looked up by name and is added only if it exists.
                        case USER_PROP: {
                            UserPropNode uNode = (UserPropNode) childNode;
                            UserProperty prop = FreeQueryDAOFactory.getUserPropertyDAO().getByName(uNode.getPropName());
                            if (prop != null) {
                                result.add(prop.getId());
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Extracts ids from a free-query expression text through the expression service; when that
     * throws `QuararixException`, the text is scanned with regular expressions instead. A null
     * text gives an empty list.
     */
    private List<String> getIdsFromText(String text) {
        List<String> result = new ArrayList<String>();
        if (text != null) {
            try {
                ExpressionService expressionService = ExpressionService.getInstance();
                ArrayList<NodeData> datas = expressionService.getExprNodeSequence(text);
                if (datas != null) {
                    for (NodeData data : datas) {
                        // Nodes with an id contribute that id, and unnamed-id nodes of type
                        // FUNCTION contribute `func_` plus their trimmed name; all other nodes are
                        // ignored.
                        if (data.getId() != null) {
                            result.add(data.getId());
                        } else {
                            String dataName = data.getName();
                            if (dataName != null && "FUNCTION".equals(data.getType())) {
                                result.add("func_" + dataName.trim());
                            }
                        }
                    }
                }
            } catch (QuararixException ex) {
                // Fallback pattern: a caret, one of T, C, P, S or A, an underscore, then the
                // shortest run of non-space characters up to the next caret; for example `^P_p1^ +
                // ^F_sum (x)` yields `p1` here.
                Matcher matcher = Pattern.compile("\\^[TCPSA]_([\\S^]+?)\\^").matcher(text);
                while (matcher.find()) {
                    result.add(matcher.group(1));
                }
                // A caret, then `F_`, the function name and optional spaces before `(`; in the
                // example above `^F_sum (` yields `func_sum`, matching the prefix used on the
                // service path.
                matcher = Pattern.compile("\\^F_([\\S]+?)\\s*\\(").matcher(text);
                while (matcher.find()) {
                    result.add("func_" + matcher.group(1));
                }
            }
        }
        return result;
    }
    
    /**
     * Turns each selection of each hierarchy on the axis into a `CategoryResource`, except the two
     * selection types named below, and returns them in hierarchy and selection order.
     */
    protected List<CategoryResource> getExtResListFromAxis(OlapQueryAxisDefine axisDefine){
        List<CategoryResource> extResList = new ArrayList<CategoryResource>();
        for(HierarchyDefine hierDefine : axisDefine.getHierarchys()){
            for(Selection selection : hierDefine.getSelections()){
                switch (selection.getSelectionType()) {
                case CUSTOM_XMLA_MEMBER:
                case FUNCALL_NAMEDSET:{
                    //不处理计算成员和命名集，因为前面已经处理了.id
                    break;
                }
                default:
                    // The selection's MDX text is used as both id and name, and its caption is
                    // used as the alias.
                    CategoryResource categoryResource = new CategoryResource();
                    categoryResource.setId(selection.getMdx());
                    categoryResource.setName(selection.getMdx());
                    categoryResource.setAlias(selection.getCaption());
                    // The type is null for any selection type that `getType` does not map.
                    categoryResource.setType(getType(selection.getSelectionType()));
                    extResList.add(categoryResource);
                    break;
                }
            }
        }
        return extResList;
    }
    
    /**
     * Maps a selection type to a catalog type name: XMLA members to MEMBER, function calls to
     * MDXFUNCION and measure members to MEASURE; any other type returns null.
     */
    private String getType(SelectionType type){
        switch (type) {
        case XMLA_Member:
            return "MEMBER";
        case FunCall:
            return "MDXFUNCION";
        case MEASURE_MEMBER:
            return "MEASURE";
        default:
            break;
        }
        return null;
    }
    
    /**
     * Clears the call counter and the cached resource packs, so the next report scan fetches the
     * packs again.
     */
    public void resetObjectCache(){
        this.count = 0;
        this.resourcePacks = null;
    }
}
