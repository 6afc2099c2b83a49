/*
 * Maps a row of t_ap_datasource through Hibernate. The inherited id mapping sits on a getter, so
 * Hibernate uses property access and reads and writes each column through its annotated getter and
 * matching setter. Rows are kept in the second-level cache region POJO with read-write
 * concurrency. Loading a data source also loads the cubes that point at it, in a separate select.
 */
package quararix.olap.meta;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.olap.util.OlapDataSourceType;
import quararix.util.JSONFields;

/**
 * An XMLA data source (server URL, data source name, catalog and credentials) and the cubes added
 * from it.
 */
@Entity
@Table(name = "t_ap_datasource")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"id", "name", "alias", "desc", "url", "xmlDataSource", "catalog", "userName", "password", "type",
		"maxConnection", "authenticationType"})
public class OlapDataSource extends OlapResource {
	private String url;

	private String xmlDataSource;

	private String catalog;

	private String userName;

	// Held and written to c_password exactly as set; no conversion happens in this class.
	private String password;

	private OlapDataSourceType type;

	// A new object starts at 100; loading a row replaces it with the c_maxconn value.
	private int maxConnection = 100;

	// STATIC uses the stored user name and password, DYNAMIC evaluates them as expressions.
	private String authenticationType;

	// Filled eagerly with a second select rather than a join, so loading n data sources runs n
	// extra cube queries.
	private List<Cube> cubes;

	@Column(name = "c_url")
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Column(name = "c_xmldatasource")
	public String getXmlDataSource() {
		return xmlDataSource;
	}

	public void setXmlDataSource(String xmlDataSource) {
		this.xmlDataSource = xmlDataSource;
	}

	@Column(name = "c_catalog")
	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	@Column(name = "c_username")
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Column(name = "c_password")
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	// Type 12 is java.sql.Types.VARCHAR, so Hibernate's EnumType stores the constant's name rather
	// than its ordinal; renaming a constant of OlapDataSourceType leaves rows holding the old name
	// that no longer match any constant.
	@Column(name = "c_dbtype")
	@Type(type = "org.hibernate.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "quararix.olap.util.OlapDataSourceType"),
			@Parameter(name = "type", value = "12") })
	public OlapDataSourceType getType() {
		return type;
	}

	public void setType(OlapDataSourceType type) {
		this.type = type;
	}

	@Column(name = "c_maxconn")
	public int getMaxConnection() {
		return maxConnection;
	}

	public void setMaxConnection(int maxConnection) {
		// No range check: any int, including 0 or a negative, is stored as given.
		this.maxConnection = maxConnection;
	}

	@Column(name = "c_auth_type")
	public String getAuthenticationType() {
		return authenticationType;
	}

	public void setAuthenticationType(String authenticationType) {
		this.authenticationType = authenticationType;
	}

	/**
	 * The cubes whose c_datasrcid is this data source. The list is read-only for the mapping: a
	 * cube joins or leaves the data source through its own row.
	 */
	@OneToMany(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_datasrcid", insertable = false, updatable = false)
	@Fetch(FetchMode.SELECT)
	public List<Cube> getCubes() {
		return cubes;
	}

	public void setCubes(List<Cube> cubes) {
		this.cubes = cubes;
	}
}
