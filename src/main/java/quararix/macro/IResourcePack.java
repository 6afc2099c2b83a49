package quararix.macro;

import java.util.Map;

/**
 * A pack of macro resources applied to the resources whose attributes match its conditions.
 */
public interface IResourcePack {

	/**
	 * getResourcePacksByType returns packs ordered by this id.
	 */
	String getId();

	/**
	 * True when every condition of the pack has the same value in the attributes.
	 */
	boolean matches(Map<String, String> attributes);
}
