package quararix.user;

/**
 * A user of the system.
 */
public interface IUser {
	/**
	 * The id that identifies the user; signing in goes by name.
	 */
	String getId();

	String getName();

	String getAlias();
}
