/*
 * Hands out one DAO per free-query entity, created the first time it is asked for and then kept in
 * a static field. Each getter is synchronized on the class, so two threads asking at once still
 * get the same instance. The DAO constructors are package-private, so code in other packages gets
 * its DAOs here. Each constructor reads FreeQueryModule's DAO module, so the module is read at the
 * first request, not when this class loads.
 */
package quararix.freequery.repository;

/**
 * One shared DAO per free-query entity, created on first use.
 */
public class FreeQueryDAOFactory {
	/**
	 * Null until the matching getter first runs; the field is never reset.
	 */
	private static DataSourceDAO dataSourceDAO;
	private static BusinessViewDAO businessViewDAO;
	private static JavaQueryDefineDAO javaQueryDefineDAO;
	private static JavaQueryDefineFieldDAO javaQueryDefineFieldDAO;
	private static ParameterDAO parameterDAO;
	private static UserPropertyDAO userPropertyDAO;
	private static WarningStyleDAO warningStyleDAO;
	private static DataFormatDAO dataFormatDAO;
	private static SimpleReportDAO simpleReportDAO;

	/**
	 * No instances are made; every member is static.
	 */
	private FreeQueryDAOFactory() {
	}

	public static synchronized DataSourceDAO getDataSourceDAO() {
		// The null check and the assignment happen in one expression, and the class-wide lock
		// keeps them together.
		return dataSourceDAO == null ? dataSourceDAO = new DataSourceDAO() : dataSourceDAO;
	}

	public static synchronized BusinessViewDAO getBusinessViewDAO() {
		return businessViewDAO == null ? businessViewDAO = new BusinessViewDAO() : businessViewDAO;
	}

	public static synchronized JavaQueryDefineDAO getJavaQueryDefineDAO() {
		return javaQueryDefineDAO == null ? javaQueryDefineDAO = new JavaQueryDefineDAO() : javaQueryDefineDAO;
	}

	public static synchronized JavaQueryDefineFieldDAO getJavaQueryDefineFieldDAO() {
		return javaQueryDefineFieldDAO == null ? javaQueryDefineFieldDAO = new JavaQueryDefineFieldDAO() : javaQueryDefineFieldDAO;
	}

	public static synchronized ParameterDAO getParameterDAO() {
		return parameterDAO == null ? parameterDAO = new ParameterDAO() : parameterDAO;
	}

	public static synchronized UserPropertyDAO getUserPropertyDAO() {
		return userPropertyDAO == null ? userPropertyDAO = new UserPropertyDAO() : userPropertyDAO;
	}

	public static synchronized WarningStyleDAO getWarningStyleDAO() {
		return warningStyleDAO == null ? warningStyleDAO = new WarningStyleDAO() : warningStyleDAO;
	}

	public static synchronized DataFormatDAO getDataFormatDAO() {
		return dataFormatDAO == null ? dataFormatDAO = new DataFormatDAO() : dataFormatDAO;
	}

	public static synchronized SimpleReportDAO getSimpleReportDAO() {
		return simpleReportDAO == null ? simpleReportDAO = new SimpleReportDAO() : simpleReportDAO;
	}
}
