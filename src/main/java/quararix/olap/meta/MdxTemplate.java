/*
 * Persists a named, reusable MDX text in t_ap_mdxtemplate; its identity and captions come from
 * OlapResource.
 */
package quararix.olap.meta;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

import quararix.util.JSONFields;

/**
 * A reusable MDX text kept in the catalog tree.
 */
@Entity
@Table(name = "t_ap_mdxtemplate")
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "POJO")
@JSONFields(fields = {"id", "name", "alias", "desc", "content"})
public class MdxTemplate extends OlapResource {
	// Mapped as a plain c_content column with no CLOB type, unlike the other long texts, so the
	// column size bounds its length.
	private String content;

	@Column(name = "c_content")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
