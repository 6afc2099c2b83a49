/*
 * Maps a saved business view to the table t_businessview. It holds the data source row referenced
 * by c_dsid, the view's definition XML as a large object, and its output fields, which are stored,
 * loaded and deleted together with the view.
 */
package quararix.freequery.repository;

import javax.persistence.*;
import java.util.List;

/**
 * A saved business view: the XML definition of its query and its output fields.
 */
@Entity
@Table(name = "t_businessview")
public class BusinessView extends FreeQueryResource {
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "c_dsid")
	private DataSource dataSource;

	@Lob
	@Column(name = "c_define")
	private String defineXml;

	/**
	 * The view owns its fields: saving or removing the view does the same to them, a field taken
	 * out of this list is deleted, and the fields load in id order.
	 */
	@OneToMany(mappedBy = "view", fetch = FetchType.EAGER, cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderBy("id")
	private List<BusinessViewOutputField> fields;

	public DataSource getDataSource() {
		return dataSource;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public String getDefineXml() {
		return defineXml;
	}

	public void setDefineXml(String defineXml) {
		this.defineXml = defineXml;
	}

	public List<BusinessViewOutputField> getFields() {
		return fields;
	}

	public void setFields(List<BusinessViewOutputField> fields) {
		this.fields = fields;
	}
}
