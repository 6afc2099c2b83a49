// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.core.ExtensionSupport;

/** Base of extensions that change the slicer of the parsed query. */
public class XMLA_ChangeSlicer extends ExtensionSupport {
}
