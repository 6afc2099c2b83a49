/*
 * Maps a report parameter to t_parameter. It holds the data source its values come from, its value
 * type, and two value specs, default and standby, each a kind plus a large text read according to
 * that kind. It also keeps a root value and the JSON settings of its input component.
 * OutputParameter copies each of these fields, so a field added here stays out of business view
 * output parameters unless it is copied there too.
 */
package quararix.freequery.repository;

import javax.persistence.*;
import quararix.util.ValueType;
import quararix.freequery.util.ParamExprType;

/**
 * A report parameter: its value type, how its default and standby values are given, its data source.
 */
@Entity
@Table(name = "t_parameter")
public class Parameter extends FreeQueryResource {
	/**
	 * Loaded eagerly with the parameter; null when c_dsid holds no value.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_dsid")
	private DataSource dataSource;

	@Enumerated(EnumType.STRING)
	@Column(name = "c_datatype")
	private ValueType dataType;

	/**
	 * Stored by constant name, so a renamed ParamExprType constant no longer matches stored rows.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "c_defaulttype")
	private ParamExprType defaultType;

	/**
	 * Read as defaultType says: a constant list, SQL, MDX or a member tree.
	 */
	@Lob
	@Column(name = "c_defaultvalue")
	private String defaultValue;

	@Enumerated(EnumType.STRING)
	@Column(name = "c_standbytype")
	private ParamExprType standbyType;

	/**
	 * Read as standbyType says, in the same way as defaultValue.
	 */
	@Lob
	@Column(name = "c_standbyvalue")
	private String standByValue;

	@Column(name = "c_rootvalue")
	private String rootValue;

	@Lob
	@Column(name = "c_componentdefine")
	private String componentDefine;

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public ParamExprType getDefaultType() {
		return defaultType;
	}

	public void setDefaultType(ParamExprType defaultType) {
		this.defaultType = defaultType;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public ParamExprType getStandbyType() {
		return standbyType;
	}

	public void setStandbyType(ParamExprType standbyType) {
		this.standbyType = standbyType;
	}

	public String getStandByValue() {
		return standByValue;
	}

	public void setStandByValue(String standByValue) {
		this.standByValue = standByValue;
	}

	public String getRootValue() {
		return rootValue;
	}

	public void setRootValue(String rootValue) {
		this.rootValue = rootValue;
	}

	/**
	 * ReportParameterBO turns a null or blank value into "{}".
	 */
	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}
}
