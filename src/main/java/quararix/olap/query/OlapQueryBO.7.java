package quararix.olap.query;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.MemberProperty;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.PurviewType;
import quararix.chart.IChartBO;
import quararix.chart.IChartService;
import quararix.freequery.config.ConfigService;
import quararix.freequery.util.SysParams;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.OlapQueryService;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapQuery;
import quararix.olap.meta.WarningBO;
import quararix.olap.query.navi.ExpParser;
import quararix.olap.util.OlapDataSourceType;
import quararix.util.StringUtil;

public class OlapQueryBO implements IOlapQueryBO {
	private static Logger log = Logger.getLogger(OlapQueryBO.class);
	private Cube cube;
	private OlapQuery olapQuery = null;
    // ole db 模型
    private XMLA_Model olapModel;
    // 警告助手类
    private WarningHelper warningHelper = new WarningHelper();
    // 临时新建的自定义成员集合
    private List<CustomMember> globalCustomMembers = new ArrayList<CustomMember>();
    // 报表查询状态
    private QueryStatus queryStatus = new QueryStatus(this);
    // 临时新建的命名集合
    private List<NamedSet> globalNamedSets = new ArrayList<NamedSet>();
    // 用于保存解析mdx的错误信息
    private List<String> errorList = new ArrayList<String>();
    /**
     * 报表碎片集合
     */
    private List<IChartBO> charts = new ArrayList<IChartBO>();

    /** 用于保存待删除的报表碎片 */
    private List<IChartBO> deletedCharts = new ArrayList<IChartBO>();
    
    /**
	 * 根据id获取自定义成员
	 * @param id
	 * @return
	 */
	public CustomMember getCustomMemberById(String id){
		// Temporary sets created in this session are searched first, so they shadow a saved member
		// with the same id.
		for(CustomMember customMember:globalCustomMembers){
			if(customMember.getId().equals(id)){
				return customMember;
			}
		}
		for(CustomMember customMember:getCustomMembers()){
			if(customMember.getId().equals(id)){
				return customMember;
			}
		}
		return null;
	}
    /**
	 * 根据id获取自定义成员
	 * @param id
	 * @return
	 */
	public CustomMember getGlobalCustomMember(String id){
		for(CustomMember customMember:globalCustomMembers){
			if(customMember.getId().equals(id)){
				return customMember;
			}
		}
		return null;
	}

    /**
	 * 初始化查询中用到的命名集合
	 * @return 需要移除的表达式
	 */
	public List<String> initUsedNamedSets(QueryStatus queryStatus){
		List<String> removeExpList = new ArrayList<String>();
        for (NamedSet usedNamedSet : queryStatus.getUsedNamedSets()) {
        	
        	// Refreshes the stored alias and MDX definition from the live set; temporary global
        	// sets take precedence over saved ones in getNamedSetById.
        	NamedSet  namedSet = getNamedSetById(usedNamedSet.getId());
        	if(namedSet!=null){
        		usedNamedSet.setAlias(namedSet.getAlias());
        		usedNamedSet.setMdxDefine(namedSet.getMdxDefine());
        	}else{
        		errorList.add(OlapErrorCode.NAMEDSET_NOT_EXIST_AUTO_REMOVE+":\n"+usedNamedSet.getAlias());
        		removeExpList.add("["+usedNamedSet.getName()+"]");
        	}
        	// Runs even when the set was not found above, so a missing set is both reported and
        	// replaced with an empty definition by the catch block.
        	try {
				createNamedSet(usedNamedSet);
			} catch (QuararixException e) {
				  if(e.getErrorCode()== OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST||e.getErrorCode() == OlapErrorCode.META_NAMEDSET_NOT_EXIST
							||e.getErrorCode()== OlapErrorCode.META_PARAM_NOT_EXIST||e.getErrorCode()== OlapErrorCode.META_USERPROPERTY_NOT_EXIST){
					  errorList.add(OlapErrorCode.PARSE_MDX_ERROR+":"+usedNamedSet.getAlias());
					  errorList.add(e.getErrorCode().toString()+":"+e.getDetail());
				}else{
					errorList.add(OlapErrorCode.PARSE_MDX_ERROR+":"+usedNamedSet.getAlias());
					errorList.add(e.getErrorCode().toString()+":"+e.getDetail());
				}
			// Whatever parse error occurred, the set is redefined as the empty set "{null}" so the
			// query still runs, and its bracketed name is returned for removal from the
			// expressions.
			String name = "["+usedNamedSet.getName()+"]";
              createNamedSet(usedNamedSet.getHierarchyName(),name,"{null}");
				removeExpList.add(name);
			}
		}
		return removeExpList;
		
	}
    
	
    /**
	 * 根据id获取命名集合
	 * @param id
	 * @return
	 */
	public NamedSet getNamedSetById(String id){
		for(NamedSet namedSet:globalNamedSets){
			if(namedSet.getId().equals(id)){
				return namedSet;
			}
		}
		for(NamedSet namedSet:getNamedSets()){
			if(namedSet.getId().equals(id)){
				return namedSet;
			}
		}
		return null;
	}
    
	/**
	 * @see quararix.olap.query.IOlapQueryBO#getCube()
	 */
	@Override
	public Cube getCube() {
		return cube;
	}
	
	public void setCube(Cube cube) {
		this.cube = cube;
	}
	
//-----------------------------------报表数据存储结构------------------------
	
	public void update() {
		OlapMetadataService.getInstance().getCatalogTreeModule()
				.assertAccessible(olapQuery.getId(), PurviewType.WRITE); // 判断权限
		updateOlapQueryFromModel();// 从olapModel、模型取olapQuery的参数到olapQuery
		OlapDAOFactory.getOlapQueryDAO().update(olapQuery); // 报表节点
		OlapMetadataService.getInstance().getCatalogTreeModule()
				.updateCatalogElement(olapQuery.getId(),
						olapQuery.getAlias(), olapQuery.getDesc());
		
		warningHelper.saveWarnings(olapQuery.getId());
		for(IChartBO chart:charts){
			chart.save();
		}
		for(IChartBO chart:deletedCharts){
			OlapQueryService.getInstance().getChartService().deleteChartBO(chart.getClientId());
			chart.delete();
		}
		deletedCharts.clear();
		
	}
	/**
	 * 将当前报表覆盖保存到已有节点。
	 * 
	 * @param reportId
	 *            目标节点id
	 * @param desc
	 *            描述
	 */	
	public void overwrite(String reportId, String desc) {
		OlapMetadataService.getInstance().getCatalogTreeModule()
		.assertAccessible(reportId, PurviewType.WRITE);//判断是否有权限
		olapQuery = OlapDAOFactory.getOlapQueryDAO().load(reportId);
		olapQuery.setDesc(desc);
		updateCustomMembers();
		updateNamedSets();
		updateOlapQueryFromModel();
		if (queryStatus != null) {
			queryStatus.setOlapQuery(olapQuery);
		}
		IChartService chartService = OlapQueryService.getInstance().getChartService();
		List<String> chartIds = chartService.getChartIdList(reportId);
		if(chartIds!=null)
			for(String chartId : chartIds){
				String chartClientId = chartService.createChartBO(chartId);
				chartService.getChartBO(chartClientId).delete();
				chartService.deleteChartBO(chartClientId);
			}
		for(IChartBO chart:charts){
			chart.saveAs(olapQuery.getId());
		}
		for(IChartBO chart:deletedCharts){
			OlapQueryService.getInstance().getChartService().deleteChartBO(chart.getClientId());
			chart.delete();
		}
		deletedCharts.clear();
		
	}

	public OlapQuery getOlapQuery() {
		return olapQuery;
	}

	public void setOlapQuery(OlapQuery olapQuery) {
		this.olapQuery = olapQuery;
		if (queryStatus != null) {
			queryStatus.setOlapQuery(olapQuery);
		}
	}

	public String createCustomMember(String hierarchyName, String parentName,
			String memberName, String memberDefine, String memberCaption) {
		String uniqueName = null;		 
		// Without a parent the member hangs directly under the hierarchy, e.g. "[Time]" and "Q5"
		// give "[Time].[Q5]".
		if (StringUtil.isNullOrEmpty(parentName)) {
			uniqueName = hierarchyName + ".[" + memberName + "]";
		} else {
			uniqueName = parentName + ".[" + memberName + "]";	
		}
		Formula formula = createFormula(uniqueName, memberDefine);
		formula.setHierarchy(olapModel.lookupHierByUName(hierarchyName));
            // A caption the user renamed earlier in this session overrides the caption passed in,
            // matched by unique name.
            Map<CustomMember, String> map = queryStatus
					.getModifiedGlobalCustomMemberAliasMap();
		for (Map.Entry<CustomMember, String> entry : map.entrySet()) {
			if (entry.getKey().getUniqueName().equals(uniqueName)) {
				memberCaption = entry.getValue();
				break;
			}
		}
		createXMLA_Member(hierarchyName, parentName, uniqueName, memberCaption);
		return uniqueName;
	}

	/**
	 * 根据mdx表达式创建自定义成员，成员已存在时不再重复创建。
	 */
	public String createCustomMember(String hierarchyName, String parentName,
			String memberName, Exp memberDefine, String memberCaption,
			MemberProperty[] propertys) {
		String uniqueName = null;
		if (StringUtil.isNullOrEmpty(parentName)) {
			uniqueName = hierarchyName + ".[" + memberName + "]";
		} else {
			uniqueName = parentName + ".[" + memberName + "]";
		}
		createFormula(uniqueName, memberDefine, propertys);
		
		// Lookup failures are swallowed and treated as "not existing", so the member is then
		// created.
		XMLA_Member existMember = null;
		try {
			existMember = olapModel.getMdxExpHelper().getMemberByUName(uniqueName);
		} catch (OlapException e1) {
		}
		if (existMember == null) {
			createXMLA_Member(hierarchyName, parentName, uniqueName, memberCaption);
		}		
		return uniqueName;
	}

	public void dropCustomMember(String memberName) {
		removeFormula(memberName);
		removeXMLA_Member(memberName);
		olapModel.setResultNull();
	}

	private XMLA_Member createXMLA_Member(String hierarchyName, String parentName, String memberName, String memberCaption) {
		// The formula must be added to the query before this call; otherwise creation fails.
		boolean isCalc = olapModel.isMemberInFormulas(memberName);
		if (!isCalc) {
			throw new RuntimeException("TODO: no formula found");
		}
		
		XMLA_Hierarchy hierarchy = null;
		XMLA_Member parentMember = null;
		XMLA_Level level = null;
		
		try {
			if (!StringUtil.isNullOrEmpty(parentName)) {
				parentMember = olapModel.getMdxExpHelper().getMemberByUName(parentName);
			}
			hierarchy = olapModel.getMdxExpHelper().getHierarchyByUName(hierarchyName);
		} catch (OlapException e) {
		}
		
		// The calculated member is placed one level below its parent, or on the parent's own level
		// when the parent is already on the deepest level. With no parent, or when the lookup
		// failed, the level stays null.
		if (parentMember != null) {		
			for (int i=0;i<hierarchy.getLevels().length;i++) {
				com.tonbeller.jpivot.olap.model.Level hierLevel = hierarchy.getLevels()[i];
				if (hierLevel.equals(parentMember.getLevel())) {
					if (i == hierarchy.getLevels().length-1) {
						level = (XMLA_Level)hierarchy.getLevels()[i];
					} else {
						level = (XMLA_Level)hierarchy.getLevels()[i+1];
					}
				}
			}
		}
		
		XMLA_Member member = new XMLA_Member(olapModel, memberName, memberCaption, 
				hierarchy, level, isCalc);
		
		return member;
	}

	private void removeXMLA_Member(String memberName) {
		try {
			XMLA_Member member = olapModel.getMdxExpHelper().getMemberByUName(memberName);
			olapModel.removeMember(member);
		} catch (OlapException e) {
		}
	}

	private Formula createFormula(String memberName, String memberDefine) {
		ExpParser expParser = new ExpParser();
		Formula formula = expParser.parseCustomMember(memberName, memberDefine);
		// SAP data sources need formulas generated without the trailing comma.
		if(cube.getDataSource().getType() == OlapDataSourceType.SAP){
			formula.setNeedComma(false);
		}
		olapModel.getPQuery().addFormula(formula);		
		return formula;
	}

	private Formula createFormula(String memberName,
			Exp memberDefine, MemberProperty[] propertys) {
		// Splits on "]." and restores the closing bracket each part lost, e.g. "[Time].[2020]"
		// gives "[Time]" and "[2020]"; a name ending in "]" keeps it because only the separator is
		// consumed.
		String[] names = memberName.split("].");
		for(int i=0;i<names.length;i++){
			if(!names[i].endsWith("]")){
				names[i] = names[i]+"]";
			}
		}
		Formula formula = new Formula(names,memberDefine,propertys);
		if(cube.getDataSource().getType() == OlapDataSourceType.SAP){
			formula.setNeedComma(false);
		}
		olapModel.getPQuery().addFormula(formula);
		return formula;
	}

	private void removeFormula(String memberName) {
		olapModel.getPQuery().removeFormula(memberName);
	}

	private Formula createNamedSetFormula(XMLA_Hierarchy hierarchy, String setName, String setDefine) {
		ExpParser expParser = new ExpParser();
		Formula formula = expParser.parseNamedSet(setName, setDefine);
		formula.setHierarchy(hierarchy);
		olapModel.getPQuery().addFormula(formula);		
		return formula;
	}
	
	private void removeNamedSetFormula(String setName) {
		olapModel.getPQuery().removeFormula(setName);
	}
	
	public String createNamedSet(String hierarchyName, String setName, String setDefine) {
		XMLA_Hierarchy hierarchy = null;
		try {
			hierarchy = olapModel.getMdxExpHelper().getHierarchyByUName(hierarchyName);
		} catch (OlapException e) {
			throw new RuntimeException("TODO: no hierarchy found: " + hierarchyName);
		}
		
		createNamedSetFormula(hierarchy, setName, setDefine);
		return setName;
	}
	
	public void dropNamedSet(String setName) {
		removeNamedSetFormula(setName);
		olapModel.setResultNull();
	}

	/**
	 * Name and alias must each be unique among existing warnings; either clash throws
	 * DUPLICATE_FOLDER carrying the clashing value.
	 */
	public WarningBO createWarning(WarningBO clientWarningBO) {
		for (WarningBO warning : getWarnings()) {
			if(StringUtil.equals(warning.getName(), clientWarningBO.getName())){
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientWarningBO.getName());
			}
			if(StringUtil.equals(warning.getAlias(), clientWarningBO.getAlias())){
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientWarningBO.getAlias());
			}
		}

		return warningHelper.createWarning(clientWarningBO);
	}

	public List<WarningBO> getWarnings() {
		return warningHelper.getWarnings();
	}

	public void updateWarning(WarningBO clientWarningBO) {
		warningHelper.updateWarning(clientWarningBO);
	}

	public boolean removeWarning(String warningId) {
		return warningHelper.removeWarning(warningId);
	}

	/**
	 * A paging state of -1 means "use the system setting": rows come from configuration,
	 * defaulting to 1000.
	 */
	public int getPageRows() {
		if(queryStatus.getPaging() == -1){
			String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_PAGING_ROWS);
			return (value==null) ? 1000 : Integer.valueOf(value);
		}
		return queryStatus.getPageRows();
	}

	/**
	 * Keeps the current page index when the page size changes, e.g. start 200 with 100 rows is
	 * page 2, and after switching to 50 rows the start becomes 100. A page size of 0 resets the
	 * start to 0.
	 */
	public void setPageRows(int rows) {
		int pageIndex= 0;
		if (queryStatus.getPageRows() != 0) {
			pageIndex = queryStatus.getStartIndex() / queryStatus.getPageRows();		
		}
		queryStatus.setPageRows(rows);
		queryStatus.setStartIndex(rows * pageIndex);
		synPagingParam();
	}

	public int getStartIndex() {
		return queryStatus.getStartIndex();
	}

	public void setStartIndex(int startIndex) {
		queryStatus.setStartIndex(startIndex);
		synPagingParam();
	}
	
	/**
	 * Paging is tri-state: 1 means on, 0 means off, and any other value falls back to
	 * configuration, which defaults to on.
	 */
	public boolean isPaging() {
		if(queryStatus.getPaging() == 1){
			return true;
		}else if(queryStatus.getPaging() == 0){
			return false;
		}else{
			String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_PAGING);
			return (value==null) ? true : Boolean.valueOf(value);
		}
	}

	public int getPaging() {
		return queryStatus.getPaging();
	}

	public void setPaging(int paging) {
		queryStatus.setPaging(paging);
		synPagingParam();
	}

	public boolean isColumnPaging() {
		if(queryStatus.getColumnPaging() == 1){
			return true;
		}else if(queryStatus.getColumnPaging() == 0){
			return false;
		}else{
			String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_COLUMN_PAGING);
			return (value==null) ? true : Boolean.valueOf(value);
		}
	}

	public int getColumnPaging() {
		return queryStatus.getColumnPaging();
	}

	public void setColumnPaging(int paging) {
		queryStatus.setColumnPaging(paging);
		synPagingParam();
	}

	public int getPageColumns() {
		if(queryStatus.getColumnPaging() == -1){
			String value = ConfigService.getInstance().getConfigValue(SysParams.OLAP_PAGING_COLUMNS);
			return (value==null) ? 100 : Integer.valueOf(value);
		}
		return queryStatus.getPageColumns();
	}

	public void setPageColumns(int columns) {
		int pageIndex= 0;
		if (queryStatus.getPageColumns() != 0) {
			pageIndex = queryStatus.getColumnStartIndex() / queryStatus.getPageColumns();		
		}
		queryStatus.setPageColumns(columns);
		queryStatus.setColumnStartIndex(columns * pageIndex);
		synPagingParam();
	}

	public int getColumnStartIndex() {
		return queryStatus.getColumnStartIndex();
	}

	public void setColumnStartIndex(int startIndex) {
		queryStatus.setColumnStartIndex(startIndex);
		synPagingParam();
	}
	
	/**
	 * Pushes every paging value into the model; each setter calls this so the model never holds
	 * stale paging values.
	 */
	public void synPagingParam(){
		olapModel.setPaging(isPaging());
		olapModel.setPageRows(getPageRows());
		olapModel.setStartIndex(getStartIndex());
		olapModel.setColumnPaging(isColumnPaging());
		olapModel.setPageColumns(getPageColumns());
		olapModel.setColumnStartIndex(getColumnStartIndex());
	}

	/**
	 * Pages are 1-based, e.g. with 1000 rows per page, n=3 starts at index 2000. The cached result
	 * is cleared first so the query is re-executed.
	 */
	public Result directToPage(int n) {
		xModelStateReset();
		queryStatus.setStartIndex(getPageRows() * (n-1));
		synPagingParam();
		return execute();
	}

	private void xModelStateReset() {
		olapModel.setResultNull();
		olapModel.getQueryAdapter().setUseQuax(true);		
	}

	private Quax getQuaxByHierUniqueName(String hierUniqueName) {
		int index = -1;
		Quax[] quaxs = olapModel.getQueryAdapter().getQuaxes();	
		// No break: when a hierarchy appears on more than one quax, the last matching quax wins.
		for (int i=0;i<quaxs.length;i++) {
			Quax quax = quaxs[i];
			for (int j=0;j<quax.getHiers().length;j++) {
				if (((XMLA_Hierarchy)quax.getHiers()[j]).getUniqueName().equals(hierUniqueName)) {
					index = i;
				}
			}
		}
		if (index == -1) {
			throw new RuntimeException("not found the quax");			
		}
		return quaxs[index];
	}
	
	public int getQuaxOrdinalByHierUniqueName(String hierUniqueName) {
		int index = -1;
		Quax[] quaxs = olapModel.getQueryAdapter().getQuaxes();	
		for (int i=0;i<quaxs.length;i++) {
			Quax quax = quaxs[i];
			for (int j=0;j<quax.getHiers().length;j++) {
				if (((XMLA_Hierarchy)quax.getHiers()[j]).getUniqueName().equals(hierUniqueName)) {
					index = i;
				}
			}
		}
		return index;
	}
	
	private Exp genExpForHir(String hierUniqueName) {
		Quax quax = getQuaxByHierUniqueName(hierUniqueName);
		for (int i=0;i<quax.getHiers().length;i++) {
			if (((XMLA_Hierarchy)quax.getHiers()[i]).getUniqueName().equals(hierUniqueName)) {
				return (Exp)quax.genExpForDim(i);
			}
		}
		return null;
	}
	
	// 函数调用类型：0 为普通函数，2 为花括号集合
	private String genSubtotalInfoDefine(String hierUniqueName, String calType, String exceptMemberList, int ordinal) {
		XMLA_QuaxUti uti = (XMLA_QuaxUti)getQuaxByHierUniqueName(hierUniqueName).getUti();
		Exp expHir = genExpForHir(hierUniqueName);
		if (expHir instanceof XMLA_Member) {
			expHir = (Exp)uti.createFunCall("{}", new Object[]{expHir}, 2);
		} else {
			if (!StringUtil.isNullOrEmpty(exceptMemberList)) {
				Exp tempExp = (Exp)uti.createFunCall("{}", new Object[]{Literal.createString(exceptMemberList)}, 2);
				expHir = (Exp)uti.createFunCall("EXCEPT", new Object[]{expHir, tempExp}, 0);
			} 
		}
		
		// Parameter and filter failures are only logged, so the subtotal is still built from the
		// unfiltered set.
		try {
			expHir = addFilter(hierUniqueName,expHir);
			olapModel.getPQuery().walkTreeForParams(expHir,ordinal);
			setParameterValues();
		} catch (OlapException e) {
			log.error(e);
		}
		
		// For SUM, each cell takes the first ancestor-or-self of the current member that lies in
		// the axis set, after hierarchize, and aggregates over those. This keeps parents and
		// children that are both on the axis from being counted twice.
		if (calType.equalsIgnoreCase("SUM")) {
			Literal lit = Literal.createString(hierUniqueName + ".CURRENTMEMBER");
			Exp exp = (Exp)uti.createFunCall("ASCENDANTS", new Object[]{lit}, 0);
			// On SAP the current member itself is added explicitly alongside its ancestors.
			if(cube.getDataSource().getType() == OlapDataSourceType.SAP){
				exp = (Exp)uti.createFunCall("{}", new Object[]{exp,lit}, 2);
			}
			exp = (Exp)uti.createFunCall("INTERSECT", new Object[]{expHir, exp}, 0);
			exp = (Exp)uti.createFunCall("HIERARCHIZE", new Object[]{exp}, 0);
			exp = (Exp)uti.createFunCall("HEAD", new Object[]{exp, Literal.create(Integer.valueOf(1))}, 0);
			exp = (Exp)uti.createFunCall("GENERATE", new Object[]{expHir, exp}, 0);
			if (isUseAggregate()) {
				exp = (Exp)uti.createFunCall("Aggregate", new Object[]{exp}, 0);
			}
			else {
				exp = (Exp)uti.createFunCall(calType, new Object[]{exp}, 0);
			}
			return exp.toMdx();
		} else {
			Exp exp = (Exp)uti.createFunCall(calType, new Object[]{expHir}, 0);
			return exp.toMdx();
		}
	}
}
