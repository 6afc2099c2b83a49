// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.navi;

import com.tonbeller.jpivot.olap.model.Axis;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.model.Position;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;

/**
 * Sorting of an axis by the values at a position of the other axis, or by the captions of a
 * hierarchy. Modes: 1 ASC, 2 DESC, 3 BASC, 4 BDESC (MDX Order flags).
 */
public interface SortRank {
	int ASC = 1;
	int DESC = 2;
	int BASC = 3;
	int BDESC = 4;

	boolean isSorting();

	void setSorting(boolean sorting);

	int getSortMode();

	void setSortMode(int sortMode);

	void sort(Axis membersToSort, Position position) throws OlapException;

	void sort(Axis membersToSort, XMLA_Hierarchy hierarchy) throws OlapException;
}
