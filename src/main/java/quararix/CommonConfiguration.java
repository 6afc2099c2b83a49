package quararix;

import java.util.Locale;

/**
 * Settings common to the whole server.
 */
public class CommonConfiguration {
	private static final CommonConfiguration instance = new CommonConfiguration();

	public static CommonConfiguration getInstance() {
		return instance;
	}

	/**
	 * The server's locale, used where no user's locale is known.
	 */
	public Locale getLocale() {
		// Read from the JVM default on every call, so a later Locale.setDefault shows up here.
		return Locale.getDefault();
	}
}
