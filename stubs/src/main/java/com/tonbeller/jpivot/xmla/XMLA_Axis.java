// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import java.util.ArrayList;
import java.util.List;

import com.tonbeller.jpivot.olap.model.Axis;
import com.tonbeller.jpivot.olap.model.Position;

public class XMLA_Axis implements Axis {
	private final int ordinal;
	private final String name;
	private final List<Position> positions = new ArrayList<Position>();

	public XMLA_Axis(int ordinal, String name) {
		this.ordinal = ordinal;
		this.name = name;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public String getName() {
		return name;
	}

	public List<Position> getPositions() {
		return positions;
	}
}
