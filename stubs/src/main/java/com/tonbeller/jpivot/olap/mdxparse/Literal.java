// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.mdxparse;

/** A number, a string (kept with its quotes) or a symbol such as null or bdesc. */
public class Literal implements Exp {
	private final String mdx;
	private final Object value;

	private Literal(String mdx, Object value) {
		this.mdx = mdx;
		this.value = value;
	}

	public static Literal create(int i) {
		return new Literal(Integer.toString(i), Integer.valueOf(i));
	}

	public static Literal create(Integer i) {
		return create(i.intValue());
	}

	public static Literal create(double d) {
		String s = d == Math.rint(d) && Math.abs(d) < 1e15 ? Long.toString((long) d) : Double.toString(d);
		return new Literal(s, Double.valueOf(d));
	}

	public static Literal create(Double d) {
		return create(d.doubleValue());
	}

	/** The text is taken as written, quotes included: createString("\"a\"") renders "a". */
	public static Literal createString(String quoted) {
		return new Literal(quoted, unquote(quoted));
	}

	public static Literal createSymbol(String symbol) {
		return new Literal(symbol, symbol);
	}

	private static String unquote(String s) {
		if (s.length() >= 2 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'"))) {
			String q = s.substring(0, 1);
			return s.substring(1, s.length() - 1).replace(q + q, q);
		}
		return s;
	}

	/** The value without its quotes. */
	public String stringValue() {
		return String.valueOf(value);
	}

	public String toMdx() {
		return mdx;
	}

	public Object clone() {
		return this;
	}

	public boolean equals(Object o) {
		return o instanceof Literal && mdx.equals(((Literal) o).mdx);
	}

	public int hashCode() {
		return mdx.hashCode();
	}

	public String toString() {
		return mdx;
	}
}
