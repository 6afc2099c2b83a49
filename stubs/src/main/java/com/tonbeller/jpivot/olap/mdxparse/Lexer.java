// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.mdxparse;

import java.io.IOException;
import java.io.Reader;

/** Holds the MDX text for the parser; the tokenizing is done by olap4j's MDX parser. */
public class Lexer {
	private final Reader reader;

	public Lexer(Reader reader) {
		this.reader = reader;
	}

	String readAll() throws IOException {
		StringBuilder sb = new StringBuilder();
		char[] buf = new char[4096];
		for (int n; (n = reader.read(buf)) > 0;)
			sb.append(buf, 0, n);
		return sb.toString();
	}
}
