package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.querydata.CellData;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.oltp.FreeQueryModule;

/**
 * A business view query whose rows come from a Java query: the stored define names the data
 * class; the view selects some of its fields and binds the class's parameters to report
 * parameters (Java parameter name to parameter id).
 */
public class JavaQuery extends AbstractQuery {
	private final String defineId;
	private final List<String> selectFields = new ArrayList<String>();
	private final Map<String, String> paramBindings = new LinkedHashMap<String, String>();
	private IJavaQueryData data;

	public JavaQuery(String defineId) {
		this.defineId = defineId;
	}

	public String getDefineId() {
		return defineId;
	}

	/** Ids of the define's fields the view outputs, in order. */
	public List<String> getSelectFields() {
		return selectFields;
	}

	public Map<String, String> getParamBindings() {
		return paramBindings;
	}

	public JavaQueryDefine getDefine() {
		JavaQueryDefine define = FreeQueryDAOFactory.getJavaQueryDefineDAO().load(defineId);
		if (define == null)
			throw new QuararixException(FreeQueryErrorCode.JAVAQUERY_DEFINE_NOT_EXIST).setDetail(defineId);
		return define;
	}

	/**
	 * A new instance of the named data class.
	 */
	public static IJavaQueryData newJavaQueryData(String className) {
		try {
			return (IJavaQueryData) FreeQueryModule.getInstance().getDaoModule().loadClass(className).newInstance();
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.JAVAQUERY_CLASS_ERROR, e).setDetail(className);
		}
	}

	/**
	 * Creates the data class of the define, hands it its settings and initializes it.
	 */
	public void initJavaQueryData() {
		closeJavaQueryData();
		JavaQueryDefine define = getDefine();
		IJavaQueryData d = newJavaQueryData(define.getClassName());
		if (d instanceof IJavaQueryData.IDefineAware)
			((IJavaQueryData.IDefineAware) d).setJavaQueryDefine(define);
		d.loadConfigs(define.getConfigs());
		d.init();
		data = d;
	}

	public IJavaQueryData getJavaQueryData() {
		return data;
	}

	public void closeJavaQueryData() {
		if (data != null)
			data.close();
		data = null;
	}

	/**
	 * Rows from..from+count-1 of the selected fields. paramValues gives, by parameter id, the value
	 * and display value of the report parameters the Java parameters are bound to.
	 */
	public GridData getGridData(int from, int count, Map<String, String[]> paramValues) {
		if (data == null)
			initJavaQueryData();
		for (Map.Entry<String, String> e : paramBindings.entrySet()) {
			String[] v = paramValues == null ? null : paramValues.get(e.getValue());
			if (v != null)
				data.setParameterValue(e.getKey(), v[0], v.length > 1 ? v[1] : v[0]);
		}
		GridData all = data.getGridData(from, count);
		List<String> names = new ArrayList<String>();
		List<JavaQueryDefineField> fields = getDefine().getFields();
		for (String fieldId : selectFields)
			for (JavaQueryDefineField f : fields)
				if (f.getId().equals(fieldId))
					names.add(f.getName());
		List<Integer> columns = new ArrayList<Integer>();
		for (String name : names)
			columns.add(all.getStringHeaders().indexOf(name));
		List<List<CellData>> rows = new ArrayList<List<CellData>>();
		for (List<CellData> row : all.getData()) {
			List<CellData> r = new ArrayList<CellData>();
			for (int c : columns)
				r.add(c < 0 || c >= row.size() ? null : row.get(c));
			rows.add(r);
		}
		GridData rtn = new GridData();
		rtn.setStringHeaders(names);
		rtn.setData(rows);
		rtn.setTotalRowsCount(data.getRowCount());
		return rtn;
	}
}
