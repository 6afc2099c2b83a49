// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.mdxparse;

/** While switched on for the current thread, queries render with each clause on its own line. */
public class MDXFormatter {
	private static final ThreadLocal<Boolean> ON = new ThreadLocal<Boolean>();

	public static void newFormatter() {
		ON.set(Boolean.TRUE);
	}

	public static void clearFormatter() {
		ON.remove();
	}

	static String separator() {
		return ON.get() != null ? "\n" : " ";
	}
}
