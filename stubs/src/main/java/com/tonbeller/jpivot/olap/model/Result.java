// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.model;

import java.util.List;

/** The answer to a query: its axes, slicer and cells (column index running fastest). */
public interface Result {
	Axis[] getAxes();

	Axis getSlicer();

	List<Cell> getCells();
}
