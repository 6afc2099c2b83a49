/*
 * Maps a named display format to t_dataformat, holding its value type and its pattern text. The
 * named query lists the formats of one type, ordered by name.
 */
package quararix.freequery.repository;

import javax.persistence.*;
import quararix.util.ValueType;

/**
 * A named display format for values of one type.
 */
@Entity
@NamedQueries({ @NamedQuery(name = "DataFormat.getByType", query = "from DataFormat f where f.type = ? order by f.name") })
@Table(name = "t_dataformat")
public class DataFormat extends FreeQueryResource {
	// Stored by constant name, so a renamed ValueType constant no longer matches stored rows.
	@Enumerated(EnumType.STRING)
	@Column(name = "c_type")
	private ValueType type;

	@Column(name = "c_format")
	private String format;

	public ValueType getType() {
		return type;
	}

	public void setType(ValueType type) {
		this.type = type;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
}
