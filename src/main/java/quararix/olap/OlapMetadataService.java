/*
 * Keeps the OLAP part of the catalog in step with XMLA servers and answers metadata and member
 * lookups for the OLAP front end. activate registers persistent entity classes, catalog tree DAOs,
 * folder types and providers, and the injected modules are used throughout after that, so the
 * setters must run before activate. Discovery methods open an XMLA_SOAP connection built from a
 * ConnectionInfo. Member browsing builds MDX around AllMembers, Children or Descendants, narrows
 * it with hierarchy purview filters and query filters, runs it through an XMLA_Model from
 * getXMLA_Model and getResult, and turns the first axis into Member objects with stored aliases
 * applied. Create and update methods write entities through OlapDAOFactory, mirror them as catalog
 * tree nodes and add an operation log entry, and many calls read the user locale from the state
 * module's current request.
 */
package quararix.olap;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.Lexer;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.olap.mdxparse.parser;
import com.tonbeller.jpivot.olap.model.Axis;
import com.tonbeller.jpivot.olap.model.Cell;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.model.OlapItem;
import com.tonbeller.jpivot.olap.model.Position;
import com.tonbeller.jpivot.olap.model.Result;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_SOAP;

import java.io.ByteArrayOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;

import quararix.CommonConfiguration;
import quararix.QuararixException;
import quararix.cache.Cache;
import quararix.cache.CacheBuilderFactory;
import quararix.catalogtree.CatalogElement;
import quararix.catalogtree.CatalogTreeErrorCode;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.catalogtree.IResourcePermission;
import quararix.catalogtree.PurviewType;
import quararix.config.ISystemConfigService;
import quararix.decisionpanel.IDecisionPanelModule;
import quararix.decisionpanel.moduleref.ModuleType;
import quararix.fake.FakeHttpRequest;
import quararix.framework.IFramework;
import quararix.framework.IFrameworkAware;
import quararix.framework.IFrameworkListener;
import quararix.framework.IModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.WarningStyle;
import quararix.freequery.util.SysParams;
import quararix.macro.IMacroService;
import quararix.metadata.IMetadataModule;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.client.OlapQueryClientService;
import quararix.olap.meta.ConnectionInfo;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CubeFormatter;
import quararix.olap.meta.CubeInfo;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.Dimension;
import quararix.olap.meta.DimensionHierarchy;
import quararix.olap.meta.Filter;
import quararix.olap.meta.FilterBO;
import quararix.olap.meta.HierarchyPurviewFilter;
import quararix.olap.meta.HierarchyPurviewFilterBO;
import quararix.olap.meta.LevelInfo;
import quararix.olap.meta.LevelSetting;
import quararix.olap.meta.MdxTemplate;
import quararix.olap.meta.Member;
import quararix.olap.meta.MemberFormatter;
import quararix.olap.meta.MemberPropertySetting;
import quararix.olap.meta.MemberSetting;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapDataSource;
import quararix.olap.meta.OlapDataset;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.OlapQuery;
import quararix.olap.meta.OlapQueryChart;
import quararix.olap.meta.PropertyInfo;
import quararix.olap.meta.PurviewFilterClientInfo;
import quararix.olap.meta.Variable;
import quararix.olap.query.OLAPModuleProvider;
import quararix.olap.query.OlapParamValueProvider;
import quararix.olap.query.OlapQueryBO;
import quararix.olap.query.navi.ExpParser;
import quararix.olap.util.DimensionType;
import quararix.olap.util.HierarchyPuviewFilterType;
import quararix.olap.util.OlapDataSourceType;
import quararix.param.ParamType;
import quararix.repository.IDAOModule;
import quararix.repository.IEditableResource;
import quararix.repository.IOperationLogModule;
import quararix.state.IStateModule;
import quararix.user.IRole;
import quararix.usermanager.IUserManagerModule;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;
import quararix.util.XmlUtility;

/**
 * OLAP元数据服务
 */
public class OlapMetadataService implements IOlapMetadataService,
        IFrameworkListener, IModule, IFrameworkAware {
    /**
     * The single shared instance returned by getInstance. activate compares its class with the
     * running object's class to tell this class apart from a subclass.
     */
    private static OlapMetadataService instance = new OlapMetadataService();

    /**
     * Writes the MDX text that failed before the OlapException is wrapped, in
     * getHierarchyRootMembersByFilter and clearCubeMemberSettingByCubeAndName.
     */
    private static Logger log = Logger.getLogger(OlapQueryBO.class);

    /**
     * Collaborators are injected through the setters below and stay null until then. activate
     * calls into daoModule, catalogTreeModule, framework, metadataModule and dpModule, so wiring
     * must be complete before it runs.
     */
    private IDAOModule daoModule;
    private ICatalogTreeModule catalogTreeModule;
    private IStateModule stateModule;
    private IUserManagerModule userManagerModule;
    private IFramework framework;
	private IOperationLogModule logModule;
	private IMetadataModule metadataModule;
    private IMacroService macroService;
    private ISystemConfigService systemConfigService;
    private IDecisionPanelModule dpModule;

    /**
     * Protected so subclasses can extend the service; callers go through getInstance.
     */
    protected OlapMetadataService() {
    };

    /**
     * 取得唯一实例
     * 
     * @return OlapMetadataService
     */
    public static OlapMetadataService getInstance() {
        // Returns the eagerly built instance, so no lazy initialisation or locking is needed here.
        return instance;
    }

    /**
     * Catalog resource for the per-cube DIMENSIONS folder node. Each instance gets a fresh
     * generated id, the name is fixed as DIMENSION, and alias and description are the ${Dimension}
     * language text. The setters discard their arguments, so these values cannot be changed
     * through them.
     */
    public static class Dimensions implements IEditableResource {
        private String id = UUIDGenerator.generate();

        public String getId() {
            return id;
        }

        public void setId(String id) {
        }

        public String getName() {
            return "DIMENSION";
        }

        public void setName(String name) {
        }

        public String getAlias() {
            // Resolved with the system locale from CommonConfiguration, not the user's.
            // getChildElements later relabels these folders in the requesting user's locale when
            // they are listed under a cube.
            return StringUtil.replaceLanguage("${Dimension}", CommonConfiguration.getInstance().getLocale());
        }

        public void setAlias(String alias) {
        }

        public String getDesc() {
            return StringUtil.replaceLanguage("${Dimension}", CommonConfiguration.getInstance().getLocale());
        }

        public void setDesc(String desc) {
        }
    }

    /**
     * Same pattern as Dimensions for the per-cube MEASURES folder: a fresh id per instance, the
     * fixed name MEASURE_VALUE, the localized ${Measure} text as alias and description, and
     * setters that ignore their input.
     */
    public static class Measures implements IEditableResource {
        private String id = UUIDGenerator.generate();

        public String getId() {
            return id;
        }

        public void setId(String id) {
        }

        public String getName() {
            return "MEASURE_VALUE";
        }

        public void setName(String name) {
        }

        public String getAlias() {
            return StringUtil.replaceLanguage("${Measure}", CommonConfiguration.getInstance().getLocale());
        }

        public void setAlias(String alias) {
        }

        public String getDesc() {
            return StringUtil.replaceLanguage("${Measure}", CommonConfiguration.getInstance().getLocale());
        }

        public void setDesc(String desc) {
        }
    }

    /**
     * Resource for the CUBECUSTOMMEMBERS folder of a cube. It has the fixed name CUSTOM_MEMBERS
     * and the ${CustomMember} language text as alias and description, and its setters ignore their
     * input.
     */
    public static class CustomMembers implements IEditableResource {
        private String id = UUIDGenerator.generate();

        public String getId() {
            return id;
        }

        public void setId(String id) {
        }

        public String getName() {
            return "CUSTOM_MEMBERS";
        }

        public void setName(String name) {
        }

        public String getAlias() {
            return StringUtil.replaceLanguage("${CustomMember}", CommonConfiguration.getInstance().getLocale());
        }

        public void setAlias(String alias) {
        }

        public String getDesc() {
            return StringUtil.replaceLanguage("${CustomMember}", CommonConfiguration.getInstance().getLocale());
        }

        public void setDesc(String desc) {
        }
    }

    /**
     * Resource for the CUBENAMEDSETS folder of a cube. It has the fixed name CUSTOM_NAMED_SET and
     * the ${Customnamedsets} text as alias and description, and its setters ignore their input.
     */
    public static class NameSets implements IEditableResource {
        private String id = UUIDGenerator.generate();

        public String getId() {
            return id;
        }

        public void setId(String id) {
        }

        public String getName() {
            return "CUSTOM_NAMED_SET";
        }

        public void setName(String name) {
        }

        public String getAlias() {
            return StringUtil.replaceLanguage("${Customnamedsets}", CommonConfiguration.getInstance().getLocale());
        }

        public void setAlias(String alias) {
        }

        public String getDesc() {
            return StringUtil.replaceLanguage("${Customnamedsets}", CommonConfiguration.getInstance().getLocale());
        }

        public void setDesc(String desc) {
        }
    }

	public IMetadataModule getMetadataModule() {
		return metadataModule;
	}

	public void setMetadataModule(IMetadataModule metadataModule) {
		this.metadataModule = metadataModule;
	}
   
    public IDecisionPanelModule getDpModule() {
        return dpModule;
    }

    public void setDpModule(IDecisionPanelModule dpModule) {
        this.dpModule = dpModule;
    }

	public IOperationLogModule getLogModule() {
		return logModule;
	}

	public void setLogModule(IOperationLogModule logModule) {
		this.logModule = logModule;
	}

    public IDAOModule getDaoModule() {
        return daoModule;
    }

    public void setDaoModule(IDAOModule daoModule) {
        this.daoModule = daoModule;
    }

    public ICatalogTreeModule getCatalogTreeModule() {
        return catalogTreeModule;
    }

    public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
        this.catalogTreeModule = catalogTreeModule;
    }

    public IStateModule getStateModule() {
        return stateModule;
    }

    public void setStateModule(IStateModule stateModule) {
        this.stateModule = stateModule;
    }

    public IUserManagerModule getUserManagerModule() {
        return userManagerModule;
    }

    public void setUserManagerModule(IUserManagerModule userManagerModule) {
        this.userManagerModule = userManagerModule;
    }

    public IFramework getFramework() {
        return framework;
    }

    public void setFramework(IFramework framework) {
        this.framework = framework;
    }

    public void setMacroService(IMacroService macroService) {
        this.macroService = macroService;
    }

    public IMacroService getMacroService() {
        return this.macroService;
    }

    public void setSystemConfigService(
            ISystemConfigService systemConfigService) {
        this.systemConfigService = systemConfigService;
    }

    public ISystemConfigService getSystemConfigService() {
        return systemConfigService;
    }

    /**
     * Persistent classes are registered first, so they are known even when a subclass is being
     * activated. The remaining setup is done once, by the class of the static instance.
     */
    public void activate() {
        daoModule.addPOJOClass(OlapDataSource.class);
        daoModule.addPOJOClass(Cube.class);
        daoModule.addPOJOClass(Dimension.class);
        daoModule.addPOJOClass(DimensionHierarchy.class);
        daoModule.addPOJOClass(HierarchyPurviewFilter.class);
        daoModule.addPOJOClass(OlapQuery.class);
        daoModule.addPOJOClass(OlapDataset.class);
        daoModule.addPOJOClass(OlapParameter.class);
        daoModule.addPOJOClass(WarningStyle.class);
        daoModule.addPOJOClass(CustomMember.class);
        daoModule.addPOJOClass(NamedSet.class);
        daoModule.addPOJOClass(CubeFormatter.class);
        daoModule.addPOJOClass(OlapQueryChart.class);
        daoModule.addPOJOClass(MemberSetting.class);
        daoModule.addPOJOClass(LevelSetting.class);
        daoModule.addPOJOClass(MdxTemplate.class);
        daoModule.addPOJOClass(Variable.class);

        // A subclass instance returns here after POJO registration. DAOs, exporters, providers and
        // the static XMLA settings are then registered by the base instance.
        if (this.getClass() != instance.getClass())
            return;

        // Settings are loaded from the olapquery child of the framework configuration root. When
        // that element is missing, the configuration keeps the values it already has.
        OlapConfiguration config = OlapConfiguration.getInstance();
        Element element = XmlUtility.getChildElementByTagName(framework
                .getFrameworkConfiguraion().getDocument().getDocumentElement(),
                "olapquery");
        if (element != null) {
            XmlUtility.loadObject(element, config);
        }

        // quoteSoapAction is a static field on XMLA_SOAP, so this setting applies to every SOAP
        // connection created afterwards in the process.
        XMLA_SOAP.quoteSoapAction = config.isQuoteSoapAction();

        // The type keys registered here are the same strings passed as resource types to
        // createResourceNode elsewhere in this class, such as OLAP_DATASOURCE, CUBE, DIMENSION,
        // HIERARCHY, OLAP_PARAM, CUSTOMMEMBER, NAMEDSET and MDXTEMPLATE. Both sides must be kept
        // in step.
        catalogTreeModule.registerDAO("OLAP_DATASOURCE", OlapDAOFactory.getOlapDataSourceDAO());
        catalogTreeModule.registerDAO("CUBE", OlapDAOFactory.getCubeDAO());
        catalogTreeModule.registerDAO("DIMENSION", OlapDAOFactory.getDimensionDAO());
        catalogTreeModule.registerDAO("HIERARCHY", OlapDAOFactory.getDimensionHierarchyDAO());
        catalogTreeModule.registerDAO("OLAP_REPORT", OlapDAOFactory.getOlapQueryDAO());
        catalogTreeModule.registerDAO("OLAP_DATASET", OlapDAOFactory.getOlapDatasetDAO());
        catalogTreeModule.registerDAO("OLAP_PARAM", OlapDAOFactory.getOlapParameterDAO());
        catalogTreeModule.registerDAO("CUSTOMMEMBER", OlapDAOFactory.getCustomMemberDAO());
        catalogTreeModule.registerDAO("NAMEDSET", OlapDAOFactory.getNamedSetDAO());
        catalogTreeModule.registerDAO("MDXTEMPLATE", OlapDAOFactory.getMdxTemplateDAO());
        catalogTreeModule.registerExporter(new OlapQueryImporter(catalogTreeModule), new OlapQueryExporter(userManagerModule, catalogTreeModule));
        catalogTreeModule.registerGetRelyResource("OlapReport", new OlapGetRelyResource());
        catalogTreeModule.registerNonChildElementType("HIERARCHY");
        catalogTreeModule.registerNonChildElementType("OLAP_WARNING_STYLE");
        catalogTreeModule.registerNonChildElementType("CUSTOMMEMBER");
        catalogTreeModule.registerNonChildElementType("NAMEDSET");
        catalogTreeModule.registerNonChildElementType("OLAP_PARAM");
        catalogTreeModule.registerNonChildElementType("OLAP_REPORT");
        catalogTreeModule.registerNonChildElementType("MDXTEMPLATE");

        // DIMENSIONS, MEASURES, CUBECUSTOMMEMBERS and CUBENAMEDSETS are the four folder types that
        // addCubesToDataSource creates under every cube and that syncCube looks up by type.
        catalogTreeModule.registerFolderType("DIMENSIONS");
        catalogTreeModule.registerFolderType("MEASURES");
        catalogTreeModule.registerFolderType("AP_WARNING_STYLE_SETTTING");
        catalogTreeModule.registerFolderType("CUBECUSTOMMEMBERS");
        catalogTreeModule.registerFolderType("CUBENAMEDSETS");
        // Registers the query and dataset reference handlers, the OLAP parameter value provider,
        // the decision panel module provider and the duplicator with their modules.
        metadataModule.registerReference(new OlapQueryReference());
        metadataModule.registerReference(new OlapDatasetReference());

        OlapQueryService.getInstance().getParameterPanelService()
                .registerProvider(ParamType.OLAP, OlapParamValueProvider.class);
        // The connection pool is static on XMLA_SOAP. updateDataSource closes the pool entry for a
        // datasource id after that datasource's settings change.
        XMLA_SOAP.setConnectionPool(new DefaultXMLA_ConnectionPool());

        dpModule.registerModuleProvider(ModuleType.OLAP, new OLAPModuleProvider());
        catalogTreeModule.registerDuplicator(new OlapDuplicator());
    }

    /**
     * 测试数据库连接是否正确
     * 
     * @param info
     *            连接描述
     * @return 连接成功返回true，失败时抛出异常
     */
    @Override
    public boolean testConnection(ConnectionInfo info) {
        // getCatalogInfoList either returns a list or throws a QuararixException. So this method
        // returns true on success and reports failure by exception, never by false.
        return getCatalogInfoList(info) != null;
    }

    /**
     * Needs a current request in the state module. afterStartup sets a FakeHttpRequest for work
     * that runs outside a real HTTP call.
     */
    public Locale getLocale() {
        return CommonUtil.getInstance().getUserLocale(getStateModule().getRequest());
    }

    /**
     * Lists the XMLA data sources at the URL, so no data source name is passed to XMLA_SOAP. Any
     * OlapException becomes a QuararixException that carries it as the cause.
     */
    public List<String> getDataSourceList(ConnectionInfo connectionInfo) {
        try {
            XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
                    connectionInfo.getUserName(), connectionInfo.getPassword(),
                    null, true, connectionInfo.getType(), getLocale());
            // Connections for settings that have not been saved all use the fixed id
            // TEMP_DATASOURCE. Calls that work on a stored datasource pass its real id instead.
            soap.setDsId("TEMP_DATASOURCE");
            return soap.discoverDSList();
        } catch (OlapException ex) {
            throw new QuararixException(OlapErrorCode.META_GET_XMLA_DATASOURCE_INFO_ERROR,
                    ex);
        }
    }

    /**
     * 获取数据源中所有Cataloginfo
     * 
     * @param connectionInfo
     *            连接描述
     * @return 所有catalog名称，获取失败时抛出异常
     */
    @Override
    public List<String> getCatalogInfoList(ConnectionInfo connectionInfo) {
        // Uses the same connection setup as getDataSourceList but binds it to the configured XML
        // data source. The discovered catalog items are reduced to their names, in discovery
        // order.
        try {
            XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
                    connectionInfo.getUserName(), connectionInfo.getPassword(),
                    connectionInfo.getXmlDataSource(), true, connectionInfo.getType(),
                    getLocale());
            soap.setDsId("TEMP_DATASOURCE");
            List<OlapItem> items = soap.discoverCat();
            List<String> result = new ArrayList<String>();
            for (OlapItem item : items) {
                result.add(item.getName());
            }
            return result;
        } catch (OlapException ex) {
            throw new QuararixException(OlapErrorCode.META_GET_CATALOG_INFO_ERROR, ex);
        }
    }

    @Override
    /**
     * 获取数据源中所有CatalogInfo
     * 
     * @param olapDataSource
     *            数据源
     * @return 所有catalog名称，获取失败时抛出异常
     */
    public List<String> getCatalogInfoListByDatasource(
            OlapDataSource olapDataSource) {
        // Converts the entity to connection settings. When the caller left the password null and
        // the datasource has an id, the stored password is loaded, so an edit form can list
        // catalogs without the password being typed again. With an empty id, a null password goes
        // through unchanged.
        ConnectionInfo connectionInfo = OlapDatasourceUtil
                .toConnectionInfo(olapDataSource);
        if (connectionInfo.getPassword() == null
                && !StringUtil.isNullOrEmpty(olapDataSource.getId())) {// 未传入密码时使用已保存的密码
            OlapDataSource dbDs = (OlapDataSource) OlapDAOFactory
                    .getOlapDataSourceDAO().load(olapDataSource.getId());
            connectionInfo.setPassword(dbDs.getPassword());
        }
        return getCatalogInfoList(connectionInfo);
    }

    /**
     * 获取数据源中所有cube
     * 
     * @param connectionInfo
     *            连接描述
     * @return 所有cube，获取失败时抛出异常
     */
    @Override
    public List<CubeInfo> getCubeInfoList(ConnectionInfo connectionInfo) {
        // Each discovered cube becomes a CubeInfo whose alias is the server caption. For
        // connection type SAP, a non-empty DESCRIPTION property replaces that caption. Example:
        // caption ZSALES with DESCRIPTION Sales Cube gives alias Sales Cube on SAP and ZSALES for
        // other types.
        try {
            XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
                    connectionInfo.getUserName(), connectionInfo.getPassword(),
                    connectionInfo.getXmlDataSource(), true, connectionInfo.getType(),
                    getLocale());
            soap.setDsId("TEMP_DATASOURCE");
            List<OlapItem> items = soap.discoverCube(connectionInfo.getCatalog());
            List<CubeInfo> result = new ArrayList<CubeInfo>();
            // Compares the connection type string with SAP. syncCube and getResult instead compare
            // the datasource type with OlapDataSourceType.SAP.
            boolean isSap = StringUtil.equals("SAP", connectionInfo.getType());
            for (OlapItem item : items) {
                CubeInfo cube = new CubeInfo();
                result.add(cube);
                cube.setName(item.getName());
                cube.setAlias(item.getCaption());
                if (isSap) {
                    String desc = item.getProperty("DESCRIPTION");
                    if (!StringUtil.isNullOrEmpty(desc)) {
                        cube.setAlias(desc);
                    }
                }
            }

            return result;
        } catch (OlapException ex) {
            throw new QuararixException(OlapErrorCode.META_GET_CUBE_INFO_ERROR, ex);
        }
    }

    @Override
    /**
     * 获取数据源中所有cube
     * 
     * @param datasourceId
     *            数据源id
     * @return 所有cube，数据源不存在或获取失败时抛出异常
     */
    public List<CubeInfo> getCubeInfoListByDSId(String datasourceId) {
        // A missing datasource id is reported as META_DATASOURCE_NOT_EXIST before any connection
        // is attempted.
        OlapDataSource dataSource = getDataSource(datasourceId);
        if (dataSource == null) {
            throw new QuararixException(OlapErrorCode.META_DATASOURCE_NOT_EXIST);
        }
        return getCubeInfoList(OlapDatasourceUtil
                .toConnectionInfo(dataSource));
    }

    @Override
    public List<Cube> getCubes(String datasourceId) {
        OlapDataSource dataSource = getDataSource(datasourceId);
        if (dataSource == null) {
            throw new QuararixException(OlapErrorCode.META_DATASOURCE_NOT_EXIST);
        }
        // Returns the datasource's own cube list, not a copy. updateSelectCube copies it before
        // editing, and removeCubes removes entries from it directly.
        return dataSource.getCubes();
    }

    @Override
    public List<LevelInfo> getLevelInfoList(String hierarchyId) {
        // Walks from hierarchy to dimension, cube and datasource to get the connection settings.
        // hierarchyId must name a stored hierarchy.
        DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO()
                .load(hierarchyId);
        Dimension dim = hierarchy.getDimension();
        Cube cube = dim.getCube();
        ConnectionInfo connectionInfo = OlapDatasourceUtil
                .toConnectionInfo(cube.getDataSource());

        try {
            XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
                    connectionInfo.getUserName(), connectionInfo.getPassword(),
                    connectionInfo.getXmlDataSource(), true, connectionInfo.getType(),
                    getLocale());
            soap.setDsId(cube.getDataSource().getId());
            // Discovery is asked for one hierarchy, but the loop below still drops every returned
            // level whose HIERARCHY_UNIQUE_NAME differs from the hierarchy name.
            List<OlapItem> items = soap.discoverLev(connectionInfo.getCatalog(),
                    cube.getName(), dim.getName(), hierarchy.getName());
            // Iterating from the end lets items be removed without skipping the element that
            // shifts into the current index.
            for (int i = items.size() - 1; i >= 0; i--) {
                OlapItem item = items.get(i);
                if (!hierarchy.getName().equals(item.getProperties()
                        .get("HIERARCHY_UNIQUE_NAME"))) {
                    items.remove(item);
                }
            }
            // Orders levels by LEVEL_NUMBER parsed as an integer, and a pair where either side
            // lacks the property counts as equal. Example: "2" against "10" gives 2 - 10 = -8, so
            // level 2 sorts first, where a string comparison would put "10" first.
            Collections.sort(items, new Comparator<OlapItem>() {
                public int compare(OlapItem o1, OlapItem o2) {
                    String n1 = (String) o1.getProperty("LEVEL_NUMBER");
                    String n2 = (String) o2.getProperty("LEVEL_NUMBER");
                    if (n1 == null || n2 == null) {
                        return 0;
                    } else {
                        return Integer.parseInt(n1) - Integer.parseInt(n2);
                    }
                }
            });
            // Stored level settings are keyed by level unique name, so each discovered level can
            // pick up a user alias and description with one map lookup.
            List<LevelSetting> levelSettings = getLevelSettingByCubeId(cube.getId());
            Map<String, LevelSetting> levelAliasMap = new HashMap<String, LevelSetting>();
            for (LevelSetting levelSetting : levelSettings) {
                levelAliasMap.put(levelSetting.getName(), levelSetting);
            }
            List<LevelInfo> result = new ArrayList<LevelInfo>();
            for (OlapItem item : items) {
                LevelInfo level = new LevelInfo();
                result.add(level);
                level.setName(item.getUniqueName());
                LevelSetting levelSetting = levelAliasMap
                        .get(item.getUniqueName());
                String alias = item.getCaption();
                // When a setting exists, its alias replaces the server caption and its description
                // is copied. Otherwise the caption stays and no description is set. Example: level
                // [Geo].[City] with caption City and a stored alias Town is returned with alias
                // Town.
                if (levelSetting != null) {
                    alias = levelSetting.getAlias();
                    level.setDesc(levelSetting.getDesc());
                }
                level.setAlias(alias);
            }
            return result;
        } catch (OlapException ex) {
            throw new QuararixException(OlapErrorCode.META_GET_CUBE_INFO_ERROR, ex);
        }
    }

    @Override
    public List<PropertyInfo> getLevelProperties(String hierarchyId,
            String levelName) {
        DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO()
                .load(hierarchyId);
        Dimension dim = hierarchy.getDimension();
        Cube cube = dim.getCube();
        // Datasource types ESSBASE9, ESSBASE and PALO get an empty list without any server call.
        // Every other type asks the server through getAllLevelProperties.
        if (cube.getDataSource().getType() == OlapDataSourceType.ESSBASE9
                || cube.getDataSource().getType() == OlapDataSourceType.ESSBASE
                || cube.getDataSource().getType() == OlapDataSourceType.PALO)
        {
            return new ArrayList<PropertyInfo>();
        } else {
            return getAllLevelProperties(hierarchyId, levelName);
        }
    }

    @Override
    public List<PropertyInfo> getAllLevelProperties(String hierarchyId,
            String levelName) {
        // Runs discoverProp for one level of the hierarchy and returns each property's name and
        // caption, whatever the datasource type.
        DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO()
                .load(hierarchyId);
        Dimension dim = hierarchy.getDimension();
        Cube cube = dim.getCube();
        ConnectionInfo connectionInfo = OlapDatasourceUtil
                .toConnectionInfo(cube.getDataSource());

        try {
            XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
                    connectionInfo.getUserName(), connectionInfo.getPassword(),
                    connectionInfo.getXmlDataSource(), true, connectionInfo.getType(),
                    getLocale());
            soap.setDsId(cube.getDataSource().getId());
            List<OlapItem> items = soap.discoverProp(connectionInfo.getCatalog(),
                    cube.getName(), dim.getName(), hierarchy.getName(), levelName);
            List<PropertyInfo> result = new ArrayList<PropertyInfo>();
            for (OlapItem item : items) {
                PropertyInfo level = new PropertyInfo();
                result.add(level);
                level.setName(item.getName());
                level.setAlias(item.getCaption());

            }
            return result;
        } catch (OlapException ex) {
            throw new QuararixException(OlapErrorCode.META_GET_CUBE_INFO_ERROR, ex);
        }
    }

    @Override
    public List<Member> getLevelMembers(String hierarchyId, String levelName,
            int from, int to) {
    	// Passes an empty filter list, so the result is narrowed by the hierarchy purview filter
    	// alone.
    	return getLevelMembersByFilter(hierarchyId, levelName, from, to, new ArrayList<Filter>() );
    }

    public List<Member> getLevelMembersByFilter(String hierarchyId, String levelName,
            int from, int to, List<Filter> filters) {
        // hierarchyId must name a stored hierarchy, and levelName must be a level unique name that
        // the model can look up.
        DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO()
                .load(hierarchyId);
        Dimension dim = hierarchy.getDimension();
        Cube cube = dim.getCube();

        ConnectionInfo connectionInfo = OlapDatasourceUtil.toConnectionInfo(cube
                .getDataSource());

        // User member settings are gathered before the query, so each returned member can take its
        // stored alias and description by unique name.
        Map<String, MemberSetting> memberCaptionMap = new HashMap<String, MemberSetting>();
        for (MemberSetting memberSetting : getMemberSettingByCubeId(cube.getId())) {
            String uniqueName = memberSetting.getName();
            memberCaptionMap.put(uniqueName, memberSetting);
        }
        try {
            XMLA_Model m = getXMLA_Model(cube);

            HierarchyPurviewFilterBO filter = HierarchyPurviewFilterBO
                    .getHierarchyPurviewFilterBO(hierarchyId);
            String mdx = null;
            XMLA_Level level = (XMLA_Level) m.lookupLevelByUName(levelName);
            XMLA_QuaxUti util = new XMLA_QuaxUti();
            // The base set is AllMembers of the level. It is wrapped step by step below and stays
            // an Exp tree until toMdx renders it.
            Exp exp = (Exp) util.createFunCall("AllMembers", new Object[] { level },
                    1);
            // The hierarchy purview filter is applied first. Then each enabled query filter whose
            // hierarchy id equals hierarchyId is applied in list order, so query filters narrow a
            // set that permissions have already restricted. Disabled filters and filters for other
            // hierarchies are skipped.
            if (filter != null) {
                exp = filter.filterExpr(m, exp);
            }

            for (Filter queryFilter : filters) {
            	if (queryFilter.isEnable()
            			&& StringUtil.equals(queryFilter.getHierarchy(),
            					hierarchyId)) {
            		FilterBO filterBO = new FilterBO(queryFilter);
            		try {
						exp = filterBO.filterExprDirect(m, exp);
					} catch (OlapException e) {
						throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR);
					}
            	}
            }
            // MDX SubSet takes a 0-based start and a count, and the to argument is passed as that
            // count. Example: from 20 and to 10 yield at most 10 members starting at position 20.
            Literal fromLt = Literal.create(from);
            Literal toLt = Literal.create(to);
            Exp subset = (Exp) util.createFunCall("SubSet", new Object[] { exp,
                    fromLt, toLt }, 0);
            // Rows are the empty set, so the query returns member positions on the columns axis
            // and no cell values. Example for cube Sales: select SubSet(...) on columns,{} on rows
            // from [Sales].
            mdx = "select " + subset.toMdx() + " on columns,{} on rows from ["
                    + cube.getName() + "]";
            m.setUserMdx(mdx);

            // getResult adds SAP variable defaults to the model before executing it when the
            // cube's datasource is SAP.
            Result modelResult = getResult(cube,m);
            // An empty axes array or null positions becomes META_GET_CHILDREN_MEMBER_ERROR, with
            // detail text that names the case.
            if (modelResult.getAxes().length == 0) {
                throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
                        .setDetail("Axes length is zero.");
            }
            Axis axis = modelResult.getAxes()[0];
            if (axis.getPositions() == null) {
                throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
                        .setDetail("Position is null.");
            }

            // 度量维只保留可见的成员
            boolean isMeasures = hierarchy.getDimension().getDimType() == DimensionType.MEASURES;
            // For a measures dimension, the discovered members are fetched so hidden measures can
            // be dropped. For any other dimension this list stays empty.
            List<OlapItem> olapItems = new ArrayList<OlapItem>();
            if (isMeasures) {
                    // The SOAP connection for member discovery is built from the model's own
                    // connection fields rather than from connectionInfo.
                    XMLA_SOAP soap = new XMLA_SOAP(m.getUri(), m.getUser(),
                            m.getPassword(), m.getDataSource(), true,
                            m.getDsType(), getLocale());
                    soap.setDsId(m.getDsId());

                    olapItems = soap.discoverMem(connectionInfo.getCatalog(), cube
                            .getName(), dim.getName(), hierarchy.getName(), levelName);
            }

            List<Member> result = new ArrayList<Member>();
            for (Position item : axis.getPositions()) {
                com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
                        .getMembers();
                // The columns axis carries one hierarchy, so each position must hold exactly one
                // member. Any other count aborts the whole call.
                if (modelMembers.length != 1) {
                    throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
                            .setDetail("Position members length is "
                                    + modelMembers.length);
                }

                XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
                // A measure is kept when discovery lists it with VISIBLE empty, missing or "true".
                // VISIBLE "false", or a measure absent from the discovery list, leaves visible
                // false and the measure is skipped. Paging was already applied by SubSet, so a
                // page can hold fewer members than the count asked for.
                if (isMeasures) {
                    boolean visible = false;
                    for (OlapItem olapItem : olapItems) {
                        if (StringUtil.equals(olapItem.getUniqueName(), modelMember.getUniqueName())) {
                            String visibleValue = olapItem.getProperty("VISIBLE");
                            if (StringUtil.isNullOrEmpty(visibleValue)) {
                                visible = true;
                            } else if (StringUtil.equals(visibleValue, "true")) {
                                visible = true;
                            }
                            break;
                        }
                    }
                    if (!visible) {
                        continue;
                    }
                }

                // Alias precedence is: stored member setting (alias and description), then the
                // server caption, then a configured text for members without a caption.
                Member member = new Member();
                result.add(member);
                member.setName(modelMember.getUniqueName());

                MemberSetting memberSetting = memberCaptionMap.get(modelMember
                        .getUniqueName());
                if (memberSetting == null) {
                    if (modelMember.getCaption() != null) {
                        member.setAlias(modelMember.getCaption());
                    } else {
                        // The text for a member without a caption is resolved once per request. It
                        // is read first from the request attribute, then from system
                        // configuration, then from the localized Blank text. The result is stored
                        // back as the request attribute, so later members and later calls in the
                        // same request skip the lookup.
                        String configValue = (String) getInstance()
                                .getStateModule().getRequestAttribute(
                                        "SystemConfig_OLAP_NULL_MEMBER");
                        if (configValue == null) {
                            configValue = getInstance().getSystemConfigService()
                                    .getValue(
                                            SysParams.OLAP_NULL_MEMBER_CAPTION_DISPLAY
                                                    .name());
                            if (configValue == null) {
                                configValue = StringUtil.getLanguageValue("Blank");
                            }
                            getInstance().getStateModule().setRequestAttribute(
                                    "SystemConfig_OLAP_NULL_MEMBER", configValue);
                        }

                        member.setAlias(configValue);
                    }
                } else {
                    member.setAlias(memberSetting.getAlias());
                    member.setDesc(memberSetting.getDesc());
                }
                // The low 16 bits of the display info are taken as the child count. Example:
                // display info 0x00020007 gives 7.
                member.setChildCount((int) (modelMember.getDisplayInfo() & 0xFFFF));
            }
            return result;
        } catch (OlapException ex) {
            throw new QuararixException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR, ex);
        }
    }

    public List<Member> getChildren(String hierarchyId, String memberName,
            int from, int to) {
        // Passes an empty filter list, so the hierarchy purview filter alone narrows the children.
        return getChildrenByFilter(hierarchyId, memberName, from, to, new ArrayList<Filter>());
    }

    public List<Member> getChildrenByFilter(String hierarchyId, String memberName,
            int from, int to, List<Filter> filters) {
        // Follows the same pipeline as getLevelMembersByFilter, but the base set is the Children
        // of one member and there is no measure visibility step.
        DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO()
                .load(hierarchyId);
        Dimension dim = hierarchy.getDimension();
        Cube cube = dim.getCube();

        Map<String, MemberSetting> memberCaptionMap = new HashMap<String, MemberSetting>();
        for (MemberSetting memberSetting : getMemberSettingByCubeId(cube.getId())) {
            String uniqueName = memberSetting.getName();
            memberCaptionMap.put(uniqueName, memberSetting);
        }
        try {
            XMLA_Model m = getXMLA_Model(cube);

            HierarchyPurviewFilterBO filter = HierarchyPurviewFilterBO
                    .getHierarchyPurviewFilterBO(hierarchyId);
            String mdx = null;
            // When the model's lookup misses, retrieveMember fetches the member from the server
            // and the lookup is repeated.
            com.tonbeller.jpivot.olap.model.Member mem = m
                    .lookupMemberByUName(memberName);
            if (mem == null) {
                m.retrieveMember(memberName);
                mem = m.lookupMemberByUName(memberName);
            }
            XMLA_QuaxUti util = new XMLA_QuaxUti();
            // Children of the member is the base set. Purview and query filters wrap it below in
            // the same order as for level members.
            Exp exp = (Exp) util.createFunCall("Children",
                    new Object[] { util.objForMember(mem) }, 1);
            if (filter != null) {
                exp = filter.filterExpr(m, exp);
            }

            for (Filter queryFilter : filters) {
            	if (queryFilter.isEnable()
            			&& StringUtil.equals(queryFilter.getHierarchy(),
            					hierarchyId)) {
            		FilterBO filterBO = new FilterBO(queryFilter);
            		try {
						exp = filterBO.filterExprDirect(m, exp);
					} catch (OlapException e) {
						throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR);
					}
            	}
            }
            Literal fromLt = Literal.create(from);
            Literal toLt = Literal.create(to);
            Exp subset = (Exp) util.createFunCall("SubSet", new Object[] { exp,
                    fromLt, toLt }, 0);
            
            mdx = "select " + subset.toMdx() + " on columns,{} on rows from ["
                    + cube.getName() + "]";
            m.setUserMdx(mdx);

            Result modelResult = getResult(cube,m);
            if (modelResult.getAxes().length == 0) {
                throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
                        .setDetail("Axes length is zero.");
            }
            Axis axis = modelResult.getAxes()[0];
            if (axis.getPositions() == null) {
                throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
                        .setDetail("Position is null.");
            }

            List<Member> result = new ArrayList<Member>();
            for (Position item : axis.getPositions()) {
                com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
                        .getMembers();
                if (modelMembers.length != 1) {
                    throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
                            .setDetail("Position members length is "
                                    + modelMembers.length);
                }

                XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
                Member member = new Member();
                result.add(member);
                member.setName(modelMember.getUniqueName());

                MemberSetting memberSetting = memberCaptionMap.get(modelMember
                        .getUniqueName());
                if (memberSetting == null) {
                    if (modelMember.getCaption() != null) {
                        member.setAlias(modelMember.getCaption());
                    } else {
                        String configValue = (String) getInstance()
                                .getStateModule().getRequestAttribute(
                                        "SystemConfig_OLAP_NULL_MEMBER");
                        if (configValue == null) {
                            configValue = getInstance().getSystemConfigService()
                                    .getValue(
                                            SysParams.OLAP_NULL_MEMBER_CAPTION_DISPLAY
                                                    .name());
                            if (configValue == null) {
                                configValue = StringUtil.getLanguageValue("Blank");
                            }
                            getInstance().getStateModule().setRequestAttribute(
                                    "SystemConfig_OLAP_NULL_MEMBER", configValue);
                        }

                        member.setAlias(configValue);
                    }
                } else {
                    member.setAlias(memberSetting.getAlias());
                    member.setDesc(memberSetting.getDesc());
                }
                member.setChildCount((int) (modelMember.getDisplayInfo() & 0xFFFF));
            }
            return result;
        } catch (OlapException ex) {
            throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR, ex);
        }
    }

    @Override
    public String createDataSource(OlapDataSource ds, String parentId) {
    	// The id is "APDS." plus the name, so datasource names must be unique. Example: name Sales
    	// gives id APDS.Sales, and a second datasource named Sales is refused before anything is
    	// saved.
    	ds.setId("APDS." + ds.getName());
        OlapDataSource load = (OlapDataSource) OlapDAOFactory.getOlapDataSourceDAO().load("APDS." + ds.getName());
		if (load != null) {
			throw new QuararixException(FreeQueryErrorCode.META_DATASOURCE_EXIST);
		}
        // The saved entity is placed under parentId as an OLAP_DATASOURCE node. The returned id is
        // the one the DAO reports from save.
        String id = (String) OlapDAOFactory.getOlapDataSourceDAO().save(ds);
        catalogTreeModule.createResourceNode(parentId, ds,
                        "OLAP_DATASOURCE");
        // Reads back the permissions the new node was given and writes them again with the flag
        // false.
        IResourcePermission perm = catalogTreeModule.getAssignedPermissions(ds.getId());
        catalogTreeModule.setAssignedPermissions(ds.getId(), false, perm.getPermissionItems());
		// The log entry records name, id and full catalog path, so it is built only after the node
		// exists.
		String logDetail = StringUtil.getLanguageValue("Amultidimensionaldatasource")
				+ StringUtil.getLanguageValue("Name") + ":" + ds.getName() + ";ID:" + ds.getId() + ";"
				+ StringUtil.getLanguageValue("Path") + ":" + getCatalogTreeModule().getCatalogElementFullPath(ds.getId()); 
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_DATASOURCE_CREATE, logDetail);
        return id;
    }

    @Override
    public boolean deleteDataSource(String id) {
        // Removal goes through the catalog tree module, where activate registered OLAP_DATASOURCE
        // with its DAO. The method returns true whenever no exception is thrown.
        catalogTreeModule.deleteCatalogElement(id);
		String logDetail = StringUtil.getLanguageValue("Amultidimensionaldatasource") + "ID:" + id; 
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_DATASOURCE_DELETE, logDetail);
        return true;
    }

    @Override
    public OlapDataSource getDataSource(String id) {
        return (OlapDataSource) OlapDAOFactory.getOlapDataSourceDAO().load(id);
    }

    @Override
    public boolean updateDataSource(OlapDataSource ds) {
        // Copies the editable fields onto the stored entity. Name and id keep their stored values,
        // because the id was built from the name at creation.
        OlapDataSource dbDs = (OlapDataSource) OlapDAOFactory
                .getOlapDataSourceDAO().load(ds.getId());
        dbDs.setAlias(ds.getAlias());
        dbDs.setDesc(ds.getDesc());
        dbDs.setType(ds.getType());
        dbDs.setUrl(ds.getUrl());
        dbDs.setXmlDataSource(ds.getXmlDataSource());
        dbDs.setCatalog(ds.getCatalog());
        dbDs.setUserName(ds.getUserName());

        // 设置鉴权类型
        dbDs.setAuthenticationType(ds.getAuthenticationType());
        // A null password means the stored one is kept, so edit forms can omit it.
        if (ds.getPassword() != null) {
            dbDs.setPassword(ds.getPassword());
        }
        dbDs.setMaxConnection(ds.getMaxConnection());

        // The entity row and the catalog node's alias and description are both updated, then a log
        // entry with the full path is added.
        OlapDAOFactory.getOlapDataSourceDAO().update(dbDs);
        catalogTreeModule.updateCatalogElement(ds.getId(), ds.getAlias(),
                ds.getDesc());

		String logDetail = StringUtil.getLanguageValue("Amultidimensionaldatasource")
				+ StringUtil.getLanguageValue("Name") + ":" + ds.getName() + ";ID:" + ds.getId() + ";"
				+ StringUtil.getLanguageValue("Path") + ":" + getCatalogTreeModule().getCatalogElementFullPath(ds.getId());
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_DATASOURCE_UPDATE, logDetail);
        
        // Closes the pool entry for this datasource id once the new settings are stored.
        XMLA_SOAP.getConnectionPool().closeConnectionPool(ds.getId());
        return true;
    }

    @Override
    public boolean addCubesToDataSource(String dsId, List<CubeInfo> cubeInfos) {
        // One SOAP connection, tagged with the datasource id, is reused for every cube added in
        // this call.
        OlapDataSource ds = (OlapDataSource) OlapDAOFactory
                .getOlapDataSourceDAO().load(dsId);
        ConnectionInfo connectionInfo = OlapDatasourceUtil.toConnectionInfo(ds);
        List<Cube> addedCubes = new ArrayList<Cube>();
        try {
            XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
                    connectionInfo.getUserName(), connectionInfo.getPassword(),
                    connectionInfo.getXmlDataSource(), true, connectionInfo.getType(),
                    getLocale());
            soap.setDsId(ds.getId());
            for (CubeInfo info : cubeInfos) {
                Cube cube = new Cube();
                // Cube ids are "APCUBE." plus datasource name plus cube name. Example: datasource
                // Sales and cube Orders give APCUBE.Sales.Orders, which getAliasMap later splits
                // on the last dot to get Orders back.
                cube.setId("APCUBE." + ds.getName() + "." + info.getName());
                cube.setName(info.getName());
                cube.setAlias(info.getAlias());
                cube.setDataSource(ds);
                OlapDAOFactory.getCubeDAO().save(cube);
                addedCubes.add(cube);
                catalogTreeModule.createResourceNode(dsId, cube, "CUBE");
                // The four folder nodes are created before syncCube runs, because syncCube finds
                // DIMENSIONS and MEASURES by type and hangs dimensions under them. The sort values
                // 900, 800, 700 and 600 are the same ones syncCube uses when it has to recreate a
                // missing folder.
                catalogTreeModule.createResourceNode(cube.getId(), new Dimensions(), "DIMENSIONS", 900);
                catalogTreeModule.createResourceNode(cube.getId(), new Measures(), "MEASURES", 800);
                catalogTreeModule.createResourceNode(cube.getId(), new CustomMembers(), "CUBECUSTOMMEMBERS", 700);
                catalogTreeModule.createResourceNode(cube.getId(),
                        new NameSets(), "CUBENAMEDSETS", 600);
				String logDetail = StringUtil.getLanguageValue("Cube") + StringUtil.getLanguageValue("Name") + ":"
						+ cube.getName() + ";ID:" + cube.getId(); 
				OperationLog.getInstance().addOperationLog(OperationType.OLAP_CUBE_ADD, logDetail);
                // syncCube asserts write access, clears the discovery caches and fills the new
                // cube with dimensions, hierarchies and, for SAP, variables.
                syncCube(ds, soap, cube);
            }
            // New cubes are appended to the in-memory datasource list after the loop, and the list
            // is created when it is null.
            if (ds.getCubes() == null) {
                ds.setCubes(addedCubes);
            } else {
                ds.getCubes().addAll(addedCubes);
            }
            return true;
        } catch (OlapException e) {
            throw new QuararixException(OlapErrorCode.META_ADD_CUBE_TO_DATASOURCE, e);
        }
    }

    @Override
    public Cube getCube(String cubeId) {
        return OlapDAOFactory.getCubeDAO().load(cubeId);
    }

    @Override
    public void removeCubes(String dsId, List<Cube> cubes) {
        // Write access to the datasource is asserted before anything else, including the null
        // check on cubes.
        catalogTreeModule.assertAccessible(dsId, PurviewType.WRITE);
        if (cubes == null)
            return;
        OlapDataSource ds = getDataSource(dsId);
        if (ds == null) {
            throw new QuararixException(OlapErrorCode.META_DATASOURCE_NOT_EXIST);
        }
        for (Cube cube : cubes) {
            // Each cube is deleted from the catalog tree and then removed from the datasource's
            // list by equality. No datasource row update is made here.
            catalogTreeModule.deleteCatalogElement(cube.getId());
        }
        ds.getCubes().removeAll(cubes);
    }

    /**
     * 移除不选的cube, 新增新选的cube
     * 
     * @param dsId
     *            数据源id
     * @param cubeInfos
     *            需要选的cube信息
     * @return
     */
    @Override
    public boolean updateSelectCube(String dsId, List<CubeInfo> cubeInfos) {
        // Every stored cube starts as a deletion candidate, and each one whose name is selected
        // again is struck out. Selected names with no stored cube become additions. Example: with
        // A and B stored and B and C selected, B is kept, A is removed and C is added. A null
        // cubeInfos removes every cube, and removals run before additions.
        List<Cube> deleteCubeList = new ArrayList<Cube>(getCubes(dsId));
        List<CubeInfo> addCubeList = new ArrayList<CubeInfo>();
        // 筛选要从数据源中删除的 和新增的cube
        if (cubeInfos != null) {
            for (CubeInfo cubeInfo : cubeInfos) {
                boolean isFound = false;
                Iterator<Cube> it = deleteCubeList.iterator();
                while (it.hasNext()) {
                    Cube selectCube = it.next();
                    if (StringUtil.equals(selectCube.getName(), cubeInfo
                            .getName())) {
                        it.remove();
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    addCubeList.add(cubeInfo);
                }
            }
        }

        // 从数据源中删除已选择后来又去掉的cube
        removeCubes(dsId, deleteCubeList);

        // 新增选择的cube
        addCubesToDataSource(dsId, addCubeList);

        return true;
    }

    @Override
    public boolean syncCube(String cubeId) {
        // Public entry point that opens a SOAP connection for the cube's datasource and runs the
        // private syncCube. A missing cube id is reported as META_CUBE_NOT_EXIST.
        Cube cube = getCube(cubeId);
        if (cube == null) {
            throw new QuararixException(OlapErrorCode.META_CUBE_NOT_EXIST);
        }
        OlapDataSource ds = cube.getDataSource();
        ConnectionInfo connectionInfo = OlapDatasourceUtil.toConnectionInfo(ds);
        try {
            XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
                    connectionInfo.getUserName(), connectionInfo.getPassword(),
                    connectionInfo.getXmlDataSource(), true, connectionInfo.getType(),
                    getLocale());
            soap.setDsId(cube.getDataSource().getId());
            syncCube(ds, soap, cube);
            return true;
        } catch (OlapException e) {
            throw new QuararixException(OlapErrorCode.META_SYNC_CUBE_TO_DATASOURCE, e);
        }
    }

    public DimensionHierarchy getDimensionDefaultHierarchyByDimId(String dimId) {
        // Returns the dimension's default hierarchy, or the first listed hierarchy when no default
        // is set. A missing dimension, or one with no hierarchies, raises an error.
        Dimension dimension = (Dimension) OlapDAOFactory.getDimensionDAO().load(dimId);
        if (dimension == null)
            throw new QuararixException(OlapErrorCode.META_DIMENSION_NOT_EXIST);
        DimensionHierarchy hier = dimension.getDefaultHierarchy();
        if (hier == null) {
            if (dimension.getHierarchies().size() == 0)
                throw new QuararixException(OlapErrorCode.META_HIERARCHY_NOT_EXIST);
            hier = dimension.getHierarchies().get(0);
        }
        return hier;
    }

    public Dimension getDimensionByHierId(String hierId) {
        DimensionHierarchy hier = (DimensionHierarchy) OlapDAOFactory
                .getDimensionHierarchyDAO().load(hierId);
        if (hier == null)
            throw new QuararixException(OlapErrorCode.META_HIERARCHY_NOT_EXIST);
        Dimension dimension = hier.getDimension();
        return dimension;
    }

    public List<Variable> getVariableByCubeId(String cubeId) {
        // Sorts the DAO's list in place by ordinal parsed as an integer, so "3" comes before "12".
        // A null ordinal on either side counts as equal.
        List<Variable> rtn = OlapDAOFactory.getVariableDAO().getVariableByCubeId(cubeId);
        Collections.sort(rtn, new Comparator<Variable>() {
            public int compare(Variable o1, Variable o2) {
                String n1 = (String) o1.getOrdinal();
                String n2 = (String) o2.getOrdinal();
                if (n1 == null || n2 == null) {
                    return 0;
                } else {
                    return Integer.parseInt(n1) - Integer.parseInt(n2);
                }
            }
        });
        return rtn;
    }
    public boolean setVariables(List<String> settings) {
        // Each string is a JSON object with id, defaultValue, defaultDisplayValue and paramId. Ids
        // that load no variable are skipped without error. A later syncCube on a SAP cube
        // overwrites the default value and display value again whenever the server sends
        // DEFAULT_LOW and DEFAULT_LOW_CAPTION.
        for (String setting : settings) {
            JSONObject config = JSONObject.fromString(setting);
            String id = config.optString("id");
            Variable v = (Variable) OlapDAOFactory.getVariableDAO().load(id);
            if (v != null) {
                v.setDefaultValue(config.optString("defaultValue"));
                v.setDefaultDisplayValue(config.optString("defaultDisplayValue"));
                v.setParamId(config.optString("paramId"));
                OlapDAOFactory.getVariableDAO().save(v);
            }
        }
        return true;
    }
    /**
     * Reconciles the stored cube with the server. Stored dimensions and hierarchies are matched to
     * discovered ones by unique name. Matches are updated, new items are saved with catalog nodes,
     * and stored items with no match are deleted at the end.
     */
    private boolean syncCube(OlapDataSource ds, XMLA_SOAP soap, Cube cube)
            throws OlapException {
        // The cube node must be writable by the current user before anything is changed.
        ICatalogElement cubeNode = catalogTreeModule.getCatalogElementById(cube.getId());
        catalogTreeModule.assertAccessible(cubeNode.getId(), PurviewType.WRITE);
        List<Dimension> dims = cube.getDims();
        if (dims == null) {
            dims = new ArrayList<Dimension>();
            cube.setDims(dims);
        }
        // deletedDims begins as a copy of all stored dimensions, and each one matched by a
        // discovered dimension is removed from it. Whatever is left at the end was not reported by
        // the server and is deleted.
        List<Dimension> deletedDims = new ArrayList<Dimension>(dims);
        // The six named OLAP_SOAP caches are cleared before any discovery call in this method.
        CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_SOAP");
        CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_SOAP_DIM");
        CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_SOAP_HIER");
        CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_SOAP_LEVEL");
        CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_SOAP_PROP");
        CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_SOAP_VAR");
        
        // All hierarchies of the cube are fetched in one call and grouped by
        // DIMENSION_UNIQUE_NAME. Items without that property are skipped, and dimensions missing
        // from the grouping are discovered one at a time further down.
        List<OlapItem> allHierItems = soap.discoverHier(ds.getCatalog(),
                cube.getName(), null);
        Map<String, List<OlapItem>> hierMap = new HashMap<String, List<OlapItem>>();
        for (OlapItem item : allHierItems) {
            String dimName = null;
            if (!item.getProperties().containsKey("DIMENSION_UNIQUE_NAME")) {
                continue;
            }

            dimName = (String) item.getProperties().get("DIMENSION_UNIQUE_NAME");
            List<OlapItem> hierItemList = null;
            if (hierMap.containsKey(dimName)) {
                hierItemList = hierMap.get(dimName);
            } else {
                hierItemList = new ArrayList<OlapItem>();
                hierMap.put(dimName, hierItemList);
            }
            hierItemList.add(item);
        }
        
        // SAP数据源同步变量
        if (cube.getDataSource().getType() == OlapDataSourceType.SAP) {
            // SAP cubes also carry variables. They are sorted by VARIABLE_ORDINAL, stored
            // variables no longer reported are deleted, and each reported variable is inserted or
            // updated.
            List<OlapItem> vars = soap.discoverVariables(ds.getCatalog(), cube
                    .getName());
            Collections.sort(vars, new Comparator<OlapItem>() {
                public int compare(OlapItem o1, OlapItem o2) {
                    String n1 = (String)o1.getProperty("VARIABLE_ORDINAL");
                    String n2 = (String)o2.getProperty("VARIABLE_ORDINAL");
                    if (n1 == null || n2 == null) {
                        return 0;
                    } else {
                        return Integer.parseInt(n1) - Integer.parseInt(n2);
                    }
                }
            });
            // Stored variables are matched by id, built as "APVAR." plus datasource name, cube
            // name and variable unique name. A stored variable with no matching discovered id is
            // deleted.
            List<Variable> oldVariable = getVariableByCubeId(cube.getId());
            
            for(int j = oldVariable.size() - 1 ; j >= 0;j--){
                boolean flag = false;
                for (int i = 0; i < vars.size(); i++) {
                    OlapItem item = vars.get(i);
                    String id = "APVAR." + ds.getName() + "." + cube.getName()
                    + "." + item.getUniqueName();
                    if(StringUtil.equals(id, oldVariable.get(j).getId())){
                        flag = true;
                        break;
                    }
                }
                if(!flag)
                    OlapDAOFactory.getVariableDAO().delete(oldVariable.get(j));                
            }
            // Known properties go to dedicated fields: DEFAULT_LOW to the default value,
            // DEFAULT_LOW_CAPTION to its display value and DESCRIPTION to the description. Every
            // other property is kept in the content JSON. Example: properties DEFAULT_LOW 001 and
            // SELECTION_TYPE give default value 001 and a content object holding SELECTION_TYPE.
            for (int i = 0; i < vars.size(); i++) {
                OlapItem item = vars.get(i);
                String id = "APVAR." + ds.getName() + "." + cube.getName()
                        + "." + item.getUniqueName();
                Variable v = (Variable) OlapDAOFactory.getVariableDAO().load(id);
                if (v == null) {
                    v = new Variable();
                    v.setId(id);
                }
                v.setCubeId(cube.getId());
                v.setName(item.getName());
                v.setAlias(item.getCaption());
                JSONObject contentObj = new JSONObject();
                Map propMap = item.getProperties();
                for (Object keyObj : propMap.keySet()) {
                    String key = (String) keyObj;
                    if (StringUtil.equals("DEFAULT_LOW", key)) {
                        v.setDefaultValue((String) propMap.get(key));
                    } else if (StringUtil.equals("DEFAULT_LOW_CAPTION", key)) {
                        v.setDefaultDisplayValue((String) propMap.get(key));
                    } else if (StringUtil.equals("DESCRIPTION", key)) {
                        v.setDesc((String) propMap.get(key));
                    } else {
                        contentObj.put(key, propMap.get(key));
                    }
                }
                v.setContent(contentObj.toString());
                OlapDAOFactory.getVariableDAO().save(v);
            }
        }
        // Dimensions are processed in DIMENSION_ORDINAL order, which also decides their sort
        // values below. A null ordinal on either side counts as equal.
        List<OlapItem> items = soap.discoverDim(ds.getCatalog(), cube.getName());
        Collections.sort(items, new Comparator<OlapItem>() {
            public int compare(OlapItem o1, OlapItem o2) {
                String n1 = (String)o1.getProperty("DIMENSION_ORDINAL");
                String n2 = (String)o2.getProperty("DIMENSION_ORDINAL");
                if (n1 == null || n2 == null) {
                    return 0;
                } else {
                    return Integer.parseInt(n1) - Integer.parseInt(n2);
                }
            }
        });
        // The DIMENSIONS and MEASURES folders are looked up by type. When missing, they are
        // recreated with the same sort values as in addCubesToDataSource.
        ICatalogElement dimsElement = catalogTreeModule.getChildElementByType(
                cube.getId(), "DIMENSIONS");
        if (dimsElement == null) {
            dimsElement = catalogTreeModule.createResourceNode(cube.getId(),
                            new Dimensions(), "DIMENSIONS", 900);
        }

        ICatalogElement measuresElement = catalogTreeModule.getChildElementByType(
                cube.getId(), "MEASURES");
        if (measuresElement == null) {
            measuresElement = catalogTreeModule.createResourceNode(cube.getId(),
                            new Measures(), "MEASURES", 800);
        }

        // Tracks captions already used in this sync, so repeated dimension captions get a numeric
        // suffix. Example: two dimensions both captioned Time become Time and Time1.
        Map<String, Integer> aliasMap = new HashMap<String, Integer>();

        for (int i = 0; i < items.size(); i++) {
            OlapItem item = items.get(i);
            Dimension dim = null;
            boolean isDimExist = false;
            Iterator<Dimension> it = deletedDims.iterator();
            while (it.hasNext()) {
                Dimension deleteDim = it.next();
                if (deleteDim.getName().equals(item.getUniqueName())) {
                    isDimExist = true;
                    dim = deleteDim;
                    it.remove();
                    break;
                }
            }

            // DIMENSION_TYPE "1" marks a time dimension. "2" marks a measures dimension, which is
            // placed under the MEASURES folder instead of DIMENSIONS. Other values give a standard
            // dimension, and a missing value leaves the type unset with the node under DIMENSIONS.
            String dimType = (String) item.getProperty("DIMENSION_TYPE");
            String defaultHier = (String) item.getProperty("DEFAULT_HIERARCHY");
            if (!isDimExist) {
                dim = new Dimension();
                // Dimension ids are "APDIM." plus datasource name, cube name and dimension unique
                // name.
                dim.setId("APDIM." + ds.getName() + "." + cube.getName() + "." + item.getUniqueName());
                dim.setName(item.getUniqueName());
                dim.setCube(cube);
                dim.setAlias(item.getCaption());
                if (aliasMap.containsKey(dim.getAlias())) {
                    int count = aliasMap.get(dim.getAlias());
                    count++;
                    dim.setAlias(dim.getAlias() + count);
                    aliasMap.put(dim.getAlias(), count);
                } else {
                    aliasMap.put(dim.getAlias(), 0);
                }

                String parentId = dimsElement.getId();
                if (dimType != null) {
                    int type = Integer.parseInt(dimType);
                    switch (type) {
                        case 1 :// time
                            dim.setDimType(DimensionType.TIME);
                            break;
                        case 2 :// measures
                            dim.setDimType(DimensionType.MEASURES);
                            parentId = measuresElement.getId();
                            break;
                        default :// standard
                            dim.setDimType(DimensionType.STANDARD);
                    }

                }
                // Sort values count down in discovery order: with five dimensions, the first gets
                // 5 and the last gets 1.
                catalogTreeModule.createResourceNode(parentId, dim, "DIMENSION", items.size() - i);
                dims.add(dim);
            } else {
                // Existing dimensions keep their type and parent folder. Their alias is refreshed
                // from the caption with the same suffix rule, and their catalog node takes the new
                // alias.
                dim.setAlias(item.getCaption());
                if (aliasMap.containsKey(dim.getAlias())) {
                    int count = aliasMap.get(dim.getAlias());
                    count++;
                    dim.setAlias(dim.getAlias() + count);
                    aliasMap.put(dim.getAlias(), count);
                } else {
                    aliasMap.put(dim.getAlias(), 0);
                }
            }

            // New dimensions are saved here. Existing ones are written by the dimension DAO update
            // after their hierarchies are reconciled.
            if (!isDimExist) {
                OlapDAOFactory.getDimensionDAO().save(dim);
            } else {
                catalogTreeModule.updateCatalogElement(dim.getId(), dim
                        .getAlias(), dim.getDesc());
            }

            // Hierarchies of this dimension are reconciled the same way as dimensions:
            // deletedHierarchies starts as a copy and loses each matched entry.
            List<DimensionHierarchy> hierarchies = dim.getHierarchies();
            if (hierarchies == null) {
                hierarchies = new ArrayList<DimensionHierarchy>();
                dim.setHierarchies(hierarchies);
            }
            List<DimensionHierarchy> deletedHierarchies = new ArrayList<DimensionHierarchy>(
                    hierarchies);
            // Hierarchies come from the grouped map when the dimension is in it. Otherwise they
            // are discovered for this dimension alone.
            List<OlapItem> hierItems = null;
            if (hierMap.containsKey(dim.getName())) {
                hierItems = hierMap.get(dim.getName());
            } else {
                hierItems = soap.discoverHier(ds.getCatalog(), cube.getName(),
                        dim.getName());
            }
            // Maps a display-folder path to the catalog node id of that folder. Null and empty
            // paths map to the dimension node, so hierarchies without a folder sit directly under
            // the dimension.
            Map<String, String> parentFolderIds = new HashMap<String, String>();
            parentFolderIds.put(null, dim.getId());
            parentFolderIds.put("", dim.getId());
            for (int j = 0; j < hierItems.size(); j++) {
                boolean isHierarchExist = false;
                OlapItem hierItem = hierItems.get(j);
                DimensionHierarchy hierarchy = null;
                Iterator<DimensionHierarchy> it1 = deletedHierarchies.iterator();
                while (it1.hasNext()) {
                    DimensionHierarchy deletedHierarchy = it1.next();
                    if (deletedHierarchy.getName().equals(hierItem.getUniqueName())) {
                        hierarchy = deletedHierarchy;
                        isHierarchExist = true;
                        it1.remove();
                        break;
                    }
                }

                if (!isHierarchExist) {
                    hierarchy = new DimensionHierarchy();
                    // Hierarchy ids are "APHIER." plus datasource name, cube name and hierarchy
                    // unique name. getCatalogElementById recognises hierarchies by this prefix.
                    hierarchy.setId("APHIER." + ds.getName() + "." + cube.getName() + "." + hierItem.getUniqueName());
                    hierarchy.setName(hierItem.getUniqueName());
                    hierarchy.setDimension(dim);
                    hierarchies.add(hierarchy);
                } 
                hierarchy.setAlias(hierItem.getCaption());
                // A missing HIERARCHY_ORIGIN is stored as 1.
                String originStr = hierItem.getProperty("HIERARCHY_ORIGIN");
                if (originStr != null) {
                    int origin = Integer.parseInt(originStr);
                    hierarchy.setOrigin(origin);
                } else {
                	hierarchy.setOrigin(1);
                }
                // HIERARCHY_ORDINAL sets the order when present. Otherwise the position in the
                // discovery list is used.
                String orderStr = hierItem.getProperty("HIERARCHY_ORDINAL");
                int order = j;
                if (orderStr != null) {
                    order = Integer.parseInt(orderStr);
                }
                hierarchy.setOrder(order);
                // A hierarchy whose name equals the dimension's DEFAULT_HIERARCHY becomes the
                // default hierarchy, and the dimension is written at once.
                if (defaultHier != null && defaultHier.equals(hierarchy.getName())) {
                    dim.setDefaultHierarchy(hierarchy);

                    OlapDAOFactory.getDimensionDAO().update(dim);
                }
                hierarchy.setFolder(hierItem.getProperty("HIERARCHY_DISPLAY_FOLDER"));
                String parentFolder = parentFolderIds
                        .get(hierarchy.getFolder());
                // Walks the backslash-separated folder path one segment at a time, building the
                // lookup key as it goes. Example: folder Geo\City finds or creates Geo under the
                // dimension, then City under Geo. Empty segments are skipped. Folders created here
                // are cached in parentFolderIds, while folders found by name are looked up again
                // for later hierarchies.
                if (parentFolder == null) {
                    List<String> folders = StringUtil.split(hierarchy
                            .getFolder(), "\\");
                    StringBuilder buff = new StringBuilder();
                    parentFolder = dim.getId();
                    for (String folder : folders) {
                        if (folder.length() == 0)
                            continue;
                        buff.append(folder);
                        String folderId = parentFolderIds.get(buff.toString());
                        if (folderId == null) {
                            ICatalogElement catalogElement = catalogTreeModule
                                    .getChildElementByName(parentFolder, folder);

                            if (catalogElement == null) {
                                catalogElement = catalogTreeModule
                                        .createFolder(parentFolder, folder, folder,
                                                null, "HIERARCHIES", false);
                                parentFolderIds.put(buff.toString(),
                                        catalogElement.getId());
                            }

                            folderId = catalogElement.getId();
                        }
                        parentFolder = folderId;
                        buff.append('\\');
                    }
                }
                if (!isHierarchExist) {
                    OlapDAOFactory.getDimensionHierarchyDAO().save(hierarchy);
                    // The sort value is the hierarchy count minus the hierarchy's order plus 1.
                    // Example: three hierarchies with ordinals 0, 1 and 2 get 4, 3 and 2.
                    catalogTreeModule.createResourceNode(parentFolder, hierarchy, "HIERARCHY",
                                    hierItems.size() - hierarchy.getOrder() + 1);
                } else {
                    catalogTreeModule.updateCatalogElement(hierarchy.getId(),
                            hierarchy.getAlias(), hierarchy.getDesc());
                }

            }

	        // Hierarchies not matched by any discovered item are deleted from the tree and removed
	        // from the dimension's list before the dimension is updated.
	        for (DimensionHierarchy hierarchy : deletedHierarchies) {
	            catalogTreeModule.deleteCatalogElement(hierarchy.getId());
	        }
	        dim.getHierarchies().removeAll(deletedHierarchies);
	        OlapDAOFactory.getDimensionDAO().update(dim);
        }

        // Unmatched dimensions get the same cleanup. Then the cube row is updated and the sync is
        // logged.
        for (Dimension dim : deletedDims) {
            catalogTreeModule.deleteCatalogElement(dim.getId());
        }
        cube.getDims().removeAll(deletedDims);
        OlapDAOFactory.getCubeDAO().update(cube);
        
		String logDetail = StringUtil.getLanguageValue("Cube")
				+ StringUtil.getLanguageValue("Name") + ":" + cube.getName() + ";ID:" + cube.getId(); 
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_CUBE_SYNCHRONIZATION, logDetail);
        return true;
    }

    public List<HierarchyPurviewFilter> getHierarchyPurviewFilters(
            String hierarchyId) {
        return OlapDAOFactory.getHierarchyPurviewFilterDAO().getByHierarchyID(
                hierarchyId);
    }

    public void setHierarchyPuviewFilterSubTree(String hierarchyId, String apply,
            String except, List list) {
        // Notifies HierarchyPurviewFilterBO that the filters of this hierarchy changed.
        HierarchyPurviewFilterBO.filterChange(hierarchyId);
    }

    @Override
    public OlapParameter createOlapParameter(String parentNodeId, String cubeId,
            OlapParameter param) {
        Cube cube = (Cube) OlapDAOFactory.getCubeDAO().load(cubeId);

        if (cube == null) {
            throw new QuararixException(OlapErrorCode.META_CUBE_NOT_EXIST);
        }
        // 生成ID规则为：APPARAM.+数据源名.+立方体名.+参数名
        param.setId("APPARAM." + cube.getDataSource().getName() + "."
                + cube.getName() + "." + param.getName());
        // The id is built from datasource, cube and parameter name, so a second parameter with the
        // same name on the same cube is refused as a duplicate.
        if (((OlapParameter)OlapDAOFactory.getOlapParameterDAO().load(param.getId())) != null) {
			throw new QuararixException(OlapErrorCode.SYSRES_DUPLICATE_NAME);
		}
        param.setCube(cube);
        int dropWidth = param.getDropWidth();
        int dropHeight = param.getDropHeight();

        // The extended JSON holds the drop-down width and height only when they are non-zero.
        // Example: width 200 and height 0 store {"dropWidth":200}.
        JSONObject extended = new JSONObject();

        if (dropWidth!=0) {
            extended.put("dropWidth", param.getDropWidth());
        }

        if (dropHeight!=0) {
            extended.put("dropHeight",param.getDropHeight());
        }

        param.setExtended(extended.toString());

        OlapDAOFactory.getOlapParameterDAO().save(param);
        catalogTreeModule.createResourceNode(parentNodeId, param, "OLAP_PARAM");
		String logDetail = StringUtil.getLanguageValue("Multi_dimensionalparameters")
				+ StringUtil.getLanguageValue("Name") + ":" + param.getName() + ";ID:" + param.getId() + ";"
				+ StringUtil.getLanguageValue("Path") + ":" + getCatalogTreeModule().getCatalogElementFullPath(param.getId());
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_PARAM_CREATE, logDetail);
        return param;
    }

    @Override
    public OlapParameter openOlapParameter(String paramId) {
    	return (OlapParameter)OlapDAOFactory.getOlapParameterDAO().load(paramId);
    }

    @Override
    public OlapParameter updateOlapParameter(OlapParameter param) {
        // Copies the editable fields onto the stored parameter. Name, id and cube keep their
        // stored values.
        OlapParameter oParam = (OlapParameter)OlapDAOFactory.getOlapParameterDAO().load(param.getId());
        oParam.setAlias(param.getAlias());
        oParam.setComponentDefine(param.getComponentDefine());
        oParam.setDesc(param.getDesc());
        oParam.setDisplayType(param.getDisplayType());
        oParam.setDisplayWidth(param.getDisplayWidth());
        oParam.setComponentType(param.getComponentType());
        oParam.setDisplay(param.isDisplay());
        oParam.setNoTitle(param.isNoTitle());
        oParam.setDefaultType(param.getDefaultType());
        oParam.setStandbyType(param.getStandbyType());
        oParam.setDefaultValue(param.getDefaultValue());
        oParam.setStandbyValue(param.getStandbyValue());
        oParam.setType(param.getType());
        
        String extended = oParam.getExtended();

        int dropWidth = param.getDropWidth();
        int dropHeight = param.getDropHeight();

        // Existing extended JSON is merged rather than replaced, and a zero width or height keeps
        // the stored value. Example: stored {"dropWidth":200} updated with width 0 and height 150
        // gives {"dropWidth":200,"dropHeight":150}.
        JSONObject json = StringUtil.isNullOrEmpty(extended) ?new JSONObject(): JSONObject.fromString(extended);

        if (dropWidth != 0) {
            json.put("dropWidth", param.getDropWidth());
        }

        if (dropHeight != 0) {
            json.put("dropHeight", param.getDropHeight());
        }
        extended = json.toString();
        oParam.setExtended(extended);
        
        OlapDAOFactory.getOlapParameterDAO().update(oParam);
        catalogTreeModule.updateCatalogElement(param.getId(),param.getAlias(),param.getDesc());

		String logDetail = StringUtil.getLanguageValue("Multi_dimensionalparameters")
				+ StringUtil.getLanguageValue("Name") + ":" + param.getName() + ";ID:" + param.getId() + ";"
				+ StringUtil.getLanguageValue("Path") + ":" + getCatalogTreeModule().getCatalogElementFullPath(param.getId());
		OperationLog.getInstance().addOperationLog(OperationType.OLAP_PARAM_UPDATE, logDetail);
        return oParam;
    }

    @Override
    public DimensionHierarchy getHierarchyById(String hierId) {
        // A missing hierarchy raises META_HIERARCHY_NOT_EXIST instead of returning null as a plain
        // DAO load would.
        DimensionHierarchy hier = (DimensionHierarchy) OlapDAOFactory
                .getDimensionHierarchyDAO().load(hierId);
        if (hier == null)
            throw new QuararixException(OlapErrorCode.META_HIERARCHY_NOT_EXIST);
        return hier;
    }

    @Override
    public DimensionHierarchy getHierarchyByCubeIdAndName(String cubeId, String hierName) {
        DimensionHierarchy hier = OlapDAOFactory.getDimensionHierarchyDAO()
                .getHierarchyByCubeIdAndName(cubeId, hierName);
        if (hier == null)
            throw new QuararixException(OlapErrorCode.META_HIERARCHY_NOT_EXIST);
        return hier;
    }

	 @Override
	public String createCubeCustomMember(String parentId,
			CustomMember clientCustomMember) {
    	// The client-supplied id is replaced with a freshly generated one.
    	clientCustomMember.setId(UUIDGenerator.generate());
		String uniqueName = null;

		Locale locale = CommonUtil.getInstance()
				.getUserLocale(getInstance().getStateModule().getRequest());
		// The resource type text in duplicate messages is localized for the China locale and stays
		// CUSTOMMEMBER for every other locale.
		String resType = "CUSTOMMEMBER";
		if (locale.equals(Locale.CHINA)) {
			resType = StringUtil.getLanguageValue("CustomMember");
		}
		
    	// The unique name is the parent member's unique name, or the hierarchy name when there is
    	// no parent, followed by the bracketed member name. Example: hierarchy [Geo] and name
    	// Other give [Geo].[Other]; parent [Geo].[Asia] gives [Geo].[Asia].[Other].
    	if (StringUtil.isNullOrEmpty(clientCustomMember.getParentName())) {
    		uniqueName = clientCustomMember.getHierarchyName() + ".[" + clientCustomMember.getName() + "]";
    	} else {
    		uniqueName = clientCustomMember.getParentName() + ".[" + clientCustomMember.getName() + "]";
    	}
    	clientCustomMember.setUniqueName(uniqueName);

		// Names and aliases must be unique among both the global and the report custom members of
		// the cube. Either clash raises DUPLICATE_FOLDER with localized detail.
		String cubeId = clientCustomMember.getCubeId();
		// 检查立方体下是否已有同名的自定义成员
		List sameNameCustomerMember = OlapDAOFactory.getCustomMemberDAO()
				.getGlobalByCubeIdAndName(cubeId,
						clientCustomMember.getName());
		sameNameCustomerMember.addAll(OlapDAOFactory.getCustomMemberDAO()
				.getReportByCubeIdAndName(cubeId,
						clientCustomMember.getName()));
		if (sameNameCustomerMember.size() > 0) {
			throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER)
					.setDetail(
							"\r\n\t"
									+ StringUtil.replaceLanguage(
											"${Name}${Colon}", locale)
									+ clientCustomMember.getName()
									+"\r\n\t" 
									+ StringUtil.replaceLanguage(
										"${Resourcetype}${Colon}", locale)
										+ resType);
		}

		List sameAliasCustomerMember = OlapDAOFactory.getCustomMemberDAO()
				.getGlobalByCubeIdAndAlias(cubeId,
						clientCustomMember.getAlias());
		sameAliasCustomerMember.addAll(OlapDAOFactory.getCustomMemberDAO()
				.getReportByCubeIdAndAlias(cubeId,
						clientCustomMember.getAlias()));
		if (sameAliasCustomerMember.size() > 0) {
			throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER)
					.setDetail(
							"\r\n\t"
									+ StringUtil.replaceLanguage(
											"${Alias}${Colon}", locale)
									+ clientCustomMember.getAlias()
									+"\r\n\t"
									+ StringUtil.replaceLanguage(
											"${Resourcetype}${Colon}", locale)
											+ resType);
		}

	    	// 检查立方体中是否已存在相同uniqueName的成员
	    	Cube cube = (Cube) OlapDAOFactory.getCubeDAO().load(cubeId);
	    	// A member the server already knows under the same unique name is also refused. An
	    	// OlapException while building the model or fetching the member is swallowed, and
	    	// creation continues without this check.
	    	try {
	    		XMLA_Model m = getXMLA_Model(cube);
	    		m.retrieveMember(uniqueName);
	    		Object member = m.lookupMemberByUName(uniqueName);
	    		if (member != null) {
	    			throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER)
					.setDetail(uniqueName);
	    		}
	    	} catch (OlapException ex) {
	    	}

    	// The member is saved, placed under parentId as a CUSTOMMEMBER node and logged with its
    	// full path.
    	OlapDAOFactory.getCustomMemberDAO().save(clientCustomMember);
        catalogTreeModule.createResourceNode(parentId, clientCustomMember, "CUSTOMMEMBER");
        String path = catalogTreeModule.getCatalogElementFullPath(clientCustomMember.getId());
        String logDetail = StringUtil.getLanguageValue("Global") + StringUtil.getLanguageValue("CustomMember")
				+ "ID:" + clientCustomMember.getId() + ";"
				+ StringUtil.getLanguageValue("Name") + ":" + clientCustomMember.getName() + ";"
				+ StringUtil.getLanguageValue("Path") + ":" + path;
        OperationLog.getInstance().addOperationLog(OperationType.OLAP_CUSTOM_MEMBER_CREATE, logDetail);
    	return clientCustomMember.getId();
	}

	@Override
	public void updateCubeCustomMember(CustomMember clientCustomMember) {
		// Name, hierarchy and parent come from the stored record, so the unique name is rebuilt
		// from those. Alias, description, MDX definition and component definition take the client
		// values.
		CustomMember dbCustomMember = (CustomMember) OlapDAOFactory
				.getCustomMemberDAO().load(clientCustomMember.getId());
		dbCustomMember.setAlias(clientCustomMember.getAlias());
		String uniqueName = null;
    	if (StringUtil.isNullOrEmpty(dbCustomMember.getParentName())) {
    		uniqueName = dbCustomMember.getHierarchyName() + ".[" + dbCustomMember.getName() + "]";
    	} else {
    		uniqueName = dbCustomMember.getParentName() + ".[" + dbCustomMember.getName() + "]";
    	}
		dbCustomMember.setUniqueName(uniqueName);
		dbCustomMember.setDesc(clientCustomMember.getDesc());
		dbCustomMember.setMdxDefine(clientCustomMember.getMdxDefine());
		dbCustomMember.setComponentDefine(clientCustomMember.getComponentDefine());
		OlapDAOFactory.getCustomMemberDAO().update(dbCustomMember);
		catalogTreeModule.updateCatalogElement(dbCustomMember.getId(),
				dbCustomMember.getAlias(), dbCustomMember.getDesc());
        String path = catalogTreeModule.getCatalogElementFullPath(clientCustomMember.getId());
        String logDetail = StringUtil.getLanguageValue("Global") + StringUtil.getLanguageValue("CustomMember")
				+ "ID:" + clientCustomMember.getId() + ";"
				+ StringUtil.getLanguageValue("Name") + ":" + clientCustomMember.getName() + ";"
				+ StringUtil.getLanguageValue("Path") + ":" + path;
        OperationLog.getInstance().addOperationLog(OperationType.OLAP_CUSTOM_MEMBER_UPDATE, logDetail);
	}

	@Override
	public CustomMember getCubeCustomMemberById(String id) {
		return (CustomMember) OlapDAOFactory.getCustomMemberDAO().load(id);
	}

	@Override
	public List<CustomMember> getCubeCustomMembers(String cubeId) {
		// Custom members are found through the cube's CUBECUSTOMMEMBERS child. With no such
		// folder, the result is an empty list.
		ICatalogElement foldEle = catalogTreeModule.getChildElementByType(
				cubeId, "CUBECUSTOMMEMBERS");
		if (foldEle == null) {
			return new ArrayList<CustomMember>();
		}
		List<CustomMember> children = getAllCustomMembersByFolderId(foldEle
				.getId());
		return children;
	}

	private List<CustomMember> getAllCustomMembersByFolderId(String folderId) {
		// Depth-first: nested CUBECUSTOMMEMBERS folders are descended into, CUSTOMMEMBER nodes are
		// loaded as entities, and other node types are ignored.
		List<CustomMember> children = new ArrayList<CustomMember>();
		List<? extends ICatalogElement> childeElements = catalogTreeModule
				.getChildElements(folderId);
		for (ICatalogElement child : childeElements) {
			if (StringUtil.equals(child.getType(), "CUBECUSTOMMEMBERS")) {
				children.addAll(getAllCustomMembersByFolderId(child.getId()));
			} else if (StringUtil.equals(child.getType(), "CUSTOMMEMBER")) {
				children.add(getCubeCustomMemberById(child.getId()));
			}
		}
		return children;
	}

	@Override
	public List getCustomMembersAndFolderByFolderId(String folderId) {
		// Lists one level only. Subfolders are returned as catalog elements and custom members as
		// entities, in the tree's order, so callers receive a mixed list.
		List children = new ArrayList();
		List<? extends ICatalogElement> childeElements = catalogTreeModule
				.getChildElements(folderId);
		for (ICatalogElement child : childeElements) {
			if (StringUtil.equals(child.getType(), "CUBECUSTOMMEMBERS")) {
				children.add(child);
			} else if (StringUtil.equals(child.getType(), "CUSTOMMEMBER")) {
				children.add(getCubeCustomMemberById(child.getId()));
			}
		}
		return children;
	}

	@Override
	public List getNamedsetsAndFolderByFolderId(String folderId) {
		// The same one-level listing, for named sets and their folders.
		List children = new ArrayList();
		List<? extends ICatalogElement> childeElements = catalogTreeModule
				.getChildElements(folderId);
		for (ICatalogElement child : childeElements) {
			if (StringUtil.equals(child.getType(), "CUBENAMEDSETS")) {
				children.add(child);
			} else if (StringUtil.equals(child.getType(), "NAMEDSET")) {
				children.add(getCubeNamedSetById(child.getId()));
			}
		}
		return children;
	}

	@Override
	public String createCubeNamedSet(String parentId, NamedSet clientNamedSet) {
		// Gets a fresh id, then the same name and alias uniqueness checks as custom members,
		// across global and report named sets. Unlike custom members, there is no server-side
		// check.
		clientNamedSet.setId(UUIDGenerator.generate());

		Locale locale = CommonUtil.getInstance()
				.getUserLocale(getInstance().getStateModule().getRequest());
		String resType = "NAMEDSET";
		if (locale.equals(Locale.CHINA)) {
			resType = StringUtil.getLanguageValue("Customnamedsets");
		}
		
		String cubeId = clientNamedSet.getCubeId();
		// 检查立方体下是否已有同名的命名集
		List<NamedSet> sameNameCustomerMember = OlapDAOFactory.getNamedSetDAO()
				.getGlobalByCubeIdAndName(cubeId,
						clientNamedSet.getName());
		sameNameCustomerMember.addAll(OlapDAOFactory.getNamedSetDAO()
				.getReportByCubeIdAndName(cubeId,
						clientNamedSet.getName()));
		if (sameNameCustomerMember.size() > 0) {
			throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER)
					.setDetail(
							"\r\n\t"
									+ StringUtil.replaceLanguage(
											"${Name}${Colon}", locale)
									+ clientNamedSet.getName()
									+"\r\n\t"
									+ StringUtil.replaceLanguage(
											"${Resourcetype}${Colon}", locale)
											+ resType);
		}

		List<NamedSet> sameAliasCustomerMember = OlapDAOFactory.getNamedSetDAO()
				.getGlobalByCubeIdAndAlias(cubeId,
						clientNamedSet.getAlias());
		sameAliasCustomerMember.addAll(OlapDAOFactory.getNamedSetDAO()
				.getReportByCubeIdAndAlias(cubeId,
						clientNamedSet.getAlias()));
		if (sameAliasCustomerMember.size() > 0) {
			throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER)
					.setDetail(
							"\r\n\t"
									+ StringUtil.replaceLanguage(
											"${Alias}${Colon}", locale)
									+ clientNamedSet.getAlias()
									+"\r\n\t"
									+ StringUtil.replaceLanguage(
											"${Resourcetype}${Colon}", locale)
											+ resType);
		}

		OlapDAOFactory.getNamedSetDAO().save(clientNamedSet);
		catalogTreeModule.createResourceNode(parentId, clientNamedSet, "NAMEDSET");
        String path = catalogTreeModule.getCatalogElementFullPath(clientNamedSet.getId());
        String logDetail = StringUtil.getLanguageValue("Global") + StringUtil.getLanguageValue("Namedsets")
				+ "ID:" + clientNamedSet.getId() + ";"
				+ StringUtil.getLanguageValue("Name") + ":" + clientNamedSet.getName() + ";"
				+ StringUtil.getLanguageValue("Path") + ":" + path;
        OperationLog.getInstance().addOperationLog(OperationType.OLAP_NAMED_SET_CREATE, logDetail);
        return clientNamedSet.getId();
	}

	@Override
	public void updateCubeNamedSet(NamedSet clientNamedSet) {
		// Alias, description and MDX definition take the client values, and the name stays as
		// stored.
		NamedSet dbNamedSet = (NamedSet) OlapDAOFactory
				.getNamedSetDAO().load(clientNamedSet.getId());
		dbNamedSet.setAlias(clientNamedSet.getAlias());
		dbNamedSet.setDesc(clientNamedSet.getDesc());
		dbNamedSet.setMdxDefine(clientNamedSet.getMdxDefine());
		OlapDAOFactory.getNamedSetDAO().update(dbNamedSet);
		catalogTreeModule.updateCatalogElement(dbNamedSet.getId(),
				dbNamedSet.getAlias(), dbNamedSet.getDesc());
        String path = catalogTreeModule.getCatalogElementFullPath(clientNamedSet.getId());
        String logDetail = StringUtil.getLanguageValue("Global") + StringUtil.getLanguageValue("Namedsets")
				+ "ID:" + clientNamedSet.getId() + ";"
				+ StringUtil.getLanguageValue("Name") + ":" + clientNamedSet.getName() + ";"
				+ StringUtil.getLanguageValue("Path") + ":" + path;
        OperationLog.getInstance().addOperationLog(OperationType.OLAP_NAMED_SET_UPDATE, logDetail);
	}

	@Override
	public NamedSet getCubeNamedSetById(String id) {
		return (NamedSet) OlapDAOFactory.getNamedSetDAO().load(
				id);
	}

	@Override
	public List<NamedSet> getCubeNamedSets(String cubeId) {
		// Named sets are collected from the cube's CUBENAMEDSETS folder and all its nested
		// folders. The result is empty when the folder is missing.
		ICatalogElement foldEle = catalogTreeModule.getChildElementByType(
				cubeId, "CUBENAMEDSETS");
		if (foldEle == null) {
			return new ArrayList<NamedSet>();
		}
		List<NamedSet> children = getAllNamedSetsByFolderId(foldEle
				.getId());
		return children;
	}

	private List<NamedSet> getAllNamedSetsByFolderId(String folderId) {
		List<NamedSet> children = new ArrayList<NamedSet>();
		List<? extends ICatalogElement> childeElements = catalogTreeModule
				.getChildElements(folderId);
		for (ICatalogElement child : childeElements) {
			if (StringUtil.equals(child.getType(), "CUBENAMEDSETS")) {
				children.addAll(getAllNamedSetsByFolderId(child.getId()));
			} else if (StringUtil.equals(child.getType(), "NAMEDSET")) {
				children.add(getCubeNamedSetById(child.getId()));
			}
		}
		return children;
	}

	@Override
	public List<Member> searchDimensionMembers(String dimensionId,
			Filter filter) {
		// Searches every hierarchy below the dimension. HIERARCHY nodes are searched from 0 with
		// no size limit, HIERARCHIES folders are searched recursively, and all results are
		// concatenated.
		List<? extends ICatalogElement> hierarchies = catalogTreeModule
				.getAllChildren(dimensionId);
		List<Member> result = new ArrayList<Member>();
		for (ICatalogElement elements : hierarchies) {
			if (elements.getType().equals("HIERARCHY")) {
				result.addAll(searchHierarchyMembers(elements.getId(), filter,
						0, Integer.MAX_VALUE));
			} else if (elements.getType().equals("HIERARCHIES")) {
				result.addAll(searchDimensionMembers(elements.getId(), filter));
			}
		}
		return result;
	}

	@Override
	public List<Member> searchHierarchyMembers(String hierarchyId,
			Filter filter, int from, int size) {
		DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierarchyId);
		Dimension dim = hierarchy.getDimension();
		Cube cube = dim.getCube();
		// Sets the filter's hierarchy to this hierarchy id, which changes the caller's Filter
		// object.
		filter.setHierarchy(hierarchyId);
		try {
			XMLA_Model m = getXMLA_Model(cube);
			XMLA_Hierarchy hier = m.lookupHierByUName(hierarchy.getName());
			XMLA_QuaxUti util = new XMLA_QuaxUti();
			// The base set is AllMembers of the hierarchy, narrowed by the search filter.
			// getMembers then adds the purview filter and paging.
			Exp exp = (Exp) util.createFunCall("AllMembers", new Object[] { hier },
					1);
			FilterBO filterBO = new FilterBO(filter);
			Exp filterExp = filterBO.filterExpr(m, exp);
			List<Member> result = getMembers(m, hierarchy, filterExp, from, size);
			return result;
		} catch (OlapException ex) {
			throw new QuararixException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR, ex);
		}
	}

	@Override
	public List<Member> searchLevelMembers(String hierarchyId, String levelName,
			Filter filter, int from, int size) {
		DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierarchyId);
		Dimension dim = hierarchy.getDimension();
		Cube cube = dim.getCube();
		filter.setHierarchy(hierarchyId);
		try {
			XMLA_Model m = getXMLA_Model(cube);
			// Same as the hierarchy search, with AllMembers of one level as the base set.
			XMLA_Level level = (XMLA_Level) m.lookupLevelByUName(levelName);
			XMLA_QuaxUti util = new XMLA_QuaxUti();
			Exp exp = (Exp) util.createFunCall("AllMembers", new Object[] { level },
					1);
			FilterBO filterBO = new FilterBO(filter);
			Exp filterExp = filterBO.filterExpr(m, exp);
			List<Member> result = getMembers(m, hierarchy, filterExp, from, size);
			return result;
		} catch (OlapException ex) {
			throw new QuararixException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR, ex);
		}
	}

	@Override
	public List<Member> searchMemberChildren(String hierarchyId,
			String uniqueName, Filter filter, int from, int size) {
		DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierarchyId);
		Dimension dim = hierarchy.getDimension();
		Cube cube = dim.getCube();
		filter.setHierarchy(hierarchyId);
		try {
			XMLA_Model m = getXMLA_Model(cube);
			// The member is fetched from the server first, so the Descendants call refers to a
			// resolved member.
			m.retrieveMember(uniqueName);
			XMLA_Member member = (XMLA_Member) m.lookupMemberByUName(uniqueName);
			XMLA_QuaxUti util = new XMLA_QuaxUti();
			Exp exp = (Exp) util.createFunCall("Descendants",
					new Object[] { member }, 0);
			FilterBO filterBO = new FilterBO(filter);
			Exp filterExp = filterBO.filterExpr(m, exp);
			List<Member> result = getMembers(m, hierarchy, filterExp, from, size);
			return result;
		} catch (OlapException ex) {
			throw new QuararixException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR, ex);
		}
	}
	
    private XMLA_Model getXMLA_Model(Cube cube) throws OlapException {
        // Builds a fresh model on each call, bound to the cube's datasource and set to a query on
        // the cube alone. It then applies the stored member aliases as captions.
        ConnectionInfo connectionInfo = OlapDatasourceUtil.toConnectionInfo(cube.getDataSource());

        XMLA_Model m = new XMLA_Model();
        m.setLocale(getLocale());
        m.setDsId(cube.getDataSource().getId());
        m.setCatalog(connectionInfo.getCatalog());
        m.setDataSource(connectionInfo.getXmlDataSource());
        m.setUri(connectionInfo.getUrl());
        m.setUser(connectionInfo.getUserName());
        m.setPassword(connectionInfo.getPassword());
		m.setDsType(connectionInfo.getType());
		// 先关联默认mdx
        m.setMdxQuery("select from [" + cube.getName() + "]");
        m.setLocale(getLocale());
        // initialize runs against the default query. Callers then set their own MDX with
        // setUserMdx or setMdxQuery.
        m.initialize();

        // Each member setting rewrites the caption of its member in this model. A setting whose
        // member cannot be fetched or cast is skipped, so model creation is not stopped by it.
        for (MemberSetting memberSetting : getInstance().getMemberSettingByCubeId(cube.getId())) {
            try {
                String uniqueName = memberSetting.getName();
                String caption = memberSetting.getAlias();
                XMLA_Member member = (XMLA_Member)getMember(m, uniqueName);
                member.setCaption(caption);
            } catch (Exception e) {
            	// 静默处理
            }
        }
        return m;
    }
    
    public com.tonbeller.jpivot.olap.model.Member getMember(XMLA_Model model, String memberName) {
        // Looks the member up, fetches it from the server when the model misses it, and looks it
        // up again. The result can still be null, and fetch errors become
        // OLAP_QUERY_CAN_NOT_GET_MEMBER.
        com.tonbeller.jpivot.olap.model.Member member = model
                .lookupMemberByUName(memberName);
        if (member == null) {
        	try {
                model.retrieveMember(memberName);
			} catch (OlapException e) {
				throw new QuararixException(OlapErrorCode.OLAP_QUERY_CAN_NOT_GET_MEMBER, e);
			}
            member = model.lookupMemberByUName(memberName);
        }
        return member;
    }
    
    private Result getResult(Cube cube, XMLA_Model olapModel) throws OlapException {
        // For SAP datasources, every stored variable of the cube is passed to the model by name
        // with its default value before execution. Other types run unchanged. Example: variable
        // ZREGION with default 01 adds the entry ZREGION=01.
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

	private List<Member> getMembers(XMLA_Model m,
			DimensionHierarchy hierarchy, Exp exp, int from, int size) {
		// Applies the hierarchy purview filter, pages with SubSet(from, size) written straight
		// into the MDX, and maps positions to members. Aliases are the model's captions, which
		// getXMLA_Model has already set from member settings, and no description is filled.
		String cubeName = hierarchy.getDimension().getCube().getName();
		try {
			HierarchyPurviewFilterBO purviewFilter = HierarchyPurviewFilterBO
					.getHierarchyPurviewFilterBO(hierarchy.getId());
			String mdx = null;
			if (purviewFilter == null) {
				mdx = "select SubSet(" + exp.toMdx() + "," + from + "," + size
						+ ") on columns,{} on rows from [" + cubeName + "]";
			} else {
				Exp purviewFilterExp = purviewFilter.filterExpr(m, exp);
				mdx = "select SubSet(" + purviewFilterExp.toMdx() 
	                             + "," + from + "," + size + ")"
						+ "on columns,{} on rows from [" + cubeName + "]";
			}
            m.setUserMdx(mdx);

			Result modelResult = getResult(hierarchy.getDimension().getCube(), m);
			if (modelResult.getAxes().length == 0) {
				throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
						.setDetail("Axes length is zero.");
			}
			Axis axis = modelResult.getAxes()[0];
			if (axis.getPositions() == null) {
				throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
						.setDetail("Position is null.");
			}
			List<Member> result = new ArrayList<Member>();
			for (Position item : axis.getPositions()) {
				com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
						.getMembers();
				if (modelMembers.length != 1) {
					throw new QuararixException(
							OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
							.setDetail("Position members length is "
									+ modelMembers.length);
				}

				XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
				Member member = new Member();
				result.add(member);
				member.setName(modelMember.getUniqueName());
				member.setAlias(modelMember.getCaption());
				member.setChildCount((int) (modelMember.getDisplayInfo() & 0xFFFF));
			}
			return result;
		} catch (OlapException ex) {
			throw new QuararixException(OlapErrorCode.META_GET_MEMBER_ERROR, ex);
		}
	}

	@Override
	public List<LevelInfo> getLevelInfoListByCubeAndHierarchyName(String cubeId,
			String hierarchyName) {
		// Resolves the hierarchy by cube and name, then reuses getLevelInfoList.
		DimensionHierarchy hier = OlapDAOFactory
				.getDimensionHierarchyDAO().getHierarchyByCubeIdAndName(
						cubeId, hierarchyName);
		if (hier == null)
			throw new QuararixException(OlapErrorCode.META_HIERARCHY_NOT_EXIST);

		return getLevelInfoList(hier.getId());
	}

	@Override
	public LevelInfo getLevelInfoListByHierarchyIdAndMemberName(String hierId,String uniqueName) {
		// Resolves the cube from the hierarchy and delegates.
		DimensionHierarchy hier = (DimensionHierarchy) OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierId);
		return getLevelInfoListByCubeAndMemberName(hier.getDimension().getCube().getId(), uniqueName);	
	}

	@Override
	public LevelInfo getLevelInfoListByCubeAndMemberName(String cubeId,
			String uniqueName) {		
		// Fetches the member and takes its level. Returns the level unique name with the stored
		// level alias and description when a setting exists, and the level caption otherwise.
		Cube cube = (Cube) OlapDAOFactory.getCubeDAO().load(cubeId);

		try {
		    XMLA_Model m = getXMLA_Model(cube);
		    m.retrieveMember(uniqueName);
			
			XMLA_Member member = (XMLA_Member)m.lookupMemberByUName(uniqueName);
			LevelInfo level = new LevelInfo();
	        XMLA_Level xmlaLevel = (XMLA_Level) member.getLevel();
	        level.setName(xmlaLevel.getUniqueName());
	        LevelSetting levelSetting = getLevelSettingByCubeIdAndName(cubeId, xmlaLevel.getUniqueName());
	        String alias = xmlaLevel.getCaption();
	        if (levelSetting != null) {
	            alias = levelSetting.getAlias();
	            level.setDesc(levelSetting.getDesc());
	        }
	        level.setAlias(alias);
			return level;
		} catch (OlapException ex) {
			throw new QuararixException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR, ex);
		}
	}

	@Override
	public boolean createPurviewFilter(String hierId,
			List<PurviewFilterClientInfo> filterInfos) {
		// Replaces the purview filters of one hierarchy. The type of the first entry selects the
		// mode for the whole list.
		DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierId);
		Cube cube = hierarchy.getDimension().getCube();
		List<HierarchyPurviewFilter> oldFilters = OlapDAOFactory
				.getHierarchyPurviewFilterDAO().getByHierarchyID(hierId);
		// Every stored filter starts as a deletion candidate, and only the COMMON branch takes
		// entries back out. So ADVANCED, MAPPING or an empty list delete every stored filter, and
		// the first two save new ones.
		List<HierarchyPurviewFilter> deletedFilters = new ArrayList<HierarchyPurviewFilter>(
				oldFilters);
		if (filterInfos.size() > 0) {
			// COMMON keeps one SUBTREE filter per role. An existing filter for the role is updated
			// in place; otherwise a new one is created.
			if (StringUtil.equals(filterInfos.get(0).getType(), "COMMON")) {
				for (PurviewFilterClientInfo filterInfo : filterInfos) {
					boolean isExist = false;
					HierarchyPurviewFilter filter = null;
					Iterator<HierarchyPurviewFilter> it = deletedFilters
							.iterator();
					while (it.hasNext()) {
						HierarchyPurviewFilter deletedFilter = it.next();
						if (StringUtil.equals(deletedFilter.getRoleId(),
								filterInfo.getRole().getId())) {
							filter = deletedFilter;
							isExist = true;
							it.remove();
							break;
						}
					}
					// The expression is a JSON array holding level, member and alias for each
					// chosen member, with the level resolved from the server per member. Example:
					// [{"level":"[Geo].[Country]","member":"[Geo].[X]","alias":"X"}].
					JSONArray array = new JSONArray();
					for (Member member : filterInfo.getMembers()) {
						JSONObject obj = new JSONObject();
						String memberName = member.getName();
						LevelInfo levelInfo = getLevelInfoListByCubeAndMemberName(cube.getId(), memberName);
						obj.put("level", levelInfo.getName());
						obj.put("member", memberName);
						obj.put("alias", member.getAlias());
						array.put(obj);
					}
					if (!isExist) {
						filter = new HierarchyPurviewFilter();
						filter.setId(UUIDGenerator.generate());
						filter.setRoleId(filterInfo.getRole().getId());
						filter.setHierarchy(hierarchy);
						filter.setType(HierarchyPuviewFilterType.SUBTREE);
					}
					filter.setExpr(array.toString());
					if (isExist) {
						OlapDAOFactory.getHierarchyPurviewFilterDAO().update(
								filter);
					} else {
						OlapDAOFactory.getHierarchyPurviewFilterDAO().save(
								filter);
					}

				}
			} else if (StringUtil.equals(filterInfos.get(0).getType(),
					"ADVANCED")) {
				// ADVANCED stores one EXPR filter per entry, with the excluded role ids and the
				// root and filter MDX in one JSON object.
				for (PurviewFilterClientInfo filterInfo : filterInfos) {
					HierarchyPurviewFilter filter = new HierarchyPurviewFilter();
					filter.setId(UUIDGenerator.generate());
					filter.setHierarchy(hierarchy);
					filter.setType(HierarchyPuviewFilterType.EXPR);
					JSONObject obj = new JSONObject();
					JSONArray array = new JSONArray();
					if (filterInfo.getRoles() != null) {
						for (IRole role : filterInfo.getRoles()) {
							array.put(role.getId());
						}
					}
					obj.put("excludeRoles", array);
					obj.put("rootMDX", filterInfo.getRootMdx());
					obj.put("filterMDX", filterInfo.getFilterMdx());
					filter.setExpr(obj.toString());
					OlapDAOFactory.getHierarchyPurviewFilterDAO().save(filter);
				}
			} else if (StringUtil.equals(filterInfos.get(0).getType(),
					"MAPPING")) {
				// MAPPING stores one filter per entry, holding member, group, user and member
				// property names and the excluded role ids.
				for (PurviewFilterClientInfo filterInfo : filterInfos) {
					HierarchyPurviewFilter filter = new HierarchyPurviewFilter();
					filter.setId(UUIDGenerator.generate());
					filter.setHierarchy(hierarchy);
					filter.setType(HierarchyPuviewFilterType.MAPPING);
					JSONObject obj = new JSONObject();
					obj.put("member", filterInfo.getMember());
					obj.put("group", filterInfo.getGroup());
					obj.put("userPropName", filterInfo.getUserPropName());
					obj.put("memberPropName", filterInfo.getMemberPropName());
					JSONArray array = new JSONArray();

					if (filterInfo.getRoles() != null) {
						for (IRole role : filterInfo.getRoles()) {
							array.put(role.getId());
						}
					}

					obj.put("excludeRoles", array);
					filter.setExpr(obj.toString());
					OlapDAOFactory.getHierarchyPurviewFilterDAO().save(filter);
				}
			}
		}
		// Leftover stored filters are deleted, then HierarchyPurviewFilterBO is notified of the
		// change.
		for (HierarchyPurviewFilter deletedFilter : deletedFilters) {
			OlapDAOFactory.getHierarchyPurviewFilterDAO().delete(deletedFilter);
		}

		HierarchyPurviewFilterBO.filterChange(hierId);

		return true;
	}

	@Override
	public List<PurviewFilterClientInfo> getFilterInfo(String hierId) {
		// Turns stored filters back into client form. SUBTREE becomes COMMON with its member list,
		// EXPR becomes ADVANCED with roles and MDX, and MAPPING keeps its name and reads its
		// optional keys when present. Other types are left out.
		List<PurviewFilterClientInfo> filterInfos = new ArrayList<PurviewFilterClientInfo>();
		List<HierarchyPurviewFilter> filters = OlapDAOFactory
				.getHierarchyPurviewFilterDAO().getByHierarchyID(hierId);
		for (HierarchyPurviewFilter filter : filters) {
			if (filter.getType() == HierarchyPuviewFilterType.SUBTREE) {
				JSONArray jarray = JSONArray.fromString(filter.getExpr());
				List<Member> members = new ArrayList<Member>();
				int len = jarray.length();

				for (int i = 0; i < len; i++) {
					JSONObject jobj = jarray.getJSONObject(i);

					Member member = new Member();
					String memberName = jobj.getString("member");
					member.setName(memberName);
					member.setAlias(jobj.getString("alias"));

					members.add(member);
				}
				PurviewFilterClientInfo filterInfo = new PurviewFilterClientInfo();
				if (!StringUtil.isNullOrEmpty(filter.getRoleId()))
					filterInfo.setRole(userManagerModule.getRoleById(filter
							.getRoleId()));
				filterInfo.setType("COMMON");
				filterInfo.setMembers(members);
				filterInfos.add(filterInfo);
			} else if (filter.getType() == HierarchyPuviewFilterType.EXPR) {
				JSONObject jobj = JSONObject.fromString(filter.getExpr());
				JSONArray jarray = jobj.getJSONArray("excludeRoles");
				List<IRole> roles = new ArrayList<IRole>();

				int len = jarray.length();
				for (int i = 0; i < len; i++) {
					roles.add(userManagerModule.getRoleById(jarray.getString(i)));
				}

				PurviewFilterClientInfo filterInfo = new PurviewFilterClientInfo();
				if (!StringUtil.isNullOrEmpty(filter.getRoleId()))
					filterInfo.setRole(userManagerModule.getRoleById(filter
							.getRoleId()));
				filterInfo.setType("ADVANCED");
				filterInfo.setRoles(roles);
				filterInfo.setRootMdx(jobj.getString("rootMDX"));
				filterInfo.setFilterMdx(jobj.getString("filterMDX"));

				filterInfos.add(filterInfo);
			} else if (filter.getType() == HierarchyPuviewFilterType.MAPPING) {
				JSONObject jobj = JSONObject.fromString(filter.getExpr());
				PurviewFilterClientInfo filterInfo = new PurviewFilterClientInfo();
				filterInfo.setType("MAPPING");
				filterInfo.setMember(jobj.getString("member"));
				filterInfo.setGroup(jobj.getString("group"));
				if (jobj.has("memberPropName"))
					filterInfo.setMemberPropName(jobj
							.getString("memberPropName"));
				if (jobj.has("userPropName"))
					filterInfo.setUserPropName(jobj.getString("userPropName"));
				if (jobj.has("excludeRoles")) {
					JSONArray jarray = jobj.getJSONArray("excludeRoles");
					List<IRole> roles = new ArrayList<IRole>();
					int len = jarray.length();
					for (int i = 0; i < len; i++) {
						roles.add(userManagerModule.getRoleById(jarray
								.getString(i)));
					}
					filterInfo.setRoles(roles);
				}

				filterInfos.add(filterInfo);
			}
		}
		return filterInfos;
	}

	@Override
	public List<String> getHasFilterHierarchyIds(String dimId) {
		// Recurses into every non-HIERARCHY child, such as display folders, and collects the
		// hierarchies that have at least one stored purview filter.
		List<? extends ICatalogElement> children = catalogTreeModule
				.getChildElements(dimId);
		List<String> hierIds = new ArrayList<String>();
		for (ICatalogElement child : children) {
			if (StringUtil.equals(child.getType(), "HIERARCHY")) {
				List filters = getHierarchyPurviewFilters(child.getId());
				if (filters != null && filters.size() != 0) {
					hierIds.add(child.getId());
				}
			} else {
				hierIds.addAll(getHasFilterHierarchyIds(child.getId()));
			}
		}
		return hierIds;
	}

	@Override
	public boolean clearFiltersByHierarchyId(String hierId) {
		// Deletes each stored filter of the hierarchy, then notifies HierarchyPurviewFilterBO.
		List<HierarchyPurviewFilter> filters = OlapDAOFactory
				.getHierarchyPurviewFilterDAO().getByHierarchyID(hierId);
		for (HierarchyPurviewFilter filter : filters) {
			OlapDAOFactory.getHierarchyPurviewFilterDAO().delete(filter);
		}
		HierarchyPurviewFilterBO.filterChange(hierId);
		return true;
	}

	public List<Member> getHierarchyRootMembers(String hierarchyId,
			String levelName, int from, int count) {
		// Uses an empty query-filter list; see getHierarchyRootMembersByFilter.
		return getHierarchyRootMembersByFilter(hierarchyId, levelName, from,
				count, new ArrayList<Filter>());
	}

	public List<Member> getHierarchyRootMembersByFilter(String hierarchyId,
			String levelName, int from, int count, List<Filter> filters) {
		// Returns the members a user may start browsing from.
		DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory
				.getDimensionHierarchyDAO().load(hierarchyId);
		Dimension dim = hierarchy.getDimension();
		Cube cube = dim.getCube();
		String mdx = null;

		try {
			XMLA_Model m = getXMLA_Model(cube);

			HierarchyPurviewFilterBO filter = HierarchyPurviewFilterBO
					.getHierarchyPurviewFilterBO(hierarchyId);
			// Without a purview filter, for an admin, or when no filter items match, the result is
			// the plain level member list.
			if (filter == null) {
				return getLevelMembersByFilter(hierarchyId, levelName, from,
						count, filters);
			}
			Map<String, HierarchyPurviewFilterBO.FilterItem> items = filter.getMatchedFilterItemsMap();
			if (userManagerModule.isCurrentUserAdmin() || items == null) {
				return getLevelMembersByFilter(hierarchyId, levelName, from,
						count, filters);
			}
			Map<String, MemberSetting> memberCaptionMap = new HashMap<String, MemberSetting>();
			for (MemberSetting memberSetting : getMemberSettingByCubeId(cube
					.getId())) {
				String uniqueName = memberSetting.getName();
				memberCaptionMap.put(uniqueName, memberSetting);
			}
			Set<String> members = new HashSet<String>();
			// SUBTREE items add their member names, and the loop continues. The first EXPR or
			// MAPPING item, in the map's iteration order, either falls back to level members when
			// it is an exclude item or sets mdx and ends the loop. An unsupported type raises
			// OLAP_QUERY_PURVIEW_ERROR.
			for (HierarchyPurviewFilterBO.FilterItem item : items.values()) {
				if (item.getType() == HierarchyPuviewFilterType.SUBTREE) {
					members.addAll(item.getMembers());
					continue;
				} else if (item.getType() == HierarchyPuviewFilterType.EXPR) {
					if (filter.isExcludeItem(item)) {
						return getLevelMembersByFilter(hierarchyId, levelName,
								from, count, filters);
					}
					OlapQueryBO bo = new OlapQueryBO();
					bo.setCube(cube);
					// The root MDX of an EXPR item is run through OlapQueryBO.parseMDXDefine for
					// this cube.
					mdx = bo.parseMDXDefine(item.getRootMDX());
				} else if (item.getType() == HierarchyPuviewFilterType.MAPPING) {
					if (filter.isExcludeItem(item)) {
						return getLevelMembersByFilter(hierarchyId, levelName,
								from, count, filters);
					}
					// MAPPING items build their own expression and receive from and count.
					mdx = filter.getMappingExpr(item, m, from, count);
				} else {
					throw new QuararixException(
							OlapErrorCode.OLAP_QUERY_PURVIEW_ERROR).setDetail(
							"Unsupport type:" + item.getType().name());
				}
				break;
			}

			// With no EXPR or MAPPING item, the union of SUBTREE members is used, and an empty
			// union gives an empty result. The member list is parsed as MDX so query filters can
			// wrap the axis expression, and the final query pages with Subset(from, count).
			// Example: [Geo].[A] and [Geo].[B] with from 0 and count 10 give select
			// Subset({[Geo].[A],[Geo].[B]},0,10) on columns,{} on rows from [Sales].
			if (mdx == null) {
				if (members.size() == 0) {
					return new ArrayList<Member>();
				}
				StringBuilder buff = new StringBuilder();
				buff.append("select {");
				for (String name : members) {
					buff.append(name).append(',');
				}
				// Drops the trailing comma left by the loop.
				buff.setLength(buff.length() - 1);
				buff.append("} on columns ,{} on rows from [");
				buff.append(cube.getName()).append(']');

				Reader reader = new StringReader(buff.toString());
				Lexer lexer = new Lexer(reader);
				parser mdxParser = new parser(lexer);

				Exp rootExp = null;
				try {
					ParsedQuery parsedQuery = (ParsedQuery)mdxParser.parse().value;
					parsedQuery.afterParse();
					rootExp = parsedQuery.getAxes()[0].getExp();
					for (Filter queryFilter : filters) {
						if (queryFilter.isEnable()
								&& StringUtil.equals(queryFilter.getHierarchy(),
										hierarchyId)) {
							FilterBO filterBO = new FilterBO(queryFilter);
							try {
								rootExp = filterBO.filterExprDirect(m, rootExp);
							} catch (OlapException e) {
								throw new QuararixException(
								OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR);
							}
						}
					}
					StringBuilder sb = new StringBuilder();
					sb.append("select Subset({");
					sb.append(rootExp.toMdx());
					sb.append("},").append(from).append(',').append(count)
							.append(") on columns,{} on rows from [");
					sb.append(cube.getName()).append(']');
					mdx = sb.toString();
				} catch (Exception e) {
					// Any exception while parsing or filtering lands here, including the
					// QuararixException thrown just above. The page is then built from the raw
					// member list without query filters.
					StringBuilder sb = new StringBuilder();
					sb.append("select Subset({");
					for (String name : members) {
						sb.append(name).append(',');
					}
					sb.setLength(sb.length() - 1);
					sb.append("},").append(from).append(',').append(count)
							.append(") on columns,{} on rows from [");
					sb.append(cube.getName()).append(']');

					mdx = sb.toString();
				}

			} else {
				// EXPR and MAPPING expressions are wrapped in braces as the columns set, and no
				// Subset paging is added here.
				mdx = "select {" + mdx + "} on columns,{} on rows from ["
						+ cube.getName() + "]";
			}

			// Unlike the other member queries, this sets the MDX as the model's main query and
			// initializes the model again.
			m.setMdxQuery(mdx);
			m.initialize();

			Result modelResult = getResult(cube, m);
			if (modelResult.getAxes().length == 0) {
				throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
						.setDetail("Axes length is zero.");
			}
			Axis axis = modelResult.getAxes()[0];
			if (axis.getPositions() == null) {
				throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
						.setDetail("Position is null.");
			}

			List<Member> result = new ArrayList<Member>();
			for (Position item : axis.getPositions()) {
				com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
						.getMembers();
				if (modelMembers.length != 1) {
					throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
							.setDetail("Position members length is "
									+ modelMembers.length);
				}

				XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
				Member member = new Member();
				result.add(member);
				member.setName(modelMember.getUniqueName());

				MemberSetting memberSetting = memberCaptionMap.get(modelMember
						.getUniqueName());
				if (memberSetting == null) {
					if (modelMember.getCaption() != null) {
						member.setAlias(modelMember.getCaption());
					} else {
						String configValue = (String) getInstance()
								.getStateModule().getRequestAttribute(
										"SystemConfig_OLAP_NULL_MEMBER");
						if (configValue == null) {
							configValue = getInstance().getSystemConfigService()
									.getValue(
											SysParams.OLAP_NULL_MEMBER_CAPTION_DISPLAY
													.name());
							if (configValue == null) {
								configValue = StringUtil.getLanguageValue("Blank");
							}
							getInstance()
									.getStateModule()
									.setRequestAttribute(
											"SystemConfig_OLAP_NULL_MEMBER", configValue);
						}

						member.setAlias(configValue);
					}
				} else {
					// A stored setting supplies the alias here, without its description.
					member.setAlias(memberSetting.getAlias());
				}
				member.setChildCount((int) (modelMember.getDisplayInfo() & 0xFFFF));
			}
			return result;
		} catch (OlapException ex) {
			// The MDX text, when one was built, is logged before the exception is wrapped.
			if (mdx != null) {
				log.error(mdx);
			}
			throw new QuararixException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR, ex);
		}
	}

	@Override
	public CubeFormatter getCubeFormatter(String cubeId) {
		return OlapDAOFactory.getCubeFormatterDAO()
				.getCubeFormatterByCubeId(cubeId);
	}

	@Override
	public void clearCubeFormatter(String cubeId) {
		// Deletes the cube's formatter if it has one. Having none is not an error.
		CubeFormatter targetFormater = OlapDAOFactory.getCubeFormatterDAO()
				.getCubeFormatterByCubeId(cubeId);
		if (targetFormater != null) {
			OlapDAOFactory.getCubeFormatterDAO().delete(targetFormater);
		}
	}

	@Override
	public void setCubeFormatter(CubeFormatter formatter) {
		// Reuses the cube's stored formatter with its member formatters cleared, or creates one
		// with a fresh id. formatter.getCube() supplies the cube id used for the lookup.
		CubeFormatter targetFormater = OlapDAOFactory.getCubeFormatterDAO()
				.getCubeFormatterByCubeId(formatter.getCube());
		if (targetFormater != null) {
			targetFormater.getMemberFormatters().clear();
		} else {
			targetFormater = new CubeFormatter();
			targetFormater.setId(UUIDGenerator.generate());
			targetFormater.setCube(formatter.getCube());
		}
		targetFormater.setHierarchy(formatter.getHierarchy());
		// Copies only member formatters that have both a data type and a format type. Entries with
		// either one null or empty are dropped.
		for (MemberFormatter mFormatter : formatter.getMemberFormatters()) {
			if (mFormatter.getDataType() != null
					&& !"".equals(mFormatter.getDataType())
					&& mFormatter.getFormatType() != null
					&& !"".equals(mFormatter.getFormatType())) {
				MemberFormatter nFormatter = new MemberFormatter();
				nFormatter.setMemberName(mFormatter.getMemberName());
				nFormatter.setDataType(mFormatter.getDataType());
				nFormatter.setFormatType(mFormatter.getFormatType());
				nFormatter.setHierarchy(mFormatter.getHierarchy());
				nFormatter.setSolveOrder(mFormatter.getSolveOrder());
				targetFormater.getMemberFormatters().add(nFormatter);
			}
		}
		OlapDAOFactory.getCubeFormatterDAO().createXmlAndSave(targetFormater);
	}

	@Override
	public String getCubeIdByTreeId(String nodeId) {
		// Returns the id of a CUBE node directly. From a custom member or named set node, or one
		// of their folders, it walks up the parents until a CUBE is reached. Unknown ids, other
		// node types, or a walk that runs out of parents give null.
		ICatalogElement node = catalogTreeModule.getCatalogElementById(nodeId);
		if (node == null) {
			return null;
		}
		if (StringUtil.equals(node.getType(), "CUBE")) {
			return node.getId();
		} else if (StringUtil.equals(node.getType(), "CUBECUSTOMMEMBERS")
				|| StringUtil.equals(node.getType(), "CUSTOMMEMBER")
				|| StringUtil.equals(node.getType(), "CUBENAMEDSETS")
				|| StringUtil.equals(node.getType(), "NAMEDSET")) {
			while (node != null && !StringUtil.equals(node.getType(), "CUBE")) {
				node = catalogTreeModule.getParentCatalogElement(node.getId());
			}
			return node == null ? null : node.getId();
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String, Map<String, String>> getMemberProp(List<String> expList,
			List<MemberPropertySetting> settings, List<Formula> boFormulas) {
		// Reads member property values by adding one calculated member per setting and querying
		// those members against the given member expressions. The result maps member unique name
		// to property name to value text.
		Map<String, Map<String, String>> memPropsMap = new HashMap<String, Map<String, String>>();
		if (settings == null || settings.size() == 0)
			return memPropsMap;

		// All settings are taken to belong to the hierarchy of the first setting.
		String hierarchyId = settings.get(0).getHierId();

		DimensionHierarchy hier = getHierarchyById(hierarchyId);

		// The calculated members are placed in a hierarchy other than the one on rows. The default
		// host is the measures dimension's default hierarchy or its first hierarchy, or [Measures]
		// when none is found. If several dimensions are measures, the last one wins.
		String defaultUsedHierName = "[Measures]";
		for (Dimension tempDim : hier.getDimension().getCube().getDims()) {
			if (tempDim.getDimType() == DimensionType.MEASURES) {
				if (tempDim.getDefaultHierarchy() != null) {
					defaultUsedHierName = tempDim.getDefaultHierarchy()
							.getName();
				} else if (tempDim.getHierarchies().size() > 0) {
					defaultUsedHierName = tempDim.getHierarchies().get(0)
							.getName();
				}
			}
		}
		// When the rows are themselves measures, the host becomes the first hierarchy in the cube
		// whose name is not [Measures], compared case-insensitively.
		if (hier.getDimension().getDimType() == DimensionType.MEASURES) {
			List<Dimension> dims = hier.getDimension().getCube().getDims();
			for (Dimension tempDim : dims) {
				for (DimensionHierarchy tempHier : tempDim.getHierarchies()) {
					if (!StringUtil.equals("[Measures]".toUpperCase(),
							tempHier.getName().toUpperCase())) {
						defaultUsedHierName = tempHier.getName();
						break;
					}
				}
				if (!StringUtil.equals("[Measures]".toUpperCase(),
						defaultUsedHierName.toUpperCase())) {
					break;
				}
			}
		}
		Cube cube = hier.getDimension().getCube();

		try {
			XMLA_Model m = getXMLA_Model(cube);

			XMLA_QuaxUti util = new XMLA_QuaxUti();
			// Each expression string becomes a literal inside a set, so the rows are {exp1, exp2,
			// ...}. The set is then narrowed by the purview filter of the hierarchy.
			Object rowExps[] = new Object[expList.size()];
			for (int i = 0; i < expList.size(); i++) {
				rowExps[i] = Literal.createString(expList.get(i));
			}
			Exp rowExp = (Exp) util.createFunCall("{}", rowExps, 2);

			HierarchyPurviewFilterBO filter = HierarchyPurviewFilterBO
					.getHierarchyPurviewFilterBO(hierarchyId);
			if (filter != null)
				rowExp = filter.filterExpr(m, rowExp);

			Object colExps[] = new Object[settings.size()];
			List<Formula> formulas = new ArrayList<Formula>();
			// The caller's formulas are kept and written before the generated ones in the WITH
			// clause.
			formulas.addAll(boFormulas);
			for (int i = 0; i < settings.size(); i++) {
				MemberPropertySetting setting = settings.get(i);
				// Example for host [Measures], hierarchy [Geo] and property Code at index 0:
				// member [Measures].[QUARARIX_Member_Prop_0] is defined as IIF(
				// IsError([Geo].CurrentMember.Properties("Code")), "",
				// [Geo].CurrentMember.Properties("Code")). A member without the property then
				// yields an empty string instead of an error.
				String memberName = defaultUsedHierName + ".[QUARARIX_Member_Prop_" + i + "]";
				String memberProp = hier.getName() + ".CurrentMember.Properties(\"" + setting.getPropName() + "\")";
				String define = "'IIF( IsError(" + memberProp + ")" 
					+ ", \"\", " + memberProp + ")" + "'";
				
				// mondrian数据源的非文本型属性直接引用属性值
				if (cube.getDataSource().getType() == OlapDataSourceType.MONDRIAN) {
		        	// For Mondrian, the property's DATA_TYPE is discovered, and any type other
		        	// than the string 130 uses the plain property reference instead of the IIF
		        	// wrapper. Discovery failures are ignored, and the IIF form is kept.
		        	try {
		                ConnectionInfo connectionInfo = OlapDatasourceUtil.toConnectionInfo(cube
		                        .getDataSource());
		                XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
		                        connectionInfo.getUserName(), connectionInfo.getPassword(),
		                        connectionInfo.getXmlDataSource(), true, connectionInfo.getType(),
		                        getLocale());
		                soap.setDsId(cube.getDataSource().getId());

		                List<OlapItem> items = soap.discoverProp(connectionInfo.getCatalog(),
		                        cube.getName(), hier.getDimension().getName(), hier.getName(), setting.getLevelName());
		                for (OlapItem item : items) {
		                	if (StringUtil.equals(item.getName(), setting.getPropName())){
		                		String dataType = (String)item.getProperties().get("DATA_TYPE");
		                		if (!StringUtil.equals(dataType, "130")) {
		                			define = "'"+memberProp+"'";
		                		}	                		
		                		break;
		                	}
		                }

		        	} catch (Exception e) {
		        	}
		        }
				
				ExpParser expParser = new ExpParser();
				Formula formula = expParser.parseCustomMember(memberName,
						define);
				formulas.add(formula);
				colExps[i] = Literal.createString(memberName);
			}
			// The final query has the WITH formulas, the generated members on columns and the
			// member expressions on rows.
			Exp colExp = (Exp) util.createFunCall("{}", colExps, 2);
			StringBuffer sb = new StringBuffer();
			sb.append("with ");
			for (Formula formula : formulas) {
				sb.append(formula.toMdx() + " ");
			}
			sb.append("select ");
			sb.append(colExp.toMdx()).append(" on columns, ");
			sb.append(rowExp.toMdx()).append(" on rows from [");
			sb.append(cube.getName()).append("]");
			m.setUserMdx(sb.toString());
			Result modelResult = getResult(cube, m);

			// Rows are axis 1. Cells come row by row with settings.size() cells per row, so index
			// advances once per setting. Example: two rows and three settings read cells 0 to 2
			// for the first row and 3 to 5 for the second. Null cell values are left out of the
			// map.
			Axis axis = modelResult.getAxes()[1];
			int index = 0;
			for (Position item : axis.getPositions()) {
				com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
						.getMembers();
				XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
				Map<String, String> propMap = new HashMap<String, String>();
				memPropsMap.put(modelMember.getUniqueName(), propMap);
				for (MemberPropertySetting setting : settings) {
					Cell jpivotCell = (Cell) modelResult.getCells().get(
							index++);
					if (jpivotCell.getValue() != null) {
						propMap.put(setting.getPropName(), jpivotCell
								.getValue().toString());
					}
				}
			}

			return memPropsMap;
		} catch (OlapException ex) {
			throw new QuararixException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR, ex);
		}

	}

	@Override
	public MemberSetting getMemberSettingByCubeIdAndName(String cubeId,
			String name) {
		return OlapDAOFactory.getMemberSettingDAO().getByCubeIdAndName(cubeId, name);
	}

	@Override
	public List<MemberSetting> getMemberSettingByCubeId(String cubeId) {
		return OlapDAOFactory.getMemberSettingDAO().getByCubeId(cubeId);
	}

	@Override
	public void updateMemberSetting(MemberSetting setting) {
		// Upsert keyed by cube id and member unique name. A new setting gets a fresh id; an
		// existing one takes the new alias and description.
		MemberSetting dbSetting = getMemberSettingByCubeIdAndName(setting.getCubeId(), setting.getName());
		if (dbSetting == null) {
			setting.setId(UUIDGenerator.generate());
			OlapDAOFactory.getMemberSettingDAO().save(setting);
		} else {
			dbSetting.setAlias(setting.getAlias());
			dbSetting.setDesc(setting.getDesc());
			OlapDAOFactory.getMemberSettingDAO().update(dbSetting);
		}
		//成员别名变化时清除成员带出属性的缓存
		CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_MODEL_RESULT");
	}
	
	public boolean checkMemberAlias(MemberSetting setting) {
        // The name is split on dots and the second-to-last segment is taken as the parent, so
        // [Measures].[Sales] gives [Measures]. A single segment is its own parent.
        String[] names = setting.getName().split("\\.");
        String parentName = names[names.length - 1];
        if (names.length > 1) {
	        parentName = names[names.length - 2];
        }
        // For measures, the alias must differ from every other measure's alias among the first 100
        // members of the first level of [Measures]. Hidden measures are not in that list, and
        // names that are not measures pass unchecked.
        if ("[Measures]".equals(parentName)) {
        	DimensionHierarchy dimensionHierarchy = getHierarchyByCubeIdAndName(setting.getCubeId(), "[Measures]");
        	String hierarchyId = dimensionHierarchy.getId();
        	List<LevelInfo> levelInfos = getLevelInfoList(hierarchyId);
        	if (levelInfos.size() < 1)
        		throw new QuararixException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR);
        	
        	String levelName = levelInfos.get(0).getName();
        	List<Member> members = getLevelMembers(hierarchyId, levelName, 0, 100);
        	
        	for (Member member : members) {
        		if (!member.getName().equals(setting.getName())) {
            		if (member.getAlias().equals(setting.getAlias())) {
    	                throw new QuararixException(CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER)
    	                        .setDetail(": " + setting.getAlias());
            		}
        		}
        	}
        }
        return true;
	}

	@Override
	public void clearCubeAliasSetting(String cubeId) {
		// Resets the cube node using its name and existing description and hidden flag, then
		// resyncs the cube to refresh dimension and hierarchy aliases from captions. After that it
		// deletes all member and level settings of the cube and clears two caches.
		ICatalogElement cubeElement = catalogTreeModule.getCatalogElementById(cubeId);
		catalogTreeModule.updateCatalogElementEx(cubeId, cubeElement.getName(), cubeElement.getDesc(), cubeElement.isHiddenInBrowse());
		syncCube(cubeId);
		OlapDAOFactory.getMemberSettingDAO().deleteByCubeID(cubeId);
		OlapDAOFactory.getLevelSettingDAO().deleteByCubeID(cubeId);
		CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_MODEL_RESULT");
		CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_SOAP_LEVEL");
	}
	
	//清除指定成员别名
	@Override
	public String clearCubeMemberSettingByCubeAndName(String cubeId, String name) {
		// The setting is deleted first, so the model built below no longer applies the removed
		// alias and the caption read back is the server's. That caption is returned, or the name
		// itself when no position comes back.
		MemberSetting memberSetting = OlapDAOFactory.getMemberSettingDAO().getByCubeIdAndName(cubeId, name);
		if (memberSetting != null) {
			OlapDAOFactory.getMemberSettingDAO().deleteById(memberSetting.getId());
		}
		//成员别名变化时清除成员带出属性的缓存
		CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_MODEL_RESULT");
        Cube cube = (Cube) OlapDAOFactory.getCubeDAO().load(cubeId);
        String mdx = null;
        String memberDefaultAlias = name;
        try {
            XMLA_Model m = getXMLA_Model(cube);
            com.tonbeller.jpivot.olap.model.Member mem = getMember(m, name);
            if (mem == null) {
                throw new QuararixException(OlapErrorCode.META_GET_MEMBER_ERROR)
                        .setDetail(name);
            }
            XMLA_QuaxUti util = new XMLA_QuaxUti();
            Exp memberSet = (Exp) util.createFunCall("{}",
                    new Object[] { util.objForMember(mem) }, 2);
            mdx = "select " + memberSet.toMdx() + " on columns,{} on rows from ["
                  + cube.getName() + "]";
            m.setMdxQuery(mdx);
            m.initialize();

            Result modelResult = getResult(cube, m);
            if (modelResult.getAxes().length == 0) {
                throw new QuararixException(OlapErrorCode.META_GET_MEMBER_ERROR)
                        .setDetail("Axes length is zero.");
            }
            Axis axis = modelResult.getAxes()[0];
            if (axis.getPositions() == null) {
                throw new QuararixException(OlapErrorCode.META_GET_MEMBER_ERROR)
                        .setDetail("Position is null.");
            }

            for (Position item : axis.getPositions()) {
                com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
                        .getMembers();
                if (modelMembers.length != 1) {
                    throw new QuararixException(OlapErrorCode.META_GET_MEMBER_ERROR)
                            .setDetail("Position members length is "
                                    + modelMembers.length);
                }

                XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
                memberDefaultAlias = modelMember.getCaption();
            }
            return memberDefaultAlias;
        } catch (OlapException ex) {
            if (mdx != null) {
                log.error(mdx);
            }
            throw new QuararixException(OlapErrorCode.META_GET_MEMBER_ERROR, ex);
        }
	}

	@Override
	public List<String> getDataSourceListByDatasource(
			OlapDataSource olapDataSource) {
		// Uses the same password fallback as getCatalogInfoListByDatasource, then lists the data
		// sources.
		ConnectionInfo connectionInfo = OlapDatasourceUtil
				.toConnectionInfo(olapDataSource);
		if (connectionInfo.getPassword() == null
				&& !StringUtil.isNullOrEmpty(olapDataSource.getId())) {// 未传入密码时使用已保存的密码
			OlapDataSource dbDs = (OlapDataSource) OlapDAOFactory
					.getOlapDataSourceDAO().load(olapDataSource.getId());
			connectionInfo.setPassword(dbDs.getPassword());
		}
		return getDataSourceList(connectionInfo);
	}

	@Override
	public List<Member> getChildrenWithoutPurview(String hierarchyId,
			String memberName, int from, int to) {
        // Returns the children of a member with no purview or query filters. Aliases and child
        // counts are filled as in getChildrenByFilter, and an unknown member is an error rather
        // than an empty list.
        DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO()
        .load(hierarchyId);
        Dimension dim = hierarchy.getDimension();
        Cube cube = dim.getCube();

        Map<String, MemberSetting> memberCaptionMap = new HashMap<String, MemberSetting>();
        for (MemberSetting memberSetting : getMemberSettingByCubeId(cube.getId())) {
        	String uniqueName = memberSetting.getName();
        	memberCaptionMap.put(uniqueName, memberSetting);
        }
        try {
        	XMLA_Model m = getXMLA_Model(cube);
            com.tonbeller.jpivot.olap.model.Member mem = getMember(m, memberName);
            if (mem == null) {
                throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
                        .setDetail(memberName);
            }
            XMLA_QuaxUti util = new XMLA_QuaxUti();
            Exp exp = (Exp) util.createFunCall("Children",
                    new Object[] { util.objForMember(mem) }, 1);
            Exp subset = (Exp) util.createFunCall("SubSet", new Object[] { exp,
                    Literal.create(from), Literal.create(to) }, 0);
            String mdx = "select " + subset.toMdx() + " on columns,{} on rows from ["
                         + cube.getName() + "]";
            m.setUserMdx(mdx);
            Result modelResult = getResult(cube, m);
            if (modelResult.getAxes().length == 0) {
            	throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
                .setDetail("Axes length is zero.");
            }
            Axis axis = modelResult.getAxes()[0];
            if (axis.getPositions() == null) {
            	throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
                .setDetail("Position is null.");
            }

            List<Member> result = new ArrayList<Member>();
            for (Position item : axis.getPositions()) {
                com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
                        .getMembers();
                if (modelMembers.length != 1) {
                    throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
                            .setDetail("Position members length is "
                                    + modelMembers.length);
                }

                XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
                Member member = new Member();
                result.add(member);
                member.setName(modelMember.getUniqueName());

                MemberSetting memberSetting = memberCaptionMap.get(modelMember
                        .getUniqueName());
                if (memberSetting == null) {
                    if (modelMember.getCaption() != null) {
                        member.setAlias(modelMember.getCaption());
                    } else {
                        String configValue = (String) getInstance()
                                .getStateModule().getRequestAttribute(
                                        "SystemConfig_OLAP_NULL_MEMBER");
                        if (configValue == null) {
                            configValue = getInstance().getSystemConfigService()
                                    .getValue(
                                            SysParams.OLAP_NULL_MEMBER_CAPTION_DISPLAY
                                                    .name());
                            if (configValue == null) {
                                configValue = StringUtil.getLanguageValue("Blank");
                            }
                            getInstance().getStateModule().setRequestAttribute(
                                    "SystemConfig_OLAP_NULL_MEMBER", configValue);
                        }

                        member.setAlias(configValue);
                    }
                } else {
                    member.setAlias(memberSetting.getAlias());
                    member.setDesc(memberSetting.getDesc());
                }
                member.setChildCount((int) (modelMember.getDisplayInfo() & 0xFFFF));
            }
            return result;
        } catch (OlapException ex) {
            throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR, ex);
        }
	}
    
	@Override
	public List<Member> getLevelMembersWithoutPurview(String hierarchyId, String levelName, int from, int to) {
        // Returns all members of a level with no purview filter, no query filters and no measure
        // visibility step. An unknown level name is an error.
        DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO()
                .load(hierarchyId);
        Dimension dim = hierarchy.getDimension();
        Cube cube = dim.getCube();

        Map<String, MemberSetting> memberCaptionMap = new HashMap<String, MemberSetting>();
        for (MemberSetting memberSetting : getMemberSettingByCubeId(cube.getId())) {
        	String uniqueName = memberSetting.getName();
        	memberCaptionMap.put(uniqueName, memberSetting);
        }
        try {
        	XMLA_Model m = getXMLA_Model(cube);
        	XMLA_Level level = (XMLA_Level) m.lookupLevelByUName(levelName);
        	if (level == null) {
        		throw new QuararixException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR)
        		        .setDetail(levelName);
        	}
        	XMLA_QuaxUti util = new XMLA_QuaxUti();
        	Exp exp = (Exp) util.createFunCall("AllMembers", new Object[] { level },
        	        1);
        	Exp subset = (Exp) util.createFunCall("SubSet", new Object[] { exp,
        	        Literal.create(from), Literal.create(to) }, 0);
        	String mdx = "select " + subset.toMdx() + " on columns,{} on rows from ["
                         + cube.getName() + "]";
        	m.setUserMdx(mdx);
            Result modelResult = getResult(cube, m);
            if (modelResult.getAxes().length == 0) {
            	throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
                .setDetail("Axes length is zero.");
            }
            Axis axis = modelResult.getAxes()[0];
            if (axis.getPositions() == null) {
            	throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
                .setDetail("Position is null.");
            }

            List<Member> result = new ArrayList<Member>();
            for (Position item : axis.getPositions()) {
                com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
                        .getMembers();
                if (modelMembers.length != 1) {
                    throw new QuararixException(OlapErrorCode.META_GET_CHILDREN_MEMBER_ERROR)
                            .setDetail("Position members length is "
                                    + modelMembers.length);
                }

                XMLA_Member modelMember = (XMLA_Member) modelMembers[0];
                Member member = new Member();
                result.add(member);
                member.setName(modelMember.getUniqueName());

                MemberSetting memberSetting = memberCaptionMap.get(modelMember
                        .getUniqueName());
                if (memberSetting == null) {
                    if (modelMember.getCaption() != null) {
                        member.setAlias(modelMember.getCaption());
                    } else {
                        String configValue = (String) getInstance()
                                .getStateModule().getRequestAttribute(
                                        "SystemConfig_OLAP_NULL_MEMBER");
                        if (configValue == null) {
                            configValue = getInstance().getSystemConfigService()
                                    .getValue(
                                            SysParams.OLAP_NULL_MEMBER_CAPTION_DISPLAY
                                                    .name());
                            if (configValue == null) {
                                configValue = StringUtil.getLanguageValue("Blank");
                            }
                            getInstance().getStateModule().setRequestAttribute(
                                    "SystemConfig_OLAP_NULL_MEMBER", configValue);
                        }

                        member.setAlias(configValue);
                    }
                } else {
                    member.setAlias(memberSetting.getAlias());
                    member.setDesc(memberSetting.getDesc());
                }
                member.setChildCount((int) (modelMember.getDisplayInfo() & 0xFFFF));
            }
            return result;
        } catch (OlapException ex) {
            throw new QuararixException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR, ex);
        }
	}
	
	@Override
	public LevelSetting getLevelSettingByCubeIdAndName(String cubeId,
			String name) {
		return OlapDAOFactory.getLevelSettingDAO().getByCubeIdAndName(cubeId, name);
	}

	@Override
	public List<LevelSetting> getLevelSettingByCubeId(String cubeId) {
		return OlapDAOFactory.getLevelSettingDAO().getByCubeId(cubeId);
	}

	@Override
	public void updateLevelSetting(LevelSetting setting) {
		// Upsert keyed by cube id and level unique name, in the same way as updateMemberSetting.
		LevelSetting dbSetting = getLevelSettingByCubeIdAndName(setting.getCubeId(), setting.getName());
		if (dbSetting == null) {
			setting.setId(UUIDGenerator.generate());
			OlapDAOFactory.getLevelSettingDAO().save(setting);
		} else {
			dbSetting.setAlias(setting.getAlias());
			dbSetting.setDesc(setting.getDesc());
			OlapDAOFactory.getLevelSettingDAO().update(dbSetting);
		}
		//层级别名变化时清除层级缓存
		CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_SOAP_LEVEL");
	}
	
	public boolean checkLevelAlias(LevelSetting setting) {
		// The first dot-separated segment is taken as the hierarchy name, so [Geo].[City] gives
		// [Geo]. The alias must differ from that of every other level in the hierarchy, where
		// level aliases already include stored settings.
		String[] names = setting.getName().split("\\.");
		String parentName = names[0];
			DimensionHierarchy dimensionHierarchy = getHierarchyByCubeIdAndName(
					setting.getCubeId(), parentName);
			String hierarchyId = dimensionHierarchy.getId();
			List<LevelInfo> levelInfos = getLevelInfoList(hierarchyId);
			if (levelInfos.size() < 1)
				throw new QuararixException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR);

			for (LevelInfo levelInfo : levelInfos) {
					if (!levelInfo.getName().equals(setting.getName())) {
						if (levelInfo.getAlias().equals(setting.getAlias())) {
							throw new QuararixException(
									CatalogTreeErrorCode.CATALOG_DUPLICATE_FOLDER)
									.setDetail(": " + setting.getAlias());
						}
					}
			}

		return true;
	}

	/*
	 * 清除指定层级设置
	 */
	@Override
	public String clearCubeLevelSettingByCubeAndName(String cubeId, String name) {
		// Deletes the setting for this cube and level name, then returns the level caption from a
		// fresh model.
		OlapDAOFactory.getLevelSettingDAO().deleteByCubeID(cubeId, name);
		CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_SOAP_LEVEL");
		Cube cube = (Cube) OlapDAOFactory.getCubeDAO().load(cubeId);
		String levelDefaultAlias = name;

		try {
			XMLA_Model m = getXMLA_Model(cube);
			XMLA_Level xmlaLevel = (XMLA_Level) m.lookupLevelByUName(name);
			levelDefaultAlias = xmlaLevel.getCaption();
			return levelDefaultAlias;
		} catch (OlapException ex) {
			throw new QuararixException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR, ex);
		}
	}

	@Override
	public String clearCubeAlias(String cubeId) {
		// Passes the node name and an empty description, keeping the hidden flag, and returns the
		// name as the text to display. Unlike clearCubeAliasSetting, this empties the description.
		ICatalogElement cubeElement = catalogTreeModule.getCatalogElementById(cubeId);
		catalogTreeModule.updateCatalogElementEx(cubeId, cubeElement.getName(), "", cubeElement.isHiddenInBrowse());
		return cubeElement.getName();
	}

	// 清除维度别名
	@Override
	public String clearDimensionAlias(String cubeId, String dimId) {
		// Finds the dimension's caption on the server and writes it, with an empty description, to
		// the dimension node.
		Cube cube = (Cube) OlapDAOFactory.getCubeDAO().load(cubeId);
		OlapDataSource ds = cube.getDataSource();
		ConnectionInfo connectionInfo = OlapDatasourceUtil.toConnectionInfo(ds);
		try {
			XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
					connectionInfo.getUserName(), connectionInfo.getPassword(),
					connectionInfo.getXmlDataSource(), true, connectionInfo.getType(),
					getLocale());
			soap.setDsId(ds.getId());
			CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_SOAP_DIM");
			Dimension dimension = (Dimension) OlapDAOFactory.getDimensionDAO()
					.load(dimId);
			List<OlapItem> items = soap.discoverDim(ds.getCatalog(),
					cube.getName());

			for (int i = 0; i < items.size(); i++) {
				OlapItem item = items.get(i);
				if (StringUtil.equals(item.getUniqueName(), dimension.getName())) {
					catalogTreeModule.updateCatalogElementEx(dimId,
							item.getCaption(), "", false);
					break;
				}
			}

			// When the dimension has exactly one child node, that node's alias is also cleared
			// through clearHierarchyAlias. The return value is the alias of the Dimension object
			// loaded before the update.
			List<? extends ICatalogElement> hierElements = catalogTreeModule
					.getAllChildren(dimId);
			// 如果维度下只有一个层级，则一同清除该层级的别名
			if (hierElements.size() == 1) {
				String hierId = hierElements.get(0).getId();
				clearHierarchyAlias(cubeId, hierId);
			}
			return dimension.getAlias();
		} catch (OlapException e) {
			throw new QuararixException(OlapErrorCode.META_GET_XMLA_DATASOURCE_INFO_ERROR, e);
		}
	}

	// 清除层次别名
	@Override
	public String clearHierarchyAlias(String cubeId, String hierarchyId) {
		// Writes the server caption of the hierarchy, with an empty description, to its node, and
		// returns the alias of the hierarchy object loaded before.
		Cube cube = (Cube) OlapDAOFactory.getCubeDAO().load(cubeId);
		OlapDataSource ds = cube.getDataSource();
		ConnectionInfo connectionInfo = OlapDatasourceUtil.toConnectionInfo(ds);
		try {
			XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
					connectionInfo.getUserName(), connectionInfo.getPassword(),
					connectionInfo.getXmlDataSource(), true, connectionInfo.getType(),
					getLocale());
			soap.setDsId(ds.getId());
			CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_SOAP_DIM");
			DimensionHierarchy hier = (DimensionHierarchy) OlapDAOFactory
					.getDimensionHierarchyDAO().load(hierarchyId);

			List<OlapItem> items = soap.discoverHier(ds.getCatalog(),
					cube.getName(), hier.getDimension().getName());

			for (int i = 0; i < items.size(); i++) {
				OlapItem item = items.get(i);
				if (StringUtil.equals(item.getUniqueName(), hier.getName())) {
					catalogTreeModule.updateCatalogElementEx(hierarchyId, item
							.getCaption(), "", false);
					break;
				}
			}
			return hier.getAlias();

		} catch (OlapException e) {
			throw new QuararixException(OlapErrorCode.META_GET_XMLA_DATASOURCE_INFO_ERROR, e);
		}
	}
	

	/**
	 * 判断公式的正确性
	 */
	@Override
	public boolean checkExpValid(String cubeId, String exp) {
        // Runs the expression as the whole columns set and returns true when the first position
        // holds exactly one member. No axes, no positions, or a multi-member first position give
        // false, while server errors raise an exception.
        Cube cube = (Cube) OlapDAOFactory.getCubeDAO().load(cubeId);
        Map<String, String> memberCaptionMap = new HashMap<String, String>();
        for (MemberSetting memberSetting : getMemberSettingByCubeId(cube.getId())) {
            String uniqueName = memberSetting.getName();
            String caption = memberSetting.getAlias();
            memberCaptionMap.put(uniqueName, caption);
        }
        try {
            XMLA_Model m = getXMLA_Model(cube);
            String mdx = "select {" + exp + "} on columns,{} on rows from ["
                  + cube.getName() + "]";
            m.setUserMdx(mdx);

            Result modelResult = getResult(cube, m);
            if (modelResult.getAxes().length == 0) {
            	return false;
            }
            Axis axis = modelResult.getAxes()[0];
            if (axis.getPositions() == null) {
            	return false;
            }
            if (axis.getPositions().size() <= 0) {
            	return false;
            }
            Position item = axis.getPositions().get(0);

            com.tonbeller.jpivot.olap.model.Member[] modelMembers = item
                    .getMembers();
            if (modelMembers.length != 1) {
            	return false;
            } 
            return true;
        } catch (OlapException ex) {
            throw new QuararixException(OlapErrorCode.META_GET_LEVEL_MEMBER_ERROR, ex);
        }
	}

	@Override
	public String getAllHierarchy(String cubeId) {
        // Builds a JSON array of every hierarchy under the cube's DIMENSIONS and MEASURES folders,
        // each with a nested object for its dimension.
        JSONArray rtn = new JSONArray();
        OlapDataSource olapDataSource = getDatasourceByCubeId(cubeId);
        List<? extends ICatalogElement> cubeChildList = catalogTreeModule.getAllChildren(cubeId);        
        for (ICatalogElement cubeChild : cubeChildList) {
            if (cubeChild.getType().equals("DIMENSIONS") || cubeChild.getType().equals("MEASURES")) {
                List<? extends ICatalogElement> dimList = catalogTreeModule.getAllChildren(cubeChild.getId());
                for (ICatalogElement dim : dimList) {
                    List<? extends ICatalogElement> hierarchyList = catalogTreeModule.getAllChildren(dim.getId());
                    for (ICatalogElement hierarchy : hierarchyList ) {
                        DimensionHierarchy temp = (DimensionHierarchy) OlapDAOFactory
                        .getDimensionHierarchyDAO().load(hierarchy.getId());
                        
                        // Nodes that do not load as hierarchies are skipped.
                        if (temp != null) {
                        	JSONObject json = JSONObject.fromObject(temp);                        	                       	
                        	String  dimName = temp.getDimension().getName();
                        	String  dimAlias = temp.getDimension().getAlias();

                        	// For PALO datasources, the server alias map replaces the dimension
                        	// alias and the hierarchy alias when it has entries for their names.
                        	if (olapDataSource.getType().equals(OlapDataSourceType.PALO)) {
                        		initCache();
                        		Map<String, String> aliasMap = getAliasMap(olapDataSource, cubeId);
                				if (aliasMap.containsKey(dimName)) {
                					dimAlias = aliasMap.get(dimName);
                				}
                    			
                				if (aliasMap.containsKey(temp.getName())) {
                					json.put("alias", aliasMap.get(temp.getName()));
                				}

                        	}
                        	JSONObject dimObject = new JSONObject();
                        	dimObject.put("name", dimName);
                        	dimObject.put("alias", dimAlias);
                        	dimObject.put("desc", temp.getDimension().getDesc());
                        	dimObject.put("dimType", temp.getDimension().getDimType().toString());
							json.put("dimension", dimObject);
                        	
                            rtn.put(json);
                        }
                    }
                }
            }
          }
        return rtn.toString();
	}

	@SuppressWarnings("unchecked")
	public List getHierarchyRootMembersWithCustom(String clientId,
			String hierarchyId, String levelName, int from, int count) {
        // Returns a two-element list: the root members from getHierarchyRootMembersByFilter, then
        // the custom members of this hierarchy that have no parent.
        List rtn = new ArrayList();
        List<Member> memberList = getHierarchyRootMembersByFilter(hierarchyId, levelName, 
                from, count, new ArrayList<Filter>());
        rtn.add(memberList);
        DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory
        .getDimensionHierarchyDAO().load(hierarchyId);
        Dimension dim = hierarchy.getDimension();
        Cube cube = dim.getCube();
        List<? extends ICatalogElement> cubeChildList = catalogTreeModule.getAllChildren(cube.getId());
        List<CustomMember> customMemberList = null;
        // customMemberList is replaced for each CUBECUSTOMMEMBERS child, so the list from the last
        // one found is kept.
        for (ICatalogElement cubeChild : cubeChildList) {
            if (cubeChild.getType().equals("CUBECUSTOMMEMBERS")) {
            	customMemberList = getAllCustomMemberByHierarchy(cubeChild, hierarchy.getName(), null);
            }            
        }
        if(customMemberList == null){
        	customMemberList = new ArrayList<CustomMember>();
        }
        // Custom members held for the client are added when they belong to this hierarchy and have
        // no parent.
        List<CustomMember> localCustomMemberList = OlapQueryClientService.getInstance().getCustomMembers(clientId);
        for(CustomMember member : localCustomMemberList){
        	if(member.getHierarchyName().equals(hierarchy.getName()) 
    				&& StringUtil.isNullOrEmpty(member.getParentName())){
    			customMemberList.add(member);
    		}
        }
        rtn.add(customMemberList);
		return rtn;
	}

	@SuppressWarnings("unchecked")
	public List getChildrenWithCustom(String clientId, String hierarchyId, String memberName, int from, int to) {
        // Returns the same two-element result for the children of memberName. Custom members
        // qualify when their parent name equals memberName.
        List rtn = new ArrayList();
        List<Member> memberList = getChildrenByFilter(hierarchyId, memberName, 
                from, to, new ArrayList<Filter>());
        rtn.add(memberList);
        DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory
        .getDimensionHierarchyDAO().load(hierarchyId);
        Dimension dim = hierarchy.getDimension();
        Cube cube = dim.getCube();
        List<? extends ICatalogElement> cubeChildList = catalogTreeModule.getAllChildren(cube.getId());
        List<CustomMember> customMemberList = null;
        for (ICatalogElement cubeChild : cubeChildList) {
            if (cubeChild.getType().equals("CUBECUSTOMMEMBERS")) {
            	customMemberList = getAllCustomMemberByHierarchy(cubeChild, hierarchy.getName(), memberName);
            }            
        }
    	
        if(customMemberList == null){
        	customMemberList = new ArrayList<CustomMember>();
        }
        List<CustomMember> localCustomMemberList = OlapQueryClientService.getInstance().getCustomMembers(clientId);
        for(CustomMember member : localCustomMemberList){
        	if(member.getHierarchyName().equals(hierarchy.getName()) 
        		&& memberName != null && memberName.equals(member.getParentName())){
        		customMemberList.add(member);
        	}
        }
        rtn.add(customMemberList);
		return rtn;
	}

	private List<CustomMember> getAllCustomMemberByHierarchy(ICatalogElement folder, 
			String hierarchyName, String memberName) {
		List<CustomMember> rtn = new ArrayList<CustomMember>();
		List<? extends ICatalogElement> childList = catalogTreeModule.getAllChildren(folder.getId());
		for (ICatalogElement child : childList) {
			if (child.getType().equals("CUSTOMMEMBER")) {
			    CustomMember member = (CustomMember)OlapDAOFactory.getCustomMemberDAO().load(child.getId());
			    // A member qualifies when it is in the hierarchy and either memberName is null and
			    // it has no parent, or its parent name equals memberName; && binds tighter than ||
			    // here.
			    if(member.getHierarchyName().equals(hierarchyName) 
			    		&& (memberName == null && StringUtil.isNullOrEmpty(member.getParentName()) 
			    		|| memberName != null && memberName.equals(member.getParentName()))){
			    	rtn.add(member);
			    }
			}else if(child.getType().equals("CUBECUSTOMMEMBERS")){
				rtn.addAll(getAllCustomMemberByHierarchy(child, hierarchyName, memberName));
			}
		}
		return rtn;
	}

	@SuppressWarnings("unchecked")
	public List getNamedsetsAndFolderByFolderIdAndHierarchyId(String folderId,
			String hierarchyId) {
		// One-level listing of named set folders, plus the named sets whose hierarchy name equals
		// this hierarchy's name.
		DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory
        .getDimensionHierarchyDAO().load(hierarchyId);
		List children = new ArrayList();
		List<? extends ICatalogElement> childeElements = catalogTreeModule
				.getChildElements(folderId);
		for (ICatalogElement child : childeElements) {
			if (StringUtil.equals(child.getType(), "CUBENAMEDSETS")) {
				children.add(child);
			} else if (StringUtil.equals(child.getType(), "NAMEDSET")) {
				NamedSet nameSet = getCubeNamedSetById(child.getId());
				if(nameSet != null && nameSet.getHierarchyName().equals(hierarchy.getName()))
					children.add(nameSet);
			}
		}
		return children;
	}

	public OlapDataSource getDatasourceByCubeId(String cubeId) {
		return (OlapDataSource) OlapDAOFactory
        .getCubeDAO().load(cubeId).getDataSource();
	}
	/**
	 * Shared across calls. It is created lazily and created again when it reports that it is no
	 * longer alive.
	 */
	static Cache<String, Map<String, String>> paloAliasCache = null;

    private void initCache(){
	    // Checked once without the lock and again inside it, so concurrent first callers end up
	    // with a single cache.
	    if(paloAliasCache == null || !paloAliasCache.isAlive()){
	        synchronized (this) {
	            if(paloAliasCache == null || !paloAliasCache.isAlive()){
	                paloAliasCache = CacheBuilderFactory.createCacheBuilder().createCache("paloAliasCache");	            
	            }
	        }
	    }   
	}
	/**
	 * Builds a fresh map on every call and stores it under cubeId, an underscore and the user's
	 * language code, replacing any earlier entry. Example key: APCUBE.Palo.Sales_en.
	 */
	private Map<String, String> getAliasMap(OlapDataSource olapDataSource, String cubeId) {

		Locale locale = CommonUtil.getInstance().getUserLocale(
				getStateModule().getRequest());
		String language = locale .getLanguage();
		String key = cubeId + "_" + language;
		Map<String, String> aliasMap = null;
		
			// The map goes into the cache before it is filled. It is the same object, so the
			// entries added below are visible there.
			aliasMap = new HashMap<String, String>();
			paloAliasCache.put(key, aliasMap);
			ConnectionInfo connectionInfo = OlapDatasourceUtil
					.toConnectionInfo(olapDataSource);
			if (connectionInfo.getPassword() == null
					&& !StringUtil.isNullOrEmpty(olapDataSource.getId())) {// 未传入密码时使用已保存的密码
				OlapDataSource dbDs = (OlapDataSource) OlapDAOFactory
						.getOlapDataSourceDAO().load(olapDataSource.getId());
				connectionInfo.setPassword(dbDs.getPassword());
			}
			List<CubeInfo> cubeInfoList = getCubeInfoList(connectionInfo);
			// The cube name is the text after the last dot of the cube id, so APCUBE.Palo.Sales
			// gives Sales.
			String cubeName = cubeId.substring(cubeId.lastIndexOf(".") + 1);
			for (CubeInfo info : cubeInfoList) {
				if (info.getName().equals(cubeName)
						&& !StringUtil.isNullOrEmpty(info.getAlias())) {
					aliasMap.put(info.getName(), info.getAlias());
				}
			}

			// The two-argument overload returns the cube's dimensions. Each non-empty caption is
			// stored under the dimension's unique name.
			List<OlapItem> dimInfoList = getCubeInfoList(connectionInfo,
					cubeName);
			for (OlapItem item : dimInfoList) {
				if (!StringUtil.isNullOrEmpty(item.getCaption())) {
					aliasMap.put(item.getUniqueName(), item.getCaption());
				}
			}

		return aliasMap;
	}

	public List<OlapItem> getCubeInfoList(ConnectionInfo connectionInfo,
			String cubeName) {
		try {
			// Opens a connection under TEMP_DATASOURCE, discovers the cube's dimensions and sorts
			// them by DIMENSION_ORDINAL numerically, with a null ordinal counting as equal.
			XMLA_SOAP soap = new XMLA_SOAP(connectionInfo.getUrl(),
					connectionInfo.getUserName(), connectionInfo.getPassword(),
					connectionInfo.getXmlDataSource(), true, connectionInfo.getType(),
					getLocale());
			soap.setDsId("TEMP_DATASOURCE");
			List<OlapItem> items = soap
					.discoverDim(connectionInfo.getCatalog(), cubeName);
			Collections.sort(items, new Comparator<OlapItem>() {
				public int compare(OlapItem o1, OlapItem o2) {
					String n1 = (String) o1.getProperty("DIMENSION_ORDINAL");
					String n2 = (String) o2.getProperty("DIMENSION_ORDINAL");
					if (n1 == null || n2 == null) {
						return 0;
					} else {
						return Integer.parseInt(n1) - Integer.parseInt(n2);
					}
				}
			});

			return items;
		} catch (OlapException ex) {
			throw new QuararixException(OlapErrorCode.META_GET_CUBE_INFO_ERROR, ex);
		}
	}

	public List<? extends ICatalogElement> getChildElements(String parentId) {
		// Lists the children and adjusts their labels in place before returning them.
		List<? extends ICatalogElement> rtn = getCatalogTreeModule()
				.getChildElements(parentId);
		// 立方体下的文件夹按用户语言显示名称
		Locale locale = CommonUtil.getInstance().getUserLocale(
				getStateModule().getRequest());
		// Under a cube (ids starting with APCUBE.), the four folder types are relabelled in the
		// user's language.
		if (parentId.startsWith("APCUBE.")) {
			for (ICatalogElement elem : rtn) {
				CatalogElement c = (CatalogElement) elem;
				if ("MEASURES".equals(elem.getType())) {
					c.getNode().setAlias(StringUtil.getLanguageValue("Measure", locale));
				}else if ("DIMENSIONS".equals(elem.getType())) {
					c.getNode().setAlias(StringUtil.getLanguageValue("Dimension", locale));
				}else if ("CUBECUSTOMMEMBERS".equals(elem.getType())) {
					c.getNode().setAlias(StringUtil.getLanguageValue("CustomMember", locale));
				}else if ("CUBENAMEDSETS".equals(elem.getType())) {
					c.getNode().setAlias(StringUtil.getLanguageValue("Customnamedsets", locale));
				}
			}
		} else {
			// For children of a folder whose parent is a PALO cube, elements whose names are in
			// the alias map take the server alias.
			if (rtn.size() > 0) {
				ICatalogElement parentElement = getCatalogTreeModule()
						.getParentCatalogElement(parentId);
				if (parentElement != null
						&& "CUBE".equals(parentElement.getType())) {
	                OlapDataSource olapDataSource = getDatasourceByCubeId(parentElement.getId());
	                if (olapDataSource.getType()
						.equals(OlapDataSourceType.PALO)) {
						initCache();
						Map<String, String> aliasMap = getAliasMap(
								olapDataSource, parentElement.getId());
						if (aliasMap.size() > 0) {
							for (ICatalogElement elem : rtn) {
								if (aliasMap.containsKey(elem.getName())) {
									CatalogElement c = (CatalogElement) elem;
									c.getNode().setAlias(
											aliasMap.get(elem.getName()));
								}
							}
						}
	                }
				}
			}
		}

		return rtn;
	}


    public ICatalogElement getCatalogElementById(String id) {
        ICatalogElement rtn = getCatalogTreeModule()
                .getCatalogElementById(id);
		// Cube and hierarchy ids, recognised by their APCUBE. and APHIER. prefixes, get the PALO
		// alias when their datasource is PALO. Everything else is returned as loaded.
		if (id.startsWith("APCUBE.")) {
			OlapDataSource olapDataSource = getDatasourceByCubeId(id);
			if (olapDataSource.getType().equals(OlapDataSourceType.PALO)) {
				initCache();
				Map<String, String> aliasMap = getAliasMap(olapDataSource, id);
				if (aliasMap.containsKey(rtn.getName())) {
					CatalogElement c = (CatalogElement) rtn;
					c.getNode().setAlias(aliasMap.get(rtn.getName()));
				}

			}
		} else if (id.startsWith("APHIER.")) {
			DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory
					.getDimensionHierarchyDAO().load(id);
			OlapDataSource olapDataSource = (OlapDataSource) hierarchy
					.getDimension().getCube().getDataSource();
			if (olapDataSource.getType().equals(OlapDataSourceType.PALO)) {
				initCache();
				Map<String, String> aliasMap = getAliasMap(olapDataSource,
						hierarchy.getDimension().getCube().getId());
				if (aliasMap.containsKey(rtn.getName())) {
					CatalogElement c = (CatalogElement) rtn;
					c.getNode().setAlias(aliasMap.get(rtn.getName()));
				}

			}
		}
        return rtn;
    }

	public MdxTemplate getMdxTemplateById(String id) {
		MdxTemplate rtn = (MdxTemplate) OlapDAOFactory.getMdxTemplateDAO()
				.load(id);
		return rtn;
	}

	public MdxTemplate createMdxTemplate(String parentId, MdxTemplate obj) {
		// Gets a fresh id, and an empty alias defaults to the name.
		obj.setId(UUIDGenerator.generate());
		if (StringUtil.isNullOrEmpty(obj.getAlias())) {
			obj.setAlias(obj.getName());
		}
		OlapDAOFactory.getMdxTemplateDAO().save(obj);
		catalogTreeModule.createResourceNode(parentId, obj, "MDXTEMPLATE");
		return obj;
	}

	public MdxTemplate updateMdxTemplate(MdxTemplate obj) {
		MdxTemplate template = (MdxTemplate) OlapDAOFactory
				.getMdxTemplateDAO().load(obj.getId());
		// Name, alias, description and content come from obj, and an empty alias again falls back
		// to the name. The catalog node then takes the new alias and description.
		template.setName(obj.getName());
		if (StringUtil.isNullOrEmpty(obj.getAlias())) {
			template.setAlias(obj.getName());
		} else {
			template.setAlias(obj.getAlias());
		}
		template.setDesc(obj.getDesc());
		template.setContent(obj.getContent());
		OlapDAOFactory.getMdxTemplateDAO().save(template);
		catalogTreeModule.updateCatalogElement(template.getId(),
				template.getAlias(), template.getDesc());
		return template;
	}

	/**
	 * 启动后执行
	 */
	public void afterStartup() {
		// 启动后预加载OLAP页面
		try {
			// Runs when the license key map has an Analysis entry. A FakeHttpRequest is set on the
			// state module, so code that reads the current request, such as getLocale, has one
			// outside a real HTTP call. Both JSP outputs go to a buffer that is then dropped.
			if (framework.getFrameworkConfiguraion().getLicenseKeyMap().containsKey("Analysis")) {
				FakeHttpRequest request = new FakeHttpRequest();
				stateModule.setRequest(request);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				OlapQueryClientService clientService = OlapQueryClientService.getInstance();
				clientService.includeJSP("/vision/js/bof/olapquery/olapquery/OlapTable.jsp", out);
				clientService.includeJSP("/vision/js/bof/olapquery/olapquery/OlapQueryView.jsp", out);
			}
		} catch (Exception e) {
			// Failures are printed and not rethrown, so startup continues.
			e.printStackTrace();
		}
	}
}
