/*
 * Writes catalog elements of five OLAP types as nested SAX events into a TransformerHandler, so
 * the stream becomes an XML export document. The export method dispatches on the element's type
 * string. Each private exporter usually loads the stored object through a DAO, starts an element
 * named after the catalog type, adds attributes from buildAttributes and the object's fields, and
 * writes CDATA bodies, sub-objects and permissions. It then closes the element in the same method,
 * so every start is matched by an end. Cube-side exporters check catalogTreeModule.isAccessible
 * for READ and write nothing for inaccessible nodes, which prunes whole subtrees.
 */
package quararix.olap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.catalogtree.Exporter;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.PurviewType;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.macro.IMacroGuide;
import quararix.macro.IMacroModule;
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
import quararix.olap.util.OlapDataSourceType;
import quararix.oltp.FreeQueryModule;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class OlapQueryExporter extends Exporter
{
	/**
	 * 日志对象
	 */
	private static final Logger log = Logger.getLogger(OlapQueryExporter.class);
	
	/**
	 * The set of type strings that accept admits. Each entry has a matching branch in export. A
	 * type added here without a branch there would only be logged and produce no XML.
	 */
	private Set<String> acceptableTypes = new HashSet<String>(Arrays.asList("OLAP_DATASOURCE",
			"OLAP_PARAM", "OLAP_REPORT", 
			"MDXTEMPLATE", "OLAP_DATASET"));

	/**
	 * The two modules go to the Exporter superclass; catalogTreeModule, buildAttributes,
	 * exportPermission and the other members used below but not declared here come from that
	 * superclass.
	 */
	protected OlapQueryExporter(IUserManagerModule userManagerModule, ICatalogTreeModule catalogTreeModule) {
		super(userManagerModule, catalogTreeModule);
	}

	/**
	 * Uses an exact, case-sensitive match on the element's type; a null type is not in the HashSet
	 * and is rejected.
	 */
	public boolean accept(ICatalogElement element)
	{
		return acceptableTypes.contains(element.getType());
	}

	/**
	 * Each type string maps to one exporter. An unrecognised type produces no SAX events at all,
	 * only a warning, so the caller's document stays well-formed.
	 */
	public void export(ICatalogElement element, TransformerHandler handler)
			throws SAXException {
		String type = element.getType();
		if (StringUtil.equals("OLAP_PARAM", type))
		{
			exportOlapParam(element, handler);
		} else if (StringUtil.equals("OLAP_DATASOURCE",
				type))
		{
			exportOlapDataSource(element, handler);
		} else if (StringUtil.equals("OLAP_REPORT", type))
		{
			exportOlapReport(element, handler);
		}else if(StringUtil.equals("MDXTEMPLATE",type))
		{
			exportMdxTemplate(element, handler);
		}
		else if(StringUtil.equals("OLAP_DATASET",type))
		{
			exportOlapDataset(element, handler); 
		}
		else
		{
			log.warn("Unknown type:" + type);
		}
		
	}
	
	/**
	 * 导出mdx模板
	 * @param element
	 * @param handler
	 * @throws SAXException
	 */
	private void exportMdxTemplate(ICatalogElement element, TransformerHandler handler)throws SAXException
	{
		// The template is loaded by its catalog id. A missing template throws before any
		// startElement, so no element is left half open in the stream.
		MdxTemplate template = (MdxTemplate) OlapDAOFactory.getMdxTemplateDAO().load(element.getId());
		if(template == null)
			throw new IllegalArgumentException("MdxTemplate '" + element.getId()+ "' not exist.");
		AttributesImpl attrs = buildAttributes(element);
		// The element is named after the catalog type, for example MDXTEMPLATE, and its
		// permissions are written before the content child.
		handler.startElement("", "", element.getType(), attrs);
		exportPermission(element, handler);
		attrs = new AttributesImpl();
		handler.startElement("", "", "content", attrs);
		// The template text goes out as CDATA so MDX containing characters such as < or & is
		// written verbatim; getContent must not be null, since toCharArray is called on it
		// directly.
		handler.startCDATA();
		char[] buff = template.getContent().toCharArray();
		handler.characters(buff, 0, buff.length);				
		handler.endCDATA();
		handler.endElement("", "", "content");
		handler.endElement("", "", element.getType());
		
	}

	/**
	 * The report element holds, in order: permissions, content, define, report-scoped custom
	 * members and named sets, a macro wrapper, then charts. The catalog attributes are built
	 * before the load, but nothing is written until the query is known to exist.
	 */
	private void exportOlapReport(ICatalogElement element, TransformerHandler handler)throws SAXException {
		AttributesImpl attrs = buildAttributes(element);		
		OlapQuery olapQuery = (OlapQuery)OlapDAOFactory.getOlapQueryDAO().load(element.getId());
		if(olapQuery == null)
			throw new IllegalArgumentException("OlapQuery '" + element.getId() + "' not exist.");
		// cubeId ties the report to its cube so the link can be restored from the exported
		// attributes.
		XmlUtility.addAttribute(attrs, "cubeId", olapQuery.getCubeId());
		handler.startElement("", "", element.getType(), attrs);			
		exportPermission(element, handler);
		handler.startElement("", "", "content", attrs);
		handler.startCDATA();
		char[] content = olapQuery.getContent().toCharArray();
		handler.characters(content, 0, content.length);				
		handler.endElement("", "", "content");
		
		handler.startElement("", "", "define", attrs);
		handler.startCDATA();
		char[] define = olapQuery.getDefine().toCharArray();
		handler.characters(define, 0, define.length);				
		handler.endElement("", "", "define");
		
		// Custom members and named sets stored against this report id are written by the
		// report-specific exporters. These take every field from the object itself and do no
		// catalog access check, unlike the cube-level exporters further down.
		for(CustomMember customMember:OlapDAOFactory.getCustomMemberDAO().getByReportId(olapQuery.getId())){
			exportReportCustomMember(customMember, handler);
		}
		
		for(NamedSet namedSet:OlapDAOFactory.getNamedSetDAO().getByReportId(olapQuery.getId())){
			exportReportNamedSet(namedSet, handler);
		}
		
		// The macro element always appears, even when empty, wrapping a modules list and then a
		// guides list.
		handler.startElement("", "", "macro", new AttributesImpl());
		exportMacroModule(element, handler);
		exportMacroGuide(element, handler);
		handler.endElement("", "", "macro");
		
		// Charts are written last by the chart service, keyed on the report's catalog id, inside
		// the still-open report element.
		OlapQueryService.getInstance().getChartService().exportCharts(element.getId(), handler);
		handler.endElement("", "", element.getType());
	}
	
	/**
	 * 导出模块
	 * @param element
	 * @param handler
	 * @throws SAXException
	 */
	private void exportMacroModule(ICatalogElement element, TransformerHandler handler) throws SAXException {
        // Modules are looked up by the catalog id as resource id. The macro service writes each
        // module's own XML between the modules tags, so an empty list yields an empty modules
        // element.
        IMacroService MacroService = OlapQueryService.getInstance().getMacroService();
        List<? extends IMacroModule> macroModules = MacroService.getMacroModulesByResId(element.getId());
        handler.startElement("", "", "modules", new AttributesImpl());
        for(IMacroModule module:macroModules) {
            MacroService.createMacroModuleElement(module, handler);
        }
        handler.endElement("", "", "modules");
    }
	
	/**
	 * 导出指引
	 * @param element
	 * @param handler
	 * @throws SAXException
	 */
	private void exportMacroGuide(ICatalogElement element, TransformerHandler handler) throws SAXException {
        // Works the same way as the module export, but for guides, producing a guides element that
        // may be empty.
        IMacroService MacroService = OlapQueryService.getInstance().getMacroService();
        List<? extends IMacroGuide> macroGuides = MacroService.getMacroGuidesByResId(element.getId());
        handler.startElement("", "", "guides", new AttributesImpl());
        for(IMacroGuide guide:macroGuides) {
            MacroService.createMacroGuideElement(guide, handler);
        }
        handler.endElement("", "", "guides");
    }
	
	/**
	 * 导出olap报表专用集
	 * @param namedSet
	 * @param handler
	 * @throws SAXException
	 */
	private void exportReportNamedSet(NamedSet namedSet,TransformerHandler handler)throws SAXException{
		// Report-scoped named sets have no catalog node of their own, so id, name, alias and desc
		// come straight from the object rather than from buildAttributes. The MDXDefine child is
		// written only when a definition exists.
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", namedSet.getId());
		XmlUtility.addAttribute(attrs, "name", namedSet.getName());
		XmlUtility.addAttribute(attrs, "alias", namedSet.getAlias());
		XmlUtility.addAttribute(attrs, "desc", namedSet.getDesc());
		XmlUtility.addAttribute(attrs, "type", namedSet.getType());
		XmlUtility.addAttribute(attrs, "cubeId", namedSet.getCubeId());
		XmlUtility.addAttribute(attrs, "reportId", namedSet.getReportId());
		XmlUtility.addAttribute(attrs, "hierarchyName", namedSet.getHierarchyName());
		XmlUtility.addAttribute(attrs, "hierarchyCaption", namedSet.getHierarchyCaption());
		handler.startElement("", "", "NAMEDSET", attrs);
		if(namedSet.getMdxDefine()!=null){
			handler.startElement("", "", "MDXDefine", new AttributesImpl());
			handler.startCDATA();
			char[] buff = namedSet.getMdxDefine().toCharArray();
			handler.characters(buff, 0, buff.length);
			handler.endCDATA();
			handler.endElement("", "", "MDXDefine");
		}
		handler.endElement("", "", "NAMEDSET");
	}
	
	/**
	 * 导出olap报表专用计算成员
	 * @param customMember
	 * @param handler
	 * @throws SAXException
	 */
	private void exportReportCustomMember(CustomMember customMember,
			TransformerHandler handler)throws SAXException {
		// Report-scoped custom members carry more fields than named sets: uniqueName, parent name
		// and caption, and componentDefine. Like named sets, they get an MDXDefine CDATA child
		// only when the definition is non-null.
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", customMember.getId());
		XmlUtility.addAttribute(attrs, "name", customMember.getName());
		XmlUtility.addAttribute(attrs, "alias", customMember.getAlias());
		XmlUtility.addAttribute(attrs, "desc", customMember.getDesc());
		XmlUtility.addAttribute(attrs, "uniqueName", customMember.getUniqueName());
		XmlUtility.addAttribute(attrs, "type", customMember.getType());
		XmlUtility.addAttribute(attrs, "cubeId", customMember.getCubeId());
		XmlUtility.addAttribute(attrs, "reportId", customMember.getReportId());
		XmlUtility.addAttribute(attrs, "hierarchyName", customMember.getHierarchyName());
		XmlUtility.addAttribute(attrs, "hierarchyCaption", customMember.getHierarchyCaption());
		XmlUtility.addAttribute(attrs, "parentName", customMember.getParentName());
		XmlUtility.addAttribute(attrs, "parentCaption", customMember.getParentCaption());
		XmlUtility.addAttribute(attrs, "componentDefine", customMember.getComponentDefine());
		handler.startElement("", "", "CUSTOMMEMBER", attrs);
		if(customMember.getMdxDefine()!=null){
			handler.startElement("", "", "MDXDefine", new AttributesImpl());
			handler.startCDATA();
			char[] buff = customMember.getMdxDefine().toCharArray();
			handler.characters(buff, 0, buff.length);
			handler.endCDATA();
			handler.endElement("", "", "MDXDefine");
		}
		handler.endElement("", "", "CUSTOMMEMBER");
	}


	/**
	 * Connection settings become attributes of the data source element. maxConnection is an int,
	 * so it is turned into text first, for example 10 becomes "10".
	 */
	private void exportOlapDataSource(ICatalogElement element,TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = buildAttributes(element);
		OlapDataSource dataSource = (OlapDataSource) OlapDAOFactory.getOlapDataSourceDAO().load(element.getId());
		if(dataSource == null)
			throw new IllegalArgumentException("DataSource '" + element.getId() + "' not exist.");
		XmlUtility.addAttribute(attrs, "url", dataSource.getUrl());
		XmlUtility.addAttribute(attrs, "catalog", dataSource.getCatalog());
		XmlUtility.addAttribute(attrs, "xmlDataSource", dataSource.getXmlDataSource());
		XmlUtility.addAttribute(attrs, "userName", dataSource.getUserName());
		XmlUtility.addAttribute(attrs, "password", dataSource.getPassword());
		XmlUtility.addAttribute(attrs, "type", dataSource.getType());
		XmlUtility.addAttribute(attrs, "maxConnection", Integer.toString(dataSource.getMaxConnection()));
		XmlUtility.addAttribute(attrs, "authenticationType", dataSource.getAuthenticationType());
		handler.startElement("", "", element.getType(), attrs);				
		// Each cube runs its own READ check inside exportCube, so a data source can export with
		// some or none of its cubes.
		for(Cube cube : dataSource.getCubes()){
			exportCube(cube, element, handler);
		}
		// The row-permission switch is read from the current request's withRowPermission
		// parameter. Boolean.parseBoolean is true only for "true" in any letter case, so an absent
		// parameter (null) or any other value skips row permissions.
		boolean exportRowPermission = Boolean.parseBoolean(FreeQueryModule.getInstance().getStateModule().getRequest().getParameter("withRowPermission"));
		if(exportRowPermission){
			exportRowPermission(dataSource,handler);
		}
		// The data source's own permissions follow its cubes and optional purviews, just before
		// the element closes.
		exportPermission(element, handler);
		handler.endElement("", "", element.getType());
		
	}

	/**
	 * 导出行权限
	 * @param dataSource
	 * @param handler
	 * @throws SAXException
	 */
	private void exportRowPermission(OlapDataSource dataSource,TransformerHandler handler) throws SAXException {
		// Every purview filter stored for this data source id goes into one purviews wrapper,
		// which is written even when the list is empty.
		List<HierarchyPurviewFilter> purviews = OlapDAOFactory.getHierarchyPurviewFilterDAO().getByDSID(dataSource.getId());
		handler.startElement("", "", "purviews", new AttributesImpl());
		for(HierarchyPurviewFilter purview: purviews){
			AttributesImpl attrs = new AttributesImpl();
			XmlUtility.addAttribute(attrs, "id", purview.getId());
			// A filter with no hierarchy gets an empty hierarchy attribute instead of a failing
			// getId call.
			XmlUtility.addAttribute(attrs, "hierarchy", purview.getHierarchy()==null?"":purview.getHierarchy().getId());
			XmlUtility.addAttribute(attrs, "type", purview.getType().name());
			XmlUtility.addAttribute(attrs, "role", StringUtil.nullToEmpty(purview.getRoleId()));
			handler.startElement("", "", "purview", attrs);
			// The filter expression is the CDATA body of each purview element.
			handler.startCDATA();
			char[] expr = StringUtil.nullToEmpty(purview.getExpr()).toCharArray();
			handler.characters(expr, 0, expr.length);
			handler.endCDATA();
			handler.endElement("", "", "purview");
		}
		handler.endElement("", "", "purviews");
	}

	/**
	 * The catalog node supplies the element name and base attributes. An inaccessible cube returns
	 * before any event, so none of its members, sets, dimensions or permissions appear.
	 */
	private void exportCube(Cube cube, ICatalogElement element, TransformerHandler handler) throws SAXException {
		ICatalogElement node = catalogTreeModule.getCatalogElementById(cube.getId());
		if(!catalogTreeModule.isAccessible(cube.getId(), PurviewType.READ)) {
			return;
		}
		AttributesImpl attrs = buildAttributes(node);		
		handler.startElement("", "", node.getType(), attrs);
		// Children are written in a fixed order: custom members, named sets, an optional
		// formatter, dimensions, member settings, SAP variables, and finally permissions.
		for(CustomMember customMember : OlapDAOFactory.getCustomMemberDAO().getByCubeId(cube.getId())) 
			exportCustomMember(customMember,handler);		
		for(NamedSet namedSet : OlapDAOFactory.getNamedSetDAO().getByCubeId(cube.getId())) 
			exportNamedSet(namedSet,handler);		
		// At most one formatter is exported per cube, and only when the DAO finds one.
		CubeFormatter cubeFormatter = OlapDAOFactory.getCubeFormatterDAO().getCubeFormatterByCubeId(cube.getId());
		if(cubeFormatter!=null){
			exportCubeFormatter(cubeFormatter,handler);
		}
		for(Dimension dim : cube.getDims()) 
			exportDimension(dim,handler);
		for(MemberSetting memberSetting : OlapDAOFactory.getMemberSettingDAO().getByCubeId(cube.getId()))
			exportMemberSetting(memberSetting,handler);
		
		// Variables are fetched and written only when the cube's data source type is SAP; other
		// types skip the lookup.
		if(cube.getDataSource().getType() ==  OlapDataSourceType.SAP) {
			List<Variable> variableList = OlapDAOFactory.getVariableDAO().getVariableByCubeId(cube.getId());
			for(Variable var: variableList)
				exportVariables(var, handler);
		}
		
		exportPermission(node, handler);
			
		handler.endElement("", "", node.getType());
	}
	
	/**
	 * 导出SAP报表变量
	 * @param var
	 * @param handler
	 * @throws SAXException 
	 */
	private void exportVariables(Variable var, TransformerHandler handler) throws SAXException {
		// Empty-string fallbacks are used for default value, display value and parameter id, with
		// the content written as the Variable's CDATA body.
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", var.getId());
		XmlUtility.addAttribute(attrs, "name", var.getName());
		XmlUtility.addAttribute(attrs, "alias", var.getAlias());
		XmlUtility.addAttribute(attrs, "desc", var.getDesc());
		XmlUtility.addAttribute(attrs, "defaultValue", StringUtil.nullToEmpty(var.getDefaultValue()));
		XmlUtility.addAttribute(attrs, "defaultDisplayValue", StringUtil.nullToEmpty(var.getDefaultDisplayValue()));
		XmlUtility.addAttribute(attrs, "paramId", StringUtil.nullToEmpty(var.getParamId()));
		handler.startElement("", "", "Variable", attrs);
		handler.startCDATA();
		char[] buff = StringUtil.nullToEmpty(var.getContent()).toCharArray();
		handler.characters(buff, 0, buff.length);	
		handler.endCDATA();
		handler.endElement("", "", "Variable");
	}

	/**
	 * The formatter element carries its hierarchy and cube as attributes. The Formatters CDATA
	 * child is present only when formatter text exists.
	 */
	private void exportCubeFormatter(CubeFormatter cubeFormatter,
			TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", cubeFormatter.getId());
		XmlUtility.addAttribute(attrs, "hierarchyId", cubeFormatter.getHierarchy());
		XmlUtility.addAttribute(attrs, "cubeId", cubeFormatter.getCube());
		handler.startElement("", "", "CubeFormatter", attrs);
		if(cubeFormatter.getFormatters()!=null){
			handler.startElement("", "", "Formatters", new AttributesImpl());
			handler.startCDATA();
			char[] buff = cubeFormatter.getFormatters().toCharArray();
			handler.characters(buff, 0, buff.length);
			handler.endCDATA();
			handler.endElement("", "", "Formatters");
		}
		handler.endElement("", "", "CubeFormatter");
		
	
	}

	/**
	 * Cube-level named sets are catalog nodes, so they get a READ check, catalog attributes and
	 * their own permissions, unlike the report-scoped ones above.
	 */
	private void exportNamedSet(NamedSet namedSet, TransformerHandler handler) throws SAXException {
		ICatalogElement node = catalogTreeModule.getCatalogElementById(namedSet.getId());
		if(!catalogTreeModule.isAccessible(namedSet.getId(), PurviewType.READ)) {
			return;
		}
		AttributesImpl attrs = buildAttributes(node);
		XmlUtility.addAttribute(attrs, "type", namedSet.getType());
		XmlUtility.addAttribute(attrs, "cubeId", namedSet.getCubeId());
		XmlUtility.addAttribute(attrs, "reportId", namedSet.getReportId());
		XmlUtility.addAttribute(attrs, "hierarchyName", namedSet.getHierarchyName());
		XmlUtility.addAttribute(attrs, "hierarchyCaption", namedSet.getHierarchyCaption());
		
		handler.startElement("", "", node.getType(), attrs);
		// No MDXDefine element is written when the set has no definition.
		if(namedSet.getMdxDefine()!=null){
			handler.startElement("", "", "MDXDefine", new AttributesImpl());
			handler.startCDATA();
			char[] buff = namedSet.getMdxDefine().toCharArray();
			handler.characters(buff, 0, buff.length);
			handler.endCDATA();
			handler.endElement("", "", "MDXDefine");
		}
		exportPermission(node, handler);		
		handler.endElement("", "", node.getType());
		
	}

	/**
	 * Follows the same pattern as exportNamedSet: check READ on the catalog node, add the member's
	 * fields to the catalog attributes, write an optional MDXDefine body, then permissions.
	 */
	private void exportCustomMember(CustomMember customMember,TransformerHandler handler) throws SAXException {
		ICatalogElement node = catalogTreeModule.getCatalogElementById(customMember.getId());
		if(!catalogTreeModule.isAccessible(customMember.getId(), PurviewType.READ)) {
			return;
		}
		AttributesImpl attrs = buildAttributes(node);
		XmlUtility.addAttribute(attrs, "uniqueName", customMember.getUniqueName());
		XmlUtility.addAttribute(attrs, "type", customMember.getType());
		XmlUtility.addAttribute(attrs, "cubeId", customMember.getCubeId());
		XmlUtility.addAttribute(attrs, "reportId", customMember.getReportId());
		XmlUtility.addAttribute(attrs, "hierarchyName", customMember.getHierarchyName());
		XmlUtility.addAttribute(attrs, "hierarchyCaption", customMember.getHierarchyCaption());
		XmlUtility.addAttribute(attrs, "parentName", customMember.getParentName());
		XmlUtility.addAttribute(attrs, "parentCaption", customMember.getParentCaption());
		XmlUtility.addAttribute(attrs, "componentDefine", customMember.getComponentDefine());
		handler.startElement("", "", node.getType(), attrs);
		if(customMember.getMdxDefine()!=null){
			handler.startElement("", "", "MDXDefine", new AttributesImpl());
			handler.startCDATA();
			char[] buff = customMember.getMdxDefine().toCharArray();
			handler.characters(buff, 0, buff.length);
			handler.endCDATA();
			handler.endElement("", "", "MDXDefine");
		}
		exportPermission(node, handler);		
		handler.endElement("", "", node.getType());		
	}

	/**
	 * An inaccessible dimension is skipped with all its hierarchies. defaultHierarchyId is written
	 * only when a default hierarchy is set.
	 */
	private void exportDimension(Dimension dim, TransformerHandler handler) throws SAXException {
		ICatalogElement node = catalogTreeModule.getCatalogElementById(dim.getId());
		if(!catalogTreeModule.isAccessible(dim.getId(), PurviewType.READ)) {
			return;
		}
		
		AttributesImpl attrs = buildAttributes(node);
		XmlUtility.addAttribute(attrs, "dimType", dim.getDimType());
		if(dim.getDefaultHierarchy()!=null) {
			XmlUtility.addAttribute(attrs, "defaultHierarchyId", dim.getDefaultHierarchy().getId());
		}
		handler.startElement("", "", node.getType(), attrs);
		// Hierarchies are found by walking the catalog children of the dimension id, not through
		// the Dimension object.
		exportHierarchies(dim.getId(),handler);
		exportPermission(node, handler);		
		handler.endElement("", "", node.getType());
		
	}

	/**
	 * Walks catalog children recursively. A HIERARCHIES folder is written and descended into only
	 * if readable, so an unreadable folder hides everything under it. HIERARCHY children are
	 * handed to exportHierarchy, which runs its own check. Children of any other type are ignored.
	 * For example, dimension → folder F → hierarchy H produces F containing H.
	 */
	private void exportHierarchies(String id, TransformerHandler handler) throws SAXException {
		for(ICatalogElement child :catalogTreeModule.getChildElements(id)) {
			if(child.getType().equals("HIERARCHIES")) {
				if(catalogTreeModule.isAccessible(child.getId(), PurviewType.READ)) {
					AttributesImpl attrs = buildAttributes(child);
					handler.startElement("", "", child.getType(), attrs);						
					exportHierarchies(child.getId(), handler);
					exportPermission(child, handler);		
					handler.endElement("", "", child.getType());						
				}
			} else if(child.getType().equals("HIERARCHY")) {
				exportHierarchy(child, handler);
			}
		}
	}

	/**
	 * Checks access first, then loads the hierarchy, adds its origin and order ints as text, and
	 * adds its folder attribute.
	 */
	private void exportHierarchy(ICatalogElement element, TransformerHandler handler) throws SAXException {
		if(!catalogTreeModule.isAccessible(element.getId(), PurviewType.READ)) {
			return;
		}	
		DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO().load(element.getId());
		if(hierarchy == null)
			throw new IllegalArgumentException("DataSource '" + element.getId() + "' not exist.");
		AttributesImpl attrs = buildAttributes(element);
		XmlUtility.addAttribute(attrs, "origin", Integer.toString(hierarchy.getOrigin()));
		XmlUtility.addAttribute(attrs, "order", Integer.toString(hierarchy.getOrder()));
		XmlUtility.addAttribute(attrs, "folder", hierarchy.getFolder());
		handler.startElement("", "", element.getType(), attrs);	
		// Each purview filter stored against this hierarchy becomes a PurviewFilter child ahead of
		// the hierarchy's permissions.
		for(HierarchyPurviewFilter purviewFilter : OlapDAOFactory.getHierarchyPurviewFilterDAO().getByHierarchyID(element.getId())){
			exportHierarchyPurviewFilter(purviewFilter,handler);
		}
		exportPermission(element, handler);
		handler.endElement("", "", element.getType());
	}

	private void exportHierarchyPurviewFilter(
			HierarchyPurviewFilter purviewFilter, TransformerHandler handler) throws SAXException {
		// getHierarchy is dereferenced without a null check here, so each filter reaching this
		// method must have a hierarchy. The Expr child is written only for a non-null expression.
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "id", purviewFilter.getId());
		XmlUtility.addAttribute(attrs, "hierarchyId", purviewFilter.getHierarchy().getId());
		XmlUtility.addAttribute(attrs, "roleId", purviewFilter.getRoleId());
		XmlUtility.addAttribute(attrs, "type", purviewFilter.getType());
		handler.startElement("", "", "PurviewFilter", attrs);
		if(purviewFilter.getExpr()!=null){
			handler.startElement("", "", "Expr", new AttributesImpl());
			handler.startCDATA();
			char[] buff = purviewFilter.getExpr().toCharArray();
			handler.characters(buff, 0, buff.length);
			handler.endCDATA();
			handler.endElement("", "", "Expr");
		}
		handler.endElement("", "", "PurviewFilter");
	}

	/**
	 * Before writing, the parameter must exist and have a cube, since getCube().getId() is called
	 * directly. Boolean and numeric settings are written through String.valueOf, for example
	 * "true" or "120".
	 */
	private void exportOlapParam(ICatalogElement element, TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = buildAttributes(element);
		OlapParameter param = (OlapParameter) OlapDAOFactory.getOlapParameterDAO().load(element.getId());
		if(param == null)
			throw new IllegalArgumentException("Param '" + element.getId() + "' not exist.");
		XmlUtility.addAttribute(attrs, "cubeId", param.getCube().getId());
		XmlUtility.addAttribute(attrs, "paramType", param.getType());
		XmlUtility.addAttribute(attrs, "displayType", param.getDisplayType());
		XmlUtility.addAttribute(attrs, "displayWidth",String.valueOf(param.getDisplayWidth()));
		XmlUtility.addAttribute(attrs, "isDisplay",String.valueOf(param.isDisplay()));
		XmlUtility.addAttribute(attrs, "defaultType",param.getDefaultType());
		XmlUtility.addAttribute(attrs, "standbyType",param.getStandbyType());
		XmlUtility.addAttribute(attrs, "componentType",param.getComponentType());
		XmlUtility.addAttribute(attrs, "noTitle",String.valueOf(param.isNoTitle()));
	    XmlUtility.addAttribute(attrs, "extended", String.valueOf(param.getExtended()));
		handler.startElement("", "", element.getType(), attrs);			
		// The default, standBy and componentDefine children are each optional and appear only when
		// their value is non-null, always in this order and before permissions.
		if(param.getDefaultValue() != null )
		{
			handler.startElement("", "", "default", new AttributesImpl());
			handler.startCDATA();
			char[] buff = param.getDefaultValue().toCharArray();
			handler.characters(buff, 0, buff.length);				
			handler.endCDATA();
			handler.endElement("", "", "default");
		}
		if(param.getStandbyValue()!=null){
			handler.startElement("", "", "standBy", new AttributesImpl());
			handler.startCDATA();
			char[] buff = param.getStandbyValue().toCharArray();
			handler.characters(buff, 0, buff.length);				
			handler.endCDATA();
			handler.endElement("", "", "standBy");
		}
		if(param.getComponentDefine()!=null){
			handler.startElement("", "", "componentDefine", new AttributesImpl());
			handler.startCDATA();
			char[] buff = param.getComponentDefine().toCharArray();
			handler.characters(buff, 0, buff.length);				
			handler.endCDATA();
			handler.endElement("", "", "componentDefine");
		}
		exportPermission(element, handler);
		handler.endElement("", "", element.getType());
	}
	
	/**
	 * A member setting is written as an empty element carrying only attributes. Its name is
	 * exported under the attribute uniqueName.
	 */
	private void exportMemberSetting(MemberSetting memberSetting,TransformerHandler handler) throws SAXException{
		AttributesImpl attrs = new AttributesImpl();
		XmlUtility.addAttribute(attrs, "uniqueName", memberSetting.getName());
		XmlUtility.addAttribute(attrs, "alias", memberSetting.getAlias());
		XmlUtility.addAttribute(attrs, "id", memberSetting.getId());		
		handler.startElement("", "", "MemberSetting", attrs);
		handler.endElement("", "", "MemberSetting");
		
	}
	
	/**
	 * 导出olapDataset
	 * @param elment
	 * @param handler
	 * @return
	 * @throws SAXException
	 */
	private AttributesImpl exportOlapDataset(ICatalogElement elment, TransformerHandler handler) throws SAXException
	{
		// A dataset element holds: permissions, the referenced query's content, the dataset's own
		// configs, the query's define, a hidden-object subtree, and business view fields.
		AttributesImpl attrs = buildAttributes(elment);
		OlapDataset olapDataset = OlapDAOFactory.getOlapDatasetDAO().load(elment.getId());
		if (olapDataset == null)
			throw new IllegalArgumentException("olapDataset '" + elment.getId() + "' not exist.");
		XmlUtility.addAttribute(attrs, "cubeId", olapDataset.getCubeId());
		handler.startElement("", "", elment.getType(), attrs);
		exportPermission(elment, handler);
		handler.startElement("", "", "content", attrs);
		handler.startCDATA();
		//通过configs获取olapQueryId。
		JSONObject object=JSONObject.fromString(olapDataset.getConfigs());
		String olapQueryId=object.getString("olapQueryId");
		//通过olapQueryId获取其对应的OlapQuery对象
		OlapQuery olapQuery=OlapDAOFactory.getOlapQueryDAO().load(olapQueryId);
		if (olapQuery == null)
			throw new IllegalArgumentException("olapQuery '" + elment.getId() + "' not exist."); 
		char[] content = olapQuery.getContent().toCharArray();
		handler.characters(content, 0, content.length);
		handler.endElement("", "", "content");
		
		handler.startElement("", "", "configs", attrs);
		handler.startCDATA();
		// Configs are written raw as CDATA, so the JSON is kept as stored, including the
		// olapQueryId used above.
		char[] configs = olapDataset.getConfigs().toCharArray();
		handler.characters(configs, 0, configs.length);
		handler.endElement("", "", "configs");
		
		handler.startElement("", "", "define", attrs);
		handler.startCDATA();
		char[] define = olapQuery.getDefine().toCharArray();
		handler.characters(define, 0, define.length);
		handler.endElement("", "", "define");
		
		// The child node of type OLAP_DATASET_REF_RES is passed straight to exportHiddenObject,
		// which calls getType on it, so this child must exist.
		ICatalogElement aElement = catalogTreeModule.getChildElementByType(elment.getId(), "OLAP_DATASET_REF_RES"); 
		exportOlapHiddenData(aElement, handler);
		//导出业务视图字段
		List<? extends ICatalogElement> fieldElements = catalogTreeModule.getChildElements(elment.getId());
		for(ICatalogElement fieldElement : fieldElements) 
			if(fieldElement.getType().equalsIgnoreCase("BUSINESS_VIEW_FIELD"))
				exportBizViewField(fieldElement, handler);
		handler.endElement("", "", elment.getType());
		// Returns the attribute set built for the dataset element; export discards it.
		return attrs;
		
	}
	
	/**
	 * 导出隐藏对象
	 * <function>exportOlapHiddenData</function>
	 * @param iCatalogElement
	 * @throws SAXException
	 */
	private void exportOlapHiddenData(ICatalogElement iCatalogElement, TransformerHandler th) throws SAXException{
		// Delegates to exportHiddenObject, which writes the node, its permissions and its
		// supported children.
		exportHiddenObject(iCatalogElement, th);
	}
	
	/**
	 * 导出javaQueryDefine
	 * @param element
	 * @param handler
	 * @throws SAXException
	 */
	private void exportJavaQueryDefine(ICatalogElement element, TransformerHandler handler)
			throws SAXException{
		// Used only from exportHiddenObject. The definition is read without a null check, so the
		// catalog id must resolve to a stored JavaQueryDefine. The class name and configs go out
		// as attributes, with fields nested inside.
		JavaQueryDefine javaQueryDefine=(JavaQueryDefine)FreeQueryDAOFactory.getJavaQueryDefineDAO().load(element.getId());
		AttributesImpl attrs=buildAttributes(element);
		XmlUtility.addAttribute(attrs, "classname", javaQueryDefine.getClassName());
	    XmlUtility.addAttribute(attrs, "configs", javaQueryDefine.getConfigs());
		handler.startElement("", "", element.getType(), attrs);
		exportJavaQueryDefineField(element, handler);
		handler.endElement("", "", element.getType());
	}
	
	private void exportJavaQueryDefineField(ICatalogElement element, TransformerHandler handler)
			throws SAXException{
		// Children are split into folders and fields so all folders, each with its own recursive
		// contents, are written before any field, whatever the catalog order. For example, [field
		// A, folder F, field B] becomes F, A, B.
		List<? extends ICatalogElement> elems=catalogTreeModule.getChildElements(element.getId());
		List<ICatalogElement> folders=new ArrayList<ICatalogElement>();
		List<ICatalogElement> fields=new ArrayList<ICatalogElement>();
		for(ICatalogElement elem:elems)
		{
			if(CatalogElementType.JAVA_QUERY_DEFINE_FIELDS.name().equals(elem.getType()))
			{
				folders.add(elem);
			}else if(CatalogElementType.JAVA_QUERY_DEFINE_FIELD.name().equals(elem.getType()))
			{
				fields.add(elem);
			}
		}
		for(ICatalogElement folder:folders)
		{
			AttributesImpl attrs=buildAttributes(folder);
			handler.startElement("", "", folder.getType(), attrs);
			exportJavaQueryDefineField(folder, handler);
			handler.endElement("", "", folder.getType());
		}
		for(ICatalogElement field:fields){
			AttributesImpl attrs=buildAttributes(field);
			// When the DAO finds a stored field, its format, data type and owning definition id
			// are added. Otherwise the element carries only the catalog attributes.
			JavaQueryDefineField f=(JavaQueryDefineField)FreeQueryDAOFactory.getJavaQueryDefineFieldDAO().load(field.getId());
			if(f!=null){
			    XmlUtility.addAttribute(attrs,"dataformat",f.getDataFormat());
			    XmlUtility.addAttribute(attrs, "datatype", f.getDataType());
			    XmlUtility.addAttribute(attrs, "defineid",f.getQueryDefine().getId());
		    }
			handler.startElement("", "", field.getType(), attrs);
			handler.endElement("", "", field.getType());
		}
	}
	
	/**
	 * Unlike the others, this element writes permissions before loading the view. A missing view
	 * therefore throws after startElement, leaving that element open in the stream.
	 */
	private void exportBizView(ICatalogElement element, TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = buildAttributes(element);
		handler.startElement("", "", element.getType(), attrs);
		exportPermission(element, handler);
		attrs = new AttributesImpl();
		BusinessView view = (BusinessView)FreeQueryDAOFactory.getBusinessViewDAO().load(element.getId());
		if(view == null)
			throw new IllegalArgumentException("View '" + element.getId() + "' not exist.");
		DataSource ds = view.getDataSource();
		// dsID is an empty string when the view has no data source, so the attribute is always
		// present.
		String dsId = "";
		if(ds!=null)
		{
			dsId = ds.getId();
		}
		XmlUtility.addAttribute(attrs, "dsID", dsId);
		handler.startElement("", "", "define", attrs);
		handler.startCDATA();
		char[] define = view.getDefineXml().toCharArray();
		handler.characters(define, 0, define.length);				
		handler.endElement("", "", "define");
		// Every catalog child of the view is exported as a field, with no filtering by type.
		for(ICatalogElement field : catalogTreeModule.getChildElements(element.getId())) 
			exportBizViewField(field, handler);
		handler.endElement("", "", element.getType());
	}
	
	/**
	 * Business view fields have no DAO lookup: catalog attributes plus permissions only.
	 */
	private void exportBizViewField(ICatalogElement field, TransformerHandler handler) throws SAXException {
		AttributesImpl attrs = buildAttributes(field);
		handler.startElement("", "", field.getType(), attrs);
		exportPermission(field, handler);
		handler.endElement("", "", field.getType());
	}
	/**
	 * 导出隐藏对象节点及其子资源
	 * @param element
	 * @param handler
	 * @throws SAXException 
	 */
	private void exportHiddenObject(ICatalogElement element, TransformerHandler handler) throws SAXException {
		// Writes the hidden node with its permissions, then dispatches each child by type to the
		// JavaQueryDefine, parameter, report or business view exporter. A report reached here is
		// written in full, including its macros and charts. Children of other types are skipped.
		AttributesImpl attr = this.buildAttributes(element);
		handler.startElement("", "", element.getType(), attr);
		exportPermission(element, handler);
		List<? extends ICatalogElement> childElements = catalogTreeModule.getChildElements(element.getId());
		for(ICatalogElement childElement:childElements){
			String type = childElement.getType(); 
			if(StringUtil.equals("JAVA_QUERY_DEFINE", type)){
				exportJavaQueryDefine(childElement, handler);
			}else if (StringUtil.equals("OLAP_PARAM", type)) {
				exportOlapParam(childElement, handler);
			}else if (StringUtil.equals("OLAP_REPORT", type)){
				exportOlapReport(childElement, handler);
			}else if (StringUtil.equals("JAVA_BUSINESS_VIEW", type)){
				exportBizView(childElement, handler);
			}
		}
		handler.endElement("", "", element.getType());

	}
	
}
