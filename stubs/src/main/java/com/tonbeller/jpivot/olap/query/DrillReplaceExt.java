// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.query;

import com.tonbeller.jpivot.core.ExtensionSupport;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_Member;

/** Replaces a hierarchy's expressions on its axis by a member's children (down) or its parent's siblings (up). */
public class DrillReplaceExt extends ExtensionSupport {
	public DrillReplaceExt() {
		setId("drillReplace");
	}

	public void drillDown(Member member) {
		replace(member, new FunCall("Children", new Exp[] { (Exp) member }, FunCall.TypeProperty));
	}

	public void drillUp(Member member) {
		try {
			XMLA_Member parent = ((XMLA_Member) member).getParent();
			if (parent != null)
				replace(member, new FunCall("Siblings", new Exp[] { parent }, FunCall.TypeProperty));
		} catch (OlapException e) {
			throw new IllegalStateException(e);
		}
	}

	private void replace(Member member, Exp exp) {
		((QueryAdapter) getModel().getQueryAdapter()).replaceHierExps(member.getHierarchy(), exp);
		getModel().fireModelChanged();
	}
}
