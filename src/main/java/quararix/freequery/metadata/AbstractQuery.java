package quararix.freequery.metadata;

import quararix.util.UUIDGenerator;

/**
 * A query of a business view.
 */
public abstract class AbstractQuery {
	private final String id = UUIDGenerator.generate();

	public String getId() {
		return id;
	}
}
