/*
 * Stores a caption and description set for one level of a cube in t_ap_level_setting. The name,
 * alias and description come from OlapResource, and cubeId scopes them to a cube. Named queries
 * read or delete either all settings of a cube or those with a given level name.
 */
package quararix.olap.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.util.JSONFields;

/**
 * The caption (alias) and description set for one level of a cube; the name is the level's unique name.
 */
@Entity
@Table(name = "t_ap_level_setting")
@NamedQueries({
	// The ...AndName queries take the cube id first and the name second. Nothing in the mapping
	// makes the pair unique, so getByCubeIdAndName may return several rows.
	@NamedQuery(name = "LevelSetting.getByCubeId", query = "from LevelSetting setting where setting.cubeId = ?"),
	@NamedQuery(name = "LevelSetting.getByCubeIdAndName", query = "from LevelSetting setting where setting.cubeId = ? and setting.name = ?"),
	@NamedQuery(name = "LevelSetting.deleteByCubeId", query = "delete from LevelSetting setting where setting.cubeId = ?"),
	@NamedQuery(name = "LevelSetting.deleteByCubeIdAndName", query = "delete from LevelSetting setting where setting.cubeId = ? and setting.name = ?")
})
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"id", "cubeId", "name", "alias", "desc"})
public class LevelSetting extends OlapResource {
	// A plain column, not an association, so no Cube object is loaded with the setting.
	private String cubeId;

	@Column(name = "c_cubeid")
	public String getCubeId() {
		return cubeId;
	}

	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}
}
