/*
 * Rewrites every row of t_ap_query so that each occurrence of _BOF_Dice in c_content and c_define
 * becomes _QUARARIX_Dice. Rows are read through one Statement and ResultSet. Each column is
 * drained from its character stream into a string, and an update keyed on c_id writes both values
 * back through StringClobType. Every row is updated whether or not its text changed. An
 * SQLException or IOException is logged and the task returns false.
 */
package quararix.olap.upgrade;

import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

import quararix.repository.StringClobType;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;

/**
 * Renames the _BOF_Dice marker to _QUARARIX_Dice in every query's content and define text.
 */
public class UpgradeTask_0_0_38 extends UpgradeTask {
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_38.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) {
		Statement stat = null;
		ResultSet rs = null;
		try {
			stat = conn.createStatement();
			String selectSQL = "select c_id, c_content, c_define from t_ap_query";
			rs = stat.executeQuery(selectSQL);
			while (rs.next()) {
				String viewId = rs.getString(1);
				
				// When the column is SQL NULL the reader is null, the loop below is skipped, and
				// content stays null, which is then passed to the update.
				Reader contentReader = rs.getCharacterStream(2);
				StringBuilder contentBuilder = new StringBuilder(4*1024);
				char[] contentBuffer = new char[4*1024];
				int contentReadCount;
				// Reads up to 4096 chars at a time until read returns -1. For example, a
				// 10,000-char value takes three reads: 4096, 4096 and 1808.
				while (contentReader != null && (contentReadCount = contentReader.read(contentBuffer)) > 0) {
					contentBuilder.append(contentBuffer, 0, contentReadCount);
				}
				// replaceAll treats its first argument as a regex, but _BOF_Dice has no
				// metacharacters, so it matches literally and every occurrence is replaced. For
				// example, a_BOF_Dice_BOF_Dice becomes a_QUARARIX_Dice_QUARARIX_Dice.
				String content = contentReader == null ? null : contentBuilder.toString().replaceAll("_BOF_Dice", "_QUARARIX_Dice");
				
				Reader defineReader = rs.getCharacterStream(3);
				StringBuilder defineBuilder = new StringBuilder(4*1024);
				char[] defineBuffer = new char[4*1024];
				int defineReadCount;
				while (defineReader != null && (defineReadCount = defineReader.read(defineBuffer)) > 0) {
					defineBuilder.append(defineBuffer, 0, defineReadCount);
				}
				String define = defineReader == null ? null : defineBuilder.toString().replaceAll("_BOF_Dice", "_QUARARIX_Dice");
				
				String updateSQL = "update t_ap_query set c_content = ?, c_define = ? where c_id = ?";
				// A new PreparedStatement is prepared for each row and closed after its update,
				// while the select's ResultSet is still open on the same connection.
				PreparedStatement prep = conn.prepareStatement(updateSQL);
				StringClobType contentClob = new StringClobType();
				// Content is bound to placeholder 1 and define to placeholder 2, matching the
				// order of the columns in the update SQL.
				contentClob.nullSafeSet(prep, content, 1);
				StringClobType defineClob = new StringClobType();
				defineClob.nullSafeSet(prep, define, 2);
				prep.setString(3, viewId);
				prep.executeUpdate();
				prep.close();
			}
		}
		catch (SQLException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
		catch (IOException e) {
			log.error("Upgrade module '" + getClass().getPackage().getName() + "' to " + getNewVersion() + " fail.", e);
			return false;
		}
		finally {
			try {if (rs != null) {rs.close();}} catch (SQLException e) {}
			try {if (stat != null) {stat.close();}} catch (SQLException e) {}
		}
		return true;
	}
	
	private String replaceAll(String content) {
		String result = "";
		if (content.contains("_BOF_Dice")) {
			int len = content.indexOf("_BOF_Dice");
			result = content.substring(0, len) + "_QUARARIX_Dice" + content.substring(len+"_BOF_Dice".length(), content.length());
			return result;
		}
		return content;
	}

	@Override
	public String getNewVersion() {
		return "0.0.39";
	}
}
