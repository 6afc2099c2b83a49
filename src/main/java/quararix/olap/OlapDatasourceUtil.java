/*
 * Copies a data source's URL, XML data source, catalog, credentials and type name into a new
 * ConnectionInfo.
 */
package quararix.olap;

import quararix.freequery.expression.Expression;
import quararix.olap.meta.ConnectionInfo;
import quararix.olap.meta.OlapDataSource;

public class OlapDatasourceUtil {

	/**
	 * 
	 * OlapDatasource to ConnectionInfo
	 * 
	 * @param ds OlapDatasource
	 * @return ConnectionInfo
	 */
	public static ConnectionInfo toConnectionInfo(OlapDataSource ds) {
		ConnectionInfo info = new ConnectionInfo();
		info.setUrl(ds.getUrl());
		info.setXmlDataSource(ds.getXmlDataSource());
		info.setCatalog(ds.getCatalog());
		// With DYNAMIC authentication, the stored user name and password are evaluated as
		// expressions and their parsed values are used. Otherwise they are copied verbatim.
		if ("DYNAMIC".equals(ds.getAuthenticationType())) {
			Expression expression = new Expression(ds.getUserName(), null);
			info.setUserName(expression.getParsedValue());
			expression = new Expression(ds.getPassword(), null);
			info.setPassword(expression.getParsedValue());
		} else {
			info.setUserName(ds.getUserName());
			info.setPassword(ds.getPassword());
		}
		// Stores the type enum's constant name, not the enum itself.
		info.setType(ds.getType().name());
		
		return info;
	}
}
