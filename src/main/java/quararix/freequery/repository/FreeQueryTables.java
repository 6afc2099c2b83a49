package quararix.freequery.repository;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates, in their plainest form, the repository tables of the free-query module that no
 * upgrade task creates. Called where the platform creates its base tables.
 */
public class FreeQueryTables {
	private static final String STD = "c_id varchar(255) primary key, c_name varchar(255), c_alias varchar(255), c_desc varchar(255)";
	private static final String[] DDL = {
		"create table if not exists t_datasource (" + STD + ")",
		"create table if not exists t_businessview (" + STD + ", c_dsid varchar(255), c_define clob)",
		"create table if not exists t_businessviewfield (" + STD + ", c_datatype varchar(255), c_viewid varchar(255))",
		"create table if not exists t_javaquerydefine (" + STD + ", c_classname varchar(255), c_configs clob)",
		"create table if not exists t_javaquerydefinefield (" + STD + ", c_dataformat varchar(255), c_datatype varchar(255), c_defineid varchar(255))",
		"create table if not exists t_parameter (" + STD + ", c_dsid varchar(255), c_datatype varchar(255), c_defaulttype varchar(255), "
				+ "c_defaultvalue clob, c_standbytype varchar(255), c_standbyvalue clob, c_rootvalue varchar(255), c_componentdefine clob)",
		"create table if not exists t_userproperty (" + STD + ", c_sql clob)",
		"create table if not exists t_dataformat (" + STD + ", c_type varchar(255), c_format varchar(255))",
		"create table if not exists t_simplereport (" + STD + ", c_viewid varchar(255))",
		"create table if not exists t_resaudit (c_id varchar(255) primary key, c_resid varchar(255), c_userid varchar(255), c_time timestamp)" };

	public static void create(Connection conn) throws SQLException {
		try (Statement st = conn.createStatement()) {
			for (String sql : DDL)
				st.executeUpdate(sql);
		}
	}
}
