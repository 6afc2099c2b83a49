package quararix.freequery.metadata;

import java.util.List;
import java.util.Map;

import quararix.freequery.expression.Expression;
import quararix.freequery.querydata.GridData;
import quararix.freequery.repository.JavaQueryDefine;
import quararix.freequery.util.AggregateMethod;

/**
 * A class that supplies the data of a Java query. The free-query module creates it by its class
 * name, loads its saved settings, calls init, sets parameter values, reads pages of rows and
 * closes it.
 */
public interface IJavaQueryData {
	List<JavaQueryConfig> getConfigs();

	/**
	 * Takes the string that saveConfigs returns. JavaQuery passes the define's stored configs here
	 * before init.
	 */
	void loadConfigs(String configStr);

	String saveConfigs();

	void setConfigValue(String key, String value);

	void setConfigValues(Map<String, String> configValues);

	void init();

	List<JavaQueryOutputField> getOutputFields();

	List<JavaQueryParameter> getParameters();

	/**
	 * displayValue is kept alongside the value, as a report parameter keeps both.
	 */
	void setParameterValue(String id, String value, String displayValue);

	/**
	 * Returns count rows starting at row from.
	 */
	GridData getGridData(int from, int count);

	int getRowCount();

	/**
	 * JavaQuery calls this before it drops an instance, including before it creates a new one.
	 */
	void close();

	/** Takes calculated fields, each an expression over the output fields. */
	interface ICalculateFieldSupport {
		void addCalcField(String name, Expression exp);
	}

	/** Sorts by fields: field name to ASC or DESC. */
	interface IOrderSupport {
		void setOrderBy(Map<String, String> orderBy);
	}

	/** Groups by the other fields, aggregating the given ones. */
	interface IAggregateSupport {
		void setAggregate(Map<String, AggregateMethod> aggregate);
	}

	/** Wants the stored definition it runs for before init. */
	interface IDefineAware {
		void setJavaQueryDefine(JavaQueryDefine define);
	}

	/** Reads all its rows at once: getGridData sets the total row count of the result. */
	interface ISimpleData {
	}
}
