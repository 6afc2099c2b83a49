package quararix.olap.export;

/**
 * A mutable int a method fills in for its caller besides its return value.
 */
public class IntObj {
	/**
	 * A public field that starts at 0. The callee sets it, and the caller reads it after the call.
	 */
	public int count;
}
