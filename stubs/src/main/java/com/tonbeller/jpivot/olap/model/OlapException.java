// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.model;

/** A failed OLAP call: connection refused, SOAP fault, unknown member or bad MDX. */
public class OlapException extends Exception {
	public OlapException(String message) {
		super(message);
	}

	public OlapException(Throwable cause) {
		super(cause);
	}

	public OlapException(String message, Throwable cause) {
		super(message, cause);
	}
}
