/*
 * Imports exported OLAP resources into the repository and the catalog tree. importResource looks
 * at the item's type and calls one routine per resource kind. Each routine loads the entity by id,
 * or creates one with that id if none exists. It copies attributes and child-element text into the
 * entity, then either updates the existing catalog node or creates a new one under the given
 * parent. Nested XML is walked recursively: data source → cubes and purviews, cube → dimensions
 * and other cube metadata, dimension → hierarchy folders and hierarchies, and dataset → a hidden
 * node holding a query define, report, business view and parameter. After each resource is
 * written, updateResourceAuditStatus may flag it for audit.
 */
package quararix.olap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeHelper;
import quararix.catalogtree.CatalogTreeModule;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeListener;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.ImportResourceItem;
import quararix.catalogtree.Importer;
import quararix.catalogtree.ResourceStatus;
import quararix.catalogtree.ResourceTreeNode;
import quararix.catalogtree.ResourceTreeNodeDAO;
import quararix.chart.ChartErrorCode;
import quararix.chart.IChartBO;
import quararix.chart.IChartService;
import quararix.chart.define.ChartDefine;
import quararix.chart.util.ConversionMacroTool;
import quararix.chart.util.ConversionTool;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.catalogtree.FreeQueryCatalogTreeHelper;
import quararix.freequery.config.ConfigService;
import quararix.freequery.config.ResAuditBO;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.ParamExprType;
import quararix.freequery.util.SysParams;
import quararix.macro.IMacroService;
import quararix.net.sf.json.JSONObject;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CubeFormatter;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.Dimension;
import quararix.olap.meta.DimensionHierarchy;
import quararix.olap.meta.HierarchyPurviewFilter;
import quararix.olap.meta.MdxTemplate;
import quararix.olap.meta.MemberSetting;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapDataSource;
import quararix.olap.meta.OlapDataset;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.OlapQuery;
import quararix.olap.meta.Variable;
import quararix.olap.util.CustomMemberType;
import quararix.olap.util.DimensionType;
import quararix.olap.util.HierarchyPuviewFilterType;
import quararix.olap.util.NamedSetType;
import quararix.olap.util.OlapDataSourceType;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;
import quararix.util.XmlUtility;

/**
 * Importer subclass whose constructor hands the catalog tree module to the superclass; every
 * method here then reaches the tree through the inherited catalogTreeModule field.
 */
public class OlapQueryImporter extends Importer{

	private static final Logger log = Logger.getLogger(OlapQueryImporter.class);
	
	//目录树监听器
	private List<ICatalogTreeListener> catalogTreeListeners = new ArrayList<ICatalogTreeListener>();

	/**
	 * The five item types accepted by accept(); each has a matching branch in importResource, so a
	 * new type must be added in both places.
	 */
	private Set<String> acceptableTypes = new HashSet<String>(Arrays.asList("OLAP_DATASOURCE",
			"OLAP_PARAM", "OLAP_REPORT","MDXTEMPLATE",
			"OLAP_DATASET"));

	protected OlapQueryImporter(ICatalogTreeModule catalogTreeModule) {
		super(catalogTreeModule);
	}

	/**
	 * Returns true only for the five types in acceptableTypes; any other type string returns
	 * false.
	 */
	public boolean accept(ImportResourceItem item) {
		return acceptableTypes.contains(item.getType());
	}

	@Override
	public void importByType(String type, Object[] params) {
	}

	/**
	 * Routes an accepted item to its import routine by comparing the type string. An OLAP_PARAM
	 * item needs its cube to exist already (importParam throws otherwise), so data sources
	 * carrying the cubes must be imported before parameters that point at them.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void importResource(ImportResourceItem item, ICatalogElement parent) {
		String type = item.getType();
		if (StringUtil.equals("OLAP_PARAM", type)) {
			importParam(item, parent);
		}
		else if (StringUtil.equals("OLAP_DATASOURCE", type)) {
			importDataSource(item, parent);
		}
		else if (StringUtil.equals("OLAP_REPORT", type)) {
			importOlapReport(item, parent);
		}
		else if (StringUtil.equals("MDXTEMPLATE", type)) {
			importMdxTemplate(item, parent);
		}
		else if(StringUtil.equals("OLAP_DATASET", type)){
			importOlapDataset(item,parent);
		}
		else {
			// An unrecognised type only logs a warning; nothing is written and no exception is
			// raised.
			log.warn("Unknown type:" + type);
		}
	}
	
	/**
	 * Upserts an MDX template keyed by the item id, so re-importing the same export overwrites the
	 * same record instead of adding a copy.
	 */
	@SuppressWarnings("deprecation")
	private void importMdxTemplate(ImportResourceItem item, ICatalogElement parent){
		MdxTemplate template = OlapDAOFactory.getMdxTemplateDAO().load(item.getId());
		// The exists flag decides both the DAO call (update or save) and the catalog call (update
		// alias/desc, or create a new node under parent).
		boolean exists = (template != null);
		if (template == null) {
			template = new MdxTemplate();
			template.setId(item.getId());
		}
		
		Element element = item.getElement();
		template.setName(item.getName());
		template.setAlias(item.getAlias());
		template.setDesc(element.getAttribute("desc"));
		// The template body is the text of the "content" child element.
		Element contentElem = XmlUtility.getChildElementByTagName(element, "content");
		template.setContent(XmlUtility.getTextContent(contentElem));
		if (exists) {
			OlapDAOFactory.getMdxTemplateDAO().update(template);
			catalogTreeModule.updateCatalogElement(template.getId(),template.getAlias(),template.getDesc());
		}
		else {
			OlapDAOFactory.getMdxTemplateDAO().save(template);
			// The "order" attribute is read only when a new node is created; a missing or
			// non-numeric value makes Integer.parseInt throw, while updates never read it.
			catalogTreeModule.createResourceNode(parent.getId(), template, "MDXTEMPLATE",
					Integer.parseInt(element.getAttribute("order")));
		}
		
		// The custom image is applied after both branches, so new and existing nodes both get it.
		catalogTreeModule.updateCatalogElementImage(item.getId(), item.getCustomImage());

		// Audit status is set last, after the entity and its catalog node exist.
		updateResourceAuditStatus(template.getId());
	}
	
	/**
	 * Upserts an OLAP report from the item, then imports the report's child elements: custom
	 * members, named sets, macros, and charts. Charts arrive either as legacy "Chart" elements,
	 * which are converted, or through the chart service.
	 */
	@SuppressWarnings("deprecation")
	private void importOlapReport(ImportResourceItem item, ICatalogElement parent) {
		OlapQuery olapQuery = OlapDAOFactory.getOlapQueryDAO().load(item.getId());
		boolean exists = (olapQuery != null);
		if (olapQuery == null) {
			olapQuery = new OlapQuery();
			olapQuery.setId(item.getId());
		}
		
		Element element = item.getElement();
		olapQuery.setName(item.getName());
		olapQuery.setAlias(item.getAlias());
		olapQuery.setDesc(element.getAttribute("desc"));
		// The cube is kept only as the id string from the attribute; no cube lookup is made here,
		// unlike importParam.
		olapQuery.setCubeId(element.getAttribute("cubeId"));
		
		Element contentElement = XmlUtility.getChildElementByTagName(element, "content");
		String content = contentElement == null ? null : XmlUtility.getTextContent(contentElement);
		if(content != null){
			// Content is rewritten from the _BOF_Dice marker to _QUARARIX_Dice before it is saved.
			// replaceAll treats the first argument as a regex, but this one has no special
			// characters.
			content = content.replaceAll("_BOF_Dice", "_QUARARIX_Dice");
		}
		olapQuery.setContent(content);
		Element defineElement = XmlUtility.getChildElementByTagName(element, "define");
		String define = defineElement == null ? null : XmlUtility.getTextContent(defineElement);
		if(define != null){
			define = define.replaceAll("_BOF_Dice", "_QUARARIX_Dice");
		}
		olapQuery.setDefine(define);
		
		if (exists) {
			OlapDAOFactory.getOlapQueryDAO().update(olapQuery);
			catalogTreeModule.updateCatalogElement(olapQuery.getId(),olapQuery.getAlias(), olapQuery.getDesc());
		}
		else {
			OlapDAOFactory.getOlapQueryDAO().save(olapQuery);
			catalogTreeModule.createResourceNode(parent.getId(), olapQuery, "OLAP_REPORT",
					Integer.parseInt(element.getAttribute("order")));
		}
		// Legacy "Chart" children are collected here and handled only after the first pass, once
		// the report has been saved.
		List<Element> oldCharts = new ArrayList<Element>();
		// First pass over the direct children of the report element, matched by tag name.
		NodeList children = element.getChildNodes();
		for(int i = 0; i < children.getLength(); i ++ ) {
			Element child = (Element) children.item(i);
			if (child.getTagName().equals("CUSTOMMEMBER")) {
				// A null cube means the custom member is saved as an entity but gets no catalog
				// node (see importCustomMember).
				importCustomMember(child, null);
			}
			else if (child.getTagName().equals("NAMEDSET")){
				importNamedSet(child, null);
			}
			//oldcharts 缓存老版本的图表扩展节点信息
			else if (child.getTagName().equals("Chart")) {
				oldCharts.add(child);
			}
			else if(child.getTagName().equals("macro")){
				// Macros are imported in this first pass whatever the chart format; legacy
				// popup-menu events get a second, converted import further down.
				importMacro(child,olapQuery);
			}
		}
		catalogTreeModule.updateCatalogElementImage(item.getId(), item.getCustomImage());
		// Legacy charts present: existing charts of this report are deleted, then the old
		// definitions are converted. Otherwise the whole report element is given to the chart
		// service's own importCharts.
		if(oldCharts.size() > 0) {
			//如果新版本，在新版外层的OlapReport标签下面会配置新的图形框架标签，不会有老版本的图形元素。
			//在cube更新的情况下，需要将原有的chart图删除掉，以免某些元素被重复导入。
			IChartService chartService = OlapQueryService.getInstance().getChartService();
			// Deleting the charts already stored for this report id keeps the converted legacy
			// charts from sitting next to copies left by an earlier import.
			List<String> chartIds = chartService.getChartIdList(olapQuery.getId());
			if(chartIds != null &&  chartIds.size()>0){
				for(String chartId : chartIds){
					// Each chart id is first opened as a chart business object through
					// createChartBO; the returned client id is then used to fetch and delete it.
					String clientId = chartService.createChartBO(chartId);
					chartService.getChartBO(clientId).delete();
				}
			}
			// importOldCharts gives every converted chart a fresh id, which is why the older
			// charts were removed first.
			importOldCharts(oldCharts, olapQuery);
			//处理老版本的自定义事件
			for(int i = 0; i < children.getLength(); i ++ ) {
				Element child = (Element) children.item(i);
				if(child.getTagName().equals("macro")){
					importOldMacros(child,olapQuery);
				}
			}
		}
		else {
			// New-format exports carry their chart markup under the report element, and the chart
			// service reads it from there.
			OlapQueryService.getInstance().getChartService().importCharts(element);
		}

		// The audit flag is set for the report id after all child imports have finished.
		updateResourceAuditStatus(olapQuery.getId());
	}

	
	//将OLAP的图形数据信息转换成图形框架的数据信息
	private void importOldCharts(List<Element> chartElems, OlapQuery olapQuery) {
		// For each legacy chart element, the XML in "content" is parsed, the old type is appended
		// as a chartType element, and the result is converted to JSON with the "AP" rule. The
		// "externaContent" text is converted with "APEX". Both are stored in a new ChartDefine
		// saved through the chart service. An exception stops the loop, so charts saved on earlier
		// passes stay saved.
		IChartService chartService = OlapQueryService.getInstance().getChartService();
		String resId = olapQuery.getId();
		for (Element elem : chartElems) {
			// The legacy chart type is read from the Chart element's own attribute, not from the
			// content XML.
			String oldChartType = elem.getAttribute("type");
			Element contentElem = XmlUtility.getChildElementByTagName(elem, "content");
			Element extContElem = XmlUtility.getChildElementByTagName(elem, "externaContent");
			Document chartDoc = XmlUtility.parse(XmlUtility.getTextContent(contentElem));
			Element root = chartDoc.getDocumentElement();
			// Adding chartType to the parsed document puts the type inside the XML that
			// ConversionTool receives, so the converted JSON carries it as a field.
			Element typeElem = chartDoc.createElement("chartType");
			typeElem.setTextContent(oldChartType);
			root.appendChild(typeElem);
			// The changed document is turned back into an XML string because
			// ConversionTool.convert takes text.
			String xmlDefine = XmlUtility.save(chartDoc);
			JSONObject jsonDefine = null;
			JSONObject extDefine = null;
			try {
				// A conversion failure is wrapped as CHART_INFO_CONVERT_FAIL with the report id as
				// detail; a null result raises CHART_INFO_CONVERT_RESULT_IS_NULL without a detail.
				jsonDefine = ConversionTool.convert(xmlDefine, "AP");
			} catch (Exception e) {
				throw new QuararixException(ChartErrorCode.CHART_INFO_CONVERT_FAIL, e).setDetail(resId);
			}
			if (jsonDefine == null) {
				throw new QuararixException(ChartErrorCode.CHART_INFO_CONVERT_RESULT_IS_NULL);
			}
			try {
				// The external definition goes through the separate "APEX" rule and follows the
				// same two error checks as the main definition.
				extDefine = ConversionTool.convert(XmlUtility.getTextContent(extContElem), "APEX");
			} catch (Exception e) {
				throw new QuararixException(ChartErrorCode.CHART_INFO_CONVERT_FAIL, e).setDetail(resId);
			}
			if (extDefine == null) {
				throw new QuararixException(ChartErrorCode.CHART_INFO_CONVERT_RESULT_IS_NULL);
			}
			// A fresh UUID per chart, so every import adds new chart records instead of matching
			// earlier ones.
			String chartId = UUIDGenerator.generate();
			// chartType is moved out of the JSON into its own ChartDefine field, so the stored
			// define no longer holds the type.
			String chartType = jsonDefine.getString("chartType");
			jsonDefine.remove("chartType");
			String define = jsonDefine.toString();
			ChartDefine chartDefine = new ChartDefine();
			chartDefine.setId(chartId);
			chartDefine.setResId(resId);
			chartDefine.setChartType(chartType);
			chartDefine.setChartDefine(define);
			chartDefine.setExternalDefine(extDefine.toString());
			// createChartBO returns a client id, which is then used to fetch the business object
			// and save it.
			String clientId = chartService.createChartBO(chartDefine);
			IChartBO chartBO = chartService.getChartBO(clientId);
			chartBO.save();
		}

	}

	/**
	 * Imports a macro element's "modules" children through importMacroModule and its "guides"
	 * children through importMacroGuide. A null element returns without doing anything, and either
	 * container may be absent.
	 */
	private void importMacro(Element element,OlapQuery olapReport){
		if(element == null){
			return;
		}
		// Each container is looked up as a direct child; its child nodes are passed on one by one
		// in document order.
		Element modulesElement = XmlUtility.getChildElementByTagName(element, "modules");
		Element guidessElement = XmlUtility.getChildElementByTagName(element, "guides");
		IMacroService macroService = OlapQueryService.getInstance().getMacroService();

		if(modulesElement!=null){
			NodeList children = modulesElement.getChildNodes();
			for(int i = 0; i < children.getLength(); i++){
				Element child = (Element) children.item(i);
				macroService.importMacroModule(child);
			}
		}
		if(guidessElement!=null){
			NodeList children = guidessElement.getChildNodes();
			for(int i = 0; i < children.getLength(); i++){
				Element child =  (Element) children.item(i);
				macroService.importMacroGuide(child);
			}
		}
	}

	/**
	 * Converts legacy client-side popup-menu macros into one pointClick module per chart of the
	 * resource named by the module's resourceId, and imports each through the macro service.
	 * Modules with any other moduleType or eventName are skipped.
	 */
	private void importOldMacros(Element element, OlapQuery olapQuery){
		if(element == null){
			return;
		}
		Element modulesElement = XmlUtility.getChildElementByTagName(element, "modules");

		IMacroService macroService = OlapQueryService.getInstance().getMacroService();

		if(modulesElement!=null){
			NodeList children = modulesElement.getChildNodes();
			for(int i = 0; i < children.getLength(); i++){
				Element child = (Element) children.item(i);
				// Both attributes must match exactly ("ClientSide" and "onInitPopupMenu"); a
				// mismatch on either one skips the module.
				String moduleType = child.getAttribute("moduleType");
				String eventName = child.getAttribute("eventName");
				if (!moduleType.equals("ClientSide") || !eventName.equals("onInitPopupMenu"))
					continue;
				Element scriptElem = XmlUtility.getChildElementByTagName(child, "script");

				// The original script is read once, before the loop, so each chart's conversion
				// starts from the unchanged legacy script even though the element's script text is
				// overwritten on every pass.
				String script = scriptElem.getTextContent();
				String resId = child.getAttribute("resourceId");
				//老版本图形  如果存在多个图形的情况，需要分别创建每个图形对应的的自定义时间
				//这里需要将原有OLAP报表中的v1版本的带有type的事务转换成新版本的clickPoint事务。

				//由于图形类型只能作为分类信息，如果需要唯一标志只能使用老版本图形框架创建的图形ID
				String newCovType = "AP_newMacro";

				// Chart ids come from the free-query module's chart service, keyed by the
				// resourceId attribute; a null list imports nothing for this module.
				List<String> chartIds = FreeQueryModule.getInstance().getChartService().getChartIdList(resId);
				if (null != chartIds) {
					// charti counts only successful imports, so for a resource with three charts
					// where the second conversion returns null, the imported modules get suffixes
					// 1 and 2.
					int charti = 1;
					for (String chartId : chartIds) {
						try {
							// A null conversion result skips this chart without importing anything
							// and without moving the counter.
							String newScript = ConversionMacroTool.convert(script, newCovType);
							if(null == newScript){
								continue;
							}
							// The same DOM element is rewritten in place and imported once per
							// chart, so its attributes carry the values set for the most recent
							// chart.
							scriptElem.setTextContent(newScript);
							// targetName binds the new module to one chart id, and a new UUID
							// keeps each per-chart module distinct.
							child.setAttribute("targetName",chartId);//目标id
							child.setAttribute("id", UUIDGenerator.generate());
							child.setAttribute("name", child.getAttribute("name")+"_"+ StringUtil.getLanguageValue("Chart")+charti);
							child.setAttribute("eventName", "pointClick");
							child.setAttribute("moduleType", "ClientSide");
							macroService.importMacroModule(child);
							charti++;
						} catch (Exception e) {
							// A failure for one chart is printed and the loop moves on to the next
							// chart.
							e.printStackTrace();
						}
					}
				}
			}
		}
	}


	/**
	 * Upserts an OLAP data source from the item's attributes, then walks its element children:
	 * CUBE elements go to importCube and the "purviews" element goes to importPurviews. The data
	 * source is saved and its catalog node created before the walk, because cubes are attached
	 * under the data source id.
	 */
	@SuppressWarnings("deprecation")
	private void importDataSource(ImportResourceItem item, ICatalogElement parent) {
		OlapDataSource dataSource = OlapDAOFactory.getOlapDataSourceDAO().load(item.getId());
		boolean exists = (dataSource != null);
		if (dataSource == null) {
			dataSource = new OlapDataSource();
			dataSource.setId(item.getId());
		}
		
		Element element = item.getElement();
		dataSource.setName(item.getName());
		dataSource.setAlias(item.getAlias());
		dataSource.setDesc(element.getAttribute("desc"));
		// Optional attributes become null when absent, rather than the empty string getAttribute
		// would return.
		dataSource.setUrl(element.hasAttribute("url") ? element.getAttribute("url") : null);
		dataSource.setCatalog(element.hasAttribute("catalog") ? element.getAttribute("catalog"): null);
		dataSource.setXmlDataSource(element.hasAttribute("xmlDataSource") ? element.getAttribute("xmlDataSource") : null);
		dataSource.setUserName(element.hasAttribute("userName") ? element.getAttribute("userName") : null);
		dataSource.setPassword(element.hasAttribute("password") ? element.getAttribute("password") : null);
		// The type attribute must be an exact OlapDataSourceType constant name; any other value
		// makes valueOf throw IllegalArgumentException.
		dataSource.setType(element.hasAttribute("type") ? OlapDataSourceType.valueOf(element.getAttribute("type")) : null);
		// maxConnection falls back to 100 when the attribute is missing; a present but non-numeric
		// value throws NumberFormatException.
		dataSource.setMaxConnection(element.hasAttribute("maxConnection") ? Integer.parseInt(element.getAttribute("maxConnection")) : 100);
		dataSource.setAuthenticationType(element.hasAttribute("authenticationType") ? element.getAttribute("authenticationType") : null);
		
		if (exists) {
			OlapDAOFactory.getOlapDataSourceDAO().update(dataSource);
			catalogTreeModule.updateCatalogElement(dataSource.getId(),dataSource.getAlias(), dataSource.getDesc());
		}
		else {
			OlapDAOFactory.getOlapDataSourceDAO().save(dataSource);
			catalogTreeModule.createResourceNode(parent.getId(), dataSource, "OLAP_DATASOURCE",
					Integer.parseInt(element.getAttribute("order")));
		}

		// Sibling walk that skips text, comment and other non-element nodes, so whitespace between
		// tags is ignored.
		Node node = element.getFirstChild();
		while(node != null) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				node = node.getNextSibling();
				continue;
			}

			Element elem = (Element) node;
			// Children are handled in document order, so cubes listed before "purviews" have their
			// hierarchies stored before the purview filters try to load them.
			if (elem.getNodeName().equals("CUBE")) {
				importCube(elem, dataSource);
			}
			else if (elem.getNodeName().equals("purviews")) {
				importPurviews(elem, dataSource);
			}

			node = node.getNextSibling();
		}

		updateResourceAuditStatus(dataSource.getId());
	}
	
	/**
	 * Replaces every purview filter of the data source: all stored filters for its id are deleted,
	 * then one filter is saved for each element child. A re-import leaves exactly the filters
	 * present in the XML.
	 */
	private void importPurviews(Element elem, OlapDataSource dataSource) {
		// Filters are fetched by data source id, so filters of other data sources are not touched.
		List<HierarchyPurviewFilter> purviews = OlapDAOFactory.getHierarchyPurviewFilterDAO().getByDSID(dataSource.getId());
		OlapDAOFactory.getHierarchyPurviewFilterDAO().deleteAll(purviews);//remove all
		Node node = elem.getFirstChild();
		while(node != null) {
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				node = node.getNextSibling();
				continue;
			}

			Element element = (Element) node;
			String id = element.getAttribute("id");
			String hierarchyId = element.getAttribute("hierarchy");
			DimensionHierarchy hierarchy = null;
			// An empty hierarchy attribute leaves the filter with no hierarchy at all.
			if (!StringUtil.isNullOrEmpty(hierarchyId)) {
				hierarchy = OlapDAOFactory.getDimensionHierarchyDAO().load(hierarchyId);
				// If the hierarchy is not stored, a new object carrying only the id is attached,
				// so the filter still refers to that hierarchy id.
				if(hierarchy == null) {
					hierarchy = new DimensionHierarchy();
					hierarchy.setId(hierarchyId);
				}
			}
			// The type attribute must match a HierarchyPuviewFilterType constant name exactly, or
			// valueOf throws.
			HierarchyPuviewFilterType type = HierarchyPuviewFilterType.valueOf(element.getAttribute("type"));
			String role = element.getAttribute("role");
			// The expression is the element's whole text content, not the text of a child element.
			String expr = XmlUtility.getTextContent(element);
			HierarchyPurviewFilter filter = new HierarchyPurviewFilter();
			filter.setId(id);
			filter.setRoleId(role);
			filter.setType(type);
			filter.setExpr(expr);
			filter.setHierarchy(hierarchy);
			
			// Always a save, never an update, because the earlier deleteAll removed any filter
			// with the same data source.
			OlapDAOFactory.getHierarchyPurviewFilterDAO().save(filter);

			node = node.getNextSibling();
		}
	}
	
	/**
	 * Upserts a cube belonging to the data source, then imports its child metadata. A new cube's
	 * catalog node goes under the data source node, followed by four fixed folders under the cube.
	 */
	@SuppressWarnings("deprecation")
	private void importCube(Element element, OlapDataSource dataSource) {
		String id = element.getAttribute("id");
		Cube cube = OlapDAOFactory.getCubeDAO().load(id);
		boolean exists = (cube != null);
		if (cube == null) {
			cube = new Cube();
			cube.setId(id);
		}
		
		// Name, alias and desc come from the element's attributes, unlike top-level resources,
		// which take them from the ImportResourceItem.
		cube.setName(element.getAttribute("name"));
		cube.setAlias(element.getAttribute("alias"));
		cube.setDesc(element.getAttribute("desc"));
		// The owning data source is always the one passed in, whatever the XML says.
		cube.setDataSource(dataSource);
		
		if (exists) {
			OlapDAOFactory.getCubeDAO().update(cube);
			catalogTreeModule.updateCatalogElement(cube.getId(), cube.getAlias(),cube.getDesc());
		}
		else {
			// The folders get fixed orders 900 (dimensions), 800 (measures), 700 (custom members)
			// and 600 (named sets). They are made only for a new cube, and importDimension
			// recreates the dimensions or measures folder when it is missing.
			OlapDAOFactory.getCubeDAO().save(cube);
			catalogTreeModule.createResourceNode(dataSource.getId(), cube, "CUBE",
					Integer.parseInt(element.getAttribute("order")));
			
			//cube的文件夹
			catalogTreeModule.createResourceNode(cube.getId(),new OlapMetadataService.Dimensions(), 
					"DIMENSIONS", 900);
			
			catalogTreeModule.createResourceNode(cube.getId(), new OlapMetadataService.Measures(),
					"MEASURES", 800);
			
			catalogTreeModule.createResourceNode(cube.getId(), new OlapMetadataService.CustomMembers(),
					"CUBECUSTOMMEMBERS", 700);
			
			catalogTreeModule.createResourceNode(cube.getId(), new OlapMetadataService.NameSets(), 
					"CUBENAMEDSETS", 600);
		}

		// Child tags decide the routine, and every routine receives this cube, so custom members
		// and named sets here do get catalog nodes.
		NodeList children = element.getChildNodes();
		for(int i = 0; i < children.getLength(); i ++ ) {
			Element child = (Element) children.item(i);
			if (child.getTagName().equals("CUSTOMMEMBER")) {
				importCustomMember(child, cube);
			}
			else if (child.getTagName().equals("NAMEDSET")) {
				importNamedSet(child, cube);
			}
			else if (child.getTagName().equals("CubeFormatter")) {
				importCubeFormatter(child, cube);
			}
			else if (child.getTagName().equals("DIMENSION")) {
				importDimension(child, cube);
			}
			else if(child.getTagName().equals("MemberSetting")){
				importMemberSetting(child, cube);
			}
			else if (child.getTagName().equals("Variable")) {
				importVariable(child, cube);
			}
		}

	}
	
	/**
	 * Upserts a cube variable by id; it has no catalog node. The cube id comes from the cube
	 * argument, not from an attribute.
	 */
	@SuppressWarnings("deprecation")
	private void importVariable(Element element, Cube cube) {
		String id = element.getAttribute("id");
		Variable var = OlapDAOFactory.getVariableDAO().load(id);
		boolean found = (var != null);
		if (var == null) {
			var = new Variable();
			var.setId(id);
		}
		
		var.setName(element.getAttribute("name"));
		var.setAlias(element.getAttribute("alias"));
		var.setDesc(element.getAttribute("desc"));
		var.setDefaultValue(element.getAttribute("defaultValue"));
		var.setDefaultDisplayValue(element.getAttribute("defaultDisplayValue"));
		var.setParamId(element.getAttribute("paramId"));
		
		// The variable's content is the full text content of the Variable element itself,
		// including text from any descendants.
		Element contentElem = element;
		var.setContent(XmlUtility.getTextContent(contentElem));
		
		var.setCubeId(cube.getId());
		
		if (found) {
			OlapDAOFactory.getVariableDAO().update(var);
		}
		else {
			OlapDAOFactory.getVariableDAO().save(var);
		}
	}

	/**
	 * Upserts a dimension of the cube. A new one goes under the cube's MEASURES folder when its
	 * type is MEASURES, and under the DIMENSIONS folder otherwise. It then imports hierarchy
	 * folders and hierarchies, using the dimension id as their catalog parent.
	 */
	@SuppressWarnings("deprecation")
	private void importDimension(Element element, Cube cube) {
		String id = element.getAttribute("id");
		Dimension dim = OlapDAOFactory.getDimensionDAO().load(id);
		boolean exists = (dim != null);
		if (dim == null) {
			dim = new Dimension();
			dim.setId(id);
		}
		
		dim.setName(element.getAttribute("name"));
		dim.setAlias(element.getAttribute("alias"));
		dim.setDesc(element.getAttribute("desc"));
		// A missing dimType gives null, which is not MEASURES, so such a dimension goes under the
		// DIMENSIONS folder.
		dim.setDimType(element.hasAttribute("dimType") ? DimensionType.valueOf(element.getAttribute("dimType")) : null);
		dim.setCube(cube);
		
		// An existing dimension keeps its current catalog position; only alias and desc are
		// refreshed.
		if (exists) {
			OlapDAOFactory.getDimensionDAO().update(dim);
			catalogTreeModule.updateCatalogElement(dim.getId(),dim.getAlias(),dim.getDesc());
		}
		else {
			String parentId;
			if (dim.getDimType() == DimensionType.MEASURES) {
				ICatalogElement measuresElement = catalogTreeModule.getChildElementByType(cube.getId(), "MEASURES");
				// The folder is created with the same type name and order as in importCube, so
				// cubes created before the folder existed still get one.
				if (measuresElement == null) {
					measuresElement = catalogTreeModule.createResourceNode(cube.getId(), new OlapMetadataService.Measures(),
						"MEASURES", 800);
				}
				parentId = measuresElement.getId();
			}
			else {
				ICatalogElement dimsElement = catalogTreeModule.getChildElementByType(cube.getId(), "DIMENSIONS");
				if (dimsElement == null) {
					dimsElement = catalogTreeModule.createResourceNode(cube.getId(), new OlapMetadataService.Dimensions(),
							"DIMENSIONS", 900);
				}
				parentId = dimsElement.getId();
			}
			OlapDAOFactory.getDimensionDAO().save(dim);
			catalogTreeModule.createResourceNode(parentId, dim, "DIMENSION",
					Integer.parseInt(element.getAttribute("order")));
			
			
		}

		// HIERARCHIES elements become named folders (recursively), and HIERARCHY elements become
		// hierarchy nodes directly under the dimension.
		NodeList children = element.getChildNodes();
		for(int i = 0; i < children.getLength(); i ++ ) {
			Element child = (Element) children.item(i);
			if (child.getTagName().equals("HIERARCHIES")) {
				importHierarchies(child, dim, dim.getId());
			}
			else if (child.getTagName().equals("HIERARCHY")) {
				importHierarchy(child, dim, dim.getId());
			}
		}
	}

	/**
	 * Upserts a hierarchy of the given dimension and places a new one under parentId. parentId is
	 * the dimension id or a HIERARCHIES folder id, while the entity always points at dim.
	 * PurviewFilter children are imported afterwards.
	 */
	@SuppressWarnings("deprecation")
	private void importHierarchy(Element element, Dimension dim, String parentId) {
		String id = element.getAttribute("id");
		DimensionHierarchy hierarchy = OlapDAOFactory.getDimensionHierarchyDAO().load(id);
		boolean exists = (hierarchy != null);
		if (hierarchy == null) {
			hierarchy = new DimensionHierarchy();
			hierarchy.setId(id);
		}
		
		hierarchy.setName(element.getAttribute("name"));
		hierarchy.setAlias(element.getAttribute("alias"));
		hierarchy.setDesc(element.getAttribute("desc"));
		// origin and order fall back to 0 when the attribute is missing.
		hierarchy.setOrigin(element.hasAttribute("origin") ? Integer.parseInt(element.getAttribute("origin")) : 0);
		hierarchy.setOrder(element.hasAttribute("order") ? Integer.parseInt(element.getAttribute("order")):0);
		hierarchy.setFolder(element.getAttribute("folder"));
		hierarchy.setDimension(dim);
		
		if (exists) {
			OlapDAOFactory.getDimensionHierarchyDAO().update(hierarchy);
			catalogTreeModule.updateCatalogElement(hierarchy.getId(), hierarchy.getAlias(),hierarchy.getDesc());
		}
		else {
			OlapDAOFactory.getDimensionHierarchyDAO().save(hierarchy);
			// For a new hierarchy the catalog order is parsed again without a fallback, so
			// creation needs a numeric "order" attribute even though the entity defaults it to 0.
			catalogTreeModule.createResourceNode(parentId, hierarchy, "HIERARCHY",
					Integer.parseInt(element.getAttribute("order")));
		}
		
		NodeList children = element.getChildNodes();
		for(int i = 0; i < children.getLength(); i ++ ) {
			Element child = (Element) children.item(i);
			
			if (child.getTagName().equals("PurviewFilter")) {
				importHierarchyPurviewFilter(child, hierarchy);
			}
		}
	}
	
	/**
	 * Upserts one purview filter by id and binds it to the given hierarchy; no catalog node is
	 * involved.
	 */
	@SuppressWarnings("deprecation")
	private void importHierarchyPurviewFilter(Element element, DimensionHierarchy hierarchy) {
		String id = element.getAttribute("id");
		HierarchyPurviewFilter purviewFilter = OlapDAOFactory.getHierarchyPurviewFilterDAO().load(id);
		boolean exists = (purviewFilter != null);
		if (purviewFilter == null) {
			purviewFilter = new HierarchyPurviewFilter();
			purviewFilter.setId(id);
		}
		
		purviewFilter.setHierarchy(hierarchy);
		// A missing type attribute stores null; a present one must be an exact
		// HierarchyPuviewFilterType name.
		purviewFilter.setType(element.hasAttribute("type") ? HierarchyPuviewFilterType.valueOf(element.getAttribute("type")) : null);
		purviewFilter.setRoleId(element.getAttribute("roleId"));
		// The expression is read from an "Expr" child element and becomes null when that child is
		// absent.
		Element exprElement = XmlUtility.getChildElementByTagName(element, "Expr");
		purviewFilter.setExpr(exprElement == null ? null : XmlUtility.getTextContent(exprElement));
		
		if (exists) {
			OlapDAOFactory.getHierarchyPurviewFilterDAO().update(purviewFilter);
		}
		else {
			OlapDAOFactory.getHierarchyPurviewFilterDAO().save(purviewFilter);
		}
	}


	/**
	 * Ensures a HIERARCHIES folder under parentId, matched by name rather than by id: an existing
	 * folder has its alias and desc refreshed, and a missing one is created. It then recurses into
	 * nested folders and hierarchies with the folder id as their parent.
	 */
	private void importHierarchies(Element element, Dimension dim, String parentId) {
		String name = element.getAttribute("name");
		String alias = element.getAttribute("alias");
		String desc = element.getAttribute("desc");
		// Name matching means a re-import with the same folder name reuses the folder instead of
		// adding another one.
		ICatalogElement catalogElement = catalogTreeModule.getChildElementByName(parentId, name);
		boolean exists = (catalogElement != null);
		if (exists) {
			catalogTreeModule.updateCatalogElement(catalogElement.getId(), alias, desc);
		}
		else {
			catalogElement = catalogTreeModule.createFolder(parentId, name, alias, null, "HIERARCHIES", false);
		}
		
		NodeList children = element.getChildNodes();
		for(int i = 0; i < children.getLength(); i ++ ) {
			Element child = (Element) children.item(i);
			// Nested folders may go to any depth; each hierarchy inside still belongs to dim, and
			// only its catalog parent is the folder.
			if (child.getTagName().equals("HIERARCHIES")) {
				importHierarchies(child, dim, catalogElement.getId());
			}
			else if (child.getTagName().equals("HIERARCHY")) {
				importHierarchy(child, dim, catalogElement.getId());
			}
		}
	}
	
	/**
	 * Upserts a cube formatter by id; no catalog node is involved.
	 */
	@SuppressWarnings("deprecation")
	private void importCubeFormatter(Element element, Cube cube) {
		String id = element.getAttribute("id");
		CubeFormatter cubeFormatter = OlapDAOFactory.getCubeFormatterDAO().load(id);
		boolean exists = (cubeFormatter != null);
		if (cubeFormatter == null) {
			cubeFormatter = new CubeFormatter();
			cubeFormatter.setId(id);
		}
		
		// Hierarchy and cube are stored as the id strings from the attributes; the cube argument
		// is not used for them.
		cubeFormatter.setHierarchy(element.getAttribute("hierarchyId"));
		cubeFormatter.setCube(element.getAttribute("cubeId"));
		Element formattersElement = XmlUtility.getChildElementByTagName(element, "Formatters");
		cubeFormatter.setFormatters(formattersElement == null ? null : XmlUtility.getTextContent(formattersElement));
		
		if (exists) {
			OlapDAOFactory.getCubeFormatterDAO().update(cubeFormatter);
		}
		else {
			OlapDAOFactory.getCubeFormatterDAO().save(cubeFormatter);
		}
		
	}

	/**
	 * Upserts a named set by id. With a null cube (report-level sets) only the entity is written.
	 * With a cube, a new set gets a catalog node inside the folder path resolved by mkdirs, and an
	 * existing set only has its alias and desc refreshed.
	 */
	@SuppressWarnings("deprecation")
	private void importNamedSet(Element element, Cube cube) {
		String id = element.getAttribute("id");
		NamedSet namedSet = OlapDAOFactory.getNamedSetDAO().load(id);
		boolean exists = (namedSet != null);
		if (namedSet == null) {
			namedSet = new NamedSet();
			namedSet.setId(id);
		}
		
		namedSet.setName(element.getAttribute("name"));
		namedSet.setAlias(element.getAttribute("alias"));
		namedSet.setDesc(element.getAttribute("desc"));
		// A missing type stores null; a present one must be an exact NamedSetType name.
		namedSet.setType(element.hasAttribute("type") ? NamedSetType.valueOf(element.getAttribute("type")) : null);
		namedSet.setReportId(element.getAttribute("reportId"));
		namedSet.setCubeId(element.getAttribute("cubeId"));
		namedSet.setHierarchyName(element.getAttribute("hierarchyName"));
		namedSet.setHierarchyCaption(element.getAttribute("hierarchyCaption"));
		Element mdxDefineElement = XmlUtility.getChildElementByTagName(element, "MDXDefine");
		namedSet.setMdxDefine(mdxDefineElement == null ? null : XmlUtility.getTextContent(mdxDefineElement));
		
		if (exists) {
			OlapDAOFactory.getNamedSetDAO().update(namedSet);
			if (cube != null) {
				catalogTreeModule.updateCatalogElement(namedSet.getId(),namedSet.getAlias(), namedSet.getDesc());
			}
		}
		else {
			OlapDAOFactory.getNamedSetDAO().save(namedSet);
			if (cube != null) {
				// "path" holds folder names and "path2" holds aliases; mkdirs strips the cube's
				// own path and creates any missing folders below the cube.
				ICatalogElement parentElement = mkdirs(cube.getId(), element.getAttribute("path"), element.getAttribute("path2"));
				catalogTreeModule.createResourceNode(parentElement.getId(), namedSet, "NAMEDSET",
						Integer.parseInt(element.getAttribute("order")));
			}
		}
	}
	
	/**
	 * Upserts a custom member by id, following the same rules as importNamedSet: a null cube
	 * writes only the entity, and with a cube a new member is placed under the folder resolved by
	 * mkdirs from path and path2.
	 */
	@SuppressWarnings("deprecation")
	private void importCustomMember(Element element, Cube cube) {
		String id = element.getAttribute("id");
		CustomMember customMember = OlapDAOFactory.getCustomMemberDAO().load(id);
		boolean exists = (customMember != null);
		if (customMember == null) {
			customMember = new CustomMember();
			customMember.setId(id);
		}
		
		customMember.setName(element.getAttribute("name"));
		customMember.setAlias(element.getAttribute("alias"));
		customMember.setDesc(element.getAttribute("desc"));
		customMember.setUniqueName(element.getAttribute("uniqueName"));
		// A missing type stores null; a present one must be an exact CustomMemberType name.
		customMember.setType(element.hasAttribute("type") ? CustomMemberType.valueOf(element.getAttribute("type")) : null);
		customMember.setCubeId(element.getAttribute("cubeId"));
		customMember.setReportId(element.getAttribute("reportId"));
		customMember.setHierarchyName(element.getAttribute("hierarchyName"));
		customMember.setHierarchyCaption(element.getAttribute("hierarchyCaption"));
		customMember.setParentName(element.getAttribute("parentName"));
		customMember.setParentCaption(element.getAttribute("parentCaption"));
		// componentDefine is kept as null when absent, so an empty string is stored only when the
		// attribute is present and empty.
		customMember.setComponentDefine(element.hasAttribute("componentDefine") ? element.getAttribute("componentDefine") : null);
		Element mdxDefineElement = XmlUtility.getChildElementByTagName(element, "MDXDefine");
		customMember.setMdxDefine(mdxDefineElement == null ? null : XmlUtility.getTextContent(mdxDefineElement));
		
		if (exists) {
			OlapDAOFactory.getCustomMemberDAO().update(customMember);
			if (cube != null) {
				catalogTreeModule.updateCatalogElement(customMember.getId(),customMember.getAlias(), customMember.getDesc());
			}
		}
		else {
			OlapDAOFactory.getCustomMemberDAO().save(customMember);
			if (cube != null) {
				ICatalogElement parentElement = mkdirs(cube.getId(), element.getAttribute("path"), element.getAttribute("path2"));
				catalogTreeModule.createResourceNode(parentElement.getId(), customMember, "CUSTOMMEMBER",
						Integer.parseInt(element.getAttribute("order")));
			}
		}
	}
	
	/**
	 * Upserts an OLAP parameter from the item. The cube named by cubeId must already exist;
	 * otherwise META_CUBE_NOT_EXIST is thrown with that id, before anything is saved.
	 */
	@SuppressWarnings("deprecation")
	private void importParam(ImportResourceItem item, ICatalogElement parent) {
		OlapParameter param = OlapDAOFactory.getOlapParameterDAO().load(item.getId());
		boolean exists = (param != null);
		if (param == null) {
			param = new OlapParameter();
			param.setId(item.getId());
		}
		
		Element element = item.getElement();
		String cubeId = element.getAttribute("cubeId");
		Cube cube = OlapDAOFactory.getCubeDAO().load(cubeId);
		if (cube == null) {
			throw new QuararixException(OlapErrorCode.META_CUBE_NOT_EXIST).setDetail(cubeId);
		}
		param.setCube(cube);
		param.setName(item.getName());
		param.setAlias(item.getAlias());
		param.setDesc(element.getAttribute("desc"));
		param.setType(element.getAttribute("paramType"));
		param.setDisplayType(element.getAttribute("displayType"));
		// displayWidth is required: a missing or non-numeric value makes parseInt throw.
		param.setDisplayWidth(Integer.parseInt(element.getAttribute("displayWidth")));
		param.setExtended(element.getAttribute("extended"));
		// parseBoolean returns true only for "true" in any letter case, so a missing isDisplay or
		// noTitle attribute means false.
		param.setDisplay(Boolean.parseBoolean(element.getAttribute("isDisplay")));
		// The default and standby expression types are null when their attributes are missing;
		// their values come from the "default" and "standBy" child texts.
		param.setDefaultType(element.hasAttribute("defaultType") ? ParamExprType.valueOf(element.getAttribute("defaultType")) : null);
		Element defaultElement = XmlUtility.getChildElementByTagName(element, "default");
		param.setDefaultValue(defaultElement == null ? null : XmlUtility.getTextContent(defaultElement));
		param.setStandbyType(element.hasAttribute("standbyType") ? ParamExprType.valueOf(element.getAttribute("standbyType")) : null);
		Element standByElement = XmlUtility.getChildElementByTagName(element, "standBy");
		param.setStandbyValue(standByElement == null ? null : XmlUtility.getTextContent(standByElement));
		Element defineElement = XmlUtility.getChildElementByTagName(element, "componentDefine");
		param.setComponentDefine(defineElement == null ? null : XmlUtility.getTextContent(defineElement));
		param.setComponentType(element.hasAttribute("componentType") ? ComponentType.valueOf(element.getAttribute("componentType")) : null);
		param.setNoTitle(Boolean.parseBoolean(element.getAttribute("noTitle")));
		
		if (exists) {
			OlapDAOFactory.getOlapParameterDAO().update(param);
			catalogTreeModule.updateCatalogElement(param.getId(),param.getAlias(), param.getDesc());
		}
		else {
			OlapDAOFactory.getOlapParameterDAO().save(param);
			catalogTreeModule.createResourceNode(parent.getId(), param, "OLAP_PARAM",
					Integer.parseInt(element.getAttribute("order")));
		}
		
		catalogTreeModule.updateCatalogElementImage(item.getId(), item.getCustomImage());

		updateResourceAuditStatus(param.getId());
	}
	
	/**
	 * Marks a resource as IMPORTWAITING in the tree and queues an audit record, but only when the
	 * RESOURCES_AUDIT setting is exactly "true"; any other value, including null, leaves the
	 * resource untouched.
	 */
	private void updateResourceAuditStatus(String id) {
		String value = ConfigService.getInstance().getConfigValue(SysParams.RESOURCES_AUDIT);
		if("true".equals(value)) {
			catalogTreeModule.updateResourceTreeNodeStatus(id, ResourceStatus.IMPORTWAITING);
			ResAuditBO.getInstance().insertAudit(id);
		}
	}
	
	/**
	 * Resolves the folder path inside a cube and returns the deepest folder, creating any missing
	 * folders on the way. pathsStr must start with a prefix at least as long as the cube's own
	 * catalog path, or substring throws. For a cube path with names A and B, the prefix is "A/B/"
	 * (4 chars); "A/B/f1/f2" then gives segments f1 and f2.
	 */
	protected ICatalogElement mkdirs(String cubeId, String pathsStr, String paths2Str) {
		// The first segment is searched only among the cube's direct children; later segments are
		// searched in the children of the folder matched or created just before.
		List<? extends ICatalogElement> list = catalogTreeModule.getChildElements(cubeId);
		// The prefix is built from each element on the cube's path, names for pathsStr and aliases
		// for paths2Str, with a '/' after each one. Only its length is used below.
		List<? extends ICatalogElement> pathList = catalogTreeModule.getCatalogElementPath(cubeId);
		StringBuilder pathsPrefix = new StringBuilder();
		StringBuilder paths2Prefix = new StringBuilder();
		for (ICatalogElement path : pathList) {
			pathsPrefix.append(path.getName()).append('/');
			paths2Prefix.append(path.getAlias()).append('/');
		}
		String[] paths = pathsStr.substring(pathsPrefix.length()).split("/");
		String[] paths2 = paths2Str.substring(paths2Prefix.length()).split("/");
		// If the alias path has a different number of segments, the names are used as aliases;
		// "f1/f2" against the single alias "x" gives aliases f1 and f2.
		if (paths2.length != paths.length) {
			paths2 = paths;
		}
		ICatalogElement parent = null;
		for (int i = 0; i < paths.length; i ++) {
			boolean found = false;
			String path = paths[i];
			// Matching is by exact name; the first match wins, and the search then descends into
			// that element.
			for (ICatalogElement element : list) {
				if (element.getName().equals(path)) {
					found = true;
					list = OlapQueryService.getInstance().getCatalogTreeModule().getAllChildren(element.getId());
					parent = element;
					break;
				}
			}
			// If the first segment is not an existing child of the cube, the folder is created
			// directly under the cube.
			if (!found) {
				parent = OlapQueryService.getInstance().getCatalogTreeModule().createFolder(
						parent == null ? cubeId : parent.getId(), path, paths2[i], "", null, false);
				list = OlapQueryService.getInstance().getCatalogTreeModule().getAllChildren(parent.getId());
			}
		}
		
		// The returned element becomes the parent of the new named set or custom member node.
		return parent;
	}
	
	/**
	 * Upserts a member setting found by cube id plus uniqueName, not by the element id. The id is
	 * used only when a new record is created, and an existing record only has its alias replaced.
	 */
	private void importMemberSetting(Element element, Cube cube) {
		String id = element.getAttribute("id");
		String name = element.getAttribute("uniqueName");
		String alias = element.getAttribute("alias");
		
		MemberSetting memberSetting = OlapDAOFactory.getMemberSettingDAO().getByCubeIdAndName(cube.getId(),name);
		boolean exists = (memberSetting != null);
		if (memberSetting == null) {
			memberSetting = new MemberSetting();
			memberSetting.setId(id);
			memberSetting.setName(name);
			memberSetting.setCubeId(cube.getId());
		}
		memberSetting.setAlias(alias);
		
		if (exists) {
			OlapDAOFactory.getMemberSettingDAO().update(memberSetting);
		}
		else {
			OlapDAOFactory.getMemberSettingDAO().save(memberSetting);
		}
	}
	
	//=====================以下是对olap 其他资源子节点的导入代码
	
	/**
	 * 导入olap资源隐藏节点
	 */
	private void importHiddenNode(Element hideElement,String parId){
		// Upserts the hidden resource node under the dataset node. A new node gets an owner-only
		// permission XML, is created through the CatalogTreeModule singleton, and is announced to
		// the listeners. The node's query define, report, business view and optional parameter are
		// then imported beneath it.
		String hideId = hideElement.getAttribute("id");
		ResourceTreeNode treeNode = (ResourceTreeNode) ResourceTreeNodeDAO.getInstance().load(hideId);
		boolean exists = (treeNode != null);
		if(null == treeNode){
			treeNode = new ResourceTreeNode();
			treeNode.setId(hideId);
			treeNode.setPermission(CatalogTreeHelper.createOwnerPermissionXml());
		}
		treeNode.setName(hideElement.getAttribute("name"));
		treeNode.setAlias(hideElement.getAttribute("alias"));
		treeNode.setDesc(hideElement.getAttribute("desc"));
		treeNode.setType(hideElement.getAttribute("type"));
		if (exists) {
			ResourceTreeNodeDAO.getInstance().update(treeNode);
		}else{
			// The tree node is created before the children below are imported, because they use
			// hideId as their catalog parent.
			CatalogTreeModule.getInstance().createChild(parId, treeNode);
			ICatalogElement elements = new CatalogElement(treeNode);
			notifyCatalogElementCreated(elements);
		}
		// The query define, report and business view elements are passed on without a null check;
		// only the parameter is optional here.
		Element defineElement = XmlUtility.getChildElementByTagName(hideElement,"JAVA_QUERY_DEFINE");
		importJavaQueryDefine(hideId, defineElement);
		
		Element olapRepotElement = XmlUtility.getChildElementByTagName(hideElement,"OLAP_REPORT");
		importOlapDatsetReport(olapRepotElement, hideId);
		
		Element busViewElement = XmlUtility.getChildElementByTagName(hideElement,"JAVA_BUSINESS_VIEW");
		// importBizView later moves the view's child nodes up to the dataset, which is this hidden
		// node's parent.
		importBizView(busViewElement,hideId);
		
		Element paramElement = XmlUtility.getChildElementByTagName(hideElement,"OLAP_PARAM");
		if(paramElement != null){
			importOlapDatasetParam(paramElement,hideId);
		}
		
	}
	//目录树监听器
	public void notifyCatalogElementCreated(ICatalogElement catalog) {
		for(ICatalogTreeListener l : catalogTreeListeners){
			// AbstractMethodError is swallowed so a listener lacking an onCatalogElementCreated
			// implementation does not stop the rest; any other exception propagates and skips the
			// listeners after it.
			try{
				l.onCatalogElementCreated(catalog);
			}catch(AbstractMethodError e){
				//ignore
			}
		}
	}
	
	//=====================以下是olap ===元素生成的JAVA_QUERY_DEFINE. JAVA_QUERY_DEFINE_FIELDS JAVA_QUERY_DEFINE_FIELD的导入
	/***
	 * 导入javaquerydefine
	 * @Title: importJavaQueryDefine
	 * @return void
	 */
	@SuppressWarnings("deprecation")
	public void importJavaQueryDefine(String pid,Element element){
		// Same import with the arguments in the other order, followed by an audit-status update
		// for the define's id.
		importJavaQueryDefine(element,pid);
		updateResourceAuditStatus(element.getAttribute("id"));
	}
	
	@SuppressWarnings("deprecation")
	public void importJavaQueryDefine(Element element,String parentId){
		Element javaQueryDefineElement = element;
		String id = javaQueryDefineElement.getAttribute("id");
		JavaQueryDefine javaQueryDefine = FreeQueryDAOFactory.getJavaQueryDefineDAO().load(id);
		boolean exist=true;
		if(javaQueryDefine==null){
			exist=false;
			javaQueryDefine = new JavaQueryDefine();
			javaQueryDefine.setId(id);
		}
		
		javaQueryDefine.setAlias(javaQueryDefineElement.getAttribute("alias"));
		javaQueryDefine.setClassName(javaQueryDefineElement.getAttribute("classname"));
		javaQueryDefine.setConfigs(javaQueryDefineElement.getAttribute("configs"));
		javaQueryDefine.setDesc(javaQueryDefineElement.getAttribute("desc"));
		javaQueryDefine.setName(javaQueryDefineElement.getAttribute("name"));
		
		if(!exist){
			FreeQueryDAOFactory.getJavaQueryDefineDAO().save(javaQueryDefine);
			catalogTreeModule.createResourceNode(parentId, javaQueryDefine, "JAVA_QUERY_DEFINE");
		}else{
			FreeQueryDAOFactory.getJavaQueryDefineDAO().update(javaQueryDefine);
			catalogTreeModule.updateCatalogElement(javaQueryDefine.getId(),javaQueryDefine.getAlias(), javaQueryDefine.getDesc());
		}
		
		for(Node node=javaQueryDefineElement.getFirstChild(); node!=null; node=node.getNextSibling()){
			if(node.getNodeType() == Node.ELEMENT_NODE){
				String nodeName = node.getNodeName();
				// Every element child's tag must be a CatalogElementType constant name, or valueOf
				// throws IllegalArgumentException; constants other than the two cases are ignored.
				CatalogElementType type = CatalogElementType.valueOf(nodeName);
				switch(type){
				case JAVA_QUERY_DEFINE_FIELDS:{
					// The fields folder is imported with its own children and not as a single field.
					importJavaQueryDefineFields(id,(Element)node,javaQueryDefine);
					break;
				}
				// This is the last case of the switch, so it needs no break.
				case JAVA_QUERY_DEFINE_FIELD:{
					importJavaQueryDefineField(id, (Element)node, javaQueryDefine);
				}
				}
			}
		}
	}
	
	
	/***
	 * 导入javaquerydefinefields节点
	 * @Title: importJavaQueryDefineFields
	 * @param parentId
	 * @param fieldsElement
	 * @param javaQueryDefine
	 */
	public void importJavaQueryDefineFields(String parentId,Element fieldsElement,JavaQueryDefine javaQueryDefine){
		// Ensures a field-folder catalog element with the exported id under parentId, then
		// recurses into nested folders and fields. The same javaQueryDefine is passed down, so
		// every field at any depth points to one define.
		String id = fieldsElement.getAttribute("id");
		String name = fieldsElement.getAttribute("name");
		String alias = ImportResourceItem.changeLanguage(fieldsElement.getAttribute("alias"));
		String desc = fieldsElement.getAttribute("desc");
		
		String strOrder = fieldsElement.getAttribute("order");
		// The order is raised to at least 10000: "5" becomes 10000, "12000" stays 12000, and a
		// missing or non-numeric value stays at 10000 because the parse exception is ignored.
		int defaultOrder = 10000;
		int order = defaultOrder;
		
		try{
			order = Integer.parseInt(strOrder);
			if(order < defaultOrder){
				order = defaultOrder;//先忽略之前的order情况
			}
		}catch(Exception e){
			//ignore
		}
		// The catalog element is matched by id; an existing one only has its alias and desc
		// refreshed and keeps its old order.
		ICatalogElement elem = catalogTreeModule.getCatalogElementById(id);
		boolean exists = (elem!=null);
		if(!exists){
			elem=catalogTreeModule.createCatalogElement(parentId, id, name, alias, desc, order, CatalogElementType.JAVA_QUERY_DEFINE_FIELDS.name());
		}else{
			catalogTreeModule.updateCatalogElement(id,alias,desc);
		}
		
		for(Node node=fieldsElement.getFirstChild(); node!=null; node=node.getNextSibling()){
			if(node.getNodeType() == Node.ELEMENT_NODE){
				String nodeName = node.getNodeName();
				CatalogElementType type = CatalogElementType.valueOf(nodeName);
				switch(type){
					case JAVA_QUERY_DEFINE_FIELDS:{
						// A nested fields folder is imported recursively and not as a single field.
						importJavaQueryDefineFields(id,(Element)node,javaQueryDefine);
						break;
					}
					case JAVA_QUERY_DEFINE_FIELD:{
						importJavaQueryDefineField(id, (Element)node, javaQueryDefine);
					}
				}
			}
		}
	}

	/***
	 * 导入querydefinefield节点
	 * @Title: importJavaQueryDefineField
	 * @param parentId
	 * @param javaQueryDefineFieldElement
	 * @param javaQueryDefine
	 */
	public void importJavaQueryDefineField(String parentId,
			Element javaQueryDefineFieldElement, JavaQueryDefine javaQueryDefine) {
		
		String id = javaQueryDefineFieldElement.getAttribute("id");
		String name = javaQueryDefineFieldElement.getAttribute("name");
		String alias = ImportResourceItem.changeLanguage(javaQueryDefineFieldElement.getAttribute("alias"));
		String desc = javaQueryDefineFieldElement.getAttribute("desc");
		String dataformat = javaQueryDefineFieldElement.getAttribute("dataformat");
		String datatype = javaQueryDefineFieldElement.getAttribute("datatype");

		// The data type defaults to STRING when the attribute is empty; otherwise it must be an
		// exact ValueType name.
		ValueType dtype = ValueType.STRING;
		if(!StringUtil.isNullOrEmpty(datatype)){
			dtype = ValueType.valueOf(datatype);
		}
		
		JavaQueryDefineField javaQueryDefineField = FreeQueryDAOFactory.getJavaQueryDefineFieldDAO().load(id);
		boolean exist=true;
		// The field entity and its catalog element are checked separately, so either one can be
		// created while the other is only updated.
		ICatalogElement fieldCatalog = catalogTreeModule.getCatalogElementById(id);
		boolean catalogexists = (fieldCatalog!=null);
		if(javaQueryDefineField==null){
			exist=false;
			javaQueryDefineField = new JavaQueryDefineField();
			javaQueryDefineField.setId(id);
		}
		
		javaQueryDefineField.setAlias(alias);
		javaQueryDefineField.setDataFormat(dataformat);
		javaQueryDefineField.setDataType(dtype);
		javaQueryDefineField.setDesc(desc);
		javaQueryDefineField.setName(name);
		javaQueryDefineField.setQueryDefine(javaQueryDefine);
		
		if(!exist){
			FreeQueryDAOFactory.getJavaQueryDefineFieldDAO().save(javaQueryDefineField);
		}else{
			FreeQueryDAOFactory.getJavaQueryDefineFieldDAO().update(javaQueryDefineField);
		}
		
		// New field nodes get order 0 under the folder or define given as parentId.
		if(!catalogexists){
			catalogTreeModule.createCatalogElement(parentId, id, name, alias, desc, 0, "JAVA_QUERY_DEFINE_FIELD");
		}else{
			catalogTreeModule.updateCatalogElement(id,alias,desc);
		}
	}
	
	
	/**
	 * Upserts a business view under the hidden node. It stores the "define" child's text, rebuilds
	 * the whole output-field list from the export, then moves the view node's children up to the
	 * dataset node and sets the audit status.
	 */
	@SuppressWarnings("deprecation")
	private void importBizView(Element element, String parentId) {
		String bvId = element.getAttribute("id");
		BusinessView view = FreeQueryDAOFactory.getBusinessViewDAO().load(bvId);
		boolean exists = (view != null);
		if (view == null) {
			view = new BusinessView();
			view.setId(bvId);
		}
		Element define = XmlUtility.getChildElementByTagName(element,"define");
		
		view.setName(element.getAttribute("name"));
		view.setAlias(element.getAttribute("alias"));
		view.setDesc(element.getAttribute("desc"));
		// Any type other than JAVA_BUSINESS_VIEW needs the repository data source named by
		// define's dsID; if that data source is not stored, BUSINESSVIEW_DATASOURCE_DELETED is
		// thrown with the id.
		CatalogElementType type = CatalogElementType.valueOf(element.getAttribute("type"));
		if(type!=CatalogElementType.JAVA_BUSINESS_VIEW){
			DataSource ds = FreeQueryDAOFactory.getDataSourceDAO().load(define.getAttribute("dsID"));
			if(ds == null)
				throw new QuararixException(FreeQueryErrorCode.BUSINESSVIEW_DATASOURCE_DELETED).setDetail(define.getAttribute("dsID"));
			view.setDataSource(ds);
		}
		
		String defineXml = XmlUtility.getTextContent(define);
		view.setDefineXml(defineXml);
		
		// Two levels up from the view element is the dataset element (view → hidden node →
		// dataset), and fields are gathered from there.
		Element fieldElements = (Element)element.getParentNode().getParentNode();
		// getElementsByTagName searches all descendants, so every BUSINESS_VIEW_FIELD anywhere
		// under the dataset element becomes an output field of this view.
		NodeList fieldList = fieldElements.getElementsByTagName(CatalogElementType.BUSINESS_VIEW_FIELD.name());
		List<BusinessViewOutputField> fields = new ArrayList<BusinessViewOutputField>();
		for(int i=0;i<fieldList.getLength();i++){
			Element fieldElement = (Element)fieldList.item(i);
			BusinessViewOutputField field = new BusinessViewOutputField();
			field.setId(fieldElement.getAttribute("id"));
			field.setName(fieldElement.getAttribute("name"));
			field.setAlias(ImportResourceItem.changeLanguage(fieldElement.getAttribute("alias")));
			field.setDesc(fieldElement.getAttribute("desc"));
			field.setView(view);
			fields.add(field);
		}
		// The field list is replaced as a whole, not merged with the stored one.
		view.setFields(fields);
		
		if (exists) {
			FreeQueryDAOFactory.getBusinessViewDAO().update(view);
			FreeQueryCatalogTreeHelper.getInstance().updateBusinessView(view);
			FreeQueryModule.getInstance().getCatalogTreeModule().updateCatalogElement(view.getId(),view.getAlias(), view.getDesc());
		}
		else {
			FreeQueryDAOFactory.getBusinessViewDAO().save(view);
			FreeQueryCatalogTreeHelper.getInstance().createBusinessView(parentId, view, CatalogElementType.valueOf(element.getAttribute("type")),
					Integer.parseInt(element.getAttribute("order")));
		}
		// parentId is the hidden node, so its parent is the dataset node; the view's child nodes
		// are moved there, where importOlapDataset finds and deletes them on the next import.
		String datasetId = catalogTreeModule.getParentCatalogElement(parentId).getId();
		List<? extends ICatalogElement> elements = catalogTreeModule.getChildElements(bvId);
		for(int i=0; i<elements.size(); i++){
			catalogTreeModule.moveCatalogElement(elements.get(i).getId(),datasetId );
		}
		updateResourceAuditStatus(view.getId());
	}
	
	/**
	 * Upserts an OLAP dataset from the item, clears the BUSINESS_VIEW_FIELD nodes left under its
	 * catalog node, then imports the OLAP_DATASET_REF_RES hidden node with the dataset id as
	 * parent.
	 */
	@SuppressWarnings("deprecation")
	private void importOlapDataset(ImportResourceItem item, ICatalogElement parent) {
		String itemId = item.getId();
		OlapDataset olapDataset = OlapDAOFactory.getOlapDatasetDAO().load(itemId);
		boolean exists = (olapDataset != null);
		if (olapDataset == null) {
			olapDataset = new OlapDataset();
			olapDataset.setId(itemId);
		}
		
		Element element = item.getElement();
		olapDataset.setName(item.getName());
		olapDataset.setAlias(item.getAlias());
		olapDataset.setDesc(element.getAttribute("desc"));
		olapDataset.setCubeId(element.getAttribute("cubeId"));
		
		// configs holds the text of the "configs" child, or null when that child is absent.
		Element configsElement = XmlUtility.getChildElementByTagName(element, "configs");
		String configs = configsElement == null ? null : XmlUtility.getTextContent(configsElement);
		
		olapDataset.setConfigs(configs);
		
		if (exists) {
			OlapDAOFactory.getOlapDatasetDAO().update(olapDataset);
			catalogTreeModule.updateCatalogElement(olapDataset.getId(),olapDataset.getAlias(), olapDataset.getDesc());
		}
		else {
			OlapDAOFactory.getOlapDatasetDAO().save(olapDataset);
			catalogTreeModule.createResourceNode(parent.getId(), olapDataset, "OLAP_DATASET",
					Integer.parseInt(element.getAttribute("order")));
		}
		catalogTreeModule.updateCatalogElementImage(itemId, item.getCustomImage());
		
		// Audit status is set for the dataset before its hidden children are imported; those
		// children set their own statuses.
		updateResourceAuditStatus(olapDataset.getId());
		
		// These field nodes are the ones importBizView moved up on an earlier import. Deleting
		// them first keeps a re-import from leaving old copies beside the newly moved ones.
		List<? extends ICatalogElement> oldNode = catalogTreeModule.getChildElements(itemId);
		if(oldNode != null){
			for(int i=0;i<oldNode.size();i++){
				if(oldNode.get(i).getType().equals("BUSINESS_VIEW_FIELD"))
				catalogTreeModule.deleteCatalogElement(oldNode.get(i).getId());
			}
		}
		
		// The hidden node is imported last, so the dataset's catalog node already exists as its
		// parent.
		Element hideElement = XmlUtility.getChildElementByTagName(element,"OLAP_DATASET_REF_RES");
		importHiddenNode(hideElement, itemId);
	}
	
	@SuppressWarnings("deprecation")
	private void importOlapDatsetReport(Element element, String parentId) {
		// Same upsert as importOlapReport, including the _BOF_Dice rewrite. The values come from
		// the element's attributes, the parent is the hidden node, no custom image is applied, and
		// charts are not handled.
		String olapId = element.getAttribute("id");
		OlapQuery olapQuery = OlapDAOFactory.getOlapQueryDAO().load(olapId);
		boolean exists = (olapQuery != null);
		if (olapQuery == null) {
			olapQuery = new OlapQuery();
			olapQuery.setId(olapId);
		}
		
		olapQuery.setName(element.getAttribute("name"));
		olapQuery.setAlias(element.getAttribute("alias"));
		olapQuery.setDesc(element.getAttribute("desc"));
		olapQuery.setCubeId(element.getAttribute("cubeId"));
		Element contentElement = XmlUtility.getChildElementByTagName(element, "content");
		String content = contentElement == null ? null : XmlUtility.getTextContent(contentElement);
		if(content != null){
			content = content.replaceAll("_BOF_Dice", "_QUARARIX_Dice");
		}
		olapQuery.setContent(content);
		Element defineElement = XmlUtility.getChildElementByTagName(element, "define");
		String define = defineElement == null ? null : XmlUtility.getTextContent(defineElement);
		if(define != null){
			define = define.replaceAll("_BOF_Dice", "_QUARARIX_Dice");
		}
		olapQuery.setDefine(define);
		
		if (exists) {
			OlapDAOFactory.getOlapQueryDAO().update(olapQuery);
			catalogTreeModule.updateCatalogElement(olapQuery.getId(),olapQuery.getAlias(), olapQuery.getDesc());
		}
		else {
			OlapDAOFactory.getOlapQueryDAO().save(olapQuery);
			catalogTreeModule.createResourceNode(parentId, olapQuery, "OLAP_REPORT",
					Integer.parseInt(element.getAttribute("order")));
		}
		
		// Custom members and named sets are passed a null cube, so only their entities are
		// written; macros go through importMacro.
		NodeList children = element.getChildNodes();
		for(int i = 0; i < children.getLength(); i ++ ) {
			Element child = (Element) children.item(i);
			if (child.getTagName().equals("CUSTOMMEMBER")) {
				importCustomMember(child, null);
			}
			else if (child.getTagName().equals("NAMEDSET")){
				importNamedSet(child, null);
			}
			else if(child.getTagName().equals("macro")){
				importMacro(child,olapQuery);
			}
		}
		updateResourceAuditStatus(olapQuery.getId());
	}
	
	/***
	 * 导入隐藏表olap_param节点（对olap节点）
	 * @Title: importOlapDatasetParam
	 * @param element
	 * @param parentId
	 */
	@SuppressWarnings("deprecation")
	private void importOlapDatasetParam(Element element, String parentId) {
		// Same upsert as importParam, reading name, alias and id from the element instead of an
		// ImportResourceItem, with the hidden node as catalog parent.
		String paramId = element.getAttribute("id");
		OlapParameter param = OlapDAOFactory.getOlapParameterDAO().load(paramId);
		boolean exists = (param != null);
		if (param == null) {
			param = new OlapParameter();
			param.setId(paramId);
		}
		
		String cubeId = element.getAttribute("cubeId");
		// The cube must exist before the parameter is written; a missing one throws
		// META_CUBE_NOT_EXIST with the cube id as detail.
		Cube cube = OlapDAOFactory.getCubeDAO().load(cubeId);
		if (cube == null) {
			throw new QuararixException(OlapErrorCode.META_CUBE_NOT_EXIST).setDetail(cubeId);
		}
		param.setCube(cube);
		param.setName(element.getAttribute("name"));
		param.setAlias(element.getAttribute("alias"));
		param.setDesc(element.getAttribute("desc"));
		param.setType(element.getAttribute("paramType"));
		param.setDisplayType(element.getAttribute("displayType"));
		// displayWidth is required here as in importParam; a missing value makes parseInt throw.
		param.setDisplayWidth(Integer.parseInt(element.getAttribute("displayWidth")));
		param.setExtended(element.getAttribute("extended"));
		param.setDisplay(Boolean.parseBoolean(element.getAttribute("isDisplay")));
		param.setDefaultType(element.hasAttribute("defaultType") ? ParamExprType.valueOf(element.getAttribute("defaultType")) : null);
		Element defaultElement = XmlUtility.getChildElementByTagName(element, "default");
		param.setDefaultValue(defaultElement == null ? null : XmlUtility.getTextContent(defaultElement));
		param.setStandbyType(element.hasAttribute("standbyType") ? ParamExprType.valueOf(element.getAttribute("standbyType")) : null);
		Element standByElement = XmlUtility.getChildElementByTagName(element, "standBy");
		param.setStandbyValue(standByElement == null ? null : XmlUtility.getTextContent(standByElement));
		Element defineElement = XmlUtility.getChildElementByTagName(element, "componentDefine");
		param.setComponentDefine(defineElement == null ? null : XmlUtility.getTextContent(defineElement));
		param.setComponentType(element.hasAttribute("componentType") ? ComponentType.valueOf(element.getAttribute("componentType")) : null);
		param.setNoTitle(Boolean.parseBoolean(element.getAttribute("noTitle")));
		
		if (exists) {
			OlapDAOFactory.getOlapParameterDAO().update(param);
			catalogTreeModule.updateCatalogElement(param.getId(),param.getAlias(), param.getDesc());
		}
		else {
			OlapDAOFactory.getOlapParameterDAO().save(param);
			// A new parameter needs a numeric "order" attribute for its catalog node under the
			// hidden node.
			catalogTreeModule.createResourceNode(parentId, param, "OLAP_PARAM",
					Integer.parseInt(element.getAttribute("order")));
		}
		updateResourceAuditStatus(param.getId());
	}
}
