/*
 * Maps a row of t_ap_parameter through Hibernate, mostly by annotated getters, while the link to
 * the owning cube is mapped on its field. Only cubeId writes the column c_cubeid; the cube object
 * is loaded from the same column, so setCube keeps the two in step. The drop-down size has no
 * column of its own: getDropWidth and getDropHeight prefer a value set in memory and otherwise
 * read the JSON in extended. Enum columns hold constant names, and flags hold 1 or 0.
 */
package quararix.olap.meta;

import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.annotations.Parameter;
import org.hibernate.annotations.Type;

import quararix.freequery.util.ComponentType;
import quararix.freequery.util.ParamExprType;
import quararix.net.sf.json.JSONObject;
import quararix.util.JSONFields;

/**
 * A parameter defined on a cube: its value type, how it is displayed, and its default and
 * standby (candidate) values.
 */
@Entity
@Table(name = "t_ap_parameter")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"id", "name", "alias", "desc", "cubeId", "type", "displayType", "displayWidth", "display",
		"defaultType", "defaultValue", "standbyType", "standbyValue", "componentType", "componentDefine", "noTitle",
		"extended", "dropWidth", "dropHeight"})
public class OlapParameter extends OlapResource {
	private String cubeId;

	// Field access lets this association live on the field while the rest of the class maps
	// getters. Because it can be neither inserted nor updated, Hibernate never writes c_cubeid
	// from this association. NotFound IGNORE loads cube as null instead of failing when no Cube
	// has that id.
	@Access(AccessType.FIELD)
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_cubeid", insertable = false, updatable = false)
	@NotFound(action = NotFoundAction.IGNORE)
	private Cube cube;

	private String type;

	private String displayType;

	private int displayWidth;

	private boolean display;

	private ParamExprType defaultType;

	private String defaultValue;

	private ParamExprType standbyType;

	private String standbyValue;

	private ComponentType componentType;

	private String componentDefine;

	private boolean noTitle;

	// JSON settings without a column of their own: dropWidth and dropHeight.
	private String extended;

	// A value of 0 means unset, so getDropWidth falls back to extended; a 0 set here cannot hide a
	// nonzero dropWidth in extended.
	private int dropWidth;

	private int dropHeight;

	@Column(name = "c_cubeid")
	public String getCubeId() {
		return cubeId;
	}

	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}

	/**
	 * The Cube row named by cubeId, loaded with this object.
	 */
	public Cube getCube() {
		return cube;
	}

	public void setCube(Cube cube) {
		this.cube = cube;
		// Only cubeId reaches c_cubeid, so it is copied here, and a null cube clears the id;
		// calling setCubeId alone leaves cube pointing at the old object until the next load.
		this.cubeId = cube == null ? null : cube.getId();
	}

	@Column(name = "c_type")
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "c_displayType")
	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

	@Column(name = "c_displayWidth")
	public int getDisplayWidth() {
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth) {
		this.displayWidth = displayWidth;
	}

	// The numeric_boolean type stores true as 1 and false as 0.
	@Column(name = "c_visible")
	@Type(type = "numeric_boolean")
	public boolean isDisplay() {
		return display;
	}

	public void setDisplay(boolean display) {
		this.display = display;
	}

	// Type 12 is java.sql.Types.VARCHAR, so the ParamExprType constant's name is stored; the
	// standby and component enums below are stored the same way.
	@Column(name = "c_defaultType")
	@Type(type = "org.hibernate.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "quararix.freequery.util.ParamExprType"),
			@Parameter(name = "type", value = "12") })
	public ParamExprType getDefaultType() {
		return defaultType;
	}

	public void setDefaultType(ParamExprType defaultType) {
		this.defaultType = defaultType;
	}

	@Column(name = "c_defaultValue")
	@Type(type = "quararix.repository.StringClobType")
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Column(name = "c_standbyType")
	@Type(type = "org.hibernate.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "quararix.freequery.util.ParamExprType"),
			@Parameter(name = "type", value = "12") })
	public ParamExprType getStandbyType() {
		return standbyType;
	}

	public void setStandbyType(ParamExprType standbyType) {
		this.standbyType = standbyType;
	}

	@Column(name = "c_standbyValue")
	@Type(type = "quararix.repository.StringClobType")
	public String getStandbyValue() {
		return standbyValue;
	}

	public void setStandbyValue(String standbyValue) {
		this.standbyValue = standbyValue;
	}

	@Column(name = "c_comptype")
	@Type(type = "org.hibernate.type.EnumType", parameters = {
			@Parameter(name = "enumClass", value = "quararix.freequery.util.ComponentType"),
			@Parameter(name = "type", value = "12") })
	public ComponentType getComponentType() {
		return componentType;
	}

	public void setComponentType(ComponentType componentType) {
		this.componentType = componentType;
	}

	@Column(name = "c_define")
	@Type(type = "quararix.repository.StringClobType")
	public String getComponentDefine() {
		return componentDefine;
	}

	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}

	@Column(name = "c_notitle")
	@Type(type = "numeric_boolean")
	public boolean isNoTitle() {
		return noTitle;
	}

	public void setNoTitle(boolean noTitle) {
		this.noTitle = noTitle;
	}

	@Column(name = "c_extended")
	@Type(type = "quararix.repository.StringClobType")
	public String getExtended() {
		return extended;
	}

	public void setExtended(String extended) {
		this.extended = extended;
	}

	/**
	 * Width of the drop-down list. A value set on this object wins; otherwise it is read from
	 * extended (0 when absent).
	 */
	@Transient
	public int getDropWidth() {
		// Example: dropWidth 0 with extended {"dropWidth":240} gives 240, while dropWidth 180
		// gives 180 whatever extended holds.
		return dropWidth != 0 ? dropWidth : getExtendedInt("dropWidth");
	}

	public void setDropWidth(int dropWidth) {
		this.dropWidth = dropWidth;
	}

	/**
	 * Height of the drop-down list, found like getDropWidth.
	 */
	@Transient
	public int getDropHeight() {
		return dropHeight != 0 ? dropHeight : getExtendedInt("dropHeight");
	}

	public void setDropHeight(int dropHeight) {
		this.dropHeight = dropHeight;
	}

	private int getExtendedInt(String key) {
		// Null text, or text that does not start with { once trimmed, gives 0 without parsing, so
		// only text shaped like an object reaches JSONObject.fromObject; a missing key gives 0
		// through optInt.
		if (extended == null || !extended.trim().startsWith("{"))
			return 0;
		return JSONObject.fromObject(extended).optInt(key);
	}
}
