/*
 * Holds the display and query state of one OLAP report and converts it to and from an XML document
 * whose root element is OlapReportStatus. The three-argument constructor parses a saved document
 * into fields, and toXmlNode writes the same fields into a fresh document under the same tag and
 * attribute names, so a saved document can be read back. The source document is kept, so
 * readOltpViewIdFromDocument and resetParamsValue can later re-read its parameters section and
 * restore live parameter values through the OlapQueryBO. Output parameters are reference-counted
 * by id: addOutputParameter and removeOutputParameter adjust the count, and
 * forceRemoveOutputParameter drops the entry, also removing MDX for any parameter first marked
 * through setUpdatedOlapParam.
 */
package quararix.olap.query;

import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

import quararix.freequery.expression.MemberSetValue;
import quararix.freequery.expression.MemberValue;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.repository.Parameter;
import quararix.freequery.util.ParamExprType;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.DimensionHierarchy;
import quararix.olap.meta.Filter;
import quararix.olap.meta.GridFilter;
import quararix.olap.meta.HiddenSetting;
import quararix.olap.meta.MemberPropertySetting;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapQuery;
import quararix.olap.meta.OlapQueryChart;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.meta.TableDefine;
import quararix.olap.query.extend.AbstractFunction;
import quararix.olap.query.extend.FunctionFactory;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.SubtotalInfo;
import quararix.param.IParameter;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * Several fields are declared further down with their own initializers; Java runs every field
 * initializer before the constructor body, wherever it sits in the class, so values set in the
 * constructor always win over those defaults.
 */
public class QueryStatus {
    /**
     * These names are shared by the constructor (reading) and toXmlNode (writing); changing one
     * side alone makes saved documents lose that setting when they are read back.
     */
    public static final String ATTR_AUTO_REFRESH = "auto-refresh";
    public static final String ELEMENT_OLAPREPORTSTATUS = "OlapReportStatus";
    public static final String ELEMENT_USEDCUSTOMMEMBERS = "UsedCustomMembers";
    public static final String ELEMENT_USEDNAMEDSETS = "UsedNamedSets";
    public static final String ELEMENT_SubtotalInfos = "SubTotalInfos";
    public static final String ELEMENT_SubtotalInfo = "SubTotalInfo";
    public static final String ELEMENT_PAGEROWS = "pagerows";
    public static final String ELEMENT_PAGING = "paging";
    public static final String ELEMENT_PAGECOLUMNS = "pagecolumns";
    public static final String ELEMENT_COLUMN_PAGING = "columnPaging";
    public static final String ELEMENT_PARAMETERS = "parameters";
    public static final String ELEMENT_PARAMETER = "parameter";
    public static final String ELEMENT_PARAMETERS_LAYOUT = "parametersLayout";
    public static final String ELEMENT_FILTERS = "Filters";
    public static final String ELEMENT_SHOWPARENT = "ShowParent";
    public static final String ELEMENT_HEAD = "Head";
    public static final String ELEMENT_TAIL = "Tail";
    public static final String ELEMENT_COMPRESSROW = "CompressRow";
    public static final String ELEMENT_COMPRESSROW_EX = "CompressRowEx";
    public static final String ELEMENT_COMPRESSCOLUMN = "CompressColumn";
    public static final String ELEMENT_VIEWSETTING = "ViewSetting";
    public static final String ELEMENT_HIERARCHIES_ON_DICES = "HierarchiesOnDices";
    public static final String ELEMENT_HIERARCHIES_ON_DICE = "HierarchiesOnDice";
    public static final String ELEMENT_CHARTS = "Charts";
    public static final String ELEMENT_CHART = "Chart";
    public static final String ATTR_SHOWCOLUMNBUTTON = "ShowColumnButton";
    public static final String ELEMENT_GRIDFILTERS = "GridFilters";
    public static final String ATTR_ISAXIS0USEDHIERARCHIZE = "isAxis0UsedHierarchize";
    public static final String ATTR_ISAXIS1USEDHIERARCHIZE = "isAxis1UsedHierarchize";
    public static final String ATTR_ISAXIS0USEDDISTINCT = "isAxis0UsedDistinct";   //是否去重
    public static final String ATTR_ISAXIS1USEDDISTINCT = "isAxis1UsedDistinct";
    public static final String ELEMENT_MEMBERPROPERTYSETTTINGS = "memPropSettings"; //维度属性
    public static final String ATTR_OPENMODE = "OpenMode";
    public static final String ELEMENT_GLOBAL_CUSTOMERMEMBERS = "globalCustomMembers";
    public static final String ELEMENT_GLOBAL_CUSTOMERMEMBER = "globalCustomMember";
    public static final String ATTR_GLOBAL_CUSTOMMEMBER_ID = "globalCustomMemberId";
    public static final String ATTR_GLOBAL_CUSTOMMEMBER_ALIAS = "globalCustomMemberAlias";
    public static final String ATTR_CHARTALIGN = "chartAlign";
    public static final String ATTR_USEAGGREGATE = "useAggregate";
    public static final String ATTR_ALIGN_CENTER = "aligncenter";
    public static final String ATTR_VIEW_AUTO_REFRESH = "viewautorefresh";
    public static final String ATTR_DISCOVER_AUTO_REFRESH = "discoverautorefresh";
    public static final String ATTR_WARNING_ALIGN = "warningalign";
    public static final String ATTR_FROZEN_ROW_HEADER = "frozenrowheader";     //冻结横向标题
    public static final String ATTR_FROZEN_COLUMN_HEADER = "frozencolumnheader"; //冻结纵向表标题

    public static final String ELEMENT_CLIENTCONFIG = "ClientConfig";                       //保存自定义组件的配置
    public static final String ELEMENT_QUERY_DEFINE = "QueryDefine";                        //用于保存子查询的定义
    //广播-隐藏设置
    public static final String ELEMENT_HIDDEN_SETTINGS = "HiddenSettings";
    //广播-自适应列宽
    public static final String ATTR_ADAPTWIDTH = "AdaptWidth";

    public static final String ELEMENT_EXECUTE_MDX = "ExecuteMDX";
    public static final String ELEMENT_PARAMETER_MDX = "ParameterMDX";
    public static final String ELEMENT_GRIDHEADER = "GridHeader";

    /**
     * Keyed by the CustomMember object loaded from the DAO; toXmlNode writes back only the key's
     * id and the alias. Whether two loads of the same id collapse into one entry depends on
     * CustomMember's equality.
     */
    private Map<CustomMember, String> modifiedGlobalCustomMemberAliasMap = new HashMap<CustomMember, String>();
    private List<CustomMember> usedCustomMembers = new ArrayList<CustomMember>();
    private List<NamedSet> usedNamedSets = new ArrayList<NamedSet>();
    private List<IParameter> outputParameters = new ArrayList<IParameter>();
    /**
     * Reference count per parameter id, kept alongside outputParameters: an id is in the list once
     * however many times it was added, and the count says how many removals are needed before it
     * really goes.
     */
    private Map<String, Integer> parameterUsedTimeMap = new HashMap<String, Integer>();
    private List<SubtotalInfo> subTotalInfos = new ArrayList<SubtotalInfo>();
    private List<Filter> filters = new ArrayList<Filter>();
    private String viewSetting;// 界面显示设置(JSON)
    private Map<String, String> hierarchiesOnDice = new HashMap<String, String>();// 交叉填报的hierarchieId
    private TableDefine tableDefine = new TableDefine();
    private String oltpViewId;
    OlapQuery olapQuery = null;// 图形
    /**
     * Three-state flag: 1 on, 0 off, -1 unset. The constructor maps "1"/"true" to 1 and
     * "0"/"false" to 0, and any other text to -1; toXmlNode writes the number, which reads back
     * the same way.
     */
    private int paging = -1;
    /**
     * Stays 0 only with the one-argument constructor; the document constructor sets 100 when the
     * pagerows element is absent.
     */
    private int pageRows = 0;
    /**
     * Kept in memory only; neither the constructor nor toXmlNode reads or writes it, nor
     * columnStartIndex.
     */
    private int startIndex = 0;
    /**
     * Same three-state encoding as paging, for column paging; the page size default when read from
     * a document is 20.
     */
    private int columnPaging = -1;
    private int pageColumns = 0;
    private int columnStartIndex = 0;
    boolean showParent = false;
    private String head = "";      //广播-头部
    private String tail = "";        //广播-底部
    private boolean isCompressRow = false;//广播-压缩行
    private boolean isCompressRowEx = false; //自动压缩，数据为空的行和列也会去掉
    private boolean isCompressColumn = false; //广播-压缩列
    String paramLayout;
    private boolean autoRefresh = false;
    private String openMode = ""; //分析方式 快照 mdx实时 等  
    private boolean showGridButton = false;
    /**
     * Same -1/0/1 encoding as paging; discoverAutoRefresh below uses it too and is written to the
     * ExecuteMDX-level root attribute as the plain number.
     */
    private int viewAutoRefresh = -1;// 是否自动运行
    private int discoverAutoRefresh = -1;// 是否自动运行


    /**
     * Supplies the live OLAP model, the parameter panel and MDX removal; used by
     * forceRemoveOutputParameter, resetParamsValue and function parsing.
     */
    private OlapQueryBO queryBO;

    private List<GridFilter> gridFilters = new ArrayList<GridFilter>();
    private List<MemberPropertySetting> memPropSettings = new ArrayList<MemberPropertySetting>();
    private OlapQueryDefine queryDefine;
    /**
     * The source document passed to the three-argument constructor; toXmlNode builds a separate
     * document and never touches this one. Null when the one-argument constructor was used.
     */
    private Document doc;

    /**
     * 获取高级选项设置的值
     *
     * @return
     */
    public OlapQueryDefine getQueryDefine() {
        return queryDefine;
    }

    public void setQueryDefine(OlapQueryDefine queryDefine) {
        this.queryDefine = queryDefine;
    }

    public List<MemberPropertySetting> getMemPropSettings() {
        // Returns the live list; the constructor fills it in place through this getter, and
        // callers may do the same.
        return memPropSettings;

    }

    /**
     * 设置维度属性的值
     *
     * @param memPropSettings
     */
    public void setMemPropSettings(List<MemberPropertySetting> memPropSettings) {
        this.memPropSettings = memPropSettings;
    }

    public List<CustomMember> getUsedCustomMembers() {
        return usedCustomMembers;
    }

    public List<NamedSet> getUsedNamedSets() {
        return usedNamedSets;
    }

    /**
     * Leaves doc and olapQuery null, so resetParamsValue, readOltpViewIdFromDocument and
     * getOlapQueryChartList need the three-argument constructor. The page sizes stay 0 and
     * axis0UsedDistinct / axis1UsedDistinct stay false here.
     */
    public QueryStatus(OlapQueryBO queryBO) {
        this.queryBO = queryBO;
    }

    /**
     * Reads every setting from the root element of doc in a fixed sequence; each section is
     * optional, and an absent one leaves the field at its initializer or sets the default named in
     * that step. Parsing errors in a section (for example non-numeric page sizes) throw out of the
     * constructor.
     */
    public QueryStatus(OlapQueryBO queryBO, OlapQuery olapQuery, Document doc) {
        this.queryBO = queryBO;
        this.olapQuery = olapQuery;
        this.doc = doc;

        Element rootNode = doc.getDocumentElement();
        // DOM getAttribute returns "" for a missing attribute, and Boolean.valueOf gives true only
        // for "true" in any case, so an absent or odd value means false.
        autoRefresh = Boolean.valueOf(rootNode.getAttribute(ATTR_AUTO_REFRESH));

        // 图形对齐方式
        if (!StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_CHARTALIGN))) {
            chartAlign = rootNode.getAttribute(ATTR_CHARTALIGN);
        } else {
            chartAlign = "bottom";
        }

        // getElementsByTagName searches all descendants, not just direct children, so the first
        // UsedCustomMembers element in document order is used wherever it is nested; the same
        // holds for each list section below.
        NodeList usedCustomMembersNode = rootNode.getElementsByTagName(ELEMENT_USEDCUSTOMMEMBERS);
        if (usedCustomMembersNode != null && usedCustomMembersNode.getLength() > 0) {
            NodeList usedCustomMemberNodeList = ((Element) usedCustomMembersNode.item(0)).getElementsByTagName("CustomMember");
            for (int i = 0; i < usedCustomMemberNodeList.getLength(); i++) {
                Element usedCustomMemberNode = (Element) usedCustomMemberNodeList.item(i);
                getUsedCustomMembers().add(new CustomMember(usedCustomMemberNode));
            }
        }

        NodeList usedNamedSetsNode = rootNode.getElementsByTagName(ELEMENT_USEDNAMEDSETS);
        if (usedNamedSetsNode != null && usedNamedSetsNode.getLength() > 0) {
            NodeList usedNamedSetNodeList = ((Element) usedNamedSetsNode.item(0)).getElementsByTagName("NamedSet");
            for (int i = 0; i < usedNamedSetNodeList.getLength(); i++) {
                Element usedNamedSetNode = (Element) usedNamedSetNodeList.item(i);
                getUsedNamedSets().add(new NamedSet(usedNamedSetNode));
            }
        }

        NodeList subtotalInfo = rootNode.getElementsByTagName(ELEMENT_SubtotalInfos);
        if (subtotalInfo != null && subtotalInfo.getLength() > 0) {
            NodeList stiList = ((Element) subtotalInfo.item(0)).getElementsByTagName(ELEMENT_SubtotalInfo);
            for (int j = 0; j < stiList.getLength(); j++) {
                Element sti = (Element) stiList.item(j);
                getSubtotalInfos().add(new SubtotalInfo(sti));
            }
        }

        //行切分
        NodeList pagingList = rootNode.getElementsByTagName(ELEMENT_PAGING);
        if (pagingList != null && pagingList.getLength() > 0) {
            // The element is expected to carry its text as first child; for example text "true"
            // gives paging 1, "no" gives -1.
            Node pageNode = pagingList.item(0).getFirstChild();
            if (pageNode.getNodeValue().equals("1") || pageNode.getNodeValue().equals("true")) {
                paging = 1;
            } else if (pageNode.getNodeValue().equals("0") || pageNode.getNodeValue().equals("false")) {
                paging = 0;
            } else {
                paging = -1;
            }
        }

        NodeList pageRowsList = rootNode.getElementsByTagName(ELEMENT_PAGEROWS);
        if (pageRowsList != null && pageRowsList.getLength() > 0) {
            // Integer.valueOf throws NumberFormatException on non-numeric text, which aborts the
            // whole constructor.
            this.pageRows = Integer.valueOf(pageRowsList.item(0).getFirstChild().getNodeValue());
        }else{
        	// Default row page size when the document has no pagerows element, unlike the field's
        	// 0.
        	this.pageRows=100;
        }


        //列切分
        NodeList columnPagingList = rootNode.getElementsByTagName(ELEMENT_COLUMN_PAGING);
        if (columnPagingList != null && columnPagingList.getLength() > 0) {
            Node pageNode = columnPagingList.item(0).getFirstChild();
            if (pageNode.getNodeValue().equals("1") || pageNode.getNodeValue().equals("true")) {
                columnPaging = 1;
            } else if (pageNode.getNodeValue().equals("0") || pageNode.getNodeValue().equals("false")) {
                columnPaging = 0;
            } else {
                columnPaging = -1;
            }
        }

        NodeList pageColumnsList = rootNode.getElementsByTagName(ELEMENT_PAGECOLUMNS);
        if (pageColumnsList != null && pageColumnsList.getLength() > 0) {
            this.pageColumns = Integer.valueOf(pageColumnsList.item(0).getFirstChild().getNodeValue());
        }else{
        	// Default column page size when the document has no pagecolumns element.
        	pageColumns=20;
        }


        NodeList parametersLayoutNodeList = rootNode.getElementsByTagName(ELEMENT_PARAMETERS_LAYOUT);
        if (parametersLayoutNodeList != null && parametersLayoutNodeList.getLength() > 0) {
            Element parametersLayoutNode = (Element) parametersLayoutNodeList.item(0);

            // The first-child check keeps paramLayout null for an empty element, so toXmlNode then
            // writes the element with no text.
            if (parametersLayoutNode != null && parametersLayoutNode.getFirstChild() != null) {
                paramLayout = XmlUtility.getTextContent(parametersLayoutNode);
            }
        }

        NodeList filtersNode = rootNode.getElementsByTagName(ELEMENT_FILTERS);
        if (filtersNode != null && filtersNode.getLength() > 0) {
            NodeList filterNodeList = ((Element) filtersNode.item(0)).getElementsByTagName("Filter");
            for (int i = 0; i < filterNodeList.getLength(); i++) {
                Element filterNode = (Element) filterNodeList.item(i);
                getFilters().add(new Filter(filterNode));
            }
        }

        // The child-element lookups here go through the XmlUtility helper rather than
        // getElementsByTagName; an absent element keeps the field default (false or "").
        Element showParentNode = XmlUtility.getChildElementByTagName(rootNode, ELEMENT_SHOWPARENT);
        if (showParentNode != null) {
            showParent = Boolean.valueOf(XmlUtility.getTextContent(showParentNode));
        }
        //广播-是否压缩行
        Element compressRowNode = XmlUtility.getChildElementByTagName(rootNode, ELEMENT_COMPRESSROW);
        if (compressRowNode != null) {
            isCompressRow = Boolean.valueOf(XmlUtility.getTextContent(compressRowNode));
        }

        Element compressRowNodeEx = XmlUtility.getChildElementByTagName(rootNode, ELEMENT_COMPRESSROW_EX);
        if (compressRowNodeEx != null) {
            isCompressRowEx = Boolean.valueOf(XmlUtility.getTextContent(compressRowNodeEx));
        }

        //广播-是否压缩列
        Element compressColumnNode = XmlUtility.getChildElementByTagName(rootNode, ELEMENT_COMPRESSCOLUMN);
        if (compressColumnNode != null) {
            isCompressColumn = Boolean.valueOf(XmlUtility.getTextContent(compressColumnNode));
        }

        //广播-头部、尾部
        Element headNode = XmlUtility.getChildElementByTagName(rootNode, ELEMENT_HEAD);
        if (headNode != null) {
            head = XmlUtility.getTextContent(headNode);
        }

        Element tailNode = XmlUtility.getChildElementByTagName(rootNode, ELEMENT_TAIL);
        if (tailNode != null) {
            tail = XmlUtility.getTextContent(tailNode);
        }

        Element viewSettingNode = XmlUtility.getChildElementByTagName(rootNode, ELEMENT_VIEWSETTING);
        if (viewSettingNode != null) {
            viewSetting = XmlUtility.getTextContent(viewSettingNode);
        }

        // Attribute name ShowColumnButton feeds the showGridButton field; both sides use the same
        // constant.
        showGridButton = Boolean.valueOf(rootNode.getAttribute(ATTR_SHOWCOLUMNBUTTON));

        // An absent attribute means true, matching the field initializer, so hierarchizing stays
        // on for older documents without the attribute.
        if (StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_ISAXIS0USEDHIERARCHIZE))) {
            axis0UsedHierarchize = true;
        } else {
            axis0UsedHierarchize = Boolean.valueOf(rootNode.getAttribute(ATTR_ISAXIS0USEDHIERARCHIZE));
        }
        if (StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_ISAXIS1USEDHIERARCHIZE))) {
            axis1UsedHierarchize = true;
        } else {
            axis1UsedHierarchize = Boolean.valueOf(rootNode.getAttribute(ATTR_ISAXIS1USEDHIERARCHIZE));
        }

        // Here an absent attribute means true, while the field initializer is false; so a document
        // without these attributes turns distinct on, but the one-argument constructor leaves it
        // off.
        if (StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_ISAXIS0USEDDISTINCT))) {
            axis0UsedDistinct = true;
        } else {
            axis0UsedDistinct = Boolean.valueOf(rootNode.getAttribute(ATTR_ISAXIS0USEDDISTINCT));
        }
        if (StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_ISAXIS1USEDDISTINCT))) {
            axis1UsedDistinct = true;
        } else {
            axis1UsedDistinct = Boolean.valueOf(rootNode.getAttribute(ATTR_ISAXIS1USEDDISTINCT));
        }
        alignCenter = Boolean.valueOf(rootNode.getAttribute(ATTR_ALIGN_CENTER));

        // Example: viewautorefresh="true" gives 1, "0" gives 0, missing or "yes" gives -1.
        if (StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_VIEW_AUTO_REFRESH))) {
            viewAutoRefresh = -1;
        }else{
            if(rootNode.getAttribute(ATTR_VIEW_AUTO_REFRESH).equals("1") || rootNode.getAttribute(ATTR_VIEW_AUTO_REFRESH).equals("true") ){
                viewAutoRefresh = 1;
            }else if(rootNode.getAttribute(ATTR_VIEW_AUTO_REFRESH).equals("0") || rootNode.getAttribute(ATTR_VIEW_AUTO_REFRESH).equals("false")){
                viewAutoRefresh = 0;
            }else{
                viewAutoRefresh = -1;
            }
        }

        // No empty check is needed: a missing attribute reads as "", matching neither branch, so
        // it lands on -1 like the view flag.
        if(rootNode.getAttribute(ATTR_DISCOVER_AUTO_REFRESH).equals("1") || rootNode.getAttribute(ATTR_DISCOVER_AUTO_REFRESH).equals("true") ){
            discoverAutoRefresh = 1;
        }else if(rootNode.getAttribute(ATTR_DISCOVER_AUTO_REFRESH).equals("0") || rootNode.getAttribute(ATTR_DISCOVER_AUTO_REFRESH).equals("false")){
            discoverAutoRefresh = 0;
        }else{
            discoverAutoRefresh = -1;
        }
        if (!StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_OPENMODE))) {
            openMode = rootNode.getAttribute(ATTR_OPENMODE);
        }

        //是否冻结横向标题
        if (StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_FROZEN_ROW_HEADER))) {
            frozenRowHeader = false;
        } else {
            frozenRowHeader = Boolean.valueOf(rootNode.getAttribute(ATTR_FROZEN_ROW_HEADER));
        }
        if (StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_FROZEN_COLUMN_HEADER))) {
            frozenColumnHeader = false;
        } else {
            frozenColumnHeader = Boolean.valueOf(rootNode.getAttribute(ATTR_FROZEN_COLUMN_HEADER));
        }
        if (StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_ADAPTWIDTH))) {
            adaptWidth = false;
        } else {
            adaptWidth = Boolean.valueOf(rootNode.getAttribute(ATTR_ADAPTWIDTH));
        }

        if (StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_USEAGGREGATE))) {
            useAggregate = false;
        } else {
            useAggregate = Boolean.valueOf(rootNode.getAttribute(ATTR_USEAGGREGATE));
        }

        NodeList gridFiltersNode = rootNode.getElementsByTagName(ELEMENT_GRIDFILTERS);
        if (gridFiltersNode != null && gridFiltersNode.getLength() > 0) {
            NodeList gridFilterNodeList = ((Element) gridFiltersNode.item(0)).getElementsByTagName("GridFilter");
            for (int i = 0; i < gridFilterNodeList.getLength(); i++) {
                Element gridFilterNode = (Element) gridFilterNodeList.item(i);
                getGridFilters().add(new GridFilter(gridFilterNode));
            }
        }

        NodeList memPropSettingsNode = rootNode.getElementsByTagName(ELEMENT_MEMBERPROPERTYSETTTINGS);
        if (memPropSettingsNode != null && memPropSettingsNode.getLength() > 0) {
            NodeList memPropSettingNodeList = ((Element) memPropSettingsNode.item(0)).getElementsByTagName("MemberPropertySetting");
            for (int i = 0; i < memPropSettingNodeList.getLength(); i++) {
                Element memPropSettingNode = (Element) memPropSettingNodeList.item(i);
                getMemPropSettings().add(new MemberPropertySetting(memPropSettingNode));
            }
        }

        NodeList globalCustomMembersNode = rootNode.getElementsByTagName(ELEMENT_GLOBAL_CUSTOMERMEMBERS);
        if (globalCustomMembersNode != null && globalCustomMembersNode.getLength() > 0) {
            NodeList globalCustomMemberNodeList = ((Element) globalCustomMembersNode.item(0)).getElementsByTagName(ELEMENT_GLOBAL_CUSTOMERMEMBER);
            for (int i = 0; i < globalCustomMemberNodeList.getLength(); i++) {
                Element globalCustomMemberNode = (Element) globalCustomMemberNodeList.item(i);
                String id = globalCustomMemberNode.getAttribute(ATTR_GLOBAL_CUSTOMMEMBER_ID);
                String alias = globalCustomMemberNode.getAttribute(ATTR_GLOBAL_CUSTOMMEMBER_ALIAS);
                // Each saved id is loaded through the custom member DAO at read time, so the map
                // holds the current stored object paired with the saved alias.
                modifiedGlobalCustomMemberAliasMap.put(OlapDAOFactory.getCustomMemberDAO().load(id), alias);
            }
        }

        //读取自定义组件的脚本
        Element clientSettingNode = (Element) rootNode.getElementsByTagName(ELEMENT_CLIENTCONFIG).item(0);
        if (clientSettingNode != null) {
            clientConfig = XmlUtility.getTextContent(clientSettingNode);
        }

        // Replaces the default empty TableDefine only when a CharDefine element exists.
        NodeList charDefineNode = rootNode.getElementsByTagName("CharDefine");
        if ((charDefineNode != null) && (charDefineNode.getLength() > 0)) {
            tableDefine = new TableDefine((Element) charDefineNode.item(0));
        }

        NodeList functionNodeList = rootNode.getElementsByTagName("Functions");
        if (functionNodeList != null && functionNodeList.getLength() > 0) {
            NodeList fNodeList = ((Element) functionNodeList.item(0)).getElementsByTagName("ExtendFunction");
            for (int i = 0; i < fNodeList.getLength(); i++) {
                // FunctionFactory builds each ExtendFunction element into a function bound to
                // queryBO; they are kept in file order in functionList.
                AbstractFunction func = FunctionFactory.fromXML(queryBO, (Element) fNodeList.item(i));
                getFunctionList().add(func);
            }

        }
        NodeList queryDefineNode = rootNode.getElementsByTagName(ELEMENT_QUERY_DEFINE);
        if ((queryDefineNode != null) && (queryDefineNode.getLength() > 0)) {
            // QueryDefineUtil converts the element into the sub-query definition; without the
            // element queryDefine stays null, and toXmlNode then writes nothing for it.
            setQueryDefine(QueryDefineUtil.nodeToDefine((Element) queryDefineNode.item(0)));
        }

        // Defaults to "right" when the attribute is missing or empty.
        if (!StringUtil.isNullOrEmpty(rootNode.getAttribute(ATTR_WARNING_ALIGN))) {
            warningAlign = rootNode.getAttribute(ATTR_WARNING_ALIGN);
        } else {
            warningAlign = "right";
        }

        // Must run after this.doc is assigned above, since it reads from the stored document.
        readOltpViewIdFromDocument();

        // 广播-读取隐藏设置
        NodeList hiddenSettingsNode = rootNode.getElementsByTagName(ELEMENT_HIDDEN_SETTINGS);
        if ((hiddenSettingsNode != null) && (hiddenSettingsNode.getLength() > 0)) {
            NodeList hiddenSettingNodeList = ((Element) hiddenSettingsNode.item(0)).getElementsByTagName("HiddenSetting");
            for (int i = 0; i < hiddenSettingNodeList.getLength(); i++) {
                Element hiddenSettingNode = (Element) hiddenSettingNodeList.item(i);
                getHiddenSettings().add(new HiddenSetting(hiddenSettingNode));
            }
        }

        // Text of the first ExecuteMDX and ParameterMDX elements; toXmlNode writes them as CDATA
        // only when non-empty.
        NodeList executeMdxNodeList = rootNode.getElementsByTagName(ELEMENT_EXECUTE_MDX);
        if (executeMdxNodeList != null && executeMdxNodeList.getLength() > 0) {
            this.mdx = XmlUtility.getTextContent(executeMdxNodeList.item(0));
        }

        NodeList parameterMdxNodeList = rootNode.getElementsByTagName(ELEMENT_PARAMETER_MDX);
        if (parameterMdxNodeList != null && parameterMdxNodeList.getLength() > 0) {
            this.parameterMDX = XmlUtility.getTextContent(parameterMdxNodeList.item(0));
        }

        NodeList gridHeaderNodeList = rootNode.getElementsByTagName(ELEMENT_GRIDHEADER);
        if (gridHeaderNodeList != null && gridHeaderNodeList.getLength() > 0) {
            String gridHeaders = XmlUtility.getTextContent(gridHeaderNodeList.item(0));

            // The stored text is parsed as a JSON array; toXmlNode writes it back with toString,
            // so the round trip goes through JSON.
            this.gridHeaders = JSONArray.fromString(gridHeaders);
        }
    }

    /**
     * Derives oltpViewId from parameter ids that start with "OutputParameter.": the part between
     * that prefix and the next dot. Every matching parameter overwrites the value, so the last one
     * in document order wins.
     */
    private void readOltpViewIdFromDocument() {
        Element rootNode = doc.getDocumentElement();
        NodeList parametersNodeList = rootNode.getElementsByTagName("parameters");
        if (parametersNodeList != null && parametersNodeList.getLength() > 0) {
            NodeList parameterNodeList = ((Element) parametersNodeList.item(0)).getElementsByTagName("parameter");
            for (int i = 0; i < parameterNodeList.getLength(); i++) {
                Element parameterNode = (Element) parameterNodeList.item(i);
                String paramId = parameterNode.getAttribute("id");
                if (paramId.startsWith("OutputParameter.")) {
                    // Example: id "OutputParameter.v1.p" has the 16-character prefix; indexOf('.',
                    // 17) finds the dot at 18, so substring(16, 18) gives "v1".
                    oltpViewId = paramId.substring("OutputParameter.".length(), paramId.indexOf('.', "OutputParameter.".length() + 1));
                }
            }
        }
    }

    /**
     * 快照自动刷新
     *
     * @return
     */
    public int getViewAutoRefresh() {
        return viewAutoRefresh;
    }


    /**
     * 设置快照的自动运行
     *
     * @param viewAutoRefresh
     */
    public void setViewAutoRefresh(int viewAutoRefresh) {
        this.viewAutoRefresh = viewAutoRefresh;
    }

    /**
     * 即席自动刷新
     *
     * @return
     */
    public int getDiscoverAutoRefresh() {
        return discoverAutoRefresh;
    }

    /**
     * 设置即席自动运行
     *
     * @param discoverAutoRefresh
     */
    public void setDiscoverAutoRefresh(int discoverAutoRefresh) {
        this.discoverAutoRefresh = discoverAutoRefresh;
    }

    /**
     * Builds a new document from the current field values; list sections and most flags are always
     * written, even when empty or default, while viewSetting, clientConfig, queryDefine, mdx,
     * parameterMDX and gridHeaders appear only when set.
     */
    public Document toXmlNode() {
        // This local doc shadows the field, so the stored source document is left unchanged.
        Document doc = XmlUtility.newDocument();

        Element rootNode = doc.createElement(ELEMENT_OLAPREPORTSTATUS);
        doc.appendChild(rootNode);
        rootNode.setAttribute(ATTR_AUTO_REFRESH, String.valueOf(autoRefresh));
        rootNode.setAttribute(ATTR_SHOWCOLUMNBUTTON, String.valueOf(showGridButton));
        rootNode.setAttribute(ATTR_ISAXIS0USEDHIERARCHIZE, String.valueOf(axis0UsedHierarchize));
        rootNode.setAttribute(ATTR_ISAXIS1USEDHIERARCHIZE, String.valueOf(axis1UsedHierarchize));
        rootNode.setAttribute(ATTR_ISAXIS0USEDDISTINCT, String.valueOf(axis0UsedDistinct));
        rootNode.setAttribute(ATTR_ISAXIS1USEDDISTINCT, String.valueOf(axis1UsedDistinct));
        rootNode.setAttribute(ATTR_ALIGN_CENTER, String.valueOf(alignCenter));
        rootNode.setAttribute(ATTR_CHARTALIGN, String.valueOf(chartAlign));
        // The auto-refresh flags are written as -1, 0 or 1; the constructor reads "1" and "0" back
        // to the same values and -1 falls to its else branch.
        rootNode.setAttribute(ATTR_VIEW_AUTO_REFRESH, String.valueOf(viewAutoRefresh));
        rootNode.setAttribute(ATTR_DISCOVER_AUTO_REFRESH, String.valueOf(discoverAutoRefresh));
        rootNode.setAttribute(ATTR_WARNING_ALIGN, warningAlign);
        rootNode.setAttribute(ATTR_FROZEN_ROW_HEADER, String.valueOf(frozenRowHeader));
        rootNode.setAttribute(ATTR_FROZEN_COLUMN_HEADER, String.valueOf(frozenColumnHeader));
        rootNode.setAttribute(ATTR_ADAPTWIDTH, String.valueOf(adaptWidth));
        rootNode.setAttribute(ATTR_USEAGGREGATE, String.valueOf(useAggregate));
        // A null openMode is written as an empty attribute, which the constructor treats as absent
        // and leaves openMode at "".
        rootNode.setAttribute(ATTR_OPENMODE, openMode == null ? "" : openMode);


        //保存临时计算成员，命名集合
        Element usedCustomMembersNode = doc.createElement(ELEMENT_USEDCUSTOMMEMBERS);
        rootNode.appendChild(usedCustomMembersNode);
        for (CustomMember customMember : getUsedCustomMembers()) {
            usedCustomMembersNode.appendChild(customMember.toXmlNode(usedCustomMembersNode));
        }

        Element usedNamedSetsNode = doc.createElement(ELEMENT_USEDNAMEDSETS);
        rootNode.appendChild(usedNamedSetsNode);
        for (NamedSet namedSet : getUsedNamedSets()) {
            usedNamedSetsNode.appendChild(namedSet.toXmlNode(usedNamedSetsNode));
        }

        //保存小计信息
        Element subTotalInfos = doc.createElement(ELEMENT_SubtotalInfos);
        rootNode.appendChild(subTotalInfos);
        for (SubtotalInfo subTotalInfo : getSubtotalInfos()) {
            subTotalInfos.appendChild(subTotalInfo.toXmlNode(subTotalInfos));
        }

        //保存行切分信息
        Element pagingNode = doc.createElement(ELEMENT_PAGING);
        rootNode.appendChild(pagingNode);
        Text pagingText = doc.createTextNode(String.valueOf(paging));
        pagingNode.appendChild(pagingText);
        Element pagingRows = doc.createElement(ELEMENT_PAGEROWS);
        rootNode.appendChild(pagingRows);
        Text rowsText = doc.createTextNode(String.valueOf(pageRows));
        pagingRows.appendChild(rowsText);

        //保存列切分信息
        Element columnPagingNode = doc.createElement(ELEMENT_COLUMN_PAGING);
        rootNode.appendChild(columnPagingNode);
        Text columnPagingText = doc.createTextNode(String.valueOf(columnPaging));
        columnPagingNode.appendChild(columnPagingText);
        Element pagingColumns = doc.createElement(ELEMENT_PAGECOLUMNS);
        rootNode.appendChild(pagingColumns);
        Text columnsText = doc.createTextNode(String.valueOf(pageColumns));
        pagingColumns.appendChild(columnsText);

        // Only OutputOlapParameter and ReportParameterBO entries are written; any other IParameter
        // in the list is skipped.
        Element parameterNode = doc.createElement(ELEMENT_PARAMETERS);
        rootNode.appendChild(parameterNode);
        for (IParameter param : getOutputParameters()) {
            if (param instanceof OutputOlapParameter) {
                parameterNode.appendChild(((OutputOlapParameter) param).toXmlNode(doc));
            } else {
                // These attribute names are the ones resetParamsValue reads back for report
                // parameters: name, value, displayValue, useDefaultValue, defaultValue and
                // defaultDisplayValue.
                if (param instanceof ReportParameterBO) {
                    ReportParameterBO rpBO = (ReportParameterBO) param;
                    Element oltpParameter = doc.createElement(ELEMENT_PARAMETER);
                    oltpParameter.setAttribute("id", rpBO.getId());
                    oltpParameter.setAttribute("name", rpBO.getName());
                    oltpParameter.setAttribute("value", rpBO.getValue());
                    oltpParameter.setAttribute("displayValue", rpBO.getDisplayValue());

                    // 设置默认值
                    Parameter tpParam = rpBO.getReferencedParameter();
                    String defaultValue = tpParam.getDefaultValue();
                    // For a constant-list default the stored value is a JSON array of rows; row 0
                    // column 0 becomes defaultValue and column 1 defaultDisplayValue, e.g.
                    // [["a","A"]] gives "a" and "A". Other default types write neither attribute.
                    if (tpParam.getDefaultType() == ParamExprType.CONSTLIST) {
                        JSONArray jarray = JSONArray.fromString(defaultValue);
                        List<List<String>> values = JSONArray.toList(jarray);
                        oltpParameter.setAttribute("defaultValue", values.get(0).get(0));
                        oltpParameter.setAttribute("defaultDisplayValue", values.get(0).get(1));
                    }

                    oltpParameter.setAttribute("useDefaultValue", String.valueOf(rpBO.isUseDefaultValue()));
                    parameterNode.appendChild(oltpParameter);
                }
            }

        }


        //保存参数布局
        Element parametersLayoutNode = doc.createElement(ELEMENT_PARAMETERS_LAYOUT);
        rootNode.appendChild(parametersLayoutNode);
        // The layout element is always written, with text only when paramLayout is set.
        if (paramLayout != null) {
            parametersLayoutNode.appendChild(doc.createTextNode(paramLayout));
        }

        Element filtersNode = doc.createElement(ELEMENT_FILTERS);
        rootNode.appendChild(filtersNode);
        for (Filter filter : getFilters()) {
            filtersNode.appendChild(filter.toXmlNode(filtersNode));
        }


        Element showParentNode = doc.createElement(ELEMENT_SHOWPARENT);
        XmlUtility.setTextContent(showParentNode, String.valueOf(isShowParent()));
        rootNode.appendChild(showParentNode);

        Element compressRowNode = doc.createElement(ELEMENT_COMPRESSROW);
        XmlUtility.setTextContent(compressRowNode, String.valueOf(isCompressRow()));
        rootNode.appendChild(compressRowNode);    //压缩行

        Element compressRowNodeEx = doc.createElement(ELEMENT_COMPRESSROW_EX);
        XmlUtility.setTextContent(compressRowNodeEx, String.valueOf(isCompressRowEx()));
        rootNode.appendChild(compressRowNodeEx);  //全压缩

        Element compressColumnNode = doc.createElement(ELEMENT_COMPRESSCOLUMN);
        XmlUtility.setTextContent(compressColumnNode, String.valueOf(isCompressColumn()));
        rootNode.appendChild(compressColumnNode);   //压缩列

        //头部、尾部
        Element headNode = doc.createElement(ELEMENT_HEAD);
        XmlUtility.setTextContent(headNode, getHead());
        rootNode.appendChild(headNode);

        Element tailNode = doc.createElement(ELEMENT_TAIL);
        XmlUtility.setTextContent(tailNode, getTail());
        rootNode.appendChild(tailNode);

        // Written as CDATA so JSON text is kept as-is; the constructor reads it back as text
        // content.
        if (!StringUtil.isNullOrEmpty(getViewSetting())) {
            Element viewSettingNode = doc.createElement(ELEMENT_VIEWSETTING);
            rootNode.appendChild(viewSettingNode);
            viewSettingNode.appendChild(doc.createCDATASection(getViewSetting()));
        }

        Element girdFiltersNode = doc.createElement(ELEMENT_GRIDFILTERS);
        rootNode.appendChild(girdFiltersNode);
        for (GridFilter gridFilter : getGridFilters()) {
            girdFiltersNode.appendChild(gridFilter.toXmlNode(girdFiltersNode));
        }

        Element memberPropSettingsNode = doc.createElement(ELEMENT_MEMBERPROPERTYSETTTINGS);
        rootNode.appendChild(memberPropSettingsNode);
        for (MemberPropertySetting memPropSettting : getMemPropSettings()) {
            memberPropSettingsNode.appendChild(memPropSettting.toXmlNode(memberPropSettingsNode));
        }

        Element globalCustomMembersNode = doc.createElement(ELEMENT_GLOBAL_CUSTOMERMEMBERS);
        rootNode.appendChild(globalCustomMembersNode);
        // Only the id of each key is saved; the constructor reloads the member from that id.
        for (Map.Entry<CustomMember, String> globalCustom : modifiedGlobalCustomMemberAliasMap.entrySet()) {
            Element globalCustomMemberNode = doc.createElement(ELEMENT_GLOBAL_CUSTOMERMEMBER);
            globalCustomMemberNode.setAttribute(ATTR_GLOBAL_CUSTOMMEMBER_ID, globalCustom.getKey().getId());
            globalCustomMemberNode.setAttribute(ATTR_GLOBAL_CUSTOMMEMBER_ALIAS, globalCustom.getValue());
            globalCustomMembersNode.appendChild(globalCustomMemberNode);
        }

        if (!StringUtil.isNullOrEmpty(getClientConfig())) {
            Element compenentDefineNode = doc.createElement(ELEMENT_CLIENTCONFIG);
            rootNode.appendChild(compenentDefineNode);
            compenentDefineNode.appendChild(doc.createCDATASection(this.getClientConfig()));
        }

        //保存表格定义
        rootNode.appendChild(tableDefine.toXmlNode(rootNode));

        Element functionNode = doc.createElement("Functions");
        rootNode.appendChild(functionNode);
        for (AbstractFunction func : getFunctionList()) {
            Element fNode = func.toXML(doc);
            functionNode.appendChild(fNode);
        }

        // 保存子查询定义
        if (getQueryDefine() != null) {
            Element queryDefineNode = doc.createElement(ELEMENT_QUERY_DEFINE);
            QueryDefineUtil.defineToNode(queryDefineNode, getQueryDefine());
            rootNode.appendChild(queryDefineNode);
        }

        //保存隐藏设置
        Element hiddenSettingsNode = doc.createElement(ELEMENT_HIDDEN_SETTINGS);
        rootNode.appendChild(hiddenSettingsNode);
        for (HiddenSetting hiddenSetting : getHiddenSettings()) {
            hiddenSettingsNode.appendChild(hiddenSetting.toXmlNode(hiddenSettingsNode));
        }

        //sql mdx
        if (!StringUtil.isNullOrEmpty(getMdx())) {
            Element execMdxNode = doc.createElement(ELEMENT_EXECUTE_MDX);
            rootNode.appendChild(execMdxNode);
            execMdxNode.appendChild(doc.createCDATASection(getMdx()));
        }

        //sql 参数mdx
        if (!StringUtil.isNullOrEmpty(getParameterMDX())) {
            Element execMdxNode = doc.createElement(ELEMENT_PARAMETER_MDX);
            rootNode.appendChild(execMdxNode);
            execMdxNode.appendChild(doc.createCDATASection(getParameterMDX()));
        }

        // Serialized with toString so the constructor can parse it back with JSONArray.fromString.
        if (getGridHeaders() != null) {
            Element gridHeader = doc.createElement(ELEMENT_GRIDHEADER);
            rootNode.appendChild(gridHeader);
            String headerText = getGridHeaders().toString();
            gridHeader.appendChild(doc.createCDATASection(headerText));
        }

        return doc;
    }

    /**
     * Returns the live list; addOutputParameter and forceRemoveOutputParameter change it, and
     * setOutputParameters can swap it without touching parameterUsedTimeMap.
     */
    public List<IParameter> getOutputParameters() {


        return outputParameters;
    }

    /**
     * Linear search by id; returns the first match or null. Synchronized on this instance, while
     * the other list methods are not.
     */
    public synchronized IParameter searchParameter(String paramId) {
        for (IParameter param : outputParameters) {
            if (param.getId().equals(paramId)) {
                return param;
            }
        }
        return null;
    }

    /**
     * Returns whether the id was already present. The first add puts the parameter in the list
     * with count 1; later adds with the same id only raise the count and do not replace the stored
     * object. Example: adding "p1" twice leaves one entry, count 2, second call returns true.
     */
    public boolean addOutputParameter(IParameter param) {
        Integer timeInt = parameterUsedTimeMap.get(param.getId());
        int time = 1;
        boolean exist = false;
        if (timeInt != null) {
            time = timeInt + 1;
            exist = true;
        } else {
            getOutputParameters().add(param);
        }
        parameterUsedTimeMap.put(param.getId(), time);
        return exist;
    }

    /**
     * Removes every list entry with this id and its count, regardless of the count's value.
     */
    public void forceRemoveOutputParameter(String paramId) {
        Iterator<IParameter> it = getOutputParameters().iterator();
        while (it.hasNext()) {
            IParameter param = it.next();
            if (param.getId().equals(paramId)) {
                if (param instanceof OutputOlapParameter) {
                    OutputOlapParameter outputOlapParameter = (OutputOlapParameter) param;
                    // 实际的MDX会删除
                    if (updatedParamIdSet.contains(param.getId())) {
                        if (outputOlapParameter.getDefaultType() == ParamExprType.MDX) {
                            queryBO.processRemoveParam(outputOlapParameter.getDefaultValue());
                        }
                        if (outputOlapParameter.getStandbyType() == ParamExprType.MDX) {
                            // The standby value is a JSON object; only its "value" member is
                            // passed on, and only when present.
                            JSONObject jobj = JSONObject.fromString(outputOlapParameter.getStandbyValue());
                            if (jobj.has("value")) {
                                queryBO.processRemoveParam(jobj.getString("value"));
                            }
                        }
                    }
                }
                it.remove();
            }
        }
        // Dropping the count means a later add of the same id starts again at 1.
        parameterUsedTimeMap.remove(paramId);
    }

    /**
     * Decrements the reference count and returns true only when the parameter is really removed.
     * Example: count 2 becomes 1 and returns false; count 1 calls forceRemoveOutputParameter and
     * returns true; an unknown id returns false.
     */
    public boolean removeOutputParameter(String paramId) {
        Integer timeInt = parameterUsedTimeMap.get(paramId);
        if (timeInt == null) {
            return false;
        }
        if (timeInt != 1) {
            int time = timeInt - 1;
            parameterUsedTimeMap.put(paramId, time);
        } else {
            forceRemoveOutputParameter(paramId);
            return true;
        }
        return false;
    }

    public List<SubtotalInfo> getSubtotalInfos() {
        return subTotalInfos;
    }

    public List<Filter> getFilters() {
        return filters;
    }

    public int getPaging() {
        return paging;
    }

    public void setPaging(int paging) {
        this.paging = paging;
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }

    /**
     * Row and column start indexes have plain setters only; paging logic elsewhere owns their
     * ranges.
     */
    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getColumnPaging() {
        return columnPaging;
    }

    public void setColumnPaging(int columnPaging) {
        this.columnPaging = columnPaging;
    }

    public int getPageColumns() {
        return pageColumns;
    }

    public void setPageColumns(int pageColumns) {
        this.pageColumns = pageColumns;
    }

    public int getColumnStartIndex() {
        return columnStartIndex;
    }

    public void setColumnStartIndex(int columnStartIndex) {
        this.columnStartIndex = columnStartIndex;
    }

    /**
     * Matches by name, not id, and updates every parameter with that name. An empty displayValue
     * is replaced by value, e.g. ("year", "2020", "") sets both to "2020".
     */
    public void setParameterValue(String name, String value, String displayValue) {
        for (IParameter outputParameter : outputParameters) {
            if (outputParameter.getName().equals(name)) {
                if (StringUtil.isNullOrEmpty(displayValue)) {
                    displayValue = value;
                }
                outputParameter.setValue(value, displayValue);
            }
        }
    }

    /**
     * 设置参数是否是用默认值
     *
     * @param paramId
     * @param useDefaultValue
     */
    public void setParameterUseDefaultValue(String paramId, boolean useDefaultValue) {

        // Matches by id and applies to OutputOlapParameter and ReportParameterBO only; other
        // parameter types are left unchanged.
        for (IParameter outputOlapParameter : outputParameters) {
            if (outputOlapParameter instanceof OutputOlapParameter) {
                if (outputOlapParameter.getId().equals(paramId)) {
                    ((OutputOlapParameter) outputOlapParameter).setUseDefaultValue(useDefaultValue);
                }
            } else if (outputOlapParameter instanceof ReportParameterBO) {
                if (outputOlapParameter.getId().equals(paramId)) {
                    ReportParameterBO rpBO = (ReportParameterBO) outputOlapParameter;
                    rpBO.setUseDefaultValue(useDefaultValue);
                }
            }
        }
    }

    public boolean isShowParent() {
        return showParent;
    }

    public void setShowParent(boolean showParent) {
        this.showParent = showParent;
    }

    /**
     * 广播-获取头部
     *
     * @return
     */
    public String getHead() {
        // Null is turned into "" so toXmlNode never sets null text on the Head element; getTail
        // does the same.
        return head == null ? "" : head;
    }

    /**
     * 广播-设置头部
     *
     * @param head
     */
    public void setHead(String head) {
        this.head = head;
    }

    /**
     * 广播-获取尾部
     *
     * @return
     */
    public String getTail() {
        return tail == null ? "" : tail;
    }

    /**
     * 广播-设置尾部
     *
     * @param tail
     */
    public void setTail(String tail) {
        this.tail = tail;
    }

    /**
     * 广播-是否压缩行
     *
     * @return
     */
    public boolean isCompressRow() {
        return isCompressRow;
    }

    /**
     * 广播-是否自动压缩
     *
     * @return
     */
    public boolean isCompressRowEx() {
        return isCompressRowEx;
    }

    /**
     * 广播-设置是否压缩行
     *
     * @param isCompressRow
     */
    public void setCompressRow(boolean isCompressRow) {
        this.isCompressRow = isCompressRow;
    }

    /**
     * 广播-设置是否自动压缩
     *
     * @param isCompressRowEx
     */
    public void setCompressRowEx(boolean isCompressRowEx) {
        this.isCompressRowEx = isCompressRowEx;
    }

    /**
     * 广播-是否压缩列
     *
     * @return
     */
    public boolean isCompressColumn() {
        return isCompressColumn;
    }

    /**
     * 广播-设置是否压缩列
     *
     * @param isCompressColumn
     */
    public void setCompressColumn(boolean isCompressColumn) {
        this.isCompressColumn = isCompressColumn;
    }

    /**
     * 广播-重置参数
     */
    public List<String> resetParamsValue() {
        // Restores live parameter values from the parameters section of the stored source document
        // and returns one localized message per failed parameter pair; an empty list means every
        // match was applied.
        List<String> errorMsg = new ArrayList<String>();
        // Requires the three-argument constructor; doc is null otherwise.
        Element rootNode = doc.getDocumentElement();
        NodeList parametersNodeList = rootNode.getElementsByTagName("parameters");
        if (parametersNodeList != null && parametersNodeList.getLength() > 0) {
            NodeList parameterNodeList = ((Element) parametersNodeList.item(0)).getElementsByTagName("parameter");
            for (int i = 0; i < parameterNodeList.getLength(); i++) {
                Element parameterNode = (Element) parameterNodeList.item(i);
                String paramId = parameterNode.getAttribute("id");
                // Every saved parameter element is compared against every live parameter, so one
                // saved element can update several live ones.
                for (IParameter param : outputParameters) {
                    // The try is per pair, so a failure on one parameter adds a message and the
                    // loop goes on with the next.
                    try {
                        if (param instanceof OutputOlapParameter) {
                            OutputOlapParameter outputOlapParameter = (OutputOlapParameter) param;

                            boolean match = false;
                            if (outputOlapParameter.getId().equals(paramId)) {
                                match = true;
                            } else {
                                // Dice custom-member parameters are stored under
                                // "_QUARARIX_Dice_CustomerMember_" plus the hierarchy label. The
                                // label is resolved from the hierarchy id in the component
                                // definition, so the saved id can match even when the live id
                                // differs.
                                if (outputOlapParameter.getId().startsWith("_QUARARIX_Dice_CustomerMember_")) {
                                    if (outputOlapParameter.getComponentDefine() != null) {
                                        JSONObject compDefine = JSONObject.fromString(outputOlapParameter.getComponentDefine());
                                        String hierDefineStr = compDefine.has("hierarchy") ? compDefine.getString("hierarchy") : null;
                                        if (hierDefineStr != null) {
                                            JSONObject hierDefine = JSONObject.fromString(hierDefineStr);
                                            String hierId = hierDefine.getString("id");
                                            String hierName = ((DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO().load(hierId)).getName();
                                            XMLA_Hierarchy hier = queryBO.getOlapModel().lookupHierByUName(hierName);
                                            if (("_QUARARIX_Dice_CustomerMember_" + hier.getLabel()).equals(paramId)) {
                                                match = true;
                                            }
                                        }
                                    }
                                }
                            }

                            // On a match the saved element is applied, a default-value parameter
                            // takes its current value from its default through the parameter
                            // panel, and then the query's MDX parameter of the same id gets the
                            // new current value.
                            if (match) {
                                outputOlapParameter.initFrom(parameterNode);
                                if (outputOlapParameter.isUseDefaultValue()) {
                                    queryBO.getParameterPanel().setParamCurrentValueFromDefaultValue(outputOlapParameter);
                                }
                                // 设置MDX参数
                                Map<String, com.tonbeller.jpivot.olap.mdxparse.Parameter> map = queryBO.getOlapModel().getPQuery().getParaMap();
                                // The MDX parameter map is looked up by the live parameter id;
                                // when no such MDX parameter exists the query is left unchanged.
                                com.tonbeller.jpivot.olap.mdxparse.Parameter p = map.get(outputOlapParameter.getId());
                                if (p != null) {
                                    // "Member" wraps the current value directly; "MemberSet"
                                    // expects a JSON array of strings, e.g. ["a","b"] becomes a
                                    // two-member set. Other types do not touch the MDX parameter.
                                    if (outputOlapParameter.getType().equals("Member")) {
                                        p.setOValue(new MemberValue(outputOlapParameter.getCurrentValue()));
                                    } else if (outputOlapParameter.getType().equals("MemberSet")) {
                                        JSONArray jarray = JSONArray.fromString(outputOlapParameter.getCurrentValue());
                                        List<String> values = new ArrayList<String>();
                                        for (int z = 0, len = jarray.length(); z < len; ++z) {
                                            values.add(jarray.getString(z));
                                        }
                                        p.setOValue(new MemberSetValue(values));
                                    }
                                }
                            }
                        } else if (param instanceof ReportParameterBO) {
                            String name = parameterNode.getAttribute("name");
                            // Report parameters match by name, unlike OLAP ones, which match by
                            // id.
                            if (param.getName().equals(name)) {
                                ReportParameterBO rpBO = (ReportParameterBO) param;
                                if (parameterNode.getAttribute("useDefaultValue") != null) {
                                    boolean useDefaultValue = Boolean.parseBoolean(parameterNode.getAttribute("useDefaultValue"));
                                    rpBO.setUseDefaultValue(useDefaultValue);
                                    // With the default in force, the saved default is copied in
                                    // only when the default type is not SQL and the parameter has
                                    // no value yet.
                                    if (useDefaultValue) {
                                        if (rpBO.getDefaultType() == ParamExprType.SQL ||
                                                !StringUtil.isNullOrEmpty(rpBO.getValue())) {
                                            // Skips to the next live parameter, keeping the value
                                            // it already has.
                                            continue;
                                        }
                                        rpBO.setValue(parameterNode.getAttribute("defaultValue"));
                                        rpBO.setDisplayValue(parameterNode.getAttribute("defaultDisplayValue"));
                                    } else {
                                        // Without the default, the saved value and display value
                                        // are set on the parameter and pushed to the parameter
                                        // panel as well.
                                        rpBO.setValue(parameterNode.getAttribute("value"));
                                        rpBO.setDisplayValue(parameterNode.getAttribute("displayValue"));
                                        queryBO.getParameterPanel().setParameterValue(param.getId(),
                                                parameterNode.getAttribute("value"), parameterNode.getAttribute("displayValue"));
                                    }


                                }
                            }
                        }
                    } catch (Exception e) {
                        // The message names the saved parameter id taken from the document, not
                        // the live one.
                        errorMsg.add(StringUtil.getLanguageValue("Parameters") + '"' + paramId + '"'+StringUtil.getLanguageValue("Initializationvaluefailedpleasereset"));
                    }
                }
            }
        }
        return errorMsg;
    }

    /**
     * 获取自动刷新的设置
     *
     * @return
     */
    public boolean getAutoRefresh() {
        return autoRefresh;
    }

    /**
     * 设置自动刷新的设置
     *
     * @param autoRefresh
     */
    public void setAutoRefresh(Boolean autoRefresh) {
        // Takes a Boolean that unboxes into a primitive field, so passing null throws
        // NullPointerException.
        this.autoRefresh = autoRefresh;
    }


    /**
     * 获取界面显示设置
     *
     * @return
     */
    public String getViewSetting() {
        return viewSetting;
    }

    /**
     * 设置界面显示设置
     *
     * @param viewSetting
     */
    public void setViewSetting(String viewSetting) {
        this.viewSetting = viewSetting;
    }

    /**
     * 获取交叉填报的hierarchieId
     *
     * @return
     */
    public Map<String, String> getHierarchiesOnDice() {
        return hierarchiesOnDice;
    }

    public List<String> getChartClientIdList() {
        return chartClientIdList;
    }

    public List<OlapQueryChart> getOlapQueryChartList() {
        // Creates the chart list on the OlapQuery on first use so callers always get a list to add
        // to; requires olapQuery to be set.
        if (olapQuery.getCharts() == null) {
            olapQuery.setCharts(new ArrayList<OlapQueryChart>());
        }
        return olapQuery.getCharts();
    }

    public OlapQuery getOlapQuery() {
        return olapQuery;
    }

    public void setOlapQuery(OlapQuery olapQuery) {
        this.olapQuery = olapQuery;
    }

    public void setOutputParameters(List<IParameter> outputParameters) {
        this.outputParameters = outputParameters;
    }

    public boolean isShowGridButton() {
        return showGridButton;
    }

    public void setShowGridButton(boolean showGridButton) {
        this.showGridButton = showGridButton;
    }

    public List<GridFilter> getGridFilters() {
        return gridFilters;
    }

    public void setGridFilters(List<GridFilter> gridFilters) {
        this.gridFilters = gridFilters;
    }

    /**
     * Returned live by getChartClientIdList; this class does not read or persist it.
     */
    private List<String> chartClientIdList = new ArrayList<String>();

    /**
     * Ids marked by setUpdatedOlapParam; forceRemoveOutputParameter consults it to decide whether
     * to remove a parameter's MDX.
     */
    private HashSet<String> updatedParamIdSet = new HashSet<String>();

    public boolean containsByUpdatedOlapParam(String paramId) {
        return updatedParamIdSet.contains(paramId);
    }

    public void setUpdatedOlapParam(String paramId) {
        updatedParamIdSet.add(paramId);
    }

    /**
     * Written to the root attributes by toXmlNode; an absent attribute reads back as true.
     */
    private boolean axis0UsedHierarchize = true;
    private boolean axis1UsedHierarchize = true;

    public boolean isAxis0UsedHierarchize() {
        return axis0UsedHierarchize;
    }

    public void setAxis0UsedHierarchize(boolean axis0UsedHierarchize) {
        this.axis0UsedHierarchize = axis0UsedHierarchize;
    }

    public boolean isAxis1UsedHierarchize() {
        return axis1UsedHierarchize;
    }

    public void setAxis1UsedHierarchize(boolean axis1UsedHierarchize) {
        this.axis1UsedHierarchize = axis1UsedHierarchize;
    }

    /**
     * Initializer false applies only without a document; the document constructor sets true when
     * the attribute is absent.
     */
    private boolean axis0UsedDistinct = false;
    private boolean axis1UsedDistinct = false;

    public boolean isAxis0UsedDistinct() {
        return axis0UsedDistinct;
    }

    public void setAxis0UsedDistinct(boolean axis0UsedDistinct) {
        this.axis0UsedDistinct = axis0UsedDistinct;
    }

    public boolean isAxis1UsedDistinct() {
        return axis1UsedDistinct;
    }

    public void setAxis1UsedDistinct(boolean axis1UsedDistinct) {
        this.axis1UsedDistinct = axis1UsedDistinct;
    }

    public void setGlobalCustomMemberAlias(String id, String alias) {
        // Loads the member by id now and records or replaces its alias; toXmlNode persists it
        // under globalCustomMembers.
        modifiedGlobalCustomMemberAliasMap.put(OlapDAOFactory.getCustomMemberDAO().load(id), alias);
    }

    public Map<CustomMember, String> getModifiedGlobalCustomMemberAliasMap() {
        return modifiedGlobalCustomMemberAliasMap;
    }

    private String clientConfig;

    public String getClientConfig() {
        return this.clientConfig;
    }

    public void setClientConfig(String clientConfig) {
        this.clientConfig = clientConfig;
    }


    /**
     * Default "bottom", also applied by the constructor when the attribute is missing or empty.
     */
    private String chartAlign = "bottom";

    public String getChartAlign() {
        return chartAlign;
    }

    public void setChartAlign(String chartAlign) {
        this.chartAlign = chartAlign;
    }

    public TableDefine getTableDefine() {
        return tableDefine;
    }

    public void setTableDefine(TableDefine tableDefine) {
        this.tableDefine = tableDefine;
    }

    /**
     * Filled in place by the constructor from the Functions element and written back in list order
     * by toXmlNode.
     */
    private List<AbstractFunction> functionList = new ArrayList<AbstractFunction>();

    public List<AbstractFunction> getFunctionList() {
        return functionList;
    }

    private boolean alignCenter = false;

    public boolean isAlignCenter() {
        return alignCenter;
    }

    public void setAlignCenter(boolean alignCenter) {
        this.alignCenter = alignCenter;
    }


    /**
     * 上下(actually left,right)
     */
    private String warningAlign = "right";

    public String getWarningAlign() {
        return warningAlign;
    }

    public void setWarningAlign(String warningAlign) {
        this.warningAlign = warningAlign;
    }

    /**
     * Set by readOltpViewIdFromDocument during construction; not written by toXmlNode.
     */
    public String getOltpViewId() {
        return oltpViewId;
    }

    public void setOltpViewId(String oltpViewId) {
        this.oltpViewId = oltpViewId;
    }

    private boolean frozenColumnHeader = false;

    public boolean isFrozenColumnHeader() {
        return frozenColumnHeader;
    }

    public void setFrozenColumnHeader(boolean frozenColumnHeader) {
        this.frozenColumnHeader = frozenColumnHeader;
    }

    private boolean frozenRowHeader = false;

    public boolean isFrozenRowHeader() {
        return frozenRowHeader;
    }

    public void setFrozenRowHeader(boolean frozenRowHeader) {
        this.frozenRowHeader = frozenRowHeader;
    }

    /**
     * Returns the live count map, so changes here bypass addOutputParameter and
     * removeOutputParameter.
     */
    public Map<String, Integer> getParameterUsedTimeMap() {
        return parameterUsedTimeMap;
    }

    /**
     * Filled in place from HiddenSettings by the constructor and always written back, even when
     * empty.
     */
    private List<HiddenSetting> hiddenSettings = new ArrayList<HiddenSetting>();

    public List<HiddenSetting> getHiddenSettings() {
        return hiddenSettings;
    }

    public void setHiddenSettings(List<HiddenSetting> hiddenSettings) {
        this.hiddenSettings = hiddenSettings;
    }

    // 分析方式 快照 mdx实时
    public String getOpenMode() {
        return openMode;
    }

    public void setOpenMode(String openMode) {
        this.openMode = openMode;
    }

    private boolean adaptWidth = false;

    public boolean isAdaptWidth() {
        return adaptWidth;
    }

    public void setAdaptWidth(boolean adpatWidth) {
        this.adaptWidth = adpatWidth;
    }

    private boolean useAggregate = false;

    public boolean isUseAggregate() {
        return useAggregate;
    }

    public void setUseAggregate(boolean useAggregate) {
        this.useAggregate = useAggregate;
    }

    /**
     * 判断是否显示参数面板
     *
     * @return
     */
    public boolean isShowParamPanel() {
        // Looks through the viewSetting JSON array for the first object whose bofId equals
        // "paramDivTr" ignoring case and returns its display flag; if none is found the panel is
        // shown.
        boolean isShow = true;
        try {
            JSONArray viewSetting = JSONArray.fromString(this.viewSetting);
            for (int i = 0; i < viewSetting.length(); i++) {
                JSONObject settingObj = viewSetting.getJSONObject(i);
                // Each array element is expected to be an object with bofId and display; a break
                // stops at the first match.
                if (settingObj.getString("bofId").equalsIgnoreCase("paramDivTr")) {
                    isShow = settingObj.getBoolean("display");
                    break;
                }
            }
        } catch (Exception e) {
            // Any exception while parsing or scanning, for example when viewSetting is not a JSON
            // array, is printed and the result stays true.
            e.printStackTrace();
        }
        return isShow;
    }

    /**
     * sql查询执行的语句
     */
    private String mdx = null;
    /**
     * sql参数对应查询语句
     */
    private String parameterMDX = null;
    /**
     * 列名
     */
    private JSONArray gridHeaders = null;

    /**
     * Stored statements are round-tripped through the ExecuteMDX and ParameterMDX elements; empty
     * values are not written.
     */
    public String getMdx() {
        return mdx;
    }

    public void setMdx(String mdx) {
        this.mdx = mdx;
    }

    public String getParameterMDX() {
        return parameterMDX;
    }

    public void setParameterMDX(String parameterMDX) {
        this.parameterMDX = parameterMDX;
    }


    /**
     * Null means no GridHeader element is written by toXmlNode.
     */
    public JSONArray getGridHeaders() {
        return gridHeaders;
    }

    public void setGridHeaders(JSONArray gridHeader) {
        this.gridHeaders = gridHeader;
    }
}
