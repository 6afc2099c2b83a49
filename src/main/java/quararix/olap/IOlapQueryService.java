package quararix.olap;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import quararix.chart.IChartBO;
import quararix.olap.expression.NodeData;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.Filter;
import quararix.olap.meta.GridFilter;
import quararix.olap.meta.HiddenSetting;
import quararix.olap.meta.Member;
import quararix.olap.meta.MemberPropertySetting;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDataset;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.OlapQuery;
import quararix.olap.meta.TableDefine;
import quararix.olap.meta.WarningBO;
import quararix.olap.query.IMember;
import quararix.olap.query.IResult;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.SubtotalInfo;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;

/**
 * Every method after createQuery and the open methods takes the queryId they return; that id names
 * the open session for all later calls until closeQuery releases it.
 */
public interface IOlapQueryService {
    /**
     * 创建一个即时取数的OLAP，
     * 
     * @param datasourceId
     *            数据源ID
     * @return OLAP的ID
     */
    String createQuery(String datasourceId);

    /**
     * 打开一个OLAP报表
     * 
     * @param reportId
     *            报表的ID
     * @return OLAP的ID
     */
    String openOlapReport(String reportId);

    /**
     * 打开一个OLAP数据集
     * 
     * @param datasetId
     *            数据集的ID
     * @return 查询ID
     */
    String openOlapDataset(String datasetId);

    /**
     * 打开OLAP报表,忽略查询申请和存在校验
     * 
     * @param reportId
     *            报表ID
     * @return queryId
     */
    String openOlapReportWithoutInit(String reportId);

    /**
     * 设置查询定义
     * 
     * @param queryId
     * @param mdx
     */
    void setMdx(String queryId, String mdx);

    /**
     * 获取当前查询MDX
     * 
     * @param queryId
     * @return
     */
    String getMdx(String queryId);

    /**
     * 执行查询，返回查询结果
     * 
     * @param queryId
     *            OLAP的ID
     * @return 执行结果
     */
    IResult executeQuery(String queryId);

    /**
     * 跳转到当前查询的指定页，并返回结果
     * 
     * @param queryId
     *            OLAP的ID
     * @param pageIndex
     *            页码
     * @return 当页的查询结果
     */
    IResult directToPage(String queryId, int pageIndex);

    /**
     * 设置是否分页，0表示不分页，1表示分页，默认为0
     * 
     * @param queryId
     *            OLAP的ID
     * @param paging
     *            1表示开启分页，0表示不开启分页
     */
    void setPaging(String queryId, int paging);

    /**
     * 设置分页长度
     * 
     * @param queryId
     * @param pageColumns
     */
    void setPageColumns(String queryId, int pageColumns);

    /**
     * 设置是否对列分页，0表示不分页，1表示分页，默认为0
     * 
     * @param queryId
     *            OLAP的ID
     * @param columnPaging
     *            1表示开启分页，0表示不开启分页
     */
    void setColumnPaging(String queryId, int columnPaging);

    /**
     * 设置列分页开始列
     * 
     * @param queryId
     * @param columnStartIndex
     */
    void setColumnStartIndex(String queryId, int columnStartIndex);

    /**
     * 设置分页的长度
     * 
     * @param queryId
     *            OLAP的ID
     * @param pageLength
     *            分页长度
     */
    void setPageRows(String queryId, int pageLength);

    /**
     * 获取当前查询的分页模式
     * 
     * @param queryId
     * @return
     */
    int getPaging(String queryId);

    /**
     * 是否处于分页状态
     * 
     * @param queryId
     *            OLAP的ID
     * @return 是否处于分页状态
     */
    boolean isPaging(String queryId);

    /**
     * 获取查询的分页长度
     * 
     * @param queryId
     *            OLAP的ID
     * @return 获取查询的分页长度
     */
    int getPageRows(String queryId);

    /**
     * 获取列分页状态
     *
     * @param queryId
     *            OLAP的ID
     * @return 列分页状态
     */
    int getColumnPaging(String queryId);

    /**
     * 获取是否为列分页状态
     *
     * @param queryId
     *            OLAP的ID
     * @return 是否列分页状态
     */
    boolean isColumnPaging(String queryId);

    /**
     * 获取查询的分页长度,列分页用
     * 
     * @param queryId
     *            OLAP的ID
     * @return 获取查询的分页长度
     */
    int getPageColumns(String queryId);

    /**
     * 添加小计
     * 
     * @param queryId
     * @param subtotalInfo
     * @return true：添加成功，false：添加失败
     */
    boolean addSubtotalInfo(String queryId, SubtotalInfo subtotalInfo);

    /**
     * 删除小计
     * 
     * @param queryId
     * @param subtotalName
     */
    void delSubtotalInfoByName(String queryId, String subtotalName);

    /**
     * 删除小计
     * 
     * @param queryId
     * @param hierarchyName
     */
    void delSubtotalInfoByHierarchyName(String queryId, String hierarchyName);

    /**
     * 清空小计
     * 
     * @param queryId
     */
    void clearSubtotalInfos(String queryId);

    /**
     * 获取所有小计
     * 
     * @param queryId
     * @return
     */
    List<SubtotalInfo> getAllSubtotalInfos(String queryId);

    /**
     * 关闭查询
     * 
     * @param queryId
     */
    void closeQuery(String queryId);

    /**
     * 将维度放到OLAP中
     * 
     * @param queryId
     *            OLAP的ID
     * @param axisIndex
     *            维度放置的位置，详见AxisType
     * @param hierarchyName
     *            维度顺... uniqueName
     * @param levelName
     *            层uniqueName
     * @param memberNames
     *            维度成员路径，由下层成员一直到其父成员，最末尾的是memberNames[0]对应的是levelName的成员
     */
    void placeMembersOnAxis(String queryId, int axisIndex, String hierarchyName, String levelName,
            String[] memberNames);

    /**
     * 将维度放到Dice中
     * 
     * @param queryId
     *            OLAP的ID
     * @param hierarchyName
     *            维度顺... uniqueName
     * @param levelName
     *            层uniqueName
     * @param memberNames
     *            维度成员路径，由下层成员一直到其父成员，最末尾的是memberNames[0]对应的是levelName的成员
     */
    void placeMembersOnDice(String queryId, String hierarchyName, String levelName, String[] memberNames);

    /**
     * 子节点下钻
     * 
     * @param queryId
     *            OLAP的ID
     * @param positionPath
     *            结果中某一个Position的成员路径
     * @return 查询结果
     */
    IResult drillDown(String queryId, String positionPath);

    /**
     * 节点回卷
     * 
     * @param queryId
     *            OLAP的ID
     * @param positionPath
     *            结果中某一个Position的成员路径
     * @return 查询结果
     */
    IResult drillUp(String queryId, String positionPath);

    /**
     * 层下钻或回卷
     * 
     * @param queryId
     *            OLAP的ID
     * @param hierarchyName
     *            维度 uniqueName
     * @param newLevelName
     *            目的层的时候，如果是Member，其值为NULL
     * @param isDrillUp
     *            false表示下钻，true表示回卷
     * @return 查询结果
     */
    IResult drillLevel(String queryId, String hierarchyName, String newLevelName, boolean isDrillUp);

    /**
     * 展开子节点
     * 
     * @param queryId
     *            OLAP的ID
     * @param positionPath
     *            结果中某一个Position的成员路径。
     * @return 查询结果
     */
    IResult expandMember(String queryId, String positionPath);

    /**
     * 节点重新收缩
     * 
     * @param queryId
     *            OLAP的ID
     * @param positionPath
     *            结果中某一个Position的成员路径。
     * @return 查询结果
     */
    IResult collapseMember(String queryId, String positionPath);

    /**
     * 收缩/展开按钮
     *
     * @param queryId
     *            OLAP的ID
     * @param positionPath
     *            结果中某一个Position的成员路径。
     * @return 查询结果
     */
    IResult collapseOrExpandMember(String queryId, String positionPath);

    /**
     * 重新收缩某一个维度
     * 
     * @param queryId
     *            OLAP的ID
     * @param memberPath
     *            维度成员路径
     * @return 查询结果
     */
    IResult collapsePosition(String queryId, String[] memberPath);

    /**
     * 展开某一个维度
     * 
     * @param queryId
     *            OLAP的ID
     * @param memberPath
     *            维度成员路径
     * @return 查询结果
     */
    IResult expandPosition(String queryId, String[] memberPath);

    /**
     * 排序
     * 
     * @param queryId
     *            OLAP的ID
     * @param sortAsc
     *            true表示升排序，false表示降排序
     * @param sortMode
     *            排序模式，详见Query的相应定义
     * @param axisIndex
     *            排序的轴位置，只能为0
     * @param memberPath
     *            排序依据成员所在的路径，当axisIndex为0时为NULL
     * @return 查询结果
     */
    IResult sort(String queryId, boolean sortAsc, int sortMode, int axisIndex, String[] memberPath);

    /**
     * 通过维度尺寸排序
     * 
     * @param queryId
     * @param sortAsc
     * @param sortRange
     * @param axisIndex
     * @param hierarchyName
     * @return
     */
    IResult sortByHierarchy(String queryId, boolean sortAsc, int sortRange, int axisIndex, String hierarchyName);

    /**
     * 获取当前查询定义
     * 
     * @param queryId
     *            OLAP的ID
     * @return 当前查询的定义
     */
    OlapQueryDefine getCurrentQueryState(String queryId);

    /**
     * 从坐标轴上移除维度
     * 
     * @param queryId
     *            OLAP的ID
     * @param axisIndex
     *            坐标轴位置，详见 AxisType
     * @param hierarchyName
     *            维度 uniqueName
     * @param levelName
     *            层 uniqueName
     * @param memberNames
     *            成员路径
     */
    void removeMembersFromAxis(String queryId, int axisIndex, String hierarchyName, String levelName,
            String[] memberNames);

    /**
     * 从DICE上移除维度
     * 
     * @param queryId
     * @param memberNames
     */
    void removeMembersFromDice(String queryId, String[] memberNames);

    /**
     * 保存Olap查询定义
     * 
     * @param queryId
     *            OLAP的ID
     * @param name
     *            查询定义的名字
     * @param olapQuery
     *            OLAP查询
     */
    void saveOlapReport(String queryId, String name, OlapQuery olapQuery);

    /**
     * 刷新报表
     * 
     * @param queryId
     *            OLAP的ID
     */
    void updateOlapReport(String queryId);

    /**
     * 重置坐标轴上的维度
     * 
     * @param queryId
     *            OLAP的ID
     * @param axisIndex
     *            坐标轴位置，详见 AxisType
     * @param hierarchieDefines
     *            维度定义，维度按照在集合中的顺序摆放处理
     */
    void resetMembersOnAxis(String queryId, int axisIndex, List<HierarchyDefine> hierarchieDefines);

    /**
     * 移动坐标轴上的维度
     * 
     * @param queryId
     *            OLAP的ID
     * @param axisIndex
     *            坐标轴位置，详见 AxisType
     * @param beMovedHierarchyDefine
     *            被移动的维度
     * @param to
     *            要移动到的位置
     * @param hierarchyDefiles
     *            所有维度，数组里元素按顺序摆放
     */
    void moveMembers(String queryId, int axisIndex, HierarchyDefine beMovedHierarchyDefine, int to,
            List<HierarchyDefine> hierarchyDefiles);

    /**
     * 根据queryId和olapQuery的id，获得查询定义克隆对象
     *
     * @param queryId
     *            OLAP的ID
     * @param olapQueryId
     *            查询定义的ID
     * @return 查询定义的克隆
     */
    OlapQuery getOlapQueryById(String queryId, String olapQueryId);

    /**
     * 覆盖已存在的Olap报表
     * 
     * @param queryId
     * @param reportId
     * @param name
     * @param folderId
     */
    void overwriteOlapReport(String queryId, String reportId, String name, String folderId);

    /**
     * 删除OLAP报表
     * 
     * @param queryId
     */
    void deleteOlapReport(String queryId);

    /**
     * 在OLAP中创建一个新建计算成员
     * 
     * @param queryId
     *            OLAP ID
     * @param name
     *            名称
     * @param mdxDefine
     *            计算成员的MDX.
     * @param visible
     *            是否可见
     * @param formatSting
     *            格式
     * @return
     */
    String createCustomMember(String queryId, String name, String mdxDefine, String visible, String formatSting);

    /**
     * 创建命名集
     * 
     * @param queryId
     * @param name
     * @param mdxDefine
     * @param visible
     */
    void createNamedSet(String queryId, String name, String mdxDefine, String visible);

    /**
     * 创建OLAP预警，需要在OLAP的指定轴上才行。 如果指定位置的预警已存在，将被替换。
     * 
     * @param queryId
     *            OLAP的ID
     * @param warning
     *            预警定义
     * @return 预警的ID
     */
    String createWarning(String queryId, WarningBO warning);

    /**
     * 更新OLAP预警
     * 
     * @param queryId
     *            OLAP的ID
     * @param warning
     *            预警定义
     */
    void updateWarning(String queryId, WarningBO warning);

    /**
     * 移除OLAP预警
     * 
     * @param queryId
     * @param olapWarningId
     */
    void removeWarning(String queryId, String olapWarningId);

    /**
     * 获取OLAP预警
     * 
     * @param queryId
     * @return
     */
    List<WarningBO> getWarnings(String queryId);

    /**
     * 设置参数值
     * 
     * @param queryId
     * @param parameterId
     * @param newValue
     * @param displayValue
     */
    void setParameterValue(String queryId, String parameterId, String newValue, String displayValue);

    /**
     * 设置参数的使用默认状态
     *
     * @param queryId
     * @param parameterId
     * @param useDefaultValue
     */
    void setParameterUseDefaultValue(String queryId, String parameterId, boolean useDefaultValue);

    /**
     * 将已有的计算成员添加到Cube上
     * 
     * @param queryId
     *            OLAP实例ID
     * @param customMember
     *            计算成员对象
     */
    String addCustomMember(String queryId, CustomMember customMember);

    /**
     * 获得cube所有自定义成员
     * 
     * @param queryId
     *            OLAP实例ID
     */
    List<CustomMember> getCustomMembers(String queryId);

    /**
     * 从Cube中删除指定计算成员
     * 
     * @param queryId
     *            OLAP实例ID
     * @param customMemberName
     *            计算成员名称
     */
    void dropCustomMember(String queryId, String customMemberName);

    /**
     * 从当前项中删除指定计算成员
     * 
     * @param queryId
     *            OLAP实例ID
     * @param customMemberName
     *            计算成员名称
     */
    void removeCustomMember(String queryId, String customMemberName);

    /**
     * 修改计算成员
     * 
     * @param queryId
     *            OLAP实例ID
     * @param customMember
     *            计算成员对象
     */
    void updateCustomMember(String queryId, CustomMember customMember);

    /**
     * 获取一个在OLAP中创一个计算成员对象，此计算成员可以在OLAP中使用，如放到坐标轴上出现在结果中, 如果有的话. 注意：如果调 getCustomMember
     * 加入到Cube的，在关闭OLAP时，将会被自动销毁，除非调了CustomMember()的 persist重新加入到Cube中。
     * 如果根据名称没有找到相应定义的计算成员，将返回NULL
     * 
     * @param customMemberName
     *            计算成员名称
     */
    CustomMember getCustomMember(String queryId, String customMemberName);

    /**
     * 将已有的当前项命名集加入到Cube上
     * 
     * @param queryId
     * @param namedSet
     * @return
     */
    NamedSet addNamedSet(String queryId, NamedSet namedSet);

    /**
     * 获得Cube上已有的当前项命名集
     * 
     * @param queryId
     *            OLAP实例ID
     */
    List<NamedSet> getNamedSets(String queryId);

    /**
     * 从Cube中删除指定当前项命名集
     * 
     * @param queryId
     *            OLAP实例ID
     * @param namedSetName
     *            当前项命名集名称
     */
    void removeNamedSet(String queryId, String namedSetName);

    /**
     * 修改Cube上的当前项命名集
     * 
     * @param queryId
     *            OLAP实例ID
     * @param namedSet
     *            当前项命名集对象
     */
    void updateNamedSet(String queryId, NamedSet namedSet);

    /**
     * 从Cube上得到指定当前项命名集 如果根据名称没有找到相应定义的计算成员，将返回NULL
     * 
     * @param queryId
     *            OLAP实例ID
     * @param namedSetName
     *            命名集名称
     * @return
     */
    NamedSet getNamedSet(String queryId, String namedSetName);

    /**
     * 将命名集从Cube上删除
     * 
     * @param queryId
     * @param namedSetName
     */
    void dropNamedSet(String queryId, String namedSetName);

    /**
     * 取得当前查询中所有输出参数
     * 
     * @param queryId
     *            OLAP实例ID
     * @return 当前查询中的所有输出参数
     */
    List<IParameter> getOutputParamemters(String queryId);

    /**
     * 计算指定表达式的Token分解
     * 
     * @param queryId
     * @param mdx
     * @return 返回节点列表
     */
    List<NodeData> getExprNodeSequence(String queryId, String mdx);

    /**
     * 添加查询过滤条件
     * 
     * @param queryId
     *            查询实例ID
     * @param filter
     */
    void addFilter(String queryId, Filter filter);

    /**
     * 修改查询过滤条件
     * 
     * @param queryId
     *            查询实例ID
     * @param filter
     */
    void updateFilter(String queryId, Filter filter);

    /**
     * 从当前查询中取得已设置的过滤器
     * 
     * @param queryId
     *            查询实例ID
     * @param filterName
     * @return
     */
    Filter getFilter(String queryId, String filterName);

    /**
     * 从当前查询中取得查询过滤条件
     * 
     * @param queryId
     *            查询实例ID
     * @return 查询中的过滤条件
     */
    List<Filter> getFilters(String queryId);

    /**
     * 删除过滤条件
     * 
     * @param queryId
     *            查询实例ID
     * @param filterName
     */
    boolean removeFilter(String queryId, String filterName);

    /**
     * 更具MDX获取成员集合
     * 
     * @param queryId
     *            查询实例ID
     * @param mdx
     *            mdx
     * @return
     */
    List<Member> getMembersFromMdx(String queryId, String mdx);

    /**
     *
     * 获取指定CUBE的连接别名\取消连接别名
     *
     * @param queryId
     *            查询实例ID
     * @return 连接别名
     */
    String getAlias(String queryId);

    /**
     *
     * 获取指定CUBE的展示父级节点 \ 是否假脱机
     *
     * @param queryId
     *            查询实例ID
     * @return 是否展示父级节点 \ 假脱机
     */

    boolean isShowParent(String queryId);

    /**
     *
     * 设置指定CUBE的展示父级节点 \ 假脱机
     *
     * @param queryId
     *            查询实例ID
     * @param showParent
     *            是否展示父级节点 \ 假脱机
     */

    void setShowParent(String queryId, boolean showParent);

    /**
     *
     * 获取指定CUBE的统计分析前端模板,来自客户端配置信息中redColLimit key的值
     * 
     * @param queryId
     *            --cube ID
     * @return eg:
     */
    String getHead(String queryId);

    /**
     *
     * 设置指定CUBE的统计分析前端模板,来自客户端配置信息中redColLimit key的值
     * 
     * @param queryId
     *            --cube ID
     * @param head
     */
    void setHead(String queryId, String head);

    /**
     *
     * 获取指定CUBE的注脚模版的模版,来自客户端配置信息中footer key的值
     * 
     * @param queryId
     *            --cube ID
     * @return
     */
    String getTail(String queryId);

    /**
     *
     * 设置指定CUBE的注脚模版的模版,来自客户端配置信息中footer key的值
     * 
     * @param queryId
     *            --cube ID
     * @param tail
     */
    void setTail(String queryId, String tail);

    /**
     *
     * 获取指定CUBE是否压缩上行(纵向)
     * 
     * @param queryId
     *            --cube ID
     */
    boolean isCompressRow(String queryId);

    /**
     *
     * 获取指定CUBE是否拓展压缩上行(纵向)
     *
     * @param queryId
     *            --cube ID
     */
    boolean isCompressRowEx(String queryId);

    /**
     *
     * 设置指定CUBE是否压缩上行(纵向)
     * 
     * @param queryId
     *            --cube ID
     */
    void setCompressRow(String queryId, boolean compressRow);

    /**
     *
     * 设置指定CUBE是否拓展压缩上行(纵向)
     *
     * @param queryId
     *            --cube ID
     */
    void setCompressRowEx(String queryId, boolean compressRowEx);

    /**
     *
     * 获取指定CUBE是否压缩左列(横向)
     * 
     * @param queryId
     *            --cube ID
     */
    boolean isCompressColumn(String queryId);

    /**
     *
     * 设置指定CUBE是否压缩左列(横向)
     * 
     * @param queryId
     *            --cube ID
     */
    void setCompressColumn(String queryId, boolean compressColumn);

    /**
     * 获取当前在用的计算成员,包括当前olapQuery定义的和当前cube定义的
     * 
     * @param queryId
     *            OLAP实例ID
     * @return
     */
    List<CustomMember> getUsedCustomMembers(String queryId);

    /**
     * 修改应用计算成员
     * 
     * @param queryId
     *            OLAP实例ID
     * @param customMember
     *            计算成员对象
     */
    void updateUsedCustomMember(String queryId, CustomMember customMember);

    /**
     * 根据Id获取当前在用的计算成员
     * 
     * @param queryId
     *            OLAP实例ID
     * @param usedCustomMemberId
     *            计算成员Id
     * @return
     */
    CustomMember getUsedCustomMemberById(String queryId, String usedCustomMemberId);

    /**
     * 获取参数面板
     * 
     * @param queryId
     * @return 参数面板，没有返回null
     */
    IParameterPanel getParameterPanel(String queryId);

    /**
     * 加载预警
     *
     * @param queryId
     */
    void reloadWarnings(String queryId);

    /**
     * 获取参数面板布局方式
     * 
     * @return
     */
    String getParamLayout(String queryId);

    /**
     * 设置参数面板布局方式
     *
     * @param paramLayout
     */
    void setParamLayout(String queryId, String paramLayout);

    /**
     * 设置分析界面的输出参数
     *
     * @param queryId
     *            OLAP实例ID
     */
    void setOutputParamInfo(String queryId, String id, String name, String value);

    /**
     * 更新输出参数
     */
    void updateOutputParam(String queryId, OlapParameter outputParam);

    /**
     * 设置自动刷新
     *
     * @param autoRefresh
     *            是否自动刷新
     */
    void setAutoRefresh(String queryId, Boolean autoRefresh);

    /**
     * 获得自动刷新:true or false
     * 
     * @return true or false
     */
    boolean getAutoRefresh(String queryId);

    /**
     * 兼容&#39; &#34; &lt; &gt;
     * 
     * @param queryId
     * @param s
     * @return
     */
    String replaceAllFunc(String queryId, String s);

    /**
     * 朔源撤销
     * 
     * @param queryId
     * @return
     */
    IResult goBackward(String queryId);

    /**
     * 朔源重做
     * 
     * @param queryId
     * @return
     */
    IResult goForward(String queryId);

    /**
     * 获取可以撤销到几步
     * 
     * @param queryId
     * @return
     */
    int getStepAllowCount(String queryId);

    /**
     * 获取当前step
     *
     * @param queryId
     * @return
     */
    int getCurrentStep(String queryId);

    /**
     * 获取step总数
     *
     * @param queryId
     * @return
     */
    int getStepCount(String queryId);

    /**
     *
     * 获取指定CUBE的统计结果头，来自客户端配置信息中headerTemplate值
     *
     * @param queryId
     *            --cube ID
     * @return eg:
     */
    String getFormatHead(String queryId);

    /**
     *
     * 获取指定CUBE的统计结果头，来自客户端配置信息中footerTemplate值
     *
     * @param queryId
     *            --cube ID
     * @return eg:
     */
    String getFormatTail(String queryId);

    /**
     * MDX 校验
     *
     * @param mdx
     * @return
     */
    boolean parseMDX(String mdx);

    /**
     * Unlike parseMDX, this one is bound to an open query, so the MDX is read against that
     * session's cube and definitions.
     */
    String parseMDXDefine(String queryId, String mdx);

    /**
     * 设置视图配置信息
     * 
     * @param queryId
     * @param viewSetting
     */
    void setViewSetting(String queryId, String viewSetting);

    /**
     * 获取视图配置信息
     * 
     * @param queryId
     * @return
     */
    String getViewSetting(String queryId);

    /***
     * 根据参数获取输出参数，具体看出错参数设置
     * 
     * @param queryId
     * @param parameterId——id
     * @return
     */
    IParameter getOutputParameterById(String queryId, String parameterId);

    /***
     * 获得排序模式，具体看出错排序模式定义
     * 
     * @param queryId
     * @return
     */
    int getSortMode(String queryId);

    /**
     * 获得 sorting,
     * 
     * @param queryId
     * @return
     */
    boolean isSorting(String queryId);

    /**
     * 获得排序位置成员
     * 
     * @param queryId
     * @return
     */
    String[] getSortPosMembers(String queryId);

    /**
     * 全局命名集结构发生了变化, 重新加载
     * 
     * @param queryId
     */
    void reloadGlobalNamedSet(String queryId);

    /**
     * 全局自定义成员结构发生了变化, 重新加载
     * 
     * @param queryId
     */
    void reloadGlobalCustomMember(String queryId);

    /**
     * 设置过滤条件生效状态
     * 
     * @param queryId
     * @param filterName
     * @param enable
     */
    void setFilterEnable(String queryId, String filterName, boolean enable);

    /**
     *
     * 获取行分页起始位置
     *
     * @param queryId
     * @return
     */
    int getStartIndex(String queryId);

    /**
     *
     * 获取列分页起始位置
     *
     * @param queryId
     * @return
     */
    int getColumnStartIndex(String queryId);

    /**
     * 移除对应的图形图表
     * 
     * @param queryId
     * @param chartId
     */
    void removeChart(String queryId, String chartId);

    /**
     * Olap查询是否与cube有差异
     * 
     * @param queryId
     * @return
     */
    boolean isOlapQueryDirty(String queryId);

    /**
     * 获取错误列表
     * 
     * @param queryId
     * @return
     */
    List<String> getErrorList(String queryId);

    /**
     * 获取指标过滤器列表
     * 
     * @param queryId
     * @return
     */
    List<GridFilter> getGridFilters(String queryId);

    /**
     * 添加指标过滤
     * 
     * @param queryId
     * @param memberPath
     * @param gridFilter
     */
    void addGridFilter(String queryId, String[] memberPath, GridFilter gridFilter);

    /**
     * 获取是否显示过滤器图片
     * 
     * @param queryId
     * @return
     */
    boolean isShowGridButton(String queryId);

    /**
     * 设置是否显示过滤器图片
     * 
     * @param queryId
     * @param showGridFilter
     */
    void setShowGridButton(String queryId, boolean showGridFilter);

    /***
     *
     * 获取全局的outputParameter
     * 
     * @param queryId
     * @param parameterId
     * @return
     */
    IParameter getGlobalOutputParameterById(String queryId, String parameterId);

    /***
     *
     * 获取指标过滤配置
     *
     * @param queryId
     * @param memberPath
     * @return
     */
    GridFilter getGridFilterByMemberPath(String queryId, String[] memberPath);

    /**
     * Marks the parameter with this id as updated in the given query; no other state is passed
     * here.
     */
    void setUpdatedOlapParam(String queryId, String id);

    /**
     * 载入OLAP的参数
     * 
     * @param queryId
     */
    List<IParameter> loadOlapQueryParameter(String queryId);

    /**
     * 设置参数值, 仅仅在ParameterPanel中执行
     * 
     * @param queryId
     * @param parameterId
     * @param newValue
     * @param displayValue
     */
    void setParamValueByParameterPanel(String queryId, String parameterId, String newValue, String displayValue);

    /**
     * 根据mappingCode获取成员
     * 
     * @param queryId
     * @param mappingCode
     * @return
     */
    IMember getMemberByMapCode(String queryId, String mappingCode);

    /**
     * 如果父地图存在则返回父地图
     * 
     * @param queryId
     */
    void changeToParentMap(String queryId);

    /**
     * 根据code定位的地图
     * 
     * @param queryId
     * @param mapCode
     */
    void changeToMap(String queryId, String mapCode);

    /**
     * 获得坐标轴0是否使用层次化
     * 
     * @param queryId
     * @return
     */
    boolean isAxis0UsedHierarchize(String queryId);

    /**
     * 设置坐标轴0是否使用层次化
     * 
     * @param queryId
     * @param usedHierarchize
     */
    void setAxis0UsedHierarchize(String queryId, boolean usedHierarchize);

    /**
     * 获得坐标轴1是否使用层次化
     *
     * @param queryId
     * @return
     */
    boolean isAxis1UsedHierarchize(String queryId);

    /**
     * 设置坐标轴1是否使用层次化
     *
     * @param queryId
     * @param usedHierarchize
     */
    void setAxis1UsedHierarchize(String queryId, boolean usedHierarchize);

    /**
     * 获得坐标轴0是否使用去重
     * 
     * @param queryId
     * @return
     */
    boolean isAxis0UsedDistinct(String queryId);

    /**
     * 设置坐标轴0是否使用去重
     * 
     * @param queryId
     * @param usedDistinct
     */
    void setAxis0UsedDistinct(String queryId, boolean usedDistinct);

    /**
     * 获得坐标轴1是否使用去重
     *
     * @param queryId
     * @return
     */
    boolean isAxis1UsedDistinct(String queryId);

    /**
     * 设置坐标轴1是否使用去重
     *
     * @param queryId
     * @param usedDistinct
     */
    void setAxis1UsedDistinct(String queryId, boolean usedDistinct);

    /**
     * 获取MemberPropertySetting
     * 
     * @param queryId
     * @return
     */
    List<MemberPropertySetting> getMemPropSettings(String queryId);

    /**
     * 设置MemberPropertySetting信息
     * 
     * @param queryId
     * @param memPropSettings
     */
    void setMemPropSettings(String queryId, List<MemberPropertySetting> memPropSettings);

    /**
     * 设置全局的计算成员的别名，只能设置修改过的计算成员
     *
     * @param queryId
     *            OLAP实例id
     * @param uName
     *            计算成员id
     * @param alias
     *            别名
     */
    void setGlobalCustomMemberAlias(String queryId, String uName, String alias);

    /**
     * 获取所有修改别名的全局计算成员
     *
     * @param queryId
     *            OLAP实例id
     * @return
     */
    Map<CustomMember, String> getModifiedGlobalCustomMemberAliasMap(String queryId);

    /**
     * 获取OLAP配置信息
     *
     * @param queryId
     * @return 客户端配置信息
     */
    String getClientConfig(String queryId);

    /**
     * 设置OLAP配置信息
     *
     * @param queryId
     * @param clientConfig
     */
    void setClientConfig(String queryId, String clientConfig);

    /**
     * 获取多图联动配置
     *
     * @param queryId
     * @return 多图联动配置
     */
    String getChartAlign(String queryId);

    /**
     * 设置多图联动配置
     * 
     * @param queryId
     * @param chartAlign
     */
    void setChartAlign(String queryId, String chartAlign);

    /**
     * 将参数设置为默认值
     *
     * @param queryId
     * @param id
     */
    void setParameterValueAsDefault(String queryId, String id);

    /**
     * 获取表格定义，包括合并单元格,缩放比例等信息
     *
     * @param queryId
     * @return 获取表格定义
     */
    TableDefine getTableDefine(String queryId);

    /**
     * 设置表格定义
     *
     * @param queryId
     * @param tableDefine
     */
    void setTableDefine(String queryId, TableDefine tableDefine);

    /**
     * 添加维度展开函数
     * 
     * @param queryId
     * @param function
     */
    void addExtendFunction(String queryId, String function);

    /**
     * 移除维度展开函数
     * 
     * @param queryId
     * @param hierarchyName
     */
    void removeExtendFunctionByHierarchy(String queryId, String hierarchyName);

    /**
     * 获取维度展开函数
     *
     * @param queryId
     */
    List<String> getAllExtendFunction(String queryId);

    /**
     * 设置维度函数
     * 
     * @param queryId
     * @param json
     */
    void setExtendFunction(String queryId, List<String> json);

    /**
     * 数据居中展示
     * 
     * @param queryId
     */
    boolean isAlignCenter(String queryId);

    /**
     * 设置数据是否居中展示，true：是，false：否
     * 
     * @param queryId
     * @param alignCenter
     */
    void setAlignCenter(String queryId, boolean alignCenter);

    /**
     * 获取分析自动刷新时间
     * 
     * @param queryId
     * @return
     */
    int getViewAutoRefresh(String queryId);

    /**
     * 设置分析自动刷新时间
     * 
     * @param queryId
     * @param viewAutoRefTime
     *            0表示不自动刷新，&gt;0间隔时间，单位分钟
     */
    void setViewAutoRefresh(String queryId, int viewAutoRefTime);

    /**
     * 获取主题自动刷新时间
     * 
     * @param queryId
     * @return
     */
    int getDiscoverAutoRefresh(String queryId);

    /**
     * 设置主题自动刷新时间
     * 
     * @param queryId
     * @param discoverAutoRefTime 0表示不自动刷新，&gt;0间隔时间，单位分钟
     */
    void setDiscoverAutoRefresh(String queryId, int discoverAutoRefTime);

    /**
     * 获取指标显示模式
     * 
     * @param queryId
     */
    String getWarningAlign(String queryId);

    /**
     * 设置指标显示模式，默认显示模式：markup，显示文本
     * 
     * @param queryId
     * @param warningAlign
     */
    void setWarningAlign(String queryId, String warningAlign);

    /**
     * 获取列表头是否固定定位
     * 
     * @param queryId
     */
    boolean isFrozenColumnHeader(String queryId);

    /**
     * 设置列表头是否固定定位，默认 false
     * 
     * @param queryId
     * @param frozenColumnHeader
     */
    void setFrozenColumnHeader(String queryId, boolean frozenColumnHeader);

    /**
     * 获取行表头是否固定定位
     * 
     * @param queryId
     */
    boolean isFrozenRowHeader(String queryId);

    /**
     * 设置行表头是否固定定位，默认 false
     * 
     * @param queryId
     * @param frozenRowHeader
     */
    void setFrozenRowHeader(String queryId, boolean frozenRowHeader);

    /**
     * 添加行列隐藏设置信息
     * 
     * @param queryId
     * @param hiddenSetting
     */
    void addHiddenSetting(String queryId, HiddenSetting hiddenSetting);

    /**
     * 清空行列隐藏设置信息
     *
     * @param queryId
     */
    void clearHiddenSettings(String queryId);

    /**
     * 清空行隐藏设置信息
     *
     * @param queryId
     */
    void clearRowHiddenSettings(String queryId);

    /**
     * 清空列隐藏设置信息
     *
     * @param queryId
     */
    void clearColumnHiddenSettings(String queryId);

    /**
     * 获取维度成员标题
     * 
     * @param queryId
     * @param memberUName
     * @return
     */
    String getMemberCaption(String queryId, String memberUName);

    /**
     * 全局计算成员结构发生了变化, 通过此方法进行同步
     * 
     * @param queryId
     * @param cmUName
     */
    void updateGlobalCustomMember(String queryId, String cmUName);

    /**
     * 全局命名集结构发生了变化, 通过此方法进行同步
     * 
     * @param queryId
     * @param namedSetUName
     */
    void updateGlobalNamedSet(String queryId, String namedSetUName);

    /**
     * 成员下钻(兼容老版上面的展开成员和重新收缩成员)，类似tableau的体验，主要外放一部分接口才用ViewQueryService的
     *
     * @param queryId
     * @param hierarchyName
     * @param memberName
     * @param startIndex
     * @param count
     * @return
     */
    List<Member> getChildren(String queryId, String hierarchyName, String memberName, int startIndex, int count);

    /**
     * 获取维度根成员
     *
     * @param queryId
     * @param hierarchyName
     * @param datasetUname
     * @param startIndex
     * @param count
     * @return
     */
    List<Member> getHierarchyRootMembers(String queryId, String hierarchyName, String datasetUname, int startIndex,
            int count);

    /**
     * 根据层级名称获取成员列表
     *
     * @param queryId
     * @param hierarchyName
     * @param levelName
     * @param startIndex
     * @param count
     * @return
     */
    List<Member> getLevelMembers(String queryId, String hierarchyName, String levelName, int startIndex, int count);

    /**
     * Takes only the query id, so the expressions it exchanges come from the query's own current
     * state.
     */
    void exchangeExpressions(String queryId);

    /**
     *
     * @param queryId
     * @param oldExpression
     * @param newExpression
     * @param memberpath
     */
    void replaceExpressions(String queryId, String oldExpression, String newExpression, String[] memberpath);

    /**
     *
     * @param queryId
     */
    void clearAllHiddenSettings(String queryId);

    /**
     * 获取参数面板参数并载入,也就是QueryPorxy的getParameterPanel
     *
     * @param queryId
     * @param parameterId
     * @return
     */
    IParameter getParameterByParameterPanel(String queryId, String parameterId);

    /**
     * 获取参数的展示值;
     * 
     * @param queryId
     * @param parameterId
     * @return
     */
    String getParameterDisplayValue(String queryId, String parameterId);

    /**
     * 获取参数默认值
     * 
     * @param queryId
     * @param parameterId
     * @return
     */
    List<String> getParameterDefaultValue(String queryId, String parameterId);

    /**
     * 获取参数值
     *
     * @param queryId
     * @return
     */
    List<IParameter> getParameters(String queryId);

    /**
     * 获取参数备选值
     *
     * @param queryId
     * @param parameterId
     * @return
     */
    ArrayList<ArrayList<String>> getParamStandbyValue(String queryId, String parameterId);

    /**
     * 创建图形
     * 
     * @param queryId
     * @param chartName
     * @param chartType
     * @param chartConfig
     * @return
     */
    Object[] createChart(String queryId, String chartName, String chartType, String chartConfig);

    /**
     * 更新图形
     * 
     * @param queryId
     * @param reportId
     * @param chartId
     * @param chartName
     * @param chartConfig
     * @return
     */
    String updateChart(String queryId, String reportId, String chartId, String chartName, String chartConfig);

    /**
     * 获取所有图形选项
     * 
     * @param queryId
     * @return
     */
    List<IChartBO> getCharts(String queryId);

    /**
     * 获取所有图形选项:图形ID和图形名称,格式为"图形ID:图形名称"
     * 
     * @param queryId
     * @return
     */
    List<String> getAllChartOptions(String queryId);

    /**
     * 获取打开模式
     * 
     * @param queryId
     * @return 打开模式
     */
    String getOpenMode(String queryId);

    /**
     * 设置打开模模式
     * 
     * @param queryId
     * @param openMode
     *            打开模式
     */
    void setOpenMode(String queryId, String openMode);

    /**
     * 设置可以使用参数的MDX
     * 
     * @param mdx
     */
    void setParameterableMdx(String queryId, String mdx);

    /**
     * 设置是否使用自适应宽度
     * 
     * @param adaptWidth
     *            是否使用自适应宽度
     */
    void setAdaptWidth(String queryId, boolean adaptWidth);

    /**
     * 是否使用自适应宽度
     * 
     * @return 是否使用自适应宽度
     */
    boolean isAdaptWidth(String queryId);

    /**
     * 设置OLAP汇总是否使用空结果
     *
     * @param useAggregate
     *
     */
    void setUseAggregate(String queryId, boolean useAggregate);

    /**
     * 获取OLAP汇总是否使用空结果
     *
     * @return
     */
    boolean isUseAggregate(String queryId);

    /**
     * 取第一次创建查询时缓存的datasetId,报表Id和folderId, 通过这个方法来判断是否能够重新创建数据集
     * 
     * @param queryId
     *            OLAP ID
     * @return new String[]{datasetId,reportId,folderId}
     */
    String[] createDataset(String queryId);

    /**
     * 保存OLAP数据集
     *
     * @param queryId
     *            OLAP ID
     * @param name
     *            名称
     * @param parentFolderId
     *            父目录ID
     * @param olapDataset
     *            OLAP数据集
     * @param olapQuery
     *            OLAP查询
     * @param userId
     *            用户ID
     * @param olapParameters
     *            OLAP参数列表
     * @param comments
     *            注释
     */
    void saveOlapDataset(String queryId, String name, String parentFolderId, OlapDataset olapDataset,
            OlapQuery olapQuery, String userId, List<OlapParameter> olapParameters, String comments);

    /**
     * 更新OLAP数据集
     *
     * @param queryId
     *            OLAP ID
     * @param datasetId
     *            数据集ID
     * @param userId
     *            用户ID
     * @param olapParameters
     *            OLAP参数列表
     * @return 错误信息，成功为""
     */
    String updateOlapDataset(String queryId, String datasetId, String userId, List<OlapParameter> olapParameters);

    /**
     * * 根据查询ID和数据集ID得到OlapDataset对象
     *
     * @param queryId
     *            OLAP ID
     * @param datasetId
     *            数据集ID
     * @return OlapDataset
     */
    OlapDataset getOlapDatasetById(String queryId, String datasetId);

    /**
     * 取第一次创建查询时缓存的reportId,datsetId和folderId, 通过这个方法来判断是否能够重新创建报表
     *
     * @param datasetId
     *            数据集Id
     * @param reportName
     *            报表名称
     * @return new String[]{datasetId,reportId,folderId}
     */
    String[] createDatasetByReport(String datasetId, String reportName);

    /**
     * 设置是否使用MDX查询
     * 
     * @param queryId
     *            OLAP ID
     * @param useMDXQuery
     */
    void setUseMDXQuery(String queryId, boolean useMDXQuery);

    /**
     * 获取是否使用MDX查询
     * 
     * @param queryId
     *            OLAP ID
     * @return
     */
    boolean isUseMDXQuery(String queryId);
}
