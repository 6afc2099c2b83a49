package quararix.freequery.repository;

import javax.persistence.*;

/**
 * A relational data source of the free-query module; its queries run on the repository's JDBC connection.
 */
@Entity
@Table(name = "t_datasource")
public class DataSource extends FreeQueryResource {
}
