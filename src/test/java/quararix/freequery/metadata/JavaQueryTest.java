package quararix.freequery.metadata;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.oltp.FreeQueryModule;
import quararix.repository.DAOModule;
import quararix.repository.UpgradeRunner;

public class JavaQueryTest {
	/** Rows (p, i) for i below the "rows" setting, p the value of parameter "p". */
	public static class Data implements IJavaQueryData {
		private int rows;
		private String p;

		public List<JavaQueryConfig> getConfigs() { return null; }
		public void loadConfigs(String s) { rows = Integer.parseInt(s); }
		public String saveConfigs() { return String.valueOf(rows); }
		public void setConfigValue(String k, String v) { }
		public void setConfigValues(Map<String, String> v) { }
		public void init() { }
		public List<JavaQueryOutputField> getOutputFields() { return null; }
		public List<JavaQueryParameter> getParameters() { return null; }
		public void setParameterValue(String id, String v, String d) { if ("p".equals(id)) p = v; }
		public int getRowCount() { return rows; }
		public void close() { }
		public GridData getGridData(int from, int count) {
			List<List<CellData>> data = new ArrayList<List<CellData>>();
			for (int i = from; i < Math.min(rows, from + count); i++) {
				CellData a = new CellData(), b = new CellData();
				a.setStringValue(p);
				b.setDoubleValue(i);
				data.add(Arrays.asList(a, b));
			}
			GridData g = new GridData();
			g.setStringHeaders(Arrays.asList("a", "b"));
			g.setData(data);
			return g;
		}
	}

	@Test
	public void javaQueryRowsReachGridDataWithBoundParameter() throws Exception {
		DAOModule dao = new DAOModule("jdbc:h2:mem:freequery;DB_CLOSE_DELAY=-1");
		FreeQueryModule module = new FreeQueryModule();
		module.setDaoModule(dao);
		dao.addPOJOClass(JavaQueryDefine.class);
		dao.addPOJOClass(JavaQueryDefineField.class);
		new UpgradeRunner(dao).upgrade("quararix.olap.upgrade");
		JavaQueryDefine define = new JavaQueryDefine();
		define.setId("D");
		define.setClassName(Data.class.getName());
		define.setConfigs("3");
		define.setFields(new ArrayList<JavaQueryDefineField>());
		for (String name : new String[] { "a", "b" }) {
			JavaQueryDefineField f = new JavaQueryDefineField();
			f.setId("D." + name);
			f.setName(name);
			f.setQueryDefine(define);
			define.getFields().add(f);
		}
		FreeQueryDAOFactory.getJavaQueryDefineDAO().save(define);

		JavaQuery query = new JavaQuery("D");
		query.getSelectFields().addAll(Arrays.asList("D.b", "D.a"));
		query.getParamBindings().put("p", "PARAM.x");
		GridData g = query.getGridData(1, 5, Collections.singletonMap("PARAM.x", new String[] { "v", "V" }));
		assertEquals(Arrays.asList("b", "a"), g.getStringHeaders());
		assertEquals(2, g.getData().size());
		assertEquals(2.0, g.getData().get(1).get(0).getDoubleValue(), 0);
		assertEquals("v", g.getData().get(1).get(1).getStringValue());
	}
}
