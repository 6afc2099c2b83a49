package quararix.metadata;

/**
 * Knows what resources refer to, through the references other modules register.
 */
public interface IMetadataModule {

	/**
	 * MetadataModule asks references in the order they were registered, and the first one that
	 * accepts a type wins.
	 */
	void registerReference(IReference reference);
}
