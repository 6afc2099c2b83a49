/*
 * Client-facing operations on Java query defines and data formats. Creating or updating a define
 * first instantiates its Java query data class to learn the output fields. It then saves the
 * define and brings its catalog node and field nodes in step with those fields, so the repository
 * and the catalog tree change together. Data formats are read through the composite module's
 * cache, filled on first use per value type.
 */
package quararix.freequery.client.datasource;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import quararix.QuararixException;
import quararix.catalogtree.ICatalogElement;
import quararix.catalogtree.ICatalogTreeModule;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.metadata.IJavaQueryData;
import quararix.freequery.metadata.JavaQuery;
import quararix.freequery.metadata.JavaQueryConfig;
import quararix.freequery.metadata.JavaQueryOutputField;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.DataFormat;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.repository.JavaQueryDefineField;
import quararix.oltp.FreeQueryModule;
import quararix.util.CatalogElementType;
import quararix.util.UUIDGenerator;
import quararix.util.ValueType;

/**
 * Data source resources for the client: Java query defines and data formats.
 */
public class DataSourceService {
	private static final DataSourceService instance = new DataSourceService();

	public static DataSourceService getInstance() {
		return instance;
	}

	/**
	 * The settings the Java query data class takes, with their default values.
	 */
	public List<JavaQueryConfig> getJavaQueryDataConfigs(String className) {
		// A fresh instance of the class is asked, so the values are the class's defaults, not
		// those of any stored define.
		return JavaQuery.newJavaQueryData(className).getConfigs();
	}

	/**
	 * Stores a Java query on the class with the given settings under parentId; its fields are the
	 * output fields the class gives once initialized. Returns its id.
	 */
	public String createJavaQueryDefine(String parentId, String name, String alias, String desc, String className,
			Map<String, String> configs) {
		JavaQueryDefine define = new JavaQueryDefine();
		define.setId(UUIDGenerator.generate());
		define.setName(name);
		define.setAlias(alias);
		define.setDesc(desc);
		define.setClassName(className);
		// readFields fills this list in place, so it must exist before the call.
		define.setFields(new ArrayList<JavaQueryDefineField>());
		readFields(define, configs);
		// The define is saved before its catalog node is made, and field nodes come after the
		// define node that parents them.
		FreeQueryDAOFactory.getJavaQueryDefineDAO().save(define);
		FreeQueryModule.getInstance().getCatalogTreeModule().createResourceNode(parentId, define, "JAVA_QUERY_DEFINE");
		updateFieldNodes(define);
		return define.getId();
	}

	public JavaQueryDefine getJavaQueryDefine(String id) {
		JavaQueryDefine define = FreeQueryDAOFactory.getJavaQueryDefineDAO().load(id);
		if (define == null)
			throw new QuararixException(FreeQueryErrorCode.JAVAQUERY_DEFINE_NOT_EXIST).setDetail(id);
		return define;
	}

	/**
	 * Runs the stored Java query: the rows from..from+count of its class's data.
	 */
	public GridData getJavaQueryGridData(String id, int from, int count) {
		JavaQuery query = new JavaQuery(id);
		try {
			query.initJavaQueryData();
			return query.getJavaQueryData().getGridData(from, count);
		} finally {
			// Closed in finally, so the data is released even when init or the read throws.
			query.closeJavaQueryData();
		}
	}

	/**
	 * Changes the stored Java query and reads its fields again from the class.
	 */
	public void updateJavaQueryDefine(String id, String alias, String desc, String className, Map<String, String> configs) {
		JavaQueryDefine define = getJavaQueryDefine(id);
		define.setAlias(alias);
		define.setDesc(desc);
		define.setClassName(className);
		readFields(define, configs);
		FreeQueryDAOFactory.getJavaQueryDefineDAO().update(define);
		// Only alias and desc go to the catalog node; the name is left as stored.
		FreeQueryModule.getInstance().getCatalogTreeModule().updateCatalogElement(id, alias, desc);
		updateFieldNodes(define);
	}

	/**
	 * The stored data formats for values of the type, by name.
	 */
	@SuppressWarnings("unchecked")
	public List<DataFormat> getDataFormatByType(ValueType type) {
		// One cache entry per value type, keyed by "DataFormat." followed by the type's string
		// form; the cached list is the one handed to every caller.
		String key = "DataFormat." + type;
		List<DataFormat> list = (List<DataFormat>) FreeQueryModule.getInstance().getCompositeModule().getCached(key);
		if (list == null) {
			list = FreeQueryDAOFactory.getDataFormatDAO().getByType(type);
			FreeQueryModule.getInstance().getCompositeModule().putCached(key, list);
		}
		return list;
	}

	private void readFields(JavaQueryDefine define, Map<String, String> configs) {
		IJavaQueryData data = JavaQuery.newJavaQueryData(define.getClassName());
		if (data instanceof IJavaQueryData.IDefineAware)
			((IJavaQueryData.IDefineAware) data).setJavaQueryDefine(define);
		// Stored settings are loaded first and the given ones applied over them, so a null configs
		// map keeps the stored settings.
		data.loadConfigs(define.getConfigs());
		if (configs != null)
			data.setConfigValues(configs);
		List<JavaQueryOutputField> outputs;
		try {
			// The data is closed in finally even if init fails, and its settings are read back
			// afterwards, so the define keeps the values it was initialized with.
			data.init();
			outputs = data.getOutputFields();
		} finally {
			data.close();
		}
		define.setConfigs(data.saveConfigs());
		List<JavaQueryDefineField> fields = define.getFields();
		// Fields are matched by position: field i keeps its id and takes output i's name, alias
		// and type. New positions get ids from the define id, e.g. position 3 gives id + ".F003".
		// With 3 stored fields and 2 outputs, the third field is removed below.
		for (int i = 0; i < outputs.size(); i++) {
			JavaQueryDefineField f = i < fields.size() ? fields.get(i) : null;
			if (f == null) {
				f = new JavaQueryDefineField();
				f.setId(define.getId() + String.format(".F%03d", i));
				f.setQueryDefine(define);
				fields.add(f);
			}
			f.setName(outputs.get(i).getName());
			f.setAlias(outputs.get(i).getAlias());
			f.setDataType(outputs.get(i).getDataType());
		}
		while (fields.size() > outputs.size())
			fields.remove(fields.size() - 1);
	}

	private void updateFieldNodes(JavaQueryDefine define) {
		ICatalogTreeModule tree = FreeQueryModule.getInstance().getCatalogTreeModule();
		Set<String> ids = new HashSet<String>();
		int order = 0;
		for (JavaQueryDefineField f : define.getFields()) {
			ids.add(f.getId());
			if (tree.getCatalogElementById(f.getId()) == null)
				tree.createCatalogElement(define.getId(), f.getId(), f.getName(), f.getAlias(), f.getDesc(), order,
						CatalogElementType.JAVA_QUERY_DEFINE_FIELD.name());
			else
				tree.updateCatalogElement(f.getId(), f.getAlias(), f.getDesc());
			order++;
		}
		// Only children of the field type are deleted, so other nodes under the define stay.
		for (ICatalogElement e : tree.getChildElements(define.getId()))
			if (CatalogElementType.JAVA_QUERY_DEFINE_FIELD.name().equals(e.getType()) && !ids.contains(e.getId()))
				tree.deleteCatalogElement(e.getId());
	}
}
