// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.core;

import com.tonbeller.jpivot.xmla.XMLA_Model;

/** A named add-on of the model, found with XMLA_Model.getExtension(id). */
public interface Extension {
	String getId();

	void setModel(XMLA_Model model);
}
