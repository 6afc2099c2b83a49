/*
 * Adapts OLAP report parameters to the decision-panel module interface. Each lookup first resolves
 * a catalog element by id and branches on its type: an OLAP report is used directly, while a
 * simple report, dashboard or dashboard map is traced through its main Java query to the OLAP
 * report named by a "ReportId" config. The two copyProperty overloads convert between OLAP
 * parameter objects and OutputPageParameter. Value lookups are delegated to a fresh
 * OlapParamValueProvider initialised with the panel. Two ConcurrentHashMap caches keyed by report
 * id tag their results with the element's last modified date, and opened OlapQueryBO instances are
 * kept in session state under clientId + "_" + reportId.
 */
package quararix.olap.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.ICatalogElement;
import quararix.decisionpanel.moduleref.IDPModule;
import quararix.decisionpanel.parameter.OutputPageParameter;
import quararix.freequery.client.simplereport.ClientReportService;
import quararix.freequery.client.simplereport.ClientReportView;
import quararix.freequery.metadata.AbstractQuery;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQuery;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.olap.OlapMetadataService;
import quararix.olap.OlapQueryService;
import quararix.olap.meta.Cube;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapDatasetWithFixedGrid;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.OlapQueryData;
import quararix.olap.meta.OlapQueryDataWithFixedGrid;
import quararix.olap.meta.OutputOlapParameter;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.ValueType;

public class OLAPModuleProvider implements IDPModule {
	private static final Logger log = Logger.getLogger(OLAPModuleProvider.class);
	
	/**
	 * Loads the stored OlapParameter by id and copies it through the OlapParameter overload of
	 * copyProperty, which fixes the value type to STRING and keeps the OLAP type in olapType.
	 */
	@Override
	public OutputPageParameter getPageParamObject(String paramId)  {
		OutputPageParameter outp = new OutputPageParameter(null);
		OlapParameter olapParam = (OlapParameter)OlapDAOFactory.getOlapParameterDAO().load(paramId);
		copyProperty(outp, olapParam);
		return outp;
	}
    /*
    按报表最后修改时间缓存参数列表
     */
    private Map<String,Object[]> olapParamsMap = new ConcurrentHashMap<String,Object[]>();
	/**
	 * On each path that returns a list, a new ArrayList is handed out, so callers cannot change
	 * the cached list. The result is null when the element type matches no branch or no "ReportId"
	 * config is found.
	 */
	public List<IParameter> getParamsByReportId(String reportId) {
		ICatalogElement element = OlapMetadataService.getInstance().getCatalogTreeModule().getCatalogElementById(reportId);
		if(StringUtil.equals(element.getType(), CatalogElementType.OLAP_REPORT.toString())){
            //多维报表
            try {
                // A NullPointerException anywhere in this block, such as new ArrayList on a null
                // list from loadOlapQueryParameter, makes the method return null instead of
                // propagating.
                Object[] objects = olapParamsMap.get(reportId);
                CatalogElement e = (CatalogElement) element;
                Date date = e.getLastModifiedDate();
                // A hit needs a non-null date equal to the stored one. An entry saved with date D
                // is reused while the element still reports D; once it reports a later D2, the
                // parameters are reloaded and the entry replaced.
                if(objects != null && date != null && date.equals(objects[0])){
					return new ArrayList<IParameter>((List<IParameter>)objects[1]);
                }
                List<IParameter> reportParams  = OlapQueryService.getInstance().loadOlapQueryParameter(reportId);
                // Elements without a modified date are never cached, so they are reloaded on every
                // call.
                if(date != null){
                    olapParamsMap.put(reportId, new Object[]{date, new ArrayList<IParameter>(reportParams)});
                }
                return new ArrayList<IParameter>(reportParams);
            }catch(NullPointerException e){
                return null;
            }
		}
		else if(StringUtil.equals(element.getType(), CatalogElementType.SIMPLE_REPORT.toString())){
            //简单报表
			ClientReportView reportView = null;
			// Opens the simple report as a client query so its business view's main query can be
			// inspected; both returns in this branch close it again by client id.
			reportView = ClientReportService.getInstance().openQuery(reportId);
			
			@SuppressWarnings("deprecation")
			AbstractQuery query = ClientReportService.getInstance().getReportObject(reportView.getClientId())
												   .getBusinessView().getMainQuery();
			
			// A main query that is not a JavaQuery skips straight to closing and returns null.
			if(query instanceof JavaQuery){
				JavaQuery javaQuery = (JavaQuery)query;
				// Any exception thrown while initialising or reading the query data is caught and
				// ignored, so the branch ends in the null result below.
				try{
					javaQuery.initJavaQueryData();
					IJavaQueryData idata = javaQuery.getJavaQueryData();
					// Only these three query-data types are searched for a "ReportId" config; any
					// other Java query data gives null.
					if(idata instanceof OlapQueryData||idata instanceof OlapQueryDataWithFixedGrid||idata instanceof OlapDatasetWithFixedGrid){
						List<JavaQueryConfig> configs =idata.getConfigs();
						for(JavaQueryConfig config : configs){
							if(StringUtil.equals(config.getName(), "ReportId")){
								// Returns on the first "ReportId" config, after closing the query
								// data and the client report query.
								List<IParameter> params = OlapQueryService.getInstance().loadOlapQueryParameter(config.getValue());
								javaQuery.closeJavaQueryData();
								ClientReportService.getInstance().closeQuery(reportView.getClientId());
								return params;
							}
						}
					}
					javaQuery.closeJavaQueryData();
				}catch(Exception e){
				}
				
			}
			ClientReportService.getInstance().closeQuery(reportView.getClientId());
			return null;
		}
		else if(StringUtil.equals(element.getType(), CatalogElementType.DashboardMap.toString())
				|| StringUtil.equals(element.getType(), CatalogElementType.Dashboard.toString())){
            //仪表盘地图或仪表盘
			BusinessViewBO bizView = OlapQueryService.getInstance().getDashboardService().getBusinessViewByDashboardId(reportId);
			// Same lookup as the simple-report branch, but the business view comes from the
			// dashboard service and there is no client query to open or close.
			AbstractQuery query = bizView.getMainQuery();
			if(query instanceof JavaQuery){
				JavaQuery javaQuery = (JavaQuery)query;
				try{
					javaQuery.initJavaQueryData();
					IJavaQueryData idata = javaQuery.getJavaQueryData();
					if(idata instanceof OlapQueryData||idata instanceof OlapQueryDataWithFixedGrid||idata instanceof OlapDatasetWithFixedGrid){
						List<JavaQueryConfig> configs =idata.getConfigs();
						for(JavaQueryConfig config : configs){
							if(StringUtil.equals(config.getName(), "ReportId")){
								List<IParameter> params = OlapQueryService.getInstance().loadOlapQueryParameter(config.getValue());
								javaQuery.closeJavaQueryData();
								return params;
							}
						}
					}
					javaQuery.closeJavaQueryData();
				}catch(Exception e){
				}
				
			}
		}
		// Reached for unmatched element types and for dashboards whose query yields no "ReportId"
		// config.
		return null;
	}
	 /**
	  * Makes sure an opened OlapQueryBO for this client and report sits in session state, then
	  * computes the defaults from a copy of the page parameter. The OutputOlapParameter itself is
	  * built with a null query.
	  */
	 public ArrayList<String> getParamDefaultValue(IParameter paramBO,IParameterPanel panel){
			OutputPageParameter pageParam = (OutputPageParameter)paramBO; 
			String reportId = pageParam.getReportId();
			String clientId = panel.getClientId();
			OlapQueryBO olapQuery = null;
			// With a null or empty report id, the session work is skipped and the provider is
			// called directly.
			if(null != reportId && !reportId.equals("")){
				olapQuery = (OlapQueryBO) OlapMetadataService.getInstance().getStateModule().getSessionAttribute(clientId+"_"+reportId);
				ICatalogElement element = OlapMetadataService.getInstance().getCatalogTreeModule().getCatalogElementById(reportId);
				// Only OLAP reports are opened here; an existing session entry is reused whatever
				// the type, and other types without one are left alone.
				if( null == olapQuery && StringUtil.equals(element.getType(), CatalogElementType.OLAP_REPORT.toString())){
						olapQuery = new OlapQueryBO();
						olapQuery.setParameterPanel(panel);
						try {
							olapQuery.open(reportId);
							// Stored only after open succeeds, so a failed open leaves no session
							// entry and its exception reaches the caller.
							OlapMetadataService.getInstance().getStateModule().setSessionAttribute(clientId+"_"+reportId, olapQuery);
						} catch (QuararixException e) {
							throw e;
						}
				}
			}
			OutputOlapParameter olapParam = new OutputOlapParameter(null);
			copyProperty(olapParam, pageParam);
			OlapParamValueProvider olapPro = new OlapParamValueProvider();
			olapPro.init(panel);
			ArrayList<String> temp = olapPro.getParamDefaultValue(olapParam);
			return temp;
		}


		/**
		 * Maps page-parameter fields onto an OLAP output parameter, taking the OLAP type from
		 * getOlapType. The cube is rebuilt as a new Cube from the page cube's alias, desc, id and
		 * name, so a null page cube throws NullPointerException.
		 */
		private void copyProperty(OutputOlapParameter olapParam,
				OutputPageParameter pageParam) {
			//设置参数的值
			olapParam.setAlias(pageParam.getAlias());
			olapParam.setComponentDefine(pageParam.getComponentDefine());
			olapParam.setComponentType(pageParam.getComponentType());
			olapParam.setDefaultType(pageParam.getDefaultType());
			olapParam.setDesc(pageParam.getDesc());
			olapParam.setDefaultValue(pageParam.getDefaultValue());
			olapParam.setId(pageParam.getId());
			olapParam.setName(pageParam.getName());
			olapParam.setStandbyType(pageParam.getStandbyType());
			olapParam.setStandbyValue(pageParam.getStandbyValue());
			olapParam.setNoTitle(pageParam.isNoTitle());
			olapParam.setDisplayType(pageParam.getDisplayType());
			olapParam.setDisplayWidth(pageParam.getDisplayWidth());
			olapParam.setType(pageParam.getOlapType());
			olapParam.setDisplay(pageParam.isDisplay());
			Cube dpc=new Cube();
			dpc.setAlias(pageParam.getCube().getAlias());
			dpc.setDesc(pageParam.getCube().getDesc());
			dpc.setId(pageParam.getCube().getId());
			dpc.setName(pageParam.getCube().getName());
			olapParam.setCube(dpc);
		}
		/**
		 * Unlike getParamDefaultValue, this also resolves simple reports and dashboards through
		 * their "ReportId" config. It opens that OLAP report but files it in session under the
		 * outer report id, and passes the resulting OlapQueryBO, or null, into the
		 * OutputOlapParameter.
		 */
		public ArrayList<ArrayList<String>> getParamStandbyValue(IParameter paramBO,IParameterPanel panel){
			OutputPageParameter pageParam = (OutputPageParameter)paramBO; 
			OlapQueryBO olapQuery = null;
			String reportId = pageParam.getReportId();
			String clientId = panel.getClientId();
			if(null != reportId && !reportId.equals("")){
				olapQuery = (OlapQueryBO) OlapMetadataService.getInstance().getStateModule().getSessionAttribute(clientId+"_"+reportId);
				ICatalogElement element = OlapMetadataService.getInstance().getCatalogTreeModule().getCatalogElementById(reportId);
				// An existing session entry is reused as is, and no type check or reopen happens.
				if( null == olapQuery){
					if(StringUtil.equals(element.getType(), CatalogElementType.OLAP_REPORT.toString())){
						olapQuery = new OlapQueryBO();
						olapQuery.setParameterPanel(panel);
						try {
							olapQuery.open(reportId);
							// Stored under the clientId + "_" + reportId key read above, so later
							// calls find this entry.
							OlapMetadataService.getInstance().getStateModule().setSessionAttribute(clientId+"_"+reportId, olapQuery);
						} catch (QuararixException e) {
							throw e;
						}
					}
					else if(StringUtil.equals(element.getType(), CatalogElementType.SIMPLE_REPORT.toString())){
						ClientReportView reportView = ClientReportService.getInstance().openQuery(reportId);
						
						@SuppressWarnings("deprecation")
						AbstractQuery query = ClientReportService.getInstance().getReportObject(reportView.getClientId())
															   .getBusinessView().getMainQuery();
						
						if(query instanceof JavaQuery){
							JavaQuery javaQuery = (JavaQuery)query;
							try{
								javaQuery.initJavaQueryData();
								IJavaQueryData idata = javaQuery.getJavaQueryData();
								if(idata instanceof OlapQueryData||idata instanceof OlapQueryDataWithFixedGrid||idata instanceof OlapDatasetWithFixedGrid){
									List<JavaQueryConfig> configs =idata.getConfigs();
									for(JavaQueryConfig config : configs){
										if(StringUtil.equals(config.getName(), "ReportId")){
											// The loop does not stop at a match: each "ReportId"
											// config opens a new query, and the last one both
											// stays in olapQuery and holds the session slot.
											olapQuery = new OlapQueryBO();
											olapQuery.setParameterPanel(panel);
											try {
												olapQuery.open(config.getValue());
												// The key uses the outer report id rather than the
												// config value, so later lookups by the simple
												// report's own id find this query.
												OlapMetadataService.getInstance().getStateModule().setSessionAttribute(clientId+"_"+reportId, olapQuery);
											} catch (QuararixException e) {
												throw e;
											}
										}
									}
								}
								javaQuery.closeJavaQueryData();
							}catch(Exception e){
							}
							
						}
						// Closes the client query opened for inspection; the OlapQueryBO opened
						// from the config stays open in session.
						ClientReportService.getInstance().closeQuery(reportView.getClientId());
					}
					else if(StringUtil.equals(element.getType(), CatalogElementType.DashboardMap.toString())
							|| StringUtil.equals(element.getType(), CatalogElementType.Dashboard.toString())){
						BusinessViewBO bizView = OlapQueryService.getInstance().getDashboardService().getBusinessViewByDashboardId(reportId);
						AbstractQuery query = bizView.getMainQuery();
						if(query instanceof JavaQuery){
							JavaQuery javaQuery = (JavaQuery)query;
							try{
								javaQuery.initJavaQueryData();
								IJavaQueryData idata = javaQuery.getJavaQueryData();
								if(idata instanceof OlapQueryData||idata instanceof OlapQueryDataWithFixedGrid||idata instanceof OlapDatasetWithFixedGrid){
									List<JavaQueryConfig> configs =idata.getConfigs();
									for(JavaQueryConfig config : configs){
										if(StringUtil.equals(config.getName(), "ReportId")){
											olapQuery = new OlapQueryBO();
											olapQuery.setParameterPanel(panel);
											try {
												olapQuery.open(config.getValue());
												OlapMetadataService.getInstance().getStateModule().setSessionAttribute(clientId+"_"+reportId, olapQuery);
											} catch (QuararixException e) {
												throw e;
											}
										}
									}
								}
								javaQuery.closeJavaQueryData();
							}catch(Exception e){
							}
							
						}
					}
				}
			}
			// olapQuery is still null here when the report id is empty or the element type matched
			// no branch.
			OutputOlapParameter olapParam = new OutputOlapParameter(olapQuery);
			copyProperty(olapParam,pageParam);
			OlapParamValueProvider olapPro = new OlapParamValueProvider();
			olapPro.init(panel);
			return olapPro.getParamStandbyValue(olapParam);
		}
	private Map<String,Object[]> relatedOlapParamsMap = new ConcurrentHashMap<String,Object[]>();
	/**
	 * Opens a throwaway OlapQueryBO that is never put in session and is closed in the finally
	 * block. The id list is cached per report id with the element's last modified date.
	 */
	public List<String> getRelatedOutputParameterIdList(IParameter paramBO,IParameterPanel panel){
		OutputPageParameter pageParam = (OutputPageParameter)paramBO; 
		OlapQueryBO olapQuery = null;
		String reportId = pageParam.getReportId();
		Date date = null;
		if(null != reportId && !reportId.equals("")){
			ICatalogElement element = OlapMetadataService.getInstance().getCatalogTreeModule().getCatalogElementById(reportId);
            // The cast and the date read run before the type check, for every element type.
            CatalogElement ce = (CatalogElement) element;
            date = ce.getLastModifiedDate();
			if( StringUtil.equals(element.getType(), CatalogElementType.OLAP_REPORT.toString())){
                Object[] objects = relatedOlapParamsMap.get(reportId);
                // On a hit the stored list itself is returned, not a copy.
                if(objects != null && date != null && date.equals(objects[0])){
					return (List<String>) objects[1];
                }
				olapQuery = new OlapQueryBO();
				olapQuery.setParameterPanel(panel);
				try {
					olapQuery.open(reportId);
				} catch (QuararixException e) {
					throw e;
				}
			}
			else if(StringUtil.equals(element.getType(), CatalogElementType.SIMPLE_REPORT.toString())){
				ClientReportView reportView = ClientReportService.getInstance().openQuery(reportId);
				
				@SuppressWarnings("deprecation")
				AbstractQuery query = ClientReportService.getInstance().getReportObject(reportView.getClientId())
													   .getBusinessView().getMainQuery();
				
				if(query instanceof JavaQuery){
					JavaQuery javaQuery = (JavaQuery)query;
					try{
						javaQuery.initJavaQueryData();
						IJavaQueryData idata = javaQuery.getJavaQueryData();
						if(idata instanceof OlapQueryData||idata instanceof OlapQueryDataWithFixedGrid||idata instanceof OlapDatasetWithFixedGrid){
							List<JavaQueryConfig> configs =idata.getConfigs();
							for(JavaQueryConfig config : configs){
								if(StringUtil.equals(config.getName(), "ReportId")){
									olapQuery = new OlapQueryBO();
									olapQuery.setParameterPanel(panel);
									try {
										olapQuery.open(config.getValue());
									} catch (QuararixException e) {
										throw e;
									}
								}
							}
						}
						javaQuery.closeJavaQueryData();
					}catch(Exception e){
					}
					
				}
				ClientReportService.getInstance().closeQuery(reportView.getClientId());
			}
		}
		// No query opened, whether from an empty id, an unhandled type or a missing "ReportId"
		// config, gives an empty list and nothing is cached.
		if(olapQuery == null){
			return Collections.emptyList();
		}
		OutputOlapParameter olapParam = new OutputOlapParameter(olapQuery);
		copyProperty(olapParam, pageParam);
		OlapParamValueProvider olapPro = new OlapParamValueProvider();
		olapPro.init(panel);
		try {
            List<String> idList = olapPro.getRelatedOutputParameterIdList(olapParam);
            // Written for any branch that got here with a date, though only the OLAP-report branch
            // reads the cache back.
            if(date != null){
                relatedOlapParamsMap.put(reportId, new Object[]{date, idList});
            }
            return idList;
		} finally {
			// Runs whether or not the provider throws; the cache is written only when it returns.
			olapQuery.close();
		}
	}
	
	/**
	 * Returns the first OutputOlapParameter whose id equals paramId or whose alias occurs anywhere
	 * inside paramId. For example, alias "region" matches paramId "p_region" because lastIndexOf
	 * gives 2. A null list, no match or any NullPointerException gives null.
	 */
	public IParameter getPageParamObject(String reportId, String paramId){
		try {
			OutputPageParameter outp = new OutputPageParameter(null);
			List<IParameter> paramList = this.getParamsByReportId(reportId);
			if(null == paramList){
				return null;
			}
			for(IParameter param : paramList){
				if(param instanceof OutputOlapParameter){
					OutputOlapParameter olapParam = (OutputOlapParameter)param;
					if(param.getId().equals(paramId)||paramId.lastIndexOf(olapParam.getAlias())!=-1){
						copyProperty(outp, olapParam);
						return outp;
					}
				}
			}
			return null;
		} catch (NullPointerException e) {
			return null;
		}
	}

	/**
	 * Reverse mapping: the value type is always set to STRING and the OLAP type goes to olapType.
	 * Unlike the other overload, it also copies the drop width and height.
	 */
	private void copyProperty(OutputPageParameter outp, OlapParameter olapParam) {
		//设置参数的值
		outp.setAlias(olapParam.getAlias());
		outp.setComponentDefine(olapParam.getComponentDefine());
		outp.setComponentType(olapParam.getComponentType());
		outp.setDefaultType(olapParam.getDefaultType());
		outp.setDesc(olapParam.getDesc());
		outp.setDefaultValue(olapParam.getDefaultValue());
		outp.setId(olapParam.getId());
		outp.setName(olapParam.getName());
		outp.setStandbyType(olapParam.getStandbyType());
		outp.setStandbyValue(olapParam.getStandbyValue());
		outp.setNoTitle(olapParam.isNoTitle());
		outp.setDisplayType(olapParam.getDisplayType());
		outp.setDisplayWidth(olapParam.getDisplayWidth());
		outp.setDropWidth(olapParam.getDropWidth());
		outp.setDropHeight(olapParam.getDropHeight());
		outp.setType(ValueType.STRING);
		outp.setOlapType(olapParam.getType());
		outp.setDisplay(olapParam.isDisplay());
		// Fully qualified because quararix.olap.meta.Cube is imported under the same simple name.
		quararix.decisionpanel.parameter.Cube dpCube=new quararix.decisionpanel.parameter.Cube();
		dpCube.setAlias(olapParam.getCube().getAlias());
		dpCube.setDesc(olapParam.getCube().getDesc());
		dpCube.setId(olapParam.getCube().getId());
		dpCube.setName(olapParam.getCube().getName());
		outp.setCube(dpCube);
	}


	/**
	 * Needs no report id or session state: the parameter is copied with a null query and the
	 * provider returns the defaults as a list of string lists.
	 */
	public ArrayList<ArrayList<String>> getOlapParamDefaultValue(IParameter paramBO,
			IParameterPanel panel) {
		OutputPageParameter pageParam = (OutputPageParameter)paramBO; 
		OutputOlapParameter olapParam = new OutputOlapParameter(null);
		copyProperty(olapParam, pageParam);
		OlapParamValueProvider olapPro = new OlapParamValueProvider();
		olapPro.init(panel);
		ArrayList<ArrayList<String>> temp = olapPro.getOlapParamDefaultValue(olapParam);
		return temp;
	}

	/**
	 * hierarchyId, memberName, from and count are passed to the provider unchanged.
	 */
	public List<List<String>> getOlapParamMemberChildren(IParameter paramBO,
			IParameterPanel panel, String hierarchyId, String memberName,
			int from, int count) {
		OutputPageParameter pageParam = (OutputPageParameter)paramBO; 
		OutputOlapParameter olapParam = new OutputOlapParameter(null);
		copyProperty(olapParam, pageParam);
		OlapParamValueProvider olapPro = new OlapParamValueProvider();
		olapPro.init(panel);
		List<List<String>> temp = olapPro.getOlapParamMemberChildren(olapParam,hierarchyId,memberName,from,count);
		return temp;
	}

	public List<List<String>> getOlapParamHierarchyRootMembers(IParameter paramBO,
			IParameterPanel panel, String hierarchyId, String levelName,
			int from, int count) {
		OutputPageParameter pageParam = (OutputPageParameter)paramBO; 
		OutputOlapParameter olapParam = new OutputOlapParameter(null);
		copyProperty(olapParam, pageParam);
		OlapParamValueProvider olapPro = new OlapParamValueProvider();
		olapPro.init(panel);
		List<List<String>> temp = olapPro.getOlapParamMemberChildren(olapParam,hierarchyId,levelName,from,count);
		return temp;
	}

	/**
	 * Same pattern as the member-children lookup, but asks the provider for the members of a
	 * level.
	 */
	public List<List<String>> getOlapParamLevelMembers(IParameter paramBO,
			IParameterPanel panel, String hierarchyId, String levelName,
			int from, int count) {
		OutputPageParameter pageParam = (OutputPageParameter)paramBO; 
		OutputOlapParameter olapParam = new OutputOlapParameter(null);
		copyProperty(olapParam, pageParam);
		OlapParamValueProvider olapPro = new OlapParamValueProvider();
		olapPro.init(panel);
		List<List<String>> temp = olapPro.getOlapParamLevelMembers(olapParam,hierarchyId,levelName,from,count);
		return temp;
	}
		
}
