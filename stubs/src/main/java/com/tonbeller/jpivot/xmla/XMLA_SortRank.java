// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.query.SortRankBase;

/** The sortRank extension of the XMLA model. */
public class XMLA_SortRank extends SortRankBase {
}
