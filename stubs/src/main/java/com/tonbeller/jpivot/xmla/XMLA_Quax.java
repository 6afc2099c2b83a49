// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import java.util.ArrayList;
import java.util.List;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.query.Quax;

/** An axis of the XMLA model, built from a parsed query axis. */
public class XMLA_Quax extends Quax {
	/**
	 * Takes the axis set apart: each CrossJoin factor is one hierarchy, and braces whose items
	 * all belong to that hierarchy give one node per item. An axis it cannot take apart stays one
	 * node.
	 */
	public XMLA_Quax(int ordinal, QueryAxis axis, XMLA_Model model) {
		super(ordinal);
		XMLA_QuaxUti uti = new XMLA_QuaxUti(model);
		setUti(uti);
		Exp exp = axis == null ? null : axis.getExp();
		if (exp == null)
			return;
		List<Exp> factors = new ArrayList<Exp>();
		factors(exp, factors);
		Hierarchy[] hiers = new Hierarchy[factors.size()];
		List<List<Exp>> lists = new ArrayList<List<Exp>>();
		for (int i = 0; i < hiers.length; i++) {
			hiers[i] = uti.hierForExp(factors.get(i));
			if (hiers[i] == null) {
				hiers = new Hierarchy[0];
				lists.clear();
				lists.add(java.util.Collections.singletonList(exp));
				break;
			}
			lists.add(items(factors.get(i), hiers[i], uti));
		}
		regeneratePosTree(hiers, lists);
	}

	XMLA_Quax(Quax other) {
		super(other.getOrdinal());
		copyFrom(other);
	}

	private static void factors(Exp exp, List<Exp> out) {
		if (exp instanceof FunCall) {
			FunCall f = (FunCall) exp;
			if ((f.isCallTo("CrossJoin") || f.isCallTo("NonEmptyCrossJoin") || f.isCallTo("*")) && f.getArgs().length == 2) {
				factors(f.getArgs()[0], out);
				factors(f.getArgs()[1], out);
				return;
			}
			if (f.isCallTo("{}") && f.getArgs().length == 1 && f.getArgs()[0] instanceof FunCall
					&& ((FunCall) f.getArgs()[0]).isCallTo("CrossJoin")) {
				factors(f.getArgs()[0], out);
				return;
			}
		}
		out.add(exp);
	}

	private static List<Exp> items(Exp exp, Hierarchy hier, XMLA_QuaxUti uti) {
		List<Exp> l = new ArrayList<Exp>();
		if (exp instanceof FunCall && ((FunCall) exp).isCallTo("{}")) {
			for (Exp a : ((FunCall) exp).getArgs())
				if (!hier.equals(uti.hierForExp(a)))
					return java.util.Collections.singletonList(exp);
			for (Exp a : ((FunCall) exp).getArgs())
				l.add(a);
			return l;
		}
		l.add(exp);
		return l;
	}
}
