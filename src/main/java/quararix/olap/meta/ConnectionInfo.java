/*
 * Plain holder of the settings for reaching an XMLA server; setters store values as given, with no
 * checks or defaults, so any field may be null.
 */
package quararix.olap.meta;

/**
 * How to reach an XMLA server: URL, data source name, catalog, credentials and the data source type name.
 */
public class ConnectionInfo {
	private String url;

	private String xmlDataSource;

	private String catalog;

	private String userName;

	private String password;

	/**
	 * Free text naming the data source type; nothing here checks it against a list.
	 */
	private String type;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getXmlDataSource() {
		return xmlDataSource;
	}

	public void setXmlDataSource(String xmlDataSource) {
		this.xmlDataSource = xmlDataSource;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
