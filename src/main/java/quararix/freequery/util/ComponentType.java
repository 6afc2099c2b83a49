package quararix.freequery.util;

/**
 * The input component a parameter is shown with.
 */
public enum ComponentType {
	/**
	 * Code refers to this by name, so renaming it changes what name() gives and what valueOf
	 * accepts.
	 */
	OLAPMEMBERPARAM
}
