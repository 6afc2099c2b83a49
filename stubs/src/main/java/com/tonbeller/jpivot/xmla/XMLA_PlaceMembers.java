// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import java.util.ArrayList;
import java.util.List;

import com.tonbeller.jpivot.core.ExtensionSupport;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.query.Quax;

/** Base of extensions that place expressions on a query axis. */
public class XMLA_PlaceMembers extends ExtensionSupport {
	/**
	 * Sets the axis to the crossjoin of the given expressions: memberExpressions holds one List of
	 * Exp per hierarchy, in axis order.
	 */
	@SuppressWarnings("unchecked")
	public void setQueryAxis(XMLA_Axis axis, Object[] memberExpressions) {
		Quax quax = getModel().getQueryAdapter().getQuaxes()[axis.getOrdinal()];
		XMLA_QuaxUti uti = new XMLA_QuaxUti(getModel());
		Hierarchy[] hiers = new Hierarchy[memberExpressions.length];
		List<List<Exp>> lists = new ArrayList<List<Exp>>();
		for (int i = 0; i < hiers.length; i++) {
			List<Exp> l = (List<Exp>) memberExpressions[i];
			lists.add(l);
			hiers[i] = l.isEmpty() ? null : uti.hierForExp(l.get(0));
		}
		quax.regeneratePosTree(hiers, lists);
		getModel().fireModelChanged();
	}
}
