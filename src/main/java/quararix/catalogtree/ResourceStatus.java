package quararix.catalogtree;

/**
 * The state a resource node is in beside its normal one (no status).
 */
public enum ResourceStatus {
	/** imported while resource auditing is on, waiting for an audit */
	IMPORTWAITING
}
