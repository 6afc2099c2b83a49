// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.Position;

/** One tuple of an axis. */
public class XMLA_Position implements Position {
	private Member[] members = new Member[0];

	/** A position of the axis with that ordinal. */
	public XMLA_Position(int axisOrdinal) {
	}

	public Member[] getMembers() {
		return members;
	}

	public void setMembers(Member[] members) {
		this.members = members;
	}
}
