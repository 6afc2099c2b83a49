package quararix.freequery.metadata;

import quararix.util.ValueType;

/**
 * A parameter a Java query data class takes.
 */
public class JavaQueryParameter {
	private String id;
	private String name;
	private String alias;
	private ValueType dataType;
	// whether the query runs without a value for it
	private boolean nullable = true;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public ValueType getDataType() {
		return dataType;
	}

	public void setDataType(ValueType dataType) {
		this.dataType = dataType;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}
}
