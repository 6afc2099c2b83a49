/*
 * JPA entity for table t_macromodule: a named script with its meta info, bound to a resource id, a
 * resource type, an event and a target name. MacroService reads the rows of one resource through
 * the named query MacroModule.getByResId, ordered by name, filters them on these columns, runs the
 * server-side ones and writes them to and from XML.
 */
package quararix.macro;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Type;

/**
 * A stored macro module (t_macromodule).
 */
@Entity
@Table(name = "t_macromodule")
@NamedQueries({ @NamedQuery(name = "MacroModule.getByResId", query = "from MacroModule m where m.resId = ? order by m.name") })
public class MacroModule implements IMacroModule {
	private String id;
	private String resId;
	private String name;
	// Holds the name() of a ModuleType constant; MacroService runs only rows holding ServerSide.
	private String moduleType;
	private String resType;
	private String targetName;
	private String eventName;
	private String metaInfo;
	private String script;
	// Nullable column value; isDisabled treats null as enabled.
	private Boolean disabled;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_resid")
	public String getResId() {
		return resId;
	}

	public void setResId(String resId) {
		this.resId = resId;
	}

	@Column(name = "c_name")
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Column(name = "c_moduletype")
	public String getModuleType() {
		return moduleType;
	}

	public void setModuleType(String moduleType) {
		this.moduleType = moduleType;
	}

	@Column(name = "c_restype")
	public String getResType() {
		return resType;
	}

	public void setResType(String resType) {
		this.resType = resType;
	}

	@Column(name = "c_targetname")
	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	@Column(name = "c_eventname")
	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	@Column(name = "c_metainfo")
	@Type(type = "quararix.repository.StringClobType")
	public String getMetaInfo() {
		return metaInfo;
	}

	public void setMetaInfo(String metaInfo) {
		this.metaInfo = metaInfo;
	}

	@Column(name = "c_script")
	@Type(type = "quararix.repository.StringClobType")
	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	@Column(name = "c_disabled")
	public Boolean getDisabled() {
		return disabled;
	}

	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}

	// @Transient keeps this boolean view from being mapped as a property of its own; a null
	// disabled gives false.
	@Transient
	public boolean isDisabled() {
		return Boolean.TRUE.equals(disabled);
	}
}
