package quararix.freequery.repository;

import javax.persistence.*;

/**
 * A user property: its value for a user is the first column of the first row its SQL gives on the repository, the user id bound to the SQL's one parameter.
 */
@Entity
@NamedQueries({ @NamedQuery(name = "UserProperty.getByName", query = "from UserProperty p where p.name = ?") })
@Table(name = "t_userproperty")
public class UserProperty extends FreeQueryResource {
	// Stored as a large object, so the length of the SQL text is not limited by a column size.
	@Lob
	@Column(name = "c_sql")
	private String sql;

	public String getSql() {
		return sql;
	}

	public void setSql(String sql) {
		this.sql = sql;
	}
}
