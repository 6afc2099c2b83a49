package quararix.freequery.repository;

/**
 * A field of a query or a business view.
 */
public interface IField {
	/**
	 * BusinessViewOutputField gets this method from FreeQueryResource.
	 */
	String getId();
}
