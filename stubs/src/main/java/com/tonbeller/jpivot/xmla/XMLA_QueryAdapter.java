// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QueryAdapter;

/** The query adapter of the XMLA model; its axes are always XMLA_Quax. */
public class XMLA_QueryAdapter extends QueryAdapter {
	private final XMLA_Model model;

	public XMLA_QueryAdapter(XMLA_Model model) {
		this.model = model;
		quaxes = new XMLA_Quax[0];
	}

	public ParsedQuery getParsedQuery() {
		return model.getPQuery();
	}

	/** Plain Quax objects are taken over by XMLA_Quax ones. */
	public void setQuaxes(Quax[] quaxes) {
		XMLA_Quax[] xq = new XMLA_Quax[quaxes.length];
		for (int i = 0; i < xq.length; i++)
			xq[i] = quaxes[i] instanceof XMLA_Quax ? (XMLA_Quax) quaxes[i] : new XMLA_Quax(quaxes[i]);
		super.setQuaxes(xq);
	}
}
