package quararix.olap;

import java.util.List;

import quararix.olap.meta.ConnectionInfo;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CubeFormatter;
import quararix.olap.meta.CubeInfo;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.DimensionHierarchy;
import quararix.olap.meta.Filter;
import quararix.olap.meta.LevelInfo;
import quararix.olap.meta.LevelSetting;
import quararix.olap.meta.Member;
import quararix.olap.meta.MemberSetting;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDataSource;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.PropertyInfo;
import quararix.olap.meta.PurviewFilterClientInfo;

/**
 * Metadata operations for OLAP data sources, cubes, hierarchies, levels, members, custom members,
 * named sets, purview filters and alias settings.
 */
public interface IOlapMetadataService  {
	/**
	 * 测试连接是否有效
	 * @param info
	 * @return
	 */
	boolean testConnection(ConnectionInfo info);
	/**
	 * 根据给定数据源基本信息创建数据源
	 * @param dsInfo 创建数据源信息
	 * @param parentTreeId 父目录Id
	 * @return
	 */
	String createDataSource(OlapDataSource dsInfo, String parentTreeId);
	
	/**
	 * 获取指定Id的数据源
	 * @param dsId 数据源ID
	 * @return OlapDataSource
	 */
	OlapDataSource getDataSource(String dsId);
	
	/**
	 * 更新数据源
	 * @param dsInfo                          需要更新为的数据源实体
	 * @return Boolean是否成功
	 */
	boolean updateDataSource(OlapDataSource dsInfo);
	
	/**
	 * 删除指定id数据源
	 * @param dsId
	 * @return
	 */
	boolean deleteDataSource(String dsId);
	
	/** 取数据源下所有CUBE信息
	 * @param dsId String，数据源Id
	 * @return java.util.List<quararix.olap.meta.CubeInfo> a list of Cube info entity
	 */
	List<CubeInfo> getCubeInfoListByDSId(String dsId);
	
	/**
	 * 添加一批Cube对象到数据源中
	 *
	 * @param dsId                String，需要添加的数据源Id
	 * @param cubes               java.util.List，要添加到数据源中的Cube对象列表
	 * @return Boolean            是否添加成功
	 */
	boolean addCubesToDataSource(String dsId, List<CubeInfo> cubes);
	
	
	/**
	 * 获得OLAP Cube对象，包括各类维度的定义
	 * @param cubeId
	 * @return
	 */
	Cube getCube(String cubeId);

	/**
	 * 获取当前连接对应的所有catalog信息
	 * @param connInfoEntity 连接信息实体， cantBeNull 
	 * @return String列表,为所传入连接对应的所有catalog信息 
	 */
	List<String> getCatalogInfoList(ConnectionInfo connInfoEntity);
	
	/**
	 * 获取当前连接对应的所有cube信息
	 * @param connInfoEntity
	 * @return
	 */
	List<CubeInfo> getCubeInfoList(ConnectionInfo connInfoEntity);
	 
	/**
	 * 取某个数据源下所有被选中的cube对象的信息
	 * @param dsId
	 * @return
	 */
	List<Cube> getCubes(String dsId);
	
	/**
	 * 删除数据源中指定的 cube 
	 * @param dsId
	 * @param cubes
	 */
	void removeCubes(String dsId, List<Cube> cubes);
	/**
	 * 设置要选中的cube
	 * @param dsId
	 * @param cubes
	 */
	boolean updateSelectCube(String dsId, List<CubeInfo> cubes);
	/**
	 * 同步数据源
	 * @param dsId
	 * @return
	 */
	boolean syncCube(String dsId);
	
	/**
	 * 取某个hierarchy的所有层级
	 * @param hierarchyId String  hierarchy的Id
	 * @return java.util.List<quararix.olap.meta.LevelInfo> a list of Level info entity
	 */
	List<LevelInfo> getLevelInfoList(String hierarchyId);
	
	/**
	 * 取某个level的所有成员
	 * 
	 * @param hierarchyId
	 * @param levelUniqueName
	 * @param pageStart
	 * @param pageSize 每页获取层级成员的数量
	 * @return
	 */
	List<Member> getLevelMembers(String hierarchyId, String levelUniqueName, int pageStart, int pageSize);
	
	/**
	 * Creates an OLAP parameter under the given user and tree node and returns the stored
	 * parameter.
	 */
	OlapParameter createOlapParameter(String userId, String treeId, OlapParameter parameterInfo);
	/**
	 * Saves changes to an existing OLAP parameter and returns the result.
	 */
	OlapParameter updateOlapParameter(OlapParameter paramInfo); 
	/**
	 * Loads an OLAP parameter by its id.
	 */
	OlapParameter openOlapParameter(String paramId);
	
	/**
	 * 返回维度
	 * @param hierarchyId
	 * @return
	 */
	DimensionHierarchy getHierarchyById(String hierarchyId);
	
	/**
	 * 
	 * @param cubeId String 用于选择度量的cubeId
	 * @return String 
	 */
	String createCubeCustomMember(String cubeId, CustomMember measureInfo);
	/**
	 * 	
	 * @param measureInfo
	 */
	void updateCubeCustomMember(CustomMember measureInfo);
	/**
	 * 
	 * @param cubeId
	 * @return
	 */
	List<CustomMember> getCubeCustomMembers(String cubeId);
	/**
	 * 
	 * @param memberId
	 * @return
	 */
	CustomMember getCubeCustomMemberById(String memberId);
	/**
	 * 创建一个命名集，并返回命名集的Id
	 * @param cubeId
	 * @param namedSetInfo
	 * @return
	 */
	String createCubeNamedSet(String cubeId, NamedSet namedSetInfo);
	/**
	 * 更新一个命名集
	 * @param namedSetInfo
	 */
	void updateCubeNamedSet(NamedSet namedSetInfo);
	/**
	 * 根据Id获取命名集
	 * @param namedSetId
	 * @return
	 */
	NamedSet getCubeNamedSetById(String namedSetId);
	/**
	 * 获取所有的命名集
	 * @param cubeId
	 * @return
	 */
	List<NamedSet> getCubeNamedSets(String cubeId);
	
	/**
	 * 获取属性列表
	 * @param hierarchyId
	 * @param levelUniqueName
	 * @return
	 */
	List<PropertyInfo> getLevelProperties(String hierarchyId, String levelUniqueName);
	
	/**
	 * 查找某个维度下面符合条件的成员列表
	 * @param hierarchyId 
	 * @param filter
	 * @return
	 */
	List<Member> searchDimensionMembers(String hierarchyId, Filter filter);
	/**
	 * 查找某个层级下面符合条件的成员列表
	 * @param hierarchyId
	 * @param filter
	 * @param start
	 * @param length
	 * @return
	 */
	List<Member> searchHierarchyMembers(String hierarchyId, Filter filter, int start, int length);
	/**
	 * 查找某个层级下面符合条件的成员列表
	 * @param hierarchyId
	 * @param levelUniqueName
	 * @param filter
	 * @param start
	 * @param length
	 * @return
	 */
	List<Member> searchLevelMembers(String hierarchyId, String levelUniqueName, Filter filter, int start, int length);
	/**
	 * 在存在的成员中查询累满足条件的成员
	 * @param hierarchyId
	 * @param memberUniqueName
	 * @param filter
	 * @param start
	 * @param length
	 * @return
	 */
	List<Member> searchMemberChildren(String hierarchyId, String memberUniqueName, Filter filter, int start, int length);
	
	/**
	 * Returns the levels of a hierarchy, found by cube unique name and hierarchy unique name
	 * rather than by internal ids.
	 */
	List<LevelInfo> getLevelInfoListByCubeAndHierarchyName(String cubeUniqueName, String hierarchyUniqueName);
	
	/**
	 * Returns the level that holds the given member in the given cube; despite the name, the
	 * result is a single LevelInfo.
	 */
	LevelInfo getLevelInfoListByCubeAndMemberName(String cubeUniqueName, String memberUniqueName);
	
	
	/**
	 * 保存权限
	 * @param datasourceId
	 * @param filterInfoEntity
	 * @return
	 */
	boolean createPurviewFilter(String datasourceId, List<PurviewFilterClientInfo> filterInfoEntity);
	/**
	 * 获得权限
	 * @param datasourceId
	 * @return
	 */
	List<PurviewFilterClientInfo> getFilterInfo(String datasourceId);
	/**
	 * 检查某个cube的所有的hierarchy是否包含权限
	 * @param cubeId
	 * @return
	 */
	List<String> getHasFilterHierarchyIds(String cubeId);
	/**
	 * 同时删除权限
	 * @param hierarchyId
	 * @return
	 */
	boolean clearFiltersByHierarchyId(String hierarchyId);
	
	/**
	 * 获得层级
	 * @param hierarchyId
	 * @param memberUniqueName
	 * @return
	 */
	LevelInfo getLevelInfoListByHierarchyIdAndMemberName(String hierarchyId, String memberUniqueName);
	/**
	 * 获得指定cube的格式化对象
	 * @param cubeId
	 * @return
	 */
	CubeFormatter getCubeFormatter(String cubeId);
	/**
	 * 保存格式对象
	 * @param cubeFormatter
	 */
	void setCubeFormatter(CubeFormatter cubeFormatter);
	/**
	 * 清除cube下的格式化对象
	 * @param cubeId
	 */
	void clearCubeFormatter(String cubeId);
	
	/**
	 * 由cube和hierName得到hier
	 * @param cubeId
	 * @param hierNameStr
	 * @return
	 */
	DimensionHierarchy getHierarchyByCubeIdAndName(String cubeId, String hierNameStr);
	
	/**
	 * Returns the custom members and subfolders under a folder, mixed in one untyped list.
	 */
	List<Object> getCustomMembersAndFolderByFolderId(String folderId);
	
	/**
	 * Returns the named sets and subfolders under a folder, mixed in one untyped list.
	 */
	List<Object> getNamedsetsAndFolderByFolderId(String folderId);
	
	/**
	 * 通过treeId获得cube的id
	 * @param treeId
	 * @return
	 */
	String getCubeIdByTreeId(String treeId);
	
	/**
	 * 获得一个层级的所有属性
	 * @param hierarchyId
	 * @param levelUniqueName
	 * @return
	 */
	List<PropertyInfo> getAllLevelProperties(String hierarchyId, String levelUniqueName);
	
	/**
	 * 得到成员设置对象
	 * @param cubeId
	 * @param memberUniqueName
	 * @return
	 */
	MemberSetting getMemberSettingByCubeIdAndName(String cubeId, String memberUniqueName);
	
	/**
	 * 获得cube下的所有的成员设置属性
	 * @param cubeId
	 * @return
	 */
	List<MemberSetting> getMemberSettingByCubeId(String cubeId);
	
	/**
	 * 更新成员设置对象
	 * @param oldMemberSetting
	 */
	void updateMemberSetting(MemberSetting oldMemberSetting);
	/**
	 * 删除cube对应的成员设置中包含别名信息的对象
	 * @param cubeId
	 */
	void clearCubeAliasSetting(String cubeId);
	
	/**
	 * 清除指定的成员别名信息
	 * @param cubeId
	 * @param memberUniqueName
	 */
	String clearCubeMemberSettingByCubeAndName(String cubeId, String memberUniqueName);
	/**
	 * 获得所有的cube信息
	 * @param ds
	 * @return
	 */
	List<String> getDataSourceListByDatasource(OlapDataSource ds);
	
	/**
	 * 获得某个成员的下级成员列表
	 * @param hierarchyId
	 * @param uniqueName
	 * @param start
	 * @param length
	 * @return
	 */
	List<Member> getChildrenWithoutPurview(String hierarchyId, String uniqueName, int start, int length);
	/**
	 * 获得某个层级的成员对象
	 * @param hierarchyId
	 * @param levelUniqueName
	 * @param start
	 * @param length
	 * @return
	 */
	List<Member> getLevelMembersWithoutPurview(String hierarchyId, String levelUniqueName, int start, int length);
	/**
	 * 获得层级设置对象
	 * @param cubeId
	 * @param levelUniqueName
	 * @return
	 */
	LevelSetting getLevelSettingByCubeIdAndName(String cubeId, String levelUniqueName);
	/**
	 * 获得cube下面的设置对象
	 * @param cubeId
	 * @return
	 */
	List<LevelSetting> getLevelSettingByCubeId(String cubeId);
	/**
	 * 更新层级设置
	 * @param oldLevelSetting
	 */
	void updateLevelSetting(LevelSetting oldLevelSetting);
	/**
	 * 清除指定的别名信息
	 * @param cubeId
	 * @param levelUniqueName
	 * @return
	 */
	String clearCubeLevelSettingByCubeAndName(String cubeId, String levelUniqueName);
	
	/**
	 * 清除cube别名信息
	 * @param cubeId
	 * @return
	 */
	String clearCubeAlias(String cubeId);
	
	/**
	 * 清除维度别名信息
	 * @param cubeId
	 * @param dimensionUniqueName
	 * @return
	 */
	String clearDimensionAlias(String cubeId, String dimensionUniqueName);
	
	/**
	 * 清除层级别名信息
	 * @param cubeId
	 * @param hierarchyUniqueName
	 * @return
	 */
	String clearHierarchyAlias(String cubeId, String hierarchyUniqueName);
	
	/**
	 * 获得所有的catalog列表
	 * @param ds
	 * @return
	 */
	List<String> getCatalogInfoListByDatasource(OlapDataSource ds);
	
	/**
	 * 检查表达式的正确性
	 * @param dsId
	 * @param expression
	 * @return
	 */
	boolean checkExpValid(String dsId, String expression); 
	
	/**
	 * 取得cube下的所有层次信息
	 * @param cubeId
	 * @return
	 */
	String getAllHierarchy(String cubeId);
}
