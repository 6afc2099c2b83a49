package quararix.freequery.metadata;

import quararix.util.ValueType;

/**
 * A field a Java query data class outputs.
 */
public class JavaQueryOutputField {
	private String name;
	private String alias;
	private ValueType dataType;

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
}
