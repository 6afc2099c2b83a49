/*
 * Runs the OLAP upgrade on an empty in-memory repository and checks that some of its tables exist.
 * It records a dump of the schema and a few row counts, then runs the upgrade again. The second
 * run must return the same version and leave the dump unchanged, showing that a repeated upgrade
 * alters nothing.
 */
package quararix.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class UpgradeRunnerTest {
	@Test
	public void upgradesEmptyRepositoryOnce() throws Exception {
		DAOModule dao = new DAOModule("jdbc:h2:mem:upgrade;DB_CLOSE_DELAY=-1");
		UpgradeRunner runner = new UpgradeRunner(dao);
		String version = runner.upgrade("quararix.olap.upgrade");
		assertNotNull(version);
		Connection conn = dao.getConnection();
		try {
			for (String table : new String[] { "t_ap_cube", "t_ap_query", "t_ap_named_set", "t_ap_mdxtemplate" }) {
				assertTrue(table, UpgradeHelper.isTableExists(conn, table));
			}
			String before = dump(conn);
			assertEquals(version, runner.upgrade("quararix.olap.upgrade"));
			assertEquals(before, dump(conn));
		} finally {
			// The connection is closed in finally, even when an assertion fails.
			conn.close();
		}
	}

	/**
	 * Lists every PUBLIC column as table.column type, ordered by table and position so two dumps
	 * compare as text. It then adds the row counts of four tables, which would grow if a second
	 * run inserted rows again.
	 */
	private static String dump(Connection conn) throws Exception {
		StringBuilder text = new StringBuilder();
		Statement stat = conn.createStatement();
		ResultSet rs = stat.executeQuery("select table_name, column_name, data_type from information_schema.columns"
				+ " where table_schema = 'PUBLIC' order by table_name, ordinal_position");
		while (rs.next()) {
			text.append(rs.getString(1)).append('.').append(rs.getString(2)).append(' ').append(rs.getString(3)).append('\n');
		}
		for (String table : new String[] { "t_funclist", "t_role_func", "t_restree", "t_dbfunction" }) {
			rs = stat.executeQuery("select count(*) from " + table);
			rs.next();
			text.append(table).append(' ').append(rs.getInt(1)).append('\n');
		}
		stat.close();
		return text.toString();
	}
}
