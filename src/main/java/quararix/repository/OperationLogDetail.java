package quararix.repository;

/**
 * One named value of an operation log entry, shown in the given order.
 */
public class OperationLogDetail {
	private final String name;
	/**
	 * Stored by its constant name.
	 */
	private final OperationLogDetailType type;
	private final String value;
	/**
	 * Together with the entry id this is the key of the detail row, so it must be unique per
	 * entry.
	 */
	private final int order;

	public OperationLogDetail(String name, OperationLogDetailType type, String value, int order) {
		this.name = name;
		this.type = type;
		this.value = value;
		this.order = order;
	}

	public String getName() {
		return name;
	}

	public OperationLogDetailType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public int getOrder() {
		return order;
	}
}
