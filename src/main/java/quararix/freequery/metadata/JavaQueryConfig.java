package quararix.freequery.metadata;

/**
 * A setting of a Java query data class, with its current value.
 */
public class JavaQueryConfig {
	private String name;
	private String alias;
	private String desc;
	private String value;
	/**
	 * True when the setting must have a value.
	 */
	private boolean notNull;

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

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean isNotNull() {
		return notNull;
	}

	public void setNotNull(boolean notNull) {
		this.notNull = notNull;
	}
}
