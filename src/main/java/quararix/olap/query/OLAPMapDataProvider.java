/*
 * Maps external codes to members of one configured hierarchy, and members back to codes, in one of
 * three modes: by unique name, by name/caption, or by a member property. Getting a code reads the
 * member directly in the first two modes; in property mode it runs an MDX query with a calculated
 * measure that reads the property. Getting a member runs an MDX filter over the hierarchy's
 * members and takes the first match. Both directions find the cube through the query object stored
 * under olapClientId. Each query runs through runMdx on a fresh XMLA model.
 */
package quararix.olap.query;

import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_Cell;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.olap.OlapDatasourceUtil;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.OlapQueryService;
import quararix.olap.client.OlapQueryClientService;
import quararix.olap.meta.ConnectionInfo;
import quararix.olap.meta.Cube;
import quararix.olap.meta.DimensionHierarchy;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.Variable;
import quararix.olap.util.OlapDataSourceType;

public class OLAPMapDataProvider {
	  /**
	   * getCodeByName and getMemberByCode compare mapType against these with equals. Any other
	   * value means the property mode, which uses propertyName.
	   */
	  public static String MAPCODETPYEUNIQUENAME="ByUniqueName";
	  public static String MAPCODETPYENAME="ByName";
	  public static String MAPCODETPYEPROPERTY="ByProperty";
	  /**
	   * These fields are read by both mapping directions and must be set before either is called.
	   */
	  String olapClientId = null;
	  DimensionHierarchy hierarchy=null;
	  String mapType=null;
	  String propertyName=null;
	  /**
	   * Returns the first member whose hierarchy name equals the configured hierarchy's name, or
	   * null when none does.
	   */
	  private IMember getHierarchyMember(List<IMember>  members){
		  for (IMember m:members) {
			Member member=((Member) m);
			if(member.getHierarchyName().equals(hierarchy.getName())){
				return member;
			}
		}
		  return null;
	  }
	/**
	 * Returns null when no query object is registered for olapClientId; otherwise the member is
	 * looked up by name, wrapped and mapped.
	 */
	public String getCodeByName(String memberName) {
		OlapQueryBO bo = OlapQueryService.getInstance().getOlapQueryBO(olapClientId);
		if (bo == null)
		    return null;
		XMLA_Member xmlaMember=(XMLA_Member) bo.getMember(memberName);
		Member member=new Member(xmlaMember);
		return getCodeByName(member);
	}
	public String getCodeByName(IMember member) {
		if(mapType.equals(MAPCODETPYEUNIQUENAME)){
			return member.getUniqueName();
		}
		if(mapType.equals(MAPCODETPYENAME)){
			return member.getCaption();
		}
		// Property mode: the value comes from the cube's first measure hierarchy, with a
		// calculated member added to it.
		OlapQueryBO bo = OlapQueryService.getInstance().getOlapQueryBO(olapClientId);
		Cube cube = bo.getCube();
		List<? extends ICatalogElement> hierarchyies = OlapQueryClientService.getInstance().getMeasureHierarchiesByCubeId(cube.getId());
		if(hierarchyies!=null && hierarchyies.size()>0){
			DimensionHierarchy hier=OlapMetadataService.getInstance().getHierarchyById(hierarchyies.get(0).getId());
			// a calculated member on the measure hierarchy reads the property of the given member
			String mdx="";
			// For hierarchy [Region], property Code, measures [Measures] and member
			// [Region].[East] in cube Sales this gives: with Member [Measures].[PropertyValue] as
			// '[Region].currentmember.properties("Code")' select {[Region].[East]} on
			// columns,{[Measures].[PropertyValue]} on rows from [Sales].
			mdx = 	mdx + "with Member "+hier.getName()+".[PropertyValue] as '"+hierarchy.getName()+".currentmember.properties(\""+propertyName+"\")'";
			mdx = 	mdx + " select {"+member.getUniqueName()+"} on columns,{" + hier.getName()+".[PropertyValue]} on rows from ["+cube.getName()+"]";
			
			com.tonbeller.jpivot.olap.model.Result modelResult = null;
			try {
				modelResult = runMdx(mdx, cube);
			} catch (Exception e) {
				return null;
			}
			if(modelResult.getCells().size() == 0)
				return null;
			// The single cell at the member and the calculated measure holds the property value.
			return ((XMLA_Cell)modelResult.getCells().get(0)).getValue().toString();
			
		}
		// Null when the cube has no measure hierarchy.
		return null;
	}
	public IMember getMemberByCode(String code) {
		OlapQueryBO bo = OlapQueryService.getInstance().getOlapQueryBO(olapClientId);
		Cube cube = bo.getCube();
		String mdx="";
		// These modes overwrite the shared propertyName field, so the value persists on this
		// instance for later calls.
		if(mapType.equals(MAPCODETPYEUNIQUENAME)){
			propertyName="UniqueName";
		}else if(mapType.equals(MAPCODETPYENAME)){
			propertyName="Name";
		}
		// double quotes inside an MDX string literal are escaped by doubling them
		String escapedCode=String.valueOf(code).replace("\"", "\"\"");
		
		// The IsError guard drops members without the property, so only members whose property
		// equals the code are kept; the rows axis is empty.
		mdx=	mdx+" SELECT { filter( { " +
				            hierarchy.getName()+".members}" +
				            " ,";
		mdx=	mdx+"not IsError("+hierarchy.getName()+".currentmember.Properties(\""+propertyName+"\")) and "+hierarchy.getName()+".currentmember.Properties(\""+propertyName+"\")=\""+escapedCode+"\" )  } ON COLUMNS," +
			    "{} ON ROWS FROM ["+cube.getName()+"]";
		com.tonbeller.jpivot.olap.model.Result modelResult=null;
		modelResult	=runMdx(mdx, cube);
		// No axes or no positions means no member matched, and this is reported as
		// META_GET_MEMBER_ERROR. When several members match, only the first is returned.
		if(modelResult.getAxes().length==0)
			throw new QuararixException(OlapErrorCode.META_GET_MEMBER_ERROR).setDetail("Axes length is zero.");
		com.tonbeller.jpivot.olap.model.Axis axis=modelResult.getAxes()[0];
		if(axis.getPositions()==null ||axis.getPositions().size()<1){
			throw new QuararixException(OlapErrorCode.META_GET_MEMBER_ERROR).setDetail("Position is null.");
		}
		com.tonbeller.jpivot.olap.model.Position item=(com.tonbeller.jpivot.olap.model.Position) axis.getPositions().get(0);
		XMLA_Member[] members=(XMLA_Member[])item.getMembers();
		return new Member(members[0]);
	}
	
	private com.tonbeller.jpivot.olap.model.Result getResult(Cube cube, XMLA_Model olapModel) throws OlapException {
		// For SAP sources each cube variable is bound to its default value. When two variables
		// share a name, the later one wins in the map.
		if (cube != null && cube.getDataSource().getType() == OlapDataSourceType.SAP) {
			Map<String, String> variableMap = new HashMap<String, String>();
			List<Variable> variableList = OlapDAOFactory.getVariableDAO().getVariableByCubeId(cube.getId());
			for (Variable v : variableList) {
				String key = v.getName();
				String defaultValue = v.getDefaultValue();
				variableMap.put(key, defaultValue);
			}
			olapModel.setVariable(variableMap);
		}
		return olapModel.getResult();
	}
	/**
	 * A new model is built per call from the cube's data source. It is initialized with a bare
	 * select on the cube, and the given MDX is set only after that. Any OlapException is wrapped
	 * as META_GET_MEMBER_ERROR.
	 */
	private com.tonbeller.jpivot.olap.model.Result runMdx(String mdx, Cube cube) {
		ConnectionInfo connectionInfo = OlapDatasourceUtil.toConnectionInfo(cube.getDataSource());
		try {
			XMLA_Model m = new XMLA_Model();
			m.setDsId(cube.getDataSource().getId());
			m.setCatalog(connectionInfo.getCatalog());
			m.setDataSource(connectionInfo.getXmlDataSource());
			m.setUri(connectionInfo.getUrl());
			m.setUser(connectionInfo.getUserName());
			m.setPassword(connectionInfo.getPassword());
			m.setMdxQuery("select from [" + cube.getName() + "]");
			m.setLocale(OlapMetadataService.getInstance().getLocale()); // 产生元数据时本地化
			m.initialize();
			m.setUserMdx(mdx);
			
			com.tonbeller.jpivot.olap.model.Result modelResult = getResult(cube, m);
			return modelResult;
		} catch (OlapException ex) {
			throw new QuararixException(OlapErrorCode.META_GET_MEMBER_ERROR, ex);
		}
	}
}
