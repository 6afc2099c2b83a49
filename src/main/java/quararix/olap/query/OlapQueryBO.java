package quararix.olap.query;
import com.tonbeller.jpivot.core.ModelFactory;
import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Memento;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import java.net.ConnectException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.chart.IChartBO;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.report.SimpleReportBO;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapDatasourceUtil;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.meta.ConnectionInfo;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.MemberFormatter;
import quararix.olap.meta.MemberSetting;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapQuery;
import quararix.olap.meta.Variable;
import quararix.olap.query.extend.AbstractFunction;
import quararix.olap.query.navi.ExchangeExpressionsOnAxes;
import quararix.olap.query.navi.PlaceExpressionsOnAxes;
import quararix.olap.query.navi.PlaceExpressionsOnDice;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.SubtotalInfo;
import quararix.olap.util.OlapDataSourceType;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.util.StringUtil;

public class OlapQueryBO implements IOlapQueryBO {

	private static Logger log = Logger.getLogger(OlapQueryBO.class);

	// 初始化信息
	private Cube cube;
	private OlapQuery olapQuery = null;

	private XMLA_Model olapModel;
	
	// 警告管理
	private WarningHelper warningHelper = new WarningHelper();
	
	private Result result;// 当前结果
	private String currentMdx;// 当前MDX
	
	// 查询定义类
	OlapQueryDefine queryDefine = new OlapQueryDefine();

	// 内存对象
	XMLA_Memento memo; // 内存备份

	// MDX编辑相关
	private List<IParameter> tempParams = new ArrayList<IParameter>(); // 传输多维参数

	// 报表生成相关
	private com.tonbeller.jpivot.olap.model.Axis[] axes = null;
	public static final String ELEMENT_OLAPREPORT= "olapreport";
	
	private Map<String, String> paramsValue = new HashMap<String, String>();
	
	// 自定义成员相关
	private List<CustomMember> customMembers = new ArrayList<CustomMember>();
	// 全局自定义成员
	private List<CustomMember> globalCustomMembers = new ArrayList<CustomMember>();
	
	private QueryStatus queryStatus = new QueryStatus(this);
	// 命名集
	private List<NamedSet> namedSets = new ArrayList<NamedSet>();
	private List<NamedSet> globalNamedSets = new ArrayList<NamedSet>();
	
	private IParameterPanel parameterPanel;
	/**
	 * 查询步骤状态列表
	 */
	private List<QueryStepStatus> queryStepStatusList = new ArrayList<QueryStepStatus>();

	private List<String> errorList = new ArrayList<String>();

	/**
	 * 记录报表使用的汇总信息列表
	 */
	private List<SubtotalInfo> useSubTotalInfoList = new ArrayList<SubtotalInfo>();
	
	
	/**
	 * 记录报表使用到的格式化成员公式函数
	 */
	private List<AbstractFunction> useFunctionList = new ArrayList<AbstractFunction>();
	

	/**
	 * 当前允许保存的步骤数
	 */
	private int stepAllowCount = 5;
	
	/**
	 * 当前查询步骤下标
	 */
	private int currentStep = 0;
	
	private List<String> delHierList = new ArrayList<String>();


	private ParsedQuery parsedQuery = null;
	
	// 客户端唯一标识
	private String clientId = null;
	
	private List<IChartBO> charts =  new ArrayList<IChartBO>();
	private List<IChartBO> deletedCharts =  new ArrayList<IChartBO>();
	private JSONObject pageTheme = new JSONObject();
	private String pageId = null;

	@Override
	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public IParameterPanel getParameterPanel() {
		return parameterPanel;
	}

	public void setParameterPanel(IParameterPanel parameterPanel) {
		this.parameterPanel = parameterPanel;
	}

	public void init(Cube cube) throws QuararixException {
		try {
			// load MDX model
			this.cube = cube;

			URL configURL = XMLA_Model.class.getResource("config.xml");
		    // get the model through ModelFactory
		    this.olapModel = (XMLA_Model) (Object) ModelFactory.instance(configURL);
		    // add extension to OLAP tree control
            olapModel.addExtension(new PlaceExpressionsOnAxes());
            olapModel.addExtension(new PlaceExpressionsOnDice());
            olapModel.addExtension(new ExchangeExpressionsOnAxes());

            ConnectionInfo connInfo = OlapDatasourceUtil.toConnectionInfo(cube.getDataSource());
			this.olapModel.setUri(connInfo.getUrl());
			this.olapModel.setUser(connInfo.getUserName());
			this.olapModel.setPassword(connInfo.getPassword());
			this.olapModel.setCatalog(connInfo.getCatalog());
			this.olapModel.setDataSource(connInfo.getXmlDataSource());
			
			// The initial query selects nothing from the whole cube; the cube name goes inside
			// brackets as is, so a name containing "]" would break the MDX.
			olapModel.setMdxQuery("select from [" + cube.getName() + "]");
			// dataSourceId parameter
			this.olapModel.setDsId(cube.getDataSource().getId());
			this.olapModel.setDsType(cube.getDataSource().getType().toString());
			this.olapModel.setLocale(OlapMetadataService.getInstance()
					.getLocale());

			// init the model
		    olapModel.initialize();
			
		    List<MemberSetting> memberSettings = OlapMetadataService.getInstance().getMemberSettingByCubeId(cube.getId());
		    for (MemberSetting memberSetting : memberSettings) {
		    	// A member that cannot be retrieved or looked up is skipped, so one bad alias does
		    	// not abort initialization and that member keeps its server caption.
		    	try {
		    		String uniqueName = memberSetting.getName();
			    	String caption = memberSetting.getAlias();
		    		// The member is retrieved before lookupMemberByUName so that the lookup can
		    		// find it; without this step the lookup may return null and the caption is
		    		// lost.
		    		olapModel.retrieveMember(uniqueName);
		    		XMLA_Member member = (XMLA_Member)olapModel.lookupMemberByUName(uniqueName);
		    		member.setCaption(caption);
		    	} 
		    	catch (Exception e) {
		    		// 成员无法取到时忽略
		    	}
		    }

			// These steps run after the model is initialized and the member captions are applied.
			synPagingParam();
			
			loadGlobalCustomMember();
			
			loadGlobalNamedSet();
			
			// Variables are turned into parameters only for SAP data sources, and only once a
			// parameter panel has been set, so setParameterPanel must be called before init.
			if(getParameterPanel()!=null&&getCube().getDataSource().getType()==OlapDataSourceType.SAP){
				List<Variable> variableList = OlapDAOFactory.getVariableDAO().getVariableByCubeId(getCube().getId());
				for (Variable v : variableList) {
					String paramId = v.getParamId();
					if (!StringUtil.isNullOrEmpty(paramId)) {
						// Ids starting with "APPARAM." become OLAP parameters; all others become
						// OLTP parameters that carry the variable's optional flag. Variables with
						// an empty id are skipped.
						if (paramId.startsWith("APPARAM.")) {
							this.createOlapParameterInner(paramId);
						}
						else {
							this.createOltpParameterInner(paramId, Boolean.valueOf(v.isOptional()));
						}
					}
				}
			}
		} catch (Exception e) {
			boolean isConnectException = false;
			// The whole cause chain is walked, so a ConnectException wrapped at any depth still
			// maps to CONNECTION_FAIL with the cube id as detail; every other failure becomes
			// OLAP_QUERY_INIT_ERROR.
			Throwable t = e.getCause();
			while (t != null) {
				if (t instanceof ConnectException) {
					isConnectException = true;
				}
				t = t.getCause();
			}
			if (isConnectException) {
				QuararixException se = new QuararixException(
						OlapErrorCode.CONNECTION_FAIL, e);
				// The cube field is assigned first in the try block, so it stays null only when
				// init was called with a null cube.
				if (cube != null) {
					se.setDetail(cube.getId());
				}
				throw se;
			} else {
				throw new QuararixException(OlapErrorCode.OLAP_QUERY_INIT_ERROR, e);
			}
		}
	}

	/**
	 * 根据MemberFormatter的solveOrder排序，无法解析的排在最后
	 */
	private Comparator memberFormatterComparator = new Comparator<MemberFormatter>() {
		@Override
		public int compare(MemberFormatter obj1, MemberFormatter obj2) {
			// An unparsable or null solve order counts as Integer.MAX_VALUE, so such formatters
			// sort last, as the Javadoc above says.
			int solveOrder1 = Integer.MAX_VALUE;
			int solveOrder2 = Integer.MAX_VALUE;
			try {
				solveOrder1 = Integer.parseInt(obj1.getSolveOrder());
			} catch (Exception e) {

			}
			try {
				solveOrder2 = Integer.parseInt(obj2.getSolveOrder());
			} catch (Exception e) {

			}
			// Subtraction can overflow when the two orders are far apart, e.g. MAX_VALUE minus -1
			// wraps to a negative result and reverses the order; values near zero sort correctly.
			return solveOrder1 - solveOrder2;
		}

	};

	
	private SimpleReportBO reportBO;
	private BusinessViewBO viewBO;

	
}
