package quararix.repository;

/**
 * A resource with an id, a name, an alias and a description that the user can edit.
 */
public interface IEditableResource {
	String getId();

	void setId(String id);

	String getName();

	void setName(String name);

	String getAlias();

	void setAlias(String alias);

	String getDesc();

	void setDesc(String desc);
}
