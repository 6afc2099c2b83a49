package quararix.repository;

/**
 * Kind of value an operation log detail holds.
 */
public enum OperationLogDetailType {
	/**
	 * Stored by name, so renaming a constant changes what is written to the log.
	 */
	STRING, SQL
}
