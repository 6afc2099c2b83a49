// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.core;

import java.net.URL;

import com.tonbeller.jpivot.xmla.XMLA_Model;

/** Creates the XMLA model with its standard extensions (sortRank, drillReplace, drillExpandMember). */
public class ModelFactory {
	/** The configuration URL may be null: the model's extensions are fixed. */
	public static XMLA_Model instance(URL configURL) {
		// The URL is ignored here; jpivot's factory builds the model from it.
		return new XMLA_Model();
	}
}
