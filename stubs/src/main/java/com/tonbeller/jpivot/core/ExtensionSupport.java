// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.core;

import com.tonbeller.jpivot.xmla.XMLA_Model;

public class ExtensionSupport implements Extension {
	private String id;
	private XMLA_Model model;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public XMLA_Model getModel() {
		return model;
	}

	public void setModel(XMLA_Model model) {
		this.model = model;
	}
}
