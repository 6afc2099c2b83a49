package quararix.catalogtree;

/**
 * A right given on a resource to a user or a role.
 */
public class PermissionItem {
	public static final String USER = "USER";
	public static final String ROLE = "ROLE";

	/**
	 * USER or ROLE: tells whether id names a user or a role.
	 */
	private final String type;
	private final String id;
	private final PurviewType purview;

	public PermissionItem(String type, String id, PurviewType purview) {
		this.type = type;
		this.id = id;
		this.purview = purview;
	}

	public String getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public PurviewType getPurview() {
		return purview;
	}
}
