/*
 * JPA entity for table t_macroguide holding one text content per row, linked to a resource by
 * resId; the named query MacroGuide.getByResId, run by MacroService's GuideDAO, lists the guides
 * of one resource ordered by id.
 */
package quararix.macro;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

/**
 * A stored macro guide (t_macroguide).
 */
@Entity
@Table(name = "t_macroguide")
@NamedQueries({ @NamedQuery(name = "MacroGuide.getByResId", query = "from MacroGuide g where g.resId = ? order by g.id") })
public class MacroGuide implements IMacroGuide {
	private String id;
	private String resId;
	private String content;

	// Putting @Id on the getter gives the entity property access, so the getters and setters are
	// what gets mapped.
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

	@Column(name = "c_content")
	@Type(type = "quararix.repository.StringClobType")
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
