/*
 * Converts a jpivot XMLA query model into an OlapQueryDefine, and writes that definition to a DOM
 * element and reads it back. genQueryDefineFromModel walks each axis's position tree, building one
 * HierarchyDefine per tree depth. It also reads the current slicer expressions from the model's
 * "expressionsOnDice" extension into a dice, grouped by hierarchy unique name. Members and
 * function calls become Selection objects, and captions are replaced by aliases from
 * OlapMetadataService where the cube's metadata defines them. defineToNode writes Dice, axes,
 * Axis, Hierarchy and Selection elements with attributes, and nodeToDefine reads the same layout
 * back.
 */
package quararix.olap.query;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.util.TreeNode;
import com.tonbeller.jpivot.xmla.XMLA_Dimension;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QueryAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.freequery.util.SysParams;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.DimensionHierarchy;
import quararix.olap.meta.LevelSetting;
import quararix.olap.meta.NamedSet;
import quararix.olap.query.navi.PlaceExpressionsOnDice;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.LevelDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.Selection;
import quararix.olap.query.querydefine.SelectionType;
import quararix.util.StringUtil;

/**
 * QueryDefine的参数辅助使用类
 */
public class QueryDefineUtil {
    /**
     * The writer and reader methods below share these element names, so they must stay identical
     * for written XML to be read back.
     */
    public static final String ELEMENT_DICE = "Dice";
    public static final String ELEMENT_AXIS = "Axis";
    public static final String ELEMENT_AXES = "axes";

    public static final String ELEMENT_HIERARCHY = "Hierarchy";
    public static final String ELEMENT_SELECTION = "Selection";

    /**
     * Attribute names on Hierarchy and Selection elements; selectiontype holds the text of a
     * SelectionType, which is read back with valueOf.
     */
    private static final String ATTRIBUTE_MDX = "mdx";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String ATTRIBUTE_CAPTION = "caption";
    private static final String ATTRIBUTE_SELECTIONTYPE = "selectiontype";
    private static final String ATTRIBUTE_DIMENSION_NAME = "dimensionname";
    private static final String ATTRIBUTE_DIMENSION_CAPTION = "dimensioncaption";

    /**
     * 根据model qurey中的参数构建queryDefine
     */
    public static OlapQueryDefine genQueryDefineFromModel(OlapQueryBO olapQueryBO, XMLA_Model olapModel) {

        // The query adapter is cast to XMLA_QueryAdapter, so the model must be XMLA-based; each
        // Quax describes one axis.
        Quax[] quax = ((XMLA_QueryAdapter) olapModel.getQueryAdapter())
                .getQuaxes();
        OlapQueryDefine queryDefine = new OlapQueryDefine();

        // With no axes the axis list is set to null rather than an empty list; defineToNode then
        // writes no axes element.
        if (quax == null || quax.length == 0){
            queryDefine.setAxisList(null);
        }else {
            List<OlapQueryAxisDefine> axisList = new ArrayList<OlapQueryAxisDefine>();
            for (int i = 0; i < quax.length; i++) {

                OlapQueryAxisDefine axisDefine = new OlapQueryAxisDefine();
                // Axis defines are added in Quax order, so list position matches the axis index.
                OlapQueryAxisDefineFromQuax(olapQueryBO, axisDefine, quax[i]);
                axisList.add(axisDefine);
            }

            queryDefine.setAxisList(axisList);
        }

        // getDiceFromModel returns null when the parsed query has no slicer, and in that case the
        // dice is left unset.
        OlapQueryAxisDefine dice = getDiceFromModel(olapQueryBO, olapModel);
        if (dice != null) {
            queryDefine.setDice(dice);
        }
        return queryDefine;
    }

    private static void logQueryDefine(OlapQueryDefine queryDefine) {

        System.out.print(queryDefine.toString());
    }

    /**
     * Returns null when the parsed query has no slicer; otherwise takes the expressions from the
     * expressionsOnDice extension, not from the slicer itself. Expressions are grouped by
     * hierarchy unique name into HierarchyDefines. For example, [Time].[2020] and [Time].[2021]
     * yield one Time define with two selections. A FunCall whose hierarchy cannot be resolved
     * throws OLAP_QUERY_UNSUPPORT_EXP_TYPE, and expressions that are neither members nor FunCalls
     * are skipped.
     */
    private static OlapQueryAxisDefine getDiceFromModel(OlapQueryBO olapQueryBO, XMLA_Model olapModel) {

        XMLA_QueryAdapter adapter = (XMLA_QueryAdapter) olapModel.getQueryAdapter();
        ParsedQuery pq = adapter.getParsedQuery();
        Exp exp = pq.getSlicer();
        if (exp == null) {
            return null;
        }

        // The extension is used without a null check, so any model whose query has a slicer must
        // provide it.
        PlaceExpressionsOnDice placeExpressionsOnDice = (PlaceExpressionsOnDice) olapModel
                .getExtension("expressionsOnDice");
        OlapQueryAxisDefine dice = new OlapQueryAxisDefine();
        List<HierarchyDefine> hierarchys = new ArrayList<HierarchyDefine>();
        List<Exp> earray = placeExpressionsOnDice.getCurrentExpList();
        for (int i = 0; i < earray.size(); i++) {
            Exp exp2 = (Exp) earray.get(i);
            if (exp2 instanceof XMLA_Member) {
                XMLA_Member m = (XMLA_Member) exp2;
                XMLA_Hierarchy xHier = (XMLA_Hierarchy) m.getHierarchy();
                int index = 0;
                // A result of -1 means this hierarchy has not been seen yet, so a new define is
                // created; otherwise the member is appended to the existing define without a
                // duplicate check.
                if ((index = getHierarchyIndex(hierarchys, xHier)) >= 0) {
                    HierarchyDefine hierDefine = hierarchys.get(index);
                    List<Selection> sList = hierDefine.getSelections();
                    sList.add(selectionFromMember(olapQueryBO, m));
                } else {
                    HierarchyDefine hierDefine = new HierarchyDefine();
                    List<Selection> sList = new ArrayList<Selection>();
                    sList.add(selectionFromMember(olapQueryBO, m));
                    hierDefine.setSelections(sList);

                    hierDefine.setCaption(xHier.getCaption());
                    hierDefine.setName(xHier.getUniqueName());

                    XMLA_Dimension dim = (XMLA_Dimension) xHier.getDimension();
                    hierDefine.setDimensionCaption(dim.getCaption());
                    hierDefine.setDimensionName(dim.getName());

                    // When the cube's metadata defines this hierarchy, its alias and its
                    // dimension's alias replace the captions taken from jpivot just above.
                    String cubeId = olapQueryBO.getCube().getId();
                    DimensionHierarchy dimHierarchy = OlapMetadataService
                            .getInstance().getHierarchyByCubeIdAndName(cubeId,
                                    xHier.getUniqueName());
                    if (dimHierarchy != null) {
                        hierDefine.setCaption(dimHierarchy.getAlias());

                        hierDefine.setDimensionCaption(dimHierarchy
                                .getDimension().getAlias());
                    }
                    hierarchys.add(hierDefine);
                }
            } else if (exp2 instanceof FunCall) {
                FunCall call = (FunCall) exp2;
                // Resolution can fail, for example for a call without arguments and without a
                // hierarchy of its own.
                XMLA_Hierarchy xHier = getFunCallHierarchy(call);
                if (xHier == null) {
                    throw new QuararixException(
                            OlapErrorCode.OLAP_QUERY_UNSUPPORT_EXP_TYPE);
                }
                // All selections produced by the call go to the one hierarchy resolved from the
                // call; addAll below appends them without the de-duplication that concat does.
                List<Selection> selections = funCallToSelections(olapQueryBO,
                        call);
                int index = 0;
                if ((index = getHierarchyIndex(hierarchys, xHier)) >= 0) {
                    HierarchyDefine hierDefine = hierarchys.get(index);
                    List<Selection> sList = hierDefine.getSelections();
                    sList.addAll(selections);
                } else {
                    HierarchyDefine hierDefine = new HierarchyDefine();
                    List<Selection> sList = new ArrayList<Selection>();
                    sList.addAll(selections);
                    hierDefine.setSelections(sList);

                    hierDefine.setCaption(xHier.getCaption());
                    hierDefine.setName(xHier.getUniqueName());

                    XMLA_Dimension dim = (XMLA_Dimension) xHier.getDimension();
                    hierDefine.setDimensionCaption(dim.getCaption());
                    hierDefine.setDimensionName(dim.getName());

                    String cubeId = olapQueryBO.getCube().getId();
                    DimensionHierarchy dimHierarchy = OlapMetadataService
                            .getInstance().getHierarchyByCubeIdAndName(cubeId,
                                    xHier.getUniqueName());
                    if (dimHierarchy != null) {
                        hierDefine.setCaption(dimHierarchy.getAlias());

                        hierDefine.setDimensionCaption(dimHierarchy
                                .getDimension().getAlias());
                    }
                    hierarchys.add(hierDefine);
                }

            }
        }

        dice.setHierarchys(hierarchys);
        return dice;
    }

    /**
     * Uses the call's own hierarchy when it has one; otherwise it looks only at the first
     * argument. A member or level gives its hierarchy, a dimension gives its first hierarchy, a
     * hierarchy is used as is, and a nested FunCall is resolved recursively. Any other first
     * argument, or no arguments at all, returns null. For example, a call whose first argument is
     * the member [Time].[2020] resolves to that member's Time hierarchy.
     */
    public static XMLA_Hierarchy getFunCallHierarchy(FunCall call) {

        XMLA_Hierarchy hierarchy = (XMLA_Hierarchy) call.getHierarchy();

        if (hierarchy == null) {
            if (call.getArgs().length == 0) {
                return hierarchy;
            }
            Exp exp = call.getArgs()[0];
            if (exp instanceof XMLA_Member) {
                hierarchy = (XMLA_Hierarchy) ((XMLA_Member) exp).getHierarchy();
            } else if (exp instanceof XMLA_Level) {
                hierarchy = (XMLA_Hierarchy) ((XMLA_Level) exp).getHierarchy();
            } else if (exp instanceof XMLA_Dimension) {
                hierarchy = (XMLA_Hierarchy) ((XMLA_Dimension) exp)
                        .getHierarchies()[0];
            } else if (exp instanceof XMLA_Hierarchy) {
                hierarchy = (XMLA_Hierarchy) exp;
            } else if (exp instanceof FunCall) {
                hierarchy = getFunCallHierarchy((FunCall) exp);
            }
        }
        return hierarchy;
    }

    /**
     * Recursively walks the axis position tree: the children of a node at depth layer are
     * expressions of quax.getHiers()[layer], and their selections go into hierarchys[layer]. For
     * example, a root with children 2020 and 2021, each having children Bikes and Cars, gives
     * hierarchys[0] = {2020, 2021} and hierarchys[1] = {Bikes, Cars}, with duplicates dropped. A
     * node without children returns before anything is created, so a depth with no nodes gets no
     * define.
     */
    private static void genHiersMembers(OlapQueryBO olapQueryBO,
                                        List<HierarchyDefine> hierarchys, int layer, TreeNode node,
                                        Quax quax) {

        List childrenNode = node.getChildren();
        if (childrenNode.size() == 0)
            return;

        HierarchyDefine hd = null;
        // Pads the list so that get(layer) is valid; a parent has already padded up to layer-1, so
        // at most one define is added here.
        while (hierarchys.size() <= layer) {
            hd = new HierarchyDefine();
            hierarchys.add(hd);
        }
        hd = hierarchys.get(layer);
        // Hierarchies are indexed by tree depth, so the tree must be no deeper than the axis has
        // hierarchies.
        com.tonbeller.jpivot.olap.model.Hierarchy[] hiers = quax.getHiers();

        // 将xmla_hierarchy的一些信息放到hierdifine里面
        XMLA_Hierarchy xHier = (XMLA_Hierarchy) hiers[layer];

        LevelDefine ld = null;
        // Level defines are rebuilt from every level of the hierarchy on each visit and replace
        // the previous list, in the hierarchy's level order.
        com.tonbeller.jpivot.olap.model.Level[] level = xHier.getLevels();
        List<LevelDefine> lld = new ArrayList<LevelDefine>();
        for (com.tonbeller.jpivot.olap.model.Level le : level) {
            ld = new LevelDefine();
            ld.setName(((XMLA_Level) le).getUniqueName());
            ld.setCaption(le.getLabel());
            lld.add(ld);
        }
        hd.setLevelDefine(lld);
        hd.setCaption(xHier.getCaption());
        hd.setName(xHier.getUniqueName());

        XMLA_Dimension dim = (XMLA_Dimension) xHier.getDimension();
        hd.setDimensionCaption(dim.getCaption());
        hd.setDimensionName(dim.getName());

        // 如果自定义了层级,则取自定义层级的别名
        String cubeId = olapQueryBO.getCube().getId();
        // An alias from the cube's metadata overrides the jpivot captions set just above.
        DimensionHierarchy dimHierarchy = OlapMetadataService.getInstance()
                .getHierarchyByCubeIdAndName(cubeId, xHier.getUniqueName());
        if (dimHierarchy != null) {
            hd.setCaption(dimHierarchy.getAlias());

            hd.setDimensionCaption(dimHierarchy.getDimension().getAlias());
        }

        // Existing selections are reused so that sibling subtrees sharing a depth add to the same
        // list rather than replacing it.
        List<Selection> slist = hd.getSelections();
        if (slist == null) {
            slist = new ArrayList<Selection>();
        }

        Iterator<TreeNode> iter = childrenNode.iterator();
        while (iter.hasNext()) {
            TreeNode childNode = iter.next();
            // Recursion runs before the child's own expression is handled, so the child's subtree
            // fills the deeper layers first.
            genHiersMembers(olapQueryBO, hierarchys, layer + 1, childNode, quax);
            Exp exp = (Exp) childNode.getReference();
            if (exp instanceof XMLA_Member) {
                Selection s = selectionFromMember(olapQueryBO,
                        (XMLA_Member) exp);
                // A member reached under several parents, such as Bikes under both 2020 and 2021,
                // is recorded once, using Selection.equals.
                if (!containSelection(slist, s)) {
                    slist.add(s);
                }
            } else if (exp instanceof FunCall) {
                List<Selection> list = funCallToSelections(olapQueryBO,
                        (FunCall) exp);
                // Function selections are merged and skip any that equal an existing entry.
                concat(slist, list);
            } else {
                throw new QuararixException(
                        OlapErrorCode.OLAP_QUERY_UNSUPPORT_EXP_TYPE); // 不能翻译到维度过滤中的Expressions类型
            }
        }
        hd.setSelections(slist);
    }

    /**
     * 按FunCall的语法类型把函数翻译为维度过滤中的Selection列表
     */
    private static List<Selection> funCallToSelections(OlapQueryBO olapQueryBO,
                                                       FunCall f) {
        // The result depends on the call's syntactic type; types other than the four handled here
        // give an empty list.
        List<Selection> sList = new ArrayList<Selection>();
        if (f.getSyntacticType() == 8) {
            Selection s = new Selection();
            String caption = f.getCaption();
            // A used named set whose name matches the call's MDX supplies its alias as the
            // caption; otherwise the call's own caption is kept.
            NamedSet namedSet = olapQueryBO.getUsedNamedSetByName(f.toMdx());
            if (namedSet != null) {
                caption = namedSet.getAlias();
            }
            s.setCaption(caption);
            s.setMdx(f.toMdx());
            s.setSelectionType(SelectionType.FUNCALL_NAMEDSET);
            sList.add(s);
        }
        // 翻译Member的FunCall函数方法，用于支持CurrentMember
        else if (f.getSyntacticType() == 1) {
            Selection s = new Selection();
            // The caption may be prefixed with a level alias; see getFunCallCaption.
            s.setCaption(getFunCallCaption(olapQueryBO, f));
            s.setMdx(f.toMdx());
            s.setSelectionType(SelectionType.FunCall);
            sList.add(s);
        } else if (f.getSyntacticType() == 0) {
            // A Union is split into selections for its arguments instead of becoming a single
            // function selection.
            if (f.isCallTo("Union")) {
                return unionFunCallToSelections(olapQueryBO, f);
            } else {
                Selection s = new Selection();
                s.setCaption(f.getCaption());
                s.setMdx(f.toMdx());
                s.setSelectionType(SelectionType.FunCall);
                sList.add(s);
            }
        } else if (f.getSyntacticType() == 5) {
            // For this type, only a "{}" call produces selections; any other call yields an empty
            // list.
            return braceFunCallToSelections(olapQueryBO, f);
        }
        return sList;
    }

    /**
     * When the first argument is a level that has a LevelSetting in this cube, the caption is the
     * alias, a dot and the function caption; for example, the alias "Year" with "CurrentMember"
     * gives "Year.CurrentMember". In every other case the caption is f.getCaption().
     */
    private static String getFunCallCaption(OlapQueryBO olapQueryBO, FunCall f) {
        if (f.getArgs().length > 0 && f.getArgs()[0] instanceof XMLA_Level) {
            XMLA_Level level = (XMLA_Level) f.getArgs()[0];
            String cubeId = olapQueryBO.getCube().getId();
            LevelSetting levelSetting = OlapMetadataService.getInstance()
                    .getLevelSettingByCubeIdAndName(cubeId,
                            level.getUniqueName());
            if (levelSetting != null) {
                return levelSetting.getAlias() + "." + f.getFunctionCaption();
            }
        }
        return f.getCaption();
    }

    // union的mdx has no syntactic
    static List<Selection> unionFunCallToSelections(OlapQueryBO olapQueryBO,
                                                    FunCall f) {
        // A member argument is appended directly, even if it repeats one already present. A
        // FunCall argument is translated recursively and merged with concat, so only new entries
        // are added. Any other argument type contributes nothing.
        List<Selection> selections = new ArrayList<Selection>();
        Exp[] args = f.getArgs();
        for (Exp exp : args) {
            if (exp instanceof XMLA_Member) {
                XMLA_Member m = (XMLA_Member) exp;
                selections.add(selectionFromMember(olapQueryBO, m));
            } else {
                if (exp instanceof FunCall) {
                    List<Selection> list = funCallToSelections(olapQueryBO,
                            (FunCall) exp);
                    concat(selections, list);
                }
            }
        }
        return selections;
    }

    /**
     * Linear search comparing each define's name with the hierarchy unique name; it returns the
     * first matching index or -1. Each define in the list must have a non-null name.
     */
    private static int getHierarchyIndex(List<HierarchyDefine> list,
                                         XMLA_Hierarchy hier) {
        for (int i = 0; i < list.size(); i++) {
            HierarchyDefine hierDefine = list.get(i);
            if (hierDefine.getName().equals(hier.getUniqueName()))
                return i;
        }
        return -1;
    }

    /**
     * Scans the whole list and reports true if any entry equals s according to Selection.equals.
     */
    private static boolean containSelection(List<Selection> list, Selection s) {
        boolean exist = false;
        for (Selection selection : list) {
            if (selection.equals(s)) {
                exist = true;
            }
        }
        return exist;
    }

    /**
     * Appends each entry of list2 that does not equal an entry already in list. Because list grows
     * as it goes, repeats inside list2 are also dropped; for example, list [A] with list2 [A, B,
     * B] ends as [A, B].
     */
    private static void concat(List<Selection> list, List<Selection> list2) {
        for (Selection selection2 : list2) {
            boolean exist = false;
            for (Selection selection : list) {
                if (selection2.equals(selection)) {
                    exist = true;
                }
            }
            if (!exist) {
                list.add(selection2);
            }
        }
    }

    /*
     * 处理 { FUNCALL1, FUNCALL2, MEMBER3 } 形式的花括号集合：
     * 成员翻译为成员条件，函数按其语法类型翻译
     */
    private static List<Selection> braceFunCallToSelections(
            OlapQueryBO olapQueryBO, FunCall f) {
        // Arguments that are neither members nor FunCalls are ignored; members are added without a
        // duplicate check, while function results go through concat.
        List<Selection> sList = new ArrayList<Selection>();
        if (f.isCallTo("{}")) {
            // Strips redundant outer braces so that {{A, B}} is read as {A, B}.
            f = getRidOfMoreBrace(f);
            Exp[] exp = f.getArgs();
            for (Exp exp2 : exp) {
                if (exp2 instanceof XMLA_Member) {
                    XMLA_Member m = (XMLA_Member) exp2;
                    sList.add(selectionFromMember(olapQueryBO, m));
                } else if (exp2 instanceof FunCall) {
                    List<Selection> list = funCallToSelections(olapQueryBO,
                            (FunCall) exp2);
                    concat(sList, list);
                }
            }
        }
        return sList;
    }

    // 去掉只包含一个花括号集合的多余嵌套，如 {{...}}
    private static FunCall getRidOfMoreBrace(FunCall f) {
        // Only a brace holding exactly one argument that is itself a brace is unwrapped. For
        // example, {{{A}}} unwraps to {{A}} and then to {A}, and stops there because A is not a
        // brace.
        if (f.isCallTo("{}") && f.getArgs().length == 1) {
            Exp exp = f.getArgs()[0];
            if (exp instanceof FunCall && ((FunCall) exp).isCallTo("{}")) {
                return getRidOfMoreBrace((FunCall) exp);
            } else
                return f;
        } else
            return f;
    }

    /**
     * Fills the given axis define from the Quax. Without a position tree the hierarchies are set
     * to null, which makes axisDefineToNode write no Axis element for it. Otherwise the tree walk
     * starts at the root with depth 0.
     */
    private static void OlapQueryAxisDefineFromQuax(
            OlapQueryBO olapQueryBO,
            OlapQueryAxisDefine axisDefine,
            Quax quax) {

        List<HierarchyDefine> hierarchys = new ArrayList<HierarchyDefine>();
        TreeNode treeNode = quax.getPosTreeRoot();
        if (treeNode == null) {
            axisDefine.setHierarchys(null);
        } else {
            genHiersMembers(olapQueryBO, hierarchys, 0, treeNode, quax);
            axisDefine.setHierarchys(hierarchys);
        }
    }

    /**
     * A member counts as custom when any used custom member's unique name equals the member's MDX.
     * A null caption falls back to a value cached as a request attribute in the state module. If
     * none is cached, it uses the system config value, then the localized "Blank", and caches the
     * result so later null members in the same request skip these lookups. The type is
     * CUSTOM_XMLA_MEMBER first, then MEASURE_MEMBER for the measures dimension, otherwise
     * XMLA_Member.
     */
    private static Selection selectionFromMember(OlapQueryBO olapQueryBO,
                                                 XMLA_Member m) {

        boolean isCustomMember = false;
        List<CustomMember> customMembers = olapQueryBO.getUsedCustomMembers();
        // The loop does not stop at the first match; any match sets the flag.
        for (CustomMember customMember : customMembers) {
            if (customMember.getUniqueName().equals(m.toMdx())) {
                isCustomMember = true;
            }
        }

        Selection selection = new Selection();
        if (m.getCaption() != null) {
            selection.setCaption(m.getCaption());
        } else {
            String configValue = (String) OlapMetadataService.getInstance()
                    .getStateModule().getRequestAttribute("SystemConfig_OLAP_NULL_MEMBER");
            if(configValue == null) {
                configValue = OlapMetadataService.getInstance().getSystemConfigService().getValue(SysParams.OLAP_NULL_MEMBER_CAPTION_DISPLAY.name());
                if(configValue == null) {
                    configValue = StringUtil.getLanguageValue("Blank");
                }
                OlapMetadataService.getInstance().getStateModule().setRequestAttribute("SystemConfig_OLAP_NULL_MEMBER", configValue);
            }
            selection.setCaption(configValue);
        }
        selection.setMdx(m.toMdx());
        if (isCustomMember) {
            selection.setSelectionType(SelectionType.CUSTOM_XMLA_MEMBER);
        } else {
            if (m.getHierarchy().getDimension().isMeasure()) {
                selection.setSelectionType(SelectionType.MEASURE_MEMBER);
            } else {
                selection.setSelectionType(SelectionType.XMLA_Member);
            }
        }
        return selection;
    }

    /**
     * Writes the dice first, as a Dice element containing one Axis element, then an axes element
     * holding one Axis element per axis. An axis with null hierarchies writes no Axis element, so
     * reading back returns only the axes that had hierarchies. A null or empty axis list writes no
     * axes element at all.
     */
    public static void defineToNode(Element queryDefineNode,
                                    OlapQueryDefine queryDefine) {

        Document doc = queryDefineNode.getOwnerDocument();
        if (queryDefine.getDice() != null) {
            Element diceNode = doc.createElement(ELEMENT_DICE);
            queryDefineNode.appendChild(diceNode);
            axisDefineToNode(diceNode, queryDefine.getDice());
        }
        if (queryDefine.getAxisList() != null
                && queryDefine.getAxisList().size() > 0) {
            Element axesNode = doc.createElement(ELEMENT_AXES);
            queryDefineNode.appendChild(axesNode);
            for (OlapQueryAxisDefine axisDefine : queryDefine.getAxisList()) {
                axisDefineToNode(axesNode, axisDefine);
            }
        }
    }

    public static void axisDefineToNode(Element parentNode,
                                        OlapQueryAxisDefine axisDefine) {
        // A null hierarchy list, as set for an axis without a position tree, produces no Axis
        // element.
        if (axisDefine.getHierarchys() == null)
            return;
        Document doc = parentNode.getOwnerDocument();
        Element axisNode = doc.createElement(ELEMENT_AXIS);
        parentNode.appendChild(axisNode);
        for (HierarchyDefine hierDefine : axisDefine.getHierarchys()) {
            hierarchyDefineToNode(axisNode, hierDefine);
        }
    }

    public static void hierarchyDefineToNode(Element axisNode,
                                             HierarchyDefine hierDefine) {
        // Writes the hierarchy's name and caption, its dimension's name and caption, and one
        // Selection child per selection. The selection list must not be null.
        Document doc = axisNode.getOwnerDocument();
        Element hierNode = doc.createElement(ELEMENT_HIERARCHY);
        axisNode.appendChild(hierNode);
        hierNode.setAttribute(ATTRIBUTE_NAME, hierDefine.getName());
        hierNode.setAttribute(ATTRIBUTE_CAPTION, hierDefine.getCaption());
        hierNode.setAttribute(ATTRIBUTE_DIMENSION_NAME,
                hierDefine.getDimensionName());
        hierNode.setAttribute(ATTRIBUTE_DIMENSION_CAPTION,
                hierDefine.getDimensionCaption());
        for (Selection selection : hierDefine.getSelections()) {
            selectionToNode(hierNode, selection);
        }
    }

    /**
     * The selection type is written with toString and read back with SelectionType.valueOf, so its
     * text must be the constant name for the round trip to work.
     */
    public static void selectionToNode(Element hierNode, Selection selection) {
        Document doc = hierNode.getOwnerDocument();
        Element selectionNode = doc.createElement(ELEMENT_SELECTION);
        hierNode.appendChild(selectionNode);
        selectionNode.setAttribute(ATTRIBUTE_MDX, selection.getMdx());
        selectionNode.setAttribute(ATTRIBUTE_CAPTION, selection.getCaption());
        selectionNode.setAttribute(ATTRIBUTE_SELECTIONTYPE, selection
                .getSelectionType().toString());
    }

    @SuppressWarnings("unused")
    private static void setAttr(Element node, String name, String value) {
        if (!StringUtil.isNullOrEmpty(value)) {
            node.setAttribute(name, value);
        }
    }

    /**
     * getElementsByTagName searches all descendants. Only the first axes element is read, and
     * every Axis element under it becomes one axis. For the dice, only the first Axis under the
     * first Dice element is used. When an element is absent, the matching setter is never called.
     */
    public static OlapQueryDefine nodeToDefine(Element queryDefineNode) {
        OlapQueryDefine queryDefine = new OlapQueryDefine();
        NodeList axesNodes = queryDefineNode.getElementsByTagName(ELEMENT_AXES);
        if (axesNodes != null && axesNodes.getLength() > 0) {
            Element axesNode = (Element) axesNodes.item(0);
            NodeList axisNodeList = axesNode
                    .getElementsByTagName(ELEMENT_AXIS);
            List<OlapQueryAxisDefine> axisList = new ArrayList<OlapQueryAxisDefine>();
            for (int i = 0; i < axisNodeList.getLength(); i++) {
                axisList.add(nodeToAxisDefine((Element) axisNodeList.item(i)));
            }
            queryDefine.setAxisList(axisList);
        }
        NodeList diceNodes = queryDefineNode
                .getElementsByTagName(ELEMENT_DICE);
        if (diceNodes != null && diceNodes.getLength() > 0) {

            Element diceNode = (Element) diceNodes.item(0);
            NodeList axisNodeList = diceNode
                    .getElementsByTagName(ELEMENT_AXIS);
            if (axisNodeList != null && axisNodeList.getLength() > 0) {
                queryDefine.setDice(nodeToAxisDefine((Element) axisNodeList
                        .item(0)));
            }
        }
        return queryDefine;
    }

    /**
     * Hierarchy elements are collected from all descendants of the Axis element; the resulting
     * list is never null and is empty when none are found.
     */
    public static OlapQueryAxisDefine nodeToAxisDefine(Element axisNode) {
        OlapQueryAxisDefine axisDefine = new OlapQueryAxisDefine();
        NodeList hierNodeList = axisNode
                .getElementsByTagName(ELEMENT_HIERARCHY);
        List<HierarchyDefine> hiers = new ArrayList<HierarchyDefine>();
        for (int i = 0; i < hierNodeList.getLength(); i++) {
            hiers.add(nodeToHierarchyDefine((Element) hierNodeList.item(i)));
        }
        axisDefine.setHierarchys(hiers);
        return axisDefine;
    }

    /**
     * Reverses hierarchyDefineToNode, reading the four attributes and every Selection element
     * found under this Hierarchy element.
     */
    public static HierarchyDefine nodeToHierarchyDefine(Element hierNode) {
        HierarchyDefine hierDefine = new HierarchyDefine();
        hierDefine.setName(hierNode.getAttribute(ATTRIBUTE_NAME));
        hierDefine.setCaption(hierNode.getAttribute(ATTRIBUTE_CAPTION));
        hierDefine.setDimensionName(hierNode
                .getAttribute(ATTRIBUTE_DIMENSION_NAME));
        hierDefine.setDimensionCaption(hierNode
                .getAttribute(ATTRIBUTE_DIMENSION_CAPTION));
        NodeList selectionNodeList = hierNode
                .getElementsByTagName(ELEMENT_SELECTION);
        List<Selection> selections = new ArrayList<Selection>();
        for (int i = 0; i < selectionNodeList.getLength(); i++) {
            selections.add(nodeToSelection((Element) selectionNodeList.item(i)));
        }
        hierDefine.setSelections(selections);
        return hierDefine;
    }

    /**
     * SelectionType.valueOf throws IllegalArgumentException when the selectiontype attribute does
     * not name a constant.
     */
    public static Selection nodeToSelection(Element selectionNode) {
        Selection selection = new Selection();
        selection.setMdx(selectionNode.getAttribute(ATTRIBUTE_MDX));
        selection.setCaption(selectionNode.getAttribute(ATTRIBUTE_CAPTION));
        selection.setSelectionType(SelectionType.valueOf(selectionNode
                .getAttribute(ATTRIBUTE_SELECTIONTYPE)));
        return selection;
    }
}
