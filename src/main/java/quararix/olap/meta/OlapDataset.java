package quararix.olap.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.util.JSONFields;

/**
 * A data set defined over an analysis report of a cube; configs is JSON naming the report
 * (olapQueryId) and the output settings.
 */
@Entity
@Table(name = "t_ap_dataset")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"id", "name", "alias", "desc", "cubeId", "configs"})
public class OlapDataset extends OlapResource {
	// This is a plain column with no mapped relation to Cube, so nothing checks that the cube
	// exists.
	private String cubeId;

	// This class never parses configs; malformed JSON is stored and returned unchanged.
	private String configs;

	@Column(name = "c_cubeid")
	public String getCubeId() {
		return cubeId;
	}

	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}

	@Column(name = "c_configs")
	public String getConfigs() {
		return configs;
	}

	public void setConfigs(String configs) {
		this.configs = configs;
	}
}
