// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

/** A member property of a level. */
public class XMLA_MemberProp {
	private final String name;
	private final String caption;

	XMLA_MemberProp(String name, String caption) {
		this.name = name;
		this.caption = caption;
	}

	public String getName() {
		return name;
	}

	public String getCaption() {
		return caption;
	}
}
