/*
 * Builds a comma-separated MDX member list for a hierarchy named by the first quoted argument,
 * looked up in the cube of the injected query object. It finds the first level of that hierarchy
 * that has root members. Then, by the optional second argument, it emits those members, their
 * children fetched by name, or their .children expressions. setOlapQueryBO must be called before
 * getMDXValue, which reads the cube from it.
 */
package quararix.freequery.expression.function;

import java.util.List;

import quararix.olap.OlapMetadataService;
import quararix.olap.meta.DimensionHierarchy;
import quararix.olap.meta.LevelInfo;
import quararix.olap.meta.Member;
import quararix.olap.query.IFunctionOlapQueryBOAware;
import quararix.olap.query.OlapQueryBO;

public class GetUserAccessibleMembers extends Function implements IFunctionOlapQueryBOAware{
	public static final String SELF = "self";
	public static final String SELF_AND_CHILDREN = "selfandchildren"; 
	public static final String CHILDREN = "children"; 
	public static final String SELF_AND_CHILDREN_SEPARATELY = "selfandchildrenseparately"; 
	public static final String CHILDREN_SEPARATELY = "childrenseparately"; 
	
	private OlapQueryBO queryBO;
	
	public void execute() {
	}
	public boolean checkParams() {
		if(apParams.length >= 1)
			return true;
		return false;
	}

	@Override	
	public String getMDXValue() {
		String name = apParams[0].trim();
		name = name.substring(1, name.length() - 1);
		
		DimensionHierarchy hier = OlapMetadataService.getInstance().getHierarchyByCubeIdAndName(queryBO.getCube().getId(), name);
		
		String hierarchyId = hier.getId();
		// With no second argument the type stays self. A second argument in single quotes has them
		// stripped, and every comparison below is case-insensitive.
		String type = SELF;
		if (apParams.length > 1) { //取值类型
			type = apParams[1].trim();
			if (type.startsWith("'") && type.endsWith("'"))
				type = type.substring(1, type.length() - 1);
		}
		
		List<LevelInfo> levelList = OlapMetadataService.getInstance().getLevelInfoList(hierarchyId);
		int levelIndex = 0;
		List<Member> memberList = null;
		// 取第一个有成员的层级的根成员
		do {
			memberList = OlapMetadataService.getInstance().getHierarchyRootMembers(hierarchyId, levelList.get(levelIndex).getName(), 0, 100);
			if(memberList.size() != 0)
				break;
			levelIndex++;
		}while(levelIndex < levelList.size());

		StringBuffer value = new StringBuffer();
		if (type.toLowerCase().equals(SELF) || type.toLowerCase().equals(SELF_AND_CHILDREN) || 
			type.toLowerCase().equals(SELF_AND_CHILDREN_SEPARATELY)) {
			for (Member m : memberList){
				value.append(m.getName()).append(",");
			}
		}
		// Separate modes query up to 100 children per root member and list each by name. For
		// example, selfandchildrenseparately with roots A,B yields A,B, then A's children, then
		// B's.
		if (type.toLowerCase().equals(SELF_AND_CHILDREN_SEPARATELY) || type.toLowerCase().equals(CHILDREN_SEPARATELY)) {
			for (Member m : memberList) {
				List<Member> children = OlapMetadataService.getInstance().getChildren(hierarchyId, m.getName(), 0, 100);
				for (Member c : children) {
					value.append(c.getName()).append(",");
				}
			}
				
		}else if (type.toLowerCase().equals(SELF_AND_CHILDREN) || type.toLowerCase().equals(CHILDREN)) {
			for (Member m : memberList)
				value.append(m.getName() + ".children" + ",");
		}
		// Removes the trailing comma left by the last append.
		if (value.length() > 0)
			value.deleteCharAt(value.length() - 1);
		
		return value.toString();
	}
	@Override
	public void setOlapQueryBO(OlapQueryBO queryBO) {
		this.queryBO = queryBO;
	}

}
