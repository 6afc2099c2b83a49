/*
 * Maps a row of t_ap_query through Hibernate, keeping content and define in large-text columns.
 * Its charts list is transient, so it is never read or written with the row.
 */
package quararix.olap.meta;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.Type;

import quararix.util.JSONFields;

/**
 * A saved analysis report: the cube it queries, its content (the report status XML) and its
 * define. Its charts live in t_ap_querychart and are attached by OlapQueryDAO.load.
 */
@Entity
@Table(name = "t_ap_query")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"id", "name", "alias", "desc", "cubeId"})
public class OlapQuery extends OlapResource {
	// A plain column; no association to Cube is mapped here, so the cube is not loaded with the
	// report.
	private String cubeId;

	private String content;

	private String define;

	// Null until set; saving the query neither adds nor removes OlapQueryChart rows, so changing
	// this list alone changes nothing in the database.
	private List<OlapQueryChart> charts;

	@Column(name = "c_cubeid")
	public String getCubeId() {
		return cubeId;
	}

	public void setCubeId(String cubeId) {
		this.cubeId = cubeId;
	}

	@Column(name = "c_content")
	@Type(type = "quararix.repository.StringClobType")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	@Column(name = "c_define")
	@Type(type = "quararix.repository.StringClobType")
	public String getDefine() {
		return define;
	}

	public void setDefine(String define) {
		this.define = define;
	}

	@Transient
	public List<OlapQueryChart> getCharts() {
		return charts;
	}

	public void setCharts(List<OlapQueryChart> charts) {
		this.charts = charts;
	}
}
