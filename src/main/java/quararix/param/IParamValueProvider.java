package quararix.param;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes the values of the parameters of one ParamType for one parameter panel. Rows of the
 * returned lists hold the value, then the display value, then the child count.
 */
public interface IParamValueProvider {

	/**
	 * Called once, by the panel that made this provider, before any other call. That one provider
	 * then serves every parameter of its type in that panel.
	 */
	void init(IParameterPanel parameterPanel);

	/**
	 * Called when that panel closes. The panel then drops this provider and makes a new one if a
	 * parameter needs it again.
	 */
	void close();

	ArrayList<ArrayList<String>> getParamRootValue(IParameter param);

	ArrayList<ArrayList<String>> getParamChildValue(IParameter param, String parentField, String parentId);

	ArrayList<ArrayList<String>> getParamStandbyValue(IParameter param);

	ArrayList<ArrayList<String>> getOlapParamDefaultValue(IParameter param);

	ArrayList<String> getParamDefaultValue(IParameter param);

	List<String> getRelatedOutputParameterIdList(IParameter parameter);

	void setParamCurrentValueFromDefaultValue(IParameter param);

	ArrayList<ArrayList<String>> searchTreeParamValueByKeyword(IParameter param, String parentField, String keyword);

	ArrayList<ArrayList<String>> searchOlapParamValue(IParameter param, Object filter, int from, int size);

	ArrayList<ArrayList<String>> getParamTreeStandByValue(IParameter param);

	/**
	 * from and count page through the members. The other OLAP lookups take the same pair.
	 */
	List<List<String>> getOlapParamMemberChildren(IParameter param, String hierarchyId, String memberName, int from,
			int count);

	List<List<String>> getOlapParamHierarchyRootMembers(IParameter param, String hierarchyId, String levelName,
			int from, int count);

	List<List<String>> getOlapParamLevelMembers(IParameter param, String hierarchyId, String levelName, int from,
			int count);
}
