/*
 * Migrates chart definitions in t_chartdefine to version 0.0.48. It handles charts whose extended
 * OLAP settings have RenderType rowallselected or columnallselected. For these, the seriesOptions
 * object is moved out of those settings and merged into globalSeriesSetting of the main
 * definition. doUpgrade reads each row, parses both CLOB columns as JSON and skips rows that do
 * not qualify. It writes both rewritten columns back through a second prepared statement while the
 * query's result set is still open.
 */
package quararix.olap.upgrade;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import quararix.net.sf.json.JSONObject;
import quararix.repository.StringClobType;
import quararix.repository.UpgradeTask;
import quararix.util.DBType;
import quararix.util.JSONUtil;
import quararix.util.StringUtil;

public class UpgradeTask_0_0_47 extends UpgradeTask {

	private static final Logger LOG = Logger.getLogger(UpgradeTask_0_0_47.class);

	@Override
	public String getNewVersion() {
		return "0.0.48";
	}

	@Override
	public boolean doUpgrade(Connection conn, DBType dbType) {
		PreparedStatement statement = null;
		ResultSet rs = null;
		PreparedStatement updateStatement = null;
		try{
			try{
				statement = conn.prepareStatement("select c_id, c_define, c_externaldefine from t_chartdefine");
				updateStatement = conn.prepareStatement("update t_chartdefine set c_define=?, c_externaldefine=? where c_id=?");
				rs = statement.executeQuery();
			}catch (Exception e){
				//如果表不存在，执行此函数无效，但是仍然根据规则返回更新编号
				return true;
			}
			StringClobType stringClobType = new StringClobType();
			while(rs.next()){
				String id = rs.getString(1);
				// Both text columns are read through StringClobType by column name, so the
				// c_define and c_externaldefine labels must match the select list.
				String define = (String)stringClobType.nullSafeGet(rs, new String[]{"c_define"},null);
				String externaldefine = (String)stringClobType.nullSafeGet(rs, new String[]{"c_externaldefine"},null);
				if (StringUtil.isNullOrEmpty(define) || StringUtil.isNullOrEmpty(externaldefine)) {
					continue;
				}
				JSONObject defineJson = JSONObject.fromString(define);
				JSONObject externaldefineJson = JSONObject.fromString(externaldefine);
				// olapChartExtendDefine is held as a JSON string inside c_externaldefine, not as a
				// nested object, so it is parsed separately here and serialized back to a string
				// before being put back.
				String olapChartExtendDefine = externaldefineJson.optString("olapChartExtendDefine", null);
				if (olapChartExtendDefine == null) {
					continue;
				}
				JSONObject olapChartExtendDefineJson = JSONObject.fromString(olapChartExtendDefine);
				String renderType = olapChartExtendDefineJson.optString("RenderType");
				if (!"rowallselected".equals(renderType) && !"columnallselected".equals(renderType)) {
					continue;
				}
				JSONObject seriesOptions = olapChartExtendDefineJson.optJSONObject("seriesOptions");
				JSONObject globalSeriesSetting = defineJson.optJSONObject("globalSeriesSetting");
				if (seriesOptions == null) {
					continue;
				}
				// globalSeriesSetting may be null when the definition has none; the merged result
				// replaces it, and seriesOptions is then removed so the settings are kept in one
				// place only.
				globalSeriesSetting = JSONUtil.extend(true, globalSeriesSetting, new JSONObject[]{seriesOptions});
				defineJson.put("globalSeriesSetting", globalSeriesSetting);
				olapChartExtendDefineJson.remove("seriesOptions");
				olapChartExtendDefine = olapChartExtendDefineJson.toString();
				externaldefineJson.put("olapChartExtendDefine", olapChartExtendDefine);
				// Parameter indexes follow the update SQL: 1 is c_define, 2 is c_externaldefine, 3
				// is the c_id of the row just read.
				stringClobType.nullSafeSet(updateStatement, defineJson.toString(), 1);
				stringClobType.nullSafeSet(updateStatement, externaldefineJson.toString(), 2);
				updateStatement.setString(3, id);
				updateStatement.executeUpdate();
			}
		} catch (SQLException ex) {
			LOG.error(ex.getMessage(),ex);
			return false;
		}finally {
			closeDBObject(null, updateStatement);
			closeDBObject(rs, statement);
		}
		return true;
	}

}
