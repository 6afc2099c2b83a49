/*
 * JPA entity for table t_resourcepack: a resource type and an optional JSON object of conditions;
 * MacroService's PackDAO lists the packs of one type, ordered by id, through the named query, and
 * matches tests a set of attributes against the conditions.
 */
package quararix.macro;

import java.util.Iterator;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import quararix.net.sf.json.JSONObject;
import quararix.util.StringUtil;

/**
 * A stored resource pack (t_resourcepack); its conditions are a JSON object of attribute values.
 */
@Entity
@Table(name = "t_resourcepack")
@NamedQueries({ @NamedQuery(name = "ResourcePack.getByResType", query = "from ResourcePack p where p.resType = ? order by p.id") })
public class ResourcePack implements IResourcePack {
	private String id;
	private String resType;
	private String conditions;

	@Id
	@Column(name = "c_id")
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "c_restype")
	public String getResType() {
		return resType;
	}

	public void setResType(String resType) {
		this.resType = resType;
	}

	@Column(name = "c_conditions")
	public String getConditions() {
		return conditions;
	}

	public void setConditions(String conditions) {
		this.conditions = conditions;
	}

	// Null or empty conditions match anything; otherwise each key of the JSON object must equal,
	// as text, the attribute of that name, and attributes the JSON lacks are ignored. Example:
	// conditions {"lang":"en"} match {lang=en, theme=dark} but not {lang=fr}. The JSON is parsed
	// again on every call.
	public boolean matches(Map<String, String> attributes) {
		if (StringUtil.isNullOrEmpty(conditions)) {
			return true;
		}
		JSONObject json = JSONObject.fromObject(conditions);
		for (Iterator<?> it = json.keys(); it.hasNext();) {
			String key = (String) it.next();
			if (!StringUtil.equals(json.getString(key), attributes.get(key))) {
				return false;
			}
		}
		return true;
	}
}
