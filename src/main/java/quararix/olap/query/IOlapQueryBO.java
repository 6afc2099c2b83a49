/*
 * Operations on an open analysis report that the renderer and exporters call. They cover its
 * identity, its cube, running its query, browsing members, grid display flags, hidden settings and
 * charts. getResult returns what the last execute produced, so it depends on an earlier execute
 * call.
 */
package quararix.olap.query;

import com.tonbeller.jpivot.olap.mdxparse.Formula;

import java.util.List;

import quararix.chart.IChartBO;
import quararix.chart.data.BaseChartData;
import quararix.olap.meta.Cube;
import quararix.olap.meta.HiddenSetting;
import quararix.olap.meta.Member;
import quararix.olap.meta.MemberPropertySetting;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.param.IParameter;

/**
 * An open analysis report as the grid renderer and the exporters see it (implemented by
 * OlapQueryBO).
 */
public interface IOlapQueryBO {

	String getClientId();

	String getId();

	String getAlias();

	String getPageId();

	Cube getCube();

	/**
	 * Runs the report's query and returns its result.
	 */
	IResult execute();

	/**
	 * The result of the last execute.
	 */
	IResult getResult();

	/**
	 * The MDX text the report ran, as distinct from the saved axis state that getCurrentQueryState
	 * gives.
	 */
	String getExecutedMdx();

	/**
	 * The axes and dice as an OlapQueryDefine, which compares two states by value through its
	 * equals.
	 */
	OlapQueryDefine getCurrentQueryState();

	List<Formula> getFormulasByHierarchyName(String hierarchyName);

	List<MemberPropertySetting> getMemPropSettings();

	List<Integer> getColumnWidths(IResult result);

	String getParamLayout();

	IParameter getOutputParameterById(String paramId);

	/**
	 * This method and the two below it page through members by a from offset and a count.
	 */
	List<Member> getChildren(String hierarchyId, String memberName, int from, int count);

	List<Member> getHierarchyRootMembers(String hierarchyId, String levelName, int from, int count);

	List<Member> getLevelMembers(String hierarchyId, String levelName, int from, int count);

	String getWarningAlign();

	void setWarningAlign(String warningAlign);

	boolean isFrozenColumnHeader();

	void setFrozenColumnHeader(boolean frozenColumnHeader);

	boolean isFrozenRowHeader();

	void setFrozenRowHeader(boolean frozenRowHeader);

	boolean isAdaptWidth();

	void setAdaptWidth(boolean adaptWidth);

	boolean isUseAggregate();

	void setUseAggregate(boolean useAggregate);

	String getOpenMode();

	void setOpenMode(String openMode);

	/**
	 * Hidden settings are added one at a time here and removed by the clear calls below, for rows,
	 * for columns or for all.
	 */
	void addHiddenSetting(HiddenSetting hiddenSetting);

	void clearHiddenSettings();

	void exchangeHiddenSettings();

	void clearRowHiddenSettings();

	void clearColumnHiddenSettings();

	void clearAllHiddenSettings();

	IChartBO createChart(String chartType, String chartDefine, String externalDefine);

	void updateChart(String chartId, String chartType, String chartDefine, String externalDefine);

	IChartBO getChart(String chartId);

	void removeChart(String chartId);

	List<IChartBO> getCharts();

	String getChartOptions(String chartId);

	List<String> getAllChartOptions();

	BaseChartData getBaseChartData(String chartId);
}
