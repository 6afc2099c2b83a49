package quararix.freequery.expression;

/**
 * The current value of a parameter as expressions use it; toString gives the text put in place
 * of the parameter.
 */
public abstract class ParamValue {
	public abstract Object getValue();

	@Override
	public String toString() {
		Object v = getValue();
		return v == null ? "" : v.toString();
	}
}
