package quararix.util;

import java.util.UUID;

/**
 * Makes unique ids for saved objects and client-side handles.
 */
public class UUIDGenerator {

	public static String generate() {
		// The result is 32 lowercase hexadecimal digits, with the four dashes removed.
		return UUID.randomUUID().toString().replace("-", "");
	}
}
