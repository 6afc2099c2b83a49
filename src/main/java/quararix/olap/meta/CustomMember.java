/*
 * Persists a custom OLAP member, defined by an MDX expression, in table t_ap_custom_member, and
 * reads it back through named queries that split GLOBAL members (bound to a cube) from LOCAL
 * members (bound to a report). The same data also round-trips through XML: the Element constructor
 * reads the attributes and child elements that toXmlNode writes, using the shared name constants.
 * clone copies all fields into a new instance, and equality and hashing depend only on id.
 * solveOrder is transient, so it is carried by the XML and clone paths but never stored in the
 * table.
 */
package quararix.olap.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.olap.util.CustomMemberType;
import quararix.repository.IEditableResource;
import quararix.util.JSONFields;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

@Entity
@Table(name="t_ap_custom_member")
@NamedQueries(
	  { 
	  // The cube and report lookups filter on the literal strings 'GLOBAL' and 'LOCAL', which
	  // match only because the type column stores enum names; the two report-by-cube queries join
	  // OlapQuery on reportId and filter on the report's cubeId with no type condition.
	  @NamedQuery(name="CustomMember.getByCubeId",query="from CustomMember custommember where custommember.cubeId = ? and custommember.type = 'GLOBAL'"),
	  @NamedQuery(name="CustomMember.getByReportId",query="from CustomMember custommember where custommember.reportId = ? and custommember.type = 'LOCAL'"),
	  @NamedQuery(name="CustomMember.getReportByCubeIdAndName",query="from CustomMember custommember, OlapQuery report where report.cubeId = ? and custommember.name = ? and custommember.reportId = report.id"),
	  @NamedQuery(name="CustomMember.getGlobalByCubeIdAndName",query="from CustomMember custommember where custommember.cubeId = ? and custommember.name = ? and custommember.type = 'GLOBAL'"),
	  @NamedQuery(name="CustomMember.getReportByCubeIdAndAlias",query="from CustomMember custommember, OlapQuery report where report.cubeId = ? and custommember.alias = ? and custommember.reportId = report.id"),
	  @NamedQuery(name="CustomMember.getGlobalByCubeIdAndAlias",query="from CustomMember custommember where custommember.cubeId = ? and custommember.alias = ? and custommember.type = 'GLOBAL'")
	  })
	  @Cache(usage=CacheConcurrencyStrategy.READ_WRITE,region="POJO")
	  @JSONFields(fields={"id","name", "alias", "uniqueName", "type", "cubeId", "reportId", "hierarchyName",
      "hierarchyCaption", "parentName", "parentCaption", "mdxDefine", "desc", "solveOrder","componentDefine"})
public class CustomMember implements IEditableResource,Cloneable
{
	// The constructor accepts any element and never checks its tag against this name.
	public static final String ELEMENT_CUSTOMMEMBER = "CustomMember";

	// The attribute and element names below are used both for reading and for writing, so renaming
	// one changes the XML format, and XML already written under the old name would no longer be
	// read.
	private static final String ATTRIBUTE_ID = "id";

	private static final String ATTRIBUTE_NAME = "name";

	private static final String ATTRIBUTE_ALIAS = "alias";

	private static final String ELEMENT_MDXDEFINE = "MDXDefine";

	private static final String ATTRIBUTE_UNIQUENAME = "UniqueName";

	private static final String ATTRIBUTE_CUBEID = "CubeId";

	private static final String ATTRIBUTE_REPORTID = "ReportId";

	private static final String ATTRIBUTE_TYPE = "Type";

	private static final String ATTRIBUTE_DESC = "Desc";

	private static final String ATTRIBUTE_HIERARCHYCAPTION = "HierCap";

	// DOM attribute lookup is case-sensitive, so this exact spelling must match the XML that is
	// read.
	private static final String ATTRIBUTE_HIERARCHYNAME = "HIerName";

	private static final String ATTRIBUTE_PARENTCAPTION = "ParentCap";

	private static final String ATTRIBUTE_PARENTNAME = "ParentName";

	private static final String ATTRIBUTE_SOLVE_ORDER = "SolveOrder";

	private static final String ELEMENT_COMPONENTDEFINE = "ComponentDefine";

	// Primary key (the @Id is on getId), and the only field used by equals and hashCode.
	private String id; // '
										// UUID号'
	private String name; // '名称'

	private String uniqueName;

	private String alias; // '别名'

	// Chooses which finders return the member: GLOBAL ones are found by cube, LOCAL ones by
	// report.
	private CustomMemberType type; // '自定义成员类型(本地|全局)'

	private String cubeId; // '数据立方体Id'

	private String reportId; // '报表Id'

	private String hierarchyName; // '成员所在维度层次'

	private String hierarchyCaption;// '成员所在维度层次'

	private String parentName;// '父成员'

	private String parentCaption;// '父成员'

	private String mdxDefine; // MDX定义

	private String desc;// 描述

	// Kept as text and not persisted, so a member loaded from the database has null here until it
	// is set.
	private String solveOrder;

	// Optional; toXmlNode writes its element only when it is non-empty, and the constructor sets
	// it only when that element exists.
	private String componentDefine;

	// Mapped through the StringClobType user type instead of a plain string column, like
	// mdxDefine.
	@Column(name="c_component_define")
	@Type(type = "quararix.repository.StringClobType")
	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}

	// Marked transient, so Hibernate skips it on save and load.
	@Transient//变量不保存至表里
	public String getSolveOrder() {
		return solveOrder;
	}

	public void setSolveOrder(String solveOrder) {
		this.solveOrder = solveOrder;
	}

	// Hibernate needs a no-argument constructor to create entities, and clone also uses it.
	public CustomMember() {
	}
	
	// DOM getAttribute returns an empty string for a missing attribute, so missing fields become
	// "" rather than null; getElementsByTagName searches all descendants, not only direct
	// children.
	public CustomMember(Element node) {
        Element defineNode = (Element) node.getElementsByTagName(ELEMENT_MDXDEFINE).item(0);
        Element componentDefineNode=(Element)node.getElementsByTagName(ELEMENT_COMPONENTDEFINE).item(0);
        id = node.getAttribute(ATTRIBUTE_ID);
        name = node.getAttribute(ATTRIBUTE_NAME);
        alias = node.getAttribute(ATTRIBUTE_ALIAS);
        uniqueName = node.getAttribute(ATTRIBUTE_UNIQUENAME);
        cubeId = node.getAttribute(ATTRIBUTE_CUBEID);
        reportId = node.getAttribute(ATTRIBUTE_REPORTID);
        // Type is required: a missing or unknown value makes Enum.valueOf throw
        // IllegalArgumentException, so the node cannot be read.
        type = CustomMemberType.valueOf(node.getAttribute(ATTRIBUTE_TYPE));
        desc = node.getAttribute(ATTRIBUTE_DESC);
        hierarchyCaption = node.getAttribute(ATTRIBUTE_HIERARCHYCAPTION);
        hierarchyName = node.getAttribute(ATTRIBUTE_HIERARCHYNAME);
        parentCaption = node.getAttribute(ATTRIBUTE_PARENTCAPTION);
        parentName = node.getAttribute(ATTRIBUTE_PARENTNAME);
        mdxDefine = XmlUtility.getTextContent(defineNode);
        if(componentDefineNode!=null){
        	componentDefine=XmlUtility.getTextContent(componentDefineNode);
        }
        // An exception here is swallowed and leaves solveOrder null, while a missing attribute
        // gives "".
        try{
        	solveOrder = node.getAttribute(ATTRIBUTE_SOLVE_ORDER);
        }catch(Exception e){}
    }

	// Because @Id is on this getter, Hibernate uses property access, and every mapped column is
	// read and written through these accessors.
	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_alias")
	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	@Column(name = "c_cubeid")
	public String getCubeId() {
		return cubeId;
	}

	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}

	@Column(name = "c_reportid")
	public String getReportId() {
		return reportId;
	}

	public void setReportId(String reportId) {
		this.reportId = reportId;
	}

	// Parameter type 12 is java.sql.Types.VARCHAR, so the enum is stored by name, which the
	// 'GLOBAL' and 'LOCAL' literals in the named queries depend on.
	@Column(name = "c_type")
	@Type(type = "org.hibernate.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "quararix.olap.util.CustomMemberType"),
			@Parameter(name = "type", value = "12") })
	public CustomMemberType getType() {
		return type;
	}

	public void setType(CustomMemberType type) {
		this.type = type;
	}

	@Column(name = "c_hierarchy_name")
	public String getHierarchyName() {
		return hierarchyName;
	}

	public void setHierarchyName(String hierarchyName) {
		this.hierarchyName = hierarchyName;
	}

	@Column(name = "c_hierarchy_caption")
	public String getHierarchyCaption() {
		return hierarchyCaption;
	}

	public void setHierarchyCaption(String hierarchyCaption) {
		this.hierarchyCaption = hierarchyCaption;
	}

	@Column(name = "c_parent_name")
	public String getParentName() {
		return parentName;
	}

	public void setParentName(String parentName) {
		this.parentName = parentName;
	}

	@Column(name = "c_parent_caption")
	public String getParentCaption() {
		return parentCaption;
	}

	public void setParentCaption(String parentCaption) {
		this.parentCaption = parentCaption;
	}

	@Column(name = "c_mdx_define")
	@Type(type = "quararix.repository.StringClobType")
	public String getMdxDefine() {
		return mdxDefine;
	}

	public void setMdxDefine(String mdxDefine) {
		this.mdxDefine = mdxDefine;
	}

	@Column(name = "c_desc")
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Column(name = "c_unique_name")
	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}
	
	// The element is created in the parent's document but not appended to it, so the caller must
	// attach the result; null or empty values are left out, so a null desc written here reads back
	// as "" through the constructor.
	public Element toXmlNode(Element parenElement) {
        Document doc = parenElement.getOwnerDocument();
        Element customMemberNode = doc.createElement(ELEMENT_CUSTOMMEMBER);
        setAttr(customMemberNode, ATTRIBUTE_ID, getId());
        setAttr(customMemberNode, ATTRIBUTE_NAME, getName());
        setAttr(customMemberNode, ATTRIBUTE_ALIAS, getAlias());
        setAttr(customMemberNode, ATTRIBUTE_UNIQUENAME, getUniqueName());
        setAttr(customMemberNode, ATTRIBUTE_CUBEID, getCubeId());
        setAttr(customMemberNode, ATTRIBUTE_REPORTID, getReportId());
        // Type must be set: a null type makes this line throw NullPointerException.
        setAttr(customMemberNode, ATTRIBUTE_TYPE, getType().toString());
        setAttr(customMemberNode, ATTRIBUTE_DESC, getDesc());
        setAttr(customMemberNode, ATTRIBUTE_HIERARCHYCAPTION, getHierarchyCaption());
        setAttr(customMemberNode, ATTRIBUTE_HIERARCHYNAME, getHierarchyName());
        setAttr(customMemberNode, ATTRIBUTE_PARENTCAPTION, getParentCaption());
        setAttr(customMemberNode, ATTRIBUTE_PARENTNAME, getParentName());
        setAttr(customMemberNode, ATTRIBUTE_SOLVE_ORDER, getSolveOrder());
        // MDXDefine is always written, as a CDATA section, so the constructor finds it on the way
        // back.
        Element defineNode = doc.createElement(ELEMENT_MDXDEFINE);
        customMemberNode.appendChild(defineNode);
        defineNode.appendChild(doc.createCDATASection(getMdxDefine()));
        if(!StringUtil.isNullOrEmpty(getComponentDefine())){
        	Element compenentDefineNode=doc.createElement(ELEMENT_COMPONENTDEFINE);
        	customMemberNode.appendChild(compenentDefineNode);
        	compenentDefineNode.appendChild(doc.createCDATASection(getComponentDefine()));
        }
        return customMemberNode;
    }

    // Skips null and empty values, so an absent attribute and an empty one look the same once
    // written.
    private void setAttr(Element node, String name, String value) {
        if (!StringUtil.isNullOrEmpty(value)) {
            node.setAttribute(name, value);
        }
    }

    // Builds the copy through setters rather than Object.clone, copying every field including id
    // and solveOrder; the copy therefore equals the original, and both share the same immutable
    // strings and enum value.
    @Override
    public Object clone(){
    	CustomMember cloneObj = new CustomMember();
    	cloneObj.setId(this.getId());
    	cloneObj.setAlias(this.getAlias());
    	cloneObj.setComponentDefine(this.getComponentDefine());
    	cloneObj.setCubeId(this.getCubeId());
    	cloneObj.setDesc(this.getDesc());
    	cloneObj.setHierarchyCaption(this.getHierarchyCaption());
    	cloneObj.setHierarchyName(this.getHierarchyName());
    	cloneObj.setMdxDefine(this.getMdxDefine());
    	cloneObj.setName(this.getName());
    	cloneObj.setParentCaption(this.getParentCaption());
    	cloneObj.setParentName(this.getParentName());
    	cloneObj.setReportId(this.getReportId());
    	cloneObj.setType(this.getType());
    	cloneObj.setUniqueName(this.getUniqueName());
    	cloneObj.setSolveOrder(this.getSolveOrder());
    	return cloneObj;
    }

	// id must be set before the member goes into a hash-based collection; with a null id this
	// throws NullPointerException.
	@Override
	public int hashCode() {
		return id.hashCode();
	}

	// Any CustomMember, or subclass, with an equal id is equal, whatever its other fields; the
	// other object's id must not be null.
	@Override
	public boolean equals(Object o) {
		if (o instanceof CustomMember) {
			CustomMember c = (CustomMember) o;
			if (c.getId().equals(this.getId()))
				return true;
		}
		return false;
	}
}
