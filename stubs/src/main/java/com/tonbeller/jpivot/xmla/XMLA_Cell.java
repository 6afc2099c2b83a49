// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.model.Cell;

/** A cell: its value (a Double for numbers) and formatted value. */
public class XMLA_Cell implements Cell {
	private final Object value;
	private final String formattedValue;

	XMLA_Cell(Object value, String formattedValue) {
		this.value = value;
		this.formattedValue = formattedValue;
	}

	public Object getValue() {
		return value;
	}

	public String getFormattedValue() {
		return formattedValue;
	}
}
