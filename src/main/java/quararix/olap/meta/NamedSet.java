/*
 * Maps a named set to table t_ap_named_set through getter annotations, and converts it to and from
 * an XML element. The set is an MDX definition tied to a cube and, for report sets, to a report.
 * The Element constructor and toXmlNode share the attribute-name constants, so a node written by
 * one can be read by the other, with the MDX text carried in a child MDXDefine element. The type
 * field separates GLOBAL sets, found by cube, from LOCAL ones, found by report, in the named
 * queries.
 */
package quararix.olap.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.olap.util.NamedSetType;
import quararix.repository.IEditableResource;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

/**
 * Report-level queries join OlapQuery on reportId, filter on the report's cubeId rather than the
 * set's own cubeId, and do not filter on type, while global queries require type 'GLOBAL'.
 */
@Entity
@Table(name="t_ap_named_set")
@NamedQueries(value = {
	@NamedQuery(name="NamedSet.getByCubeId",query="from NamedSet namedset where namedset.cubeId = ? and namedset.type = 'GLOBAL'"),
	@NamedQuery(name="NamedSet.getByReportId",query="from NamedSet namedset where namedset.reportId = ? and namedset.type = 'LOCAL'"),
	@NamedQuery(name="NamedSet.getReportByCubeIdAndName",query="from NamedSet namedset, OlapQuery report where report.cubeId = ? and namedset.name = ? and namedset.reportId = report.id"),
	@NamedQuery(name="NamedSet.getGlobalByCubeIdAndName",query="from NamedSet namedset where namedset.cubeId = ? and namedset.name = ? and namedset.type = 'GLOBAL'"),
	@NamedQuery(name="NamedSet.getReportByCubeIdAndAlias",query="from NamedSet namedset, OlapQuery report where report.cubeId = ? and namedset.alias = ? and namedset.reportId = report.id"),
	@NamedQuery(name="NamedSet.getGlobalByCubeIdAndAlias",query="from NamedSet namedset where namedset.cubeId = ? and namedset.alias = ? and namedset.type = 'GLOBAL'")
})
@Cache(usage=CacheConcurrencyStrategy.READ_WRITE, region="POJO")
@JSONFields(fields={"id","name","alias","type","cubeId","reportId","hierarchyName","hierarchyCaption","mdxDefine","desc"})
public class NamedSet implements IEditableResource, Cloneable {
	public static final String ELEMENT_NAMEDSET =  "NamedSet" ;
	
	private static final String ATTRIBUTE_ID = "id";
	private static final String ATTRIBUTE_NAME = "name";
	private static final String ATTRIBUTE_ALIAS = "alias";
	private static final String ELEMENT_MDXDEFINE = "MDXDefine";
	private static final String ATTRIBUTE_CUBEID = "CubeId";
	private static final String ATTRIBUTE_REPORTID = "ReportId";
	private static final String ATTRIBUTE_TYPE = "Type";
	private static final String ATTRIBUTE_DESC = "Desc";
	private static final String ATTRIBUTE_HIERARCHYCAPTION = "HierCap";
	private static final String ATTRIBUTE_HIERARCHYNAME = "HIerName";
	private String id;
	private String name;
	private String alias;						//分析报告中定义的命名集可以存在重名情况
	private NamedSetType type;
	private String cubeId;
	private String reportId;			//不为空时，表示报表中定义的命名集，且name可以重复定义；如果为空，则表示全局命名集
	private String hierarchyName;		//命名集依赖的维度层次，形如：[维度名称].[层次名称]
	private String hierarchyCaption;	//层次的别名
	private String mdxDefine;
	private String desc;
	
	public NamedSet(){
	}
	
	// DOM getAttribute returns an empty string, not null, for an absent attribute, so missing
	// values become "" here, while toXmlNode leaves empty values out entirely.
	public NamedSet(Element node){
		// getElementsByTagName searches all descendants, so the first MDXDefine at any depth is
		// used, and item(0) is null when there is none.
		Element defineNode = (Element)node.getElementsByTagName(ELEMENT_MDXDEFINE).item(0);
		this.id = node.getAttribute(ATTRIBUTE_ID);
		this.name = node.getAttribute(ATTRIBUTE_NAME);
		this.alias = node.getAttribute(ATTRIBUTE_ALIAS);
		this.cubeId = node.getAttribute(ATTRIBUTE_CUBEID);
		this.reportId = node.getAttribute(ATTRIBUTE_REPORTID);
		// The Type attribute is required: Enum.valueOf throws IllegalArgumentException for an
		// empty or unknown name, so a node without it cannot be read.
		this.type = NamedSetType.valueOf(node.getAttribute(ATTRIBUTE_TYPE));
		this.desc = node.getAttribute(ATTRIBUTE_DESC);
		this.hierarchyCaption = node.getAttribute(ATTRIBUTE_HIERARCHYCAPTION);
		this.hierarchyName = node.getAttribute(ATTRIBUTE_HIERARCHYNAME);
		this.mdxDefine = XmlUtility.getTextContent(defineNode);
	}
	
	// Annotations sit on the getters, so Hibernate reads and writes the entity through these
	// properties, with c_id as the primary key column.
	@Id
	@Column(name="c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name="c_name")
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	@Column(name="c_alias")
	public String getAlias() {
		return this.alias;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	@Column(name="c_cubeid")
	public String getCubeId() {
		return this.cubeId;
	}

	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}

	@Column(name="c_reportid")
	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	// Stored through Hibernate's EnumType for NamedSetType, and the named queries compare this
	// column with the literals 'GLOBAL' and 'LOCAL'.
	@Column(name="c_type")
	@Type(type="org.hibernate.type.EnumType", parameters={
		@Parameter(name="enumClass", value="quararix.olap.util.NamedSetType"),
		@Parameter(name="type", value="12")})
	public NamedSetType getType() {
		return this.type;
	}

	public void setType(NamedSetType type) {
		this.type = type;
	}
	
	@Column(name="c_hierarchy_name")
	public String getHierarchyName() {
		return this.hierarchyName;
	}

	public void setHierarchyName(String hierarchyName) {
		this.hierarchyName = hierarchyName;
	}
	
	@Column(name="c_hierarchy_caption")
	public String getHierarchyCaption() {
		return this.hierarchyCaption;
	}

	public void setHierarchyCaption(String hierarchyCaption) {
		this.hierarchyCaption = hierarchyCaption;
	}

	@Column(name="c_mdx_define")
	@Type(type="quararix.repository.StringClobType")
	public String getMdxDefine() {
		return mdxDefine;
	}

	public void setMdxDefine(String mdxDefine) {
		this.mdxDefine = mdxDefine;
	}
	
	@Column(name="c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	
    // Builds the element in the parent's owner document but does not append it, so the caller must
    // attach the returned node. getType() must be non-null or toString throws
    // NullPointerException, and because the constructor reads the value back with valueOf,
    // toString has to yield the constant's name.
    public Element toXmlNode(Element parenElement){
    	Document doc = parenElement.getOwnerDocument();
    	Element namedSetNode = doc.createElement(ELEMENT_NAMEDSET);
    	setAttr( namedSetNode,ATTRIBUTE_ID , getId() );
    	setAttr( namedSetNode,ATTRIBUTE_NAME , getName() );
    	setAttr( namedSetNode,ATTRIBUTE_ALIAS , getAlias() );
    	setAttr( namedSetNode,ATTRIBUTE_CUBEID , getCubeId() );
    	setAttr( namedSetNode,ATTRIBUTE_REPORTID , getReportId() );
    	setAttr( namedSetNode,ATTRIBUTE_TYPE , getType().toString() );
    	setAttr( namedSetNode,ATTRIBUTE_DESC , getDesc() );
    	setAttr( namedSetNode, ATTRIBUTE_HIERARCHYCAPTION, getHierarchyCaption());
    	setAttr( namedSetNode, ATTRIBUTE_HIERARCHYNAME, getHierarchyName());

    	// CDATA keeps brackets, quotes and angle brackets in the MDX as literal text instead of
    	// escaping them.
    	Element defineNode = doc.createElement(ELEMENT_MDXDEFINE);
    	namedSetNode.appendChild(defineNode);
	    defineNode.appendChild(doc.createCDATASection(getMdxDefine()));
    	
    	return namedSetNode;
    }
	// Skips null or empty values so those fields produce no attribute, and reading such a node
	// back yields empty strings rather than nulls.
	private void setAttr(Element node , String name , String value){
		if(StringUtil.isNullOrEmpty(value))
			return;
		node.setAttribute(name, value);
	}
	
	// Builds a fresh object through setters instead of Object.clone, so no
	// CloneNotSupportedException path exists. Every field is a String or an enum constant, so
	// sharing the references gives an independent copy.
	@Override
	public Object clone()
	{
		NamedSet cloneObj = new NamedSet();
		cloneObj.setId(this.getId());
		cloneObj.setAlias(this.getAlias());
		cloneObj.setCubeId(this.getCubeId());
		cloneObj.setDesc(this.getDesc());
		cloneObj.setHierarchyCaption(this.getHierarchyCaption());
		cloneObj.setHierarchyName(this.getHierarchyName());
		cloneObj.setMdxDefine(this.getMdxDefine());
		cloneObj.setName(this.getName());
		cloneObj.setReportId(this.getReportId());
		cloneObj.setType(this.getType());
		return cloneObj;
	}
	
}
