/*
 * Brings one module's repository schema up to date over a single autocommit JDBC connection.
 * upgrade first creates any missing base tables, and it seeds the catalog root folders only when
 * t_restree is new. It then reads the module's recorded version, and when there is none it runs
 * UpgradeTask_New to get a starting version. Next it finds the package's UpgradeTask_a_b_c classes
 * on the class path, sorts them by version, and runs each one not below the version reached,
 * recording every new version in t_module_version. A task that cannot be created or that fails
 * ends the chain.
 */
package quararix.repository;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import quararix.util.StringUtil;

/**
 * Brings a module's repository schema up to date. A module's upgrade package holds UpgradeTask_New
 * (run on an empty repository) and UpgradeTask_a_b_c, the task that leaves version a.b.c. The
 * runner starts from the version recorded for the module in t_module_version and runs, in
 * version order, every task whose version is not below the version reached, recording the new
 * version after each; versions with no task are passed over. Before that it creates the
 * platform's base tables the modules' tasks write into, where they are missing.
 */
public class UpgradeRunner {
	private static final Logger log = Logger.getLogger(UpgradeRunner.class);

	/**
	 * Must match the whole class file name. For example, UpgradeTask_2_1_0.class gives 2, 1, 0,
	 * while UpgradeTask_New.class and UpgradeTask_2_1_0$1.class do not match.
	 */
	private static final Pattern TASK_NAME = Pattern.compile("UpgradeTask_(\\d+)_(\\d+)_(\\d+)\\.class");

	/**
	 * Inserted in this order with c_order 0 to 5. Each id also serves as the node's name and type.
	 */
	private static final String[] ROOT_NODES = { "DATASOURCES", "DB_FUNCTIONS", "FUNCTIONS", "USER_PROPERTIES", "PARAMS",
			"ADVANCED_SECURITY" };

	/**
	 * Pairs of table name and CREATE statement, checked in array order on every upgrade call. A
	 * table added here is created the next time any module upgrades.
	 */
	private static final String[][] BASE_TABLES = {
			{ "t_module_version", "create table t_module_version (c_module varchar(255) not null, "
					+ "c_version varchar(255) not null, primary key (c_module))" },
			{ "t_restree", "create table t_restree (c_resid varchar(255) not null, c_resname varchar, "
					+ "c_resalias varchar, c_pid varchar(255), c_restype varchar(255), c_order integer, c_perm clob, "
					+ "c_resdesc varchar, c_created timestamp, c_lastmodified timestamp, c_hidden boolean, c_image varchar, "
					+ "c_status varchar(255), primary key (c_resid))" },
			{ "t_funclist", "create table t_funclist (c_funcid varchar(255) not null, c_funcname varchar, "
					+ "c_funcalias varchar, c_funcdesc varchar, c_sysid varchar(255), c_pfuncid varchar(255), "
					+ "c_order integer, c_isbuiltin varchar(10), primary key (c_funcid))" },
			{ "t_role_func", "create table t_role_func (c_roleid varchar(255) not null, "
					+ "c_funcid varchar(255) not null, primary key (c_roleid, c_funcid))" },
			{ "t_dbfunction", "create table t_dbfunction (c_id varchar(255) not null, c_funcname varchar, "
					+ "c_funcform varchar, c_funcdesc varchar, c_dbtype varchar(255), c_funckind varchar(255), "
					+ "primary key (c_id))" },
			{ "t_operationlog", "create table t_operationlog (c_id varchar(255) not null, c_username varchar(255), "
					+ "c_useralias varchar(255), c_operation varchar, c_detail clob, c_sessionid varchar(255), "
					+ "c_time timestamp, primary key (c_id))" },
			{ "t_operationlog_detail", "create table t_operationlog_detail (c_logid varchar(255) not null, "
					+ "c_order integer not null, c_name varchar, c_type varchar(20), c_value clob, "
					+ "primary key (c_logid, c_order))" },
			{ "t_chartdefine", "create table t_chartdefine (c_id varchar(255) not null, c_define clob, "
					+ "c_externaldefine clob, c_resid varchar(255), c_charttype varchar(255), primary key (c_id))" },
			{ "t_macromodule", "create table t_macromodule (c_id varchar(255) not null, c_resid varchar(255), "
					+ "c_name varchar, c_moduletype varchar(255), c_restype varchar(255), c_targetname varchar, "
					+ "c_eventname varchar(255), c_metainfo clob, c_script clob, c_disabled boolean, primary key (c_id))" },
			{ "t_macroguide", "create table t_macroguide (c_id varchar(255) not null, c_resid varchar(255), "
					+ "c_content clob, primary key (c_id))" },
			{ "t_resourcepack", "create table t_resourcepack (c_id varchar(255) not null, c_restype varchar(255), "
					+ "c_conditions varchar, primary key (c_id))" },
			// the OLAP module's SAP variables, which no upgrade task creates
			{ "t_ap_variable", "create table t_ap_variable (c_id varchar(255) not null, c_name varchar, c_alias varchar, c_desc varchar, "
					+ "c_cubeid varchar(255), c_default_value varchar, c_default_display_value varchar, c_param_id varchar(255), "
					+ "c_content clob, primary key (c_id))" },
			// the free-query module's tables
			{ "t_datasource", "create table t_datasource (c_id varchar(255) not null, c_name varchar, c_alias varchar, c_desc varchar, primary key (c_id))" },
			{ "t_businessview", "create table t_businessview (c_id varchar(255) not null, c_name varchar, c_alias varchar, c_desc varchar, c_dsid varchar(255), c_define clob, "
					+ "primary key (c_id))" },
			{ "t_businessviewfield", "create table t_businessviewfield (c_id varchar(255) not null, c_name varchar, c_alias varchar, c_desc varchar, c_datatype varchar(255), "
					+ "c_viewid varchar(255), primary key (c_id))" },
			{ "t_javaquerydefine", "create table t_javaquerydefine (c_id varchar(255) not null, c_name varchar, c_alias varchar, c_desc varchar, c_classname varchar, c_configs clob, "
					+ "primary key (c_id))" },
			{ "t_javaquerydefinefield", "create table t_javaquerydefinefield (c_id varchar(255) not null, c_name varchar, c_alias varchar, c_desc varchar, c_dataformat varchar, "
					+ "c_datatype varchar(255), c_defineid varchar(255), primary key (c_id))" },
			{ "t_parameter", "create table t_parameter (c_id varchar(255) not null, c_name varchar, c_alias varchar, c_desc varchar, c_dsid varchar(255), c_datatype varchar(255), "
					+ "c_defaulttype varchar(255), c_defaultvalue clob, c_standbytype varchar(255), c_standbyvalue clob, "
					+ "c_rootvalue varchar, c_componentdefine clob, primary key (c_id))" },
			{ "t_userproperty", "create table t_userproperty (c_id varchar(255) not null, c_name varchar, c_alias varchar, c_desc varchar, c_sql clob, primary key (c_id))" },
			{ "t_dataformat", "create table t_dataformat (c_id varchar(255) not null, c_name varchar, c_alias varchar, c_desc varchar, c_type varchar(255), c_format varchar, "
					+ "primary key (c_id))" },
			{ "t_simplereport", "create table t_simplereport (c_id varchar(255) not null, c_name varchar, c_alias varchar, c_desc varchar, c_viewid varchar(255), primary key (c_id))" },
			{ "t_resaudit", "create table t_resaudit (c_id varchar(255) not null, c_resid varchar(255), "
					+ "c_userid varchar(255), c_time timestamp, primary key (c_id))" } };

	private final IDAOModule daoModule;

	public UpgradeRunner(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	/**
	 * Upgrades the module whose tasks are in the given package; returns the version reached.
	 */
	public String upgrade(String upgradePackage) throws SQLException {
		Connection conn = daoModule.getConnection();
		try {
			// Autocommit is on, so every statement commits by itself. Versions recorded before a
			// failing task stay recorded.
			conn.setAutoCommit(true);
			createBaseTables(conn);
			// The module key in t_module_version is the upgrade package name itself.
			String version = getVersion(conn, upgradePackage);
			// No row yet: UpgradeTask_New builds the schema, and its new version becomes the
			// starting point. If that task cannot be created or fails, null is returned and
			// nothing is recorded.
			if (version == null) {
				UpgradeTask task = newTask(upgradePackage + ".UpgradeTask_New");
				if (task == null || !run(conn, upgradePackage, task, null)) {
					return null;
				}
				version = task.getNewVersion();
			}
			// Tasks come in ascending order, and one is skipped only when it is below the version
			// reached, which advances after each run. For example, at 1.2.0 with tasks 1.1.0,
			// 1.2.0 and 1.3.0, task 1.1.0 is skipped and 1.2.0 runs. If 1.2.0 leaves 1.4.0, task
			// 1.3.0 is skipped in turn.
			for (int[] taskVersion : findTaskVersions(upgradePackage)) {
				if (compare(taskVersion, parse(version)) < 0) {
					continue;
				}
				UpgradeTask task = newTask(upgradePackage + ".UpgradeTask_" + taskVersion[0] + "_" + taskVersion[1]
						+ "_" + taskVersion[2]);
				// A stop returns the version reached so far. Later tasks run on the next call.
				if (task == null || !run(conn, upgradePackage, task, version)) {
					break;
				}
				version = task.getNewVersion();
			}
			return version;
		} finally {
			conn.close();
		}
	}

	private void createBaseTables(Connection conn) throws SQLException {
		Statement stat = conn.createStatement();
		try {
			for (String[] table : BASE_TABLES) {
				if (!UpgradeHelper.isTableExists(conn, table[0])) {
					stat.executeUpdate(table[1]);
					// Root folders are inserted only right after t_restree itself is created here,
					// so an existing tree is never seeded again.
					if (table[0].equals("t_restree")) {
						createRootNodes(conn);
					}
				}
			}
		} finally {
			stat.close();
		}
	}

	/**
	 * The platform's top folders of the catalog tree that the modules hang their resources under.
	 */
	private void createRootNodes(Connection conn) throws SQLException {
		PreparedStatement prep = conn.prepareStatement("insert into t_restree(c_resid, c_resname, c_resalias, c_restype, "
				+ "c_order, c_perm, c_created, c_lastmodified) values(?, ?, ?, ?, ?, ?, ?, ?)");
		try {
			int order = 0;
			for (String id : ROOT_NODES) {
				Timestamp now = new Timestamp(System.currentTimeMillis());
				prep.setString(1, id);
				prep.setString(2, id);
				// The alias comes from StringUtil.getLanguageValue for the id. The name and type
				// are the id itself, and c_pid stays null.
				prep.setString(3, StringUtil.getLanguageValue(id));
				prep.setString(4, id);
				prep.setInt(5, order++);
				prep.setString(6, "<Permissions inherited=\"true\" role=\"ADMINS\" />");
				prep.setTimestamp(7, now);
				prep.setTimestamp(8, now);
				prep.executeUpdate();
			}
		} finally {
			prep.close();
		}
	}

	/**
	 * Records the task's new version only when doUpgrade returns true. A null oldVersion means the
	 * module has no row yet, so it inserts, and otherwise it updates that row. Both statements
	 * bind the version first and the module second.
	 */
	private boolean run(Connection conn, String module, UpgradeTask task, String oldVersion) throws SQLException {
		log.info("Upgrading '" + module + "' from " + oldVersion + " to " + task.getNewVersion());
		if (!task.doUpgrade(conn, daoModule.getDBType())) {
			log.error("Upgrade of '" + module + "' to " + task.getNewVersion() + " failed");
			return false;
		}
		PreparedStatement prep = conn.prepareStatement(oldVersion == null
				? "insert into t_module_version(c_version, c_module) values(?, ?)"
				: "update t_module_version set c_version = ? where c_module = ?");
		try {
			prep.setString(1, task.getNewVersion());
			prep.setString(2, module);
			prep.executeUpdate();
		} finally {
			prep.close();
		}
		return true;
	}

	/**
	 * Null when the module has no row, which leads upgrade to run UpgradeTask_New.
	 */
	private static String getVersion(Connection conn, String module) throws SQLException {
		PreparedStatement prep = conn.prepareStatement("select c_version from t_module_version where c_module = ?");
		try {
			prep.setString(1, module);
			ResultSet rs = prep.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		} finally {
			prep.close();
		}
	}

	/**
	 * Any failure to load or construct the class, including a missing task class, is logged and
	 * returned as null. Callers treat null as a stop.
	 */
	private static UpgradeTask newTask(String className) {
		try {
			return (UpgradeTask) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			log.error("Cannot create upgrade task " + className, e);
			return null;
		}
	}

	/**
	 * Versions of the UpgradeTask_a_b_c classes of the package, in order.
	 */
	private static List<int[]> findTaskVersions(String upgradePackage) throws SQLException {
		// Resource path of the package, for example a.b.upgrade gives a/b/upgrade. Every
		// class-path entry holding it is scanned, whether a directory or a jar.
		String path = upgradePackage.replace('.', '/');
		List<String> names = new ArrayList<String>();
		try {
			Enumeration<URL> urls = UpgradeRunner.class.getClassLoader().getResources(path);
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					// File.list gives bare file names, or null when the URL is not a readable
					// directory.
					String[] files = new File(url.toURI()).list();
					if (files != null) {
						Collections.addAll(names, files);
					}
				} else if ("jar".equals(url.getProtocol())) {
					// Walks the whole jar and keeps names under the package with the prefix cut
					// off. Entries of subpackages keep a slash, so they fail the name pattern.
					Enumeration<JarEntry> entries = ((JarURLConnection) url.openConnection()).getJarFile().entries();
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						if (name.startsWith(path + "/")) {
							names.add(name.substring(path.length() + 1));
						}
					}
				}
			}
		} catch (IOException e) {
			throw new SQLException("Cannot list upgrade tasks of " + upgradePackage, e);
		} catch (URISyntaxException e) {
			throw new SQLException("Cannot list upgrade tasks of " + upgradePackage, e);
		}
		List<int[]> versions = new ArrayList<int[]>();
		for (String name : names) {
			Matcher m = TASK_NAME.matcher(name);
			if (m.matches()) {
				versions.add(new int[] { Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
						Integer.parseInt(m.group(3)) });
			}
		}
		// The sort is numeric per part, so 1.10.0 comes after 1.9.0, unlike text order.
		Collections.sort(versions, new Comparator<int[]>() {
			public int compare(int[] a, int[] b) {
				return UpgradeRunner.compare(a, b);
			}
		});
		return versions;
	}

	private static int[] parse(String version) {
		// Expects exactly three dot-separated integers, for example "2.1.0" gives 2, 1, 0. Fewer
		// parts or non-numeric text throw a runtime exception.
		String[] parts = version.split("\\.");
		return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]) };
	}

	/**
	 * Compares major, then minor, then patch, and returns -1, 0 or 1. For example, 1.2.0 against
	 * 1.10.0 differs at the second part and gives -1.
	 */
	private static int compare(int[] a, int[] b) {
		for (int i = 0; i < 3; i++) {
			if (a[i] != b[i]) {
				return a[i] < b[i] ? -1 : 1;
			}
		}
		return 0;
	}
}
