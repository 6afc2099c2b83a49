package quararix.freequery.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.oltp.FreeQueryModule;

/**
 * A business view query whose rows come from a Java query: the stored define names the data
 * class; the view selects some of its fields and binds the class's parameters to report
 * parameters (Java parameter name to parameter id).
 */
public class JavaQuery extends AbstractQuery {
	private final String defineId;
	private final List<String> selectFields = new ArrayList<String>();
	/**
	 * LinkedHashMap keeps the bindings in the order they were added.
	 */
	private final Map<String, String> paramBindings = new LinkedHashMap<String, String>();
	/**
	 * Holds the instance made by the last initJavaQueryData. It is null before that and after
	 * closeJavaQueryData.
	 */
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

	/**
	 * Loads from the repository on every call. An unknown id throws JAVAQUERY_DEFINE_NOT_EXIST.
	 */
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
			// The class is loaded through the DAO module's class loader and needs an accessible
			// no-argument constructor.
			return (IJavaQueryData) FreeQueryModule.getInstance().getDaoModule().loadClass(className).newInstance();
		} catch (Exception e) {
			// Any failure, such as an unknown class or a class that does not implement
			// IJavaQueryData, is wrapped with the class name.
			throw new QuararixException(FreeQueryErrorCode.JAVAQUERY_CLASS_ERROR, e).setDetail(className);
		}
	}

	/**
	 * Creates the data class of the define, hands it its settings and initializes it.
	 */
	public void initJavaQueryData() {
		// The previous instance is closed first, so one JavaQuery never holds two open instances.
		closeJavaQueryData();
		JavaQueryDefine define = getDefine();
		IJavaQueryData d = newJavaQueryData(define.getClassName());
		// The define is set before loadConfigs and init so that both can use it.
		if (d instanceof IJavaQueryData.IDefineAware)
			((IJavaQueryData.IDefineAware) d).setJavaQueryDefine(define);
		d.loadConfigs(define.getConfigs());
		d.init();
		// Assigned only after init returns, so if init throws, data stays null.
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
}
