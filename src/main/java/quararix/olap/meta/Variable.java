package quararix.olap.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.net.sf.json.JSONObject;
import quararix.util.JSONFields;
import quararix.util.StringUtil;

/**
 * A variable of an SAP cube with the default value used when a query runs. The other properties
 * the server reports for it are kept as JSON in content.
 */
@Entity
@Table(name = "t_ap_variable")
@NamedQueries({
	// The ? is a positional parameter, so callers bind the cube id as the only parameter.
	@NamedQuery(name = "Variable.getByCubeId", query = "from Variable variable where variable.cubeId = ?")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"id", "name", "alias", "desc", "cubeId", "defaultValue", "defaultDisplayValue", "paramId", "content"})
public class Variable extends OlapResource {
	private String cubeId;

	private String defaultValue;

	private String defaultDisplayValue;

	// Parameter that supplies the variable's value, if any.
	private String paramId;

	private String content;

	@Column(name = "c_cubeid")
	public String getCubeId() {
		return cubeId;
	}

	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}

	@Column(name = "c_default_value")
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Column(name = "c_default_display_value")
	public String getDefaultDisplayValue() {
		return defaultDisplayValue;
	}

	public void setDefaultDisplayValue(String defaultDisplayValue) {
		this.defaultDisplayValue = defaultDisplayValue;
	}

	@Column(name = "c_param_id")
	public String getParamId() {
		return paramId;
	}

	public void setParamId(String paramId) {
		this.paramId = paramId;
	}

	@Column(name = "c_content")
	@Type(type = "quararix.repository.StringClobType")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * The VARIABLE_ORDINAL the server reported, read from content; null when absent.
	 */
	@Transient
	public String getOrdinal() {
		return getContentValue("VARIABLE_ORDINAL");
	}

	/**
	 * Whether a value may be left empty: VARIABLE_ENTRY_TYPE 0 (optional) in content; the other
	 * entry types are mandatory.
	 */
	@Transient
	public boolean isOptional() {
		// Compared as a string, so the entry type must read exactly "0". A null from missing
		// content or a missing key counts as mandatory.
		return "0".equals(getContentValue("VARIABLE_ENTRY_TYPE"));
	}

	// Parses the whole content JSON on every call. null or empty content gives null without
	// parsing.
	private String getContentValue(String key) {
		if (StringUtil.isNullOrEmpty(content))
			return null;
		JSONObject obj = JSONObject.fromObject(content);
		// has guards the lookup, so an absent key gives null instead of the error getString raises
		// for a missing key.
		return obj.has(key) ? obj.getString(key) : null;
	}
}
