package quararix.param;

/**
 * Kinds of parameters; a parameter panel computes the values of each kind with the value provider
 * registered for it.
 */
public enum ParamType {
	/**
	 * The only kind a provider can be registered for.
	 */
	OLAP
}
