package quararix.macro;

/**
 * A guide from a resource to another; its content is an XML document whose root names the target
 * in the attribute tresourceid.
 */
public interface IMacroGuide {

	/**
	 * MacroService exports this as CDATA in a content element and reads it back from there on
	 * import.
	 */
	String getContent();
}
