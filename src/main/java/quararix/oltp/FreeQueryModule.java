/*
 * Connects the free-query module to the framework. The setters receive the DAO, state,
 * configuration, catalog-tree and chart collaborators. activate then registers the repository
 * classes with the DAO module and binds catalog element types to their DAOs. activate dereferences
 * daoModule and catalogTreeModule, so both setters must run before it. The constructor records the
 * new object as the shared instance that getInstance returns.
 */
package quararix.oltp;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import quararix.catalogtree.ICatalogTreeModule;
import quararix.chart.IChartService;
import quararix.config.ISystemConfigService;
import quararix.framework.IModule;
import quararix.freequery.repository.BusinessView;
import quararix.freequery.repository.BusinessViewOutputField;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.DataSource;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.freequery.repository.Parameter;
import quararix.freequery.repository.SimpleReport;
import quararix.freequery.repository.UserProperty;
import quararix.freequery.repository.WarningStyle;
import quararix.freequery.report.IReportListener;
import quararix.repository.IDAOModule;
import quararix.state.IStateModule;
import quararix.util.CatalogElementType;

/**
 * The free-query (relational report) module: business views, Java queries, parameters, simple
 * reports and warning styles kept in the repository. The framework hands it its collaborators
 * through the setters before activate.
 */
public class FreeQueryModule implements IModule {
	/**
	 * Overwritten by every constructor call, so it refers to the most recently built module.
	 */
	private static FreeQueryModule instance;

	private IDAOModule daoModule;
	private IStateModule stateModule;
	private ISystemConfigService systemConfigService;
	private ICatalogTreeModule catalogTreeModule;
	private IChartService chartService;
	private final CompositeModule compositeModule = new CompositeModule();
	/**
	 * Copy-on-write, so listeners can be added while another thread iterates the list, without a
	 * ConcurrentModificationException.
	 */
	private final List<IReportListener> reportListeners = new CopyOnWriteArrayList<IReportListener>();

	public FreeQueryModule() {
		instance = this;
	}

	/**
	 * Builds a module when none exists yet; that one has no collaborators set, so activate on it
	 * needs the setters called first.
	 */
	public static FreeQueryModule getInstance() {
		if (instance == null)
			new FreeQueryModule();
		return instance;
	}

	public void activate() {
		// Each repository class is handed to the DAO module before any catalog DAO below is bound.
		Class<?>[] classes = { DataSource.class, BusinessView.class, BusinessViewOutputField.class, JavaQueryDefine.class,
				JavaQueryDefineField.class, Parameter.class, UserProperty.class, WarningStyle.class, DataFormat.class,
				SimpleReport.class };
		for (Class<?> c : classes)
			daoModule.addPOJOClass(c);
		// deleting one of these catalog nodes deletes the object behind it
		catalogTreeModule.registerDAO("JAVA_QUERY_DEFINE", FreeQueryDAOFactory.getJavaQueryDefineDAO());
		// Keys are catalog element type names; two of them are written as literal strings rather
		// than CatalogElementType constants.
		catalogTreeModule.registerDAO(CatalogElementType.JAVA_BUSINESS_VIEW.name(), FreeQueryDAOFactory.getBusinessViewDAO());
		catalogTreeModule.registerDAO(CatalogElementType.PARAM.name(), FreeQueryDAOFactory.getParameterDAO());
		catalogTreeModule.registerDAO(CatalogElementType.SIMPLE_REPORT.name(), FreeQueryDAOFactory.getSimpleReportDAO());
		catalogTreeModule.registerDAO(CatalogElementType.OLAP_WARNING_STYLE.name(), FreeQueryDAOFactory.getWarningStyleDAO());
		catalogTreeModule.registerDAO("USER_PROPERTY", FreeQueryDAOFactory.getUserPropertyDAO());
	}

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	/**
	 * Must be set before activate, which calls addPOJOClass on it.
	 */
	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}

	public ISystemConfigService getSystemConfigService() {
		return systemConfigService;
	}

	public void setSystemConfigService(ISystemConfigService systemConfigService) {
		this.systemConfigService = systemConfigService;
	}

	public ICatalogTreeModule getCatalogTreeModule() {
		return catalogTreeModule;
	}

	/**
	 * Needed by activate for its registerDAO calls.
	 */
	public void setCatalogTreeModule(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public IChartService getChartService() {
		return chartService;
	}

	public void setChartService(IChartService chartService) {
		this.chartService = chartService;
	}

	/**
	 * The module's single cache, created with the module and never replaced.
	 */
	public CompositeModule getCompositeModule() {
		return compositeModule;
	}

	/**
	 * The listeners told about report runs and exports; modules add theirs to this list.
	 */
	public List<IReportListener> getReportListeners() {
		// The live list, not a copy; adding to it registers a listener.
		return reportListeners;
	}
}
