package quararix.repository;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import quararix.util.DBType;
import quararix.util.ValueType;

/**
 * DDL for the upgrade tasks, written for each kind of repository database.
 */
public class UpgradeHelper {

	/**
	 * CREATE TABLE with the given columns, their types, whether each may be null, and the
	 * primary key columns (none when primaryKeys is null or empty).
	 */
	public static String getCreateSQL(DBType dbType, String tableName, String[] columns, ValueType[] types,
			boolean[] nullables, String[] primaryKeys) {
		// columns, types and nullables are parallel arrays read by the same index, so types and
		// nullables must be at least as long as columns. For example, t with columns {c_id,
		// c_name}, types {INTEGER, ASCII}, nullables {false, true} and key {c_id} gives "create
		// table t (c_id integer not null, c_name clob, primary key (c_id))".
		StringBuilder sql = new StringBuilder("create table ").append(tableName).append(" (");
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(columnDefinition(dbType, columns[i], types[i], nullables[i]));
		}
		if (primaryKeys != null && primaryKeys.length > 0) {
			sql.append(", primary key (").append(String.join(", ", primaryKeys)).append(")");
		}
		return sql.append(")").toString();
	}

	/**
	 * ALTER TABLE adding one column.
	 */
	public static String getAddColumnSQL(DBType dbType, String tableName, String column, ValueType type,
			boolean nullable) {
		return "alter table " + tableName + " add " + columnDefinition(dbType, column, type, nullable);
	}

	/**
	 * Whether the table exists in the repository, whatever the case of its name.
	 */
	public static boolean isTableExists(Connection conn, String tableName) throws SQLException {
		// Lists tables from every catalog and schema. The names are compared ignoring case because
		// H2 upper-cases unquoted names.
		ResultSet rs = conn.getMetaData().getTables(null, null, null, new String[] { "TABLE" });
		try {
			while (rs.next()) {
				if (tableName.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
					return true;
				}
			}
			return false;
		} finally {
			rs.close();
		}
	}

	private static String columnDefinition(DBType dbType, String column, ValueType type, boolean nullable) {
		// For example, c_name with type ASCII, not nullable, gives "c_name clob not null".
		return column + " " + getColumnType(dbType, type) + (nullable ? "" : " not null");
	}

	/**
	 * The column type of a value type: ASCII is long text; H2 takes varchar without a length as its longest varchar.
	 */
	static String getColumnType(DBType dbType, ValueType type) {
		switch (type) {
		case INTEGER:
			return "integer";
		case DOUBLE:
			return "double precision";
		case ASCII:
			return "clob";
		// Every other value type becomes a varchar.
		default:
			return "varchar";
		}
	}
}
