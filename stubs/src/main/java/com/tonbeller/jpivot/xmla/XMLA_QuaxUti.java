// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.mdxparse.CompoundId;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.query.Quax;

/**
 * Helpers to build and inspect expressions. createFunCall types: 0 function, 1 property, 2
 * braces, 3 tuple (parentheses), 4 infix operator.
 */
public class XMLA_QuaxUti {
	private static final int[] SYNTAX = { FunCall.TypeFunction, FunCall.TypeProperty, FunCall.TypeBraces,
			FunCall.TypeParentheses, FunCall.TypeInfix };
	private final XMLA_Model model;

	public XMLA_QuaxUti() {
		this(null);
	}

	public XMLA_QuaxUti(XMLA_Model model) {
		this.model = model;
	}

	public Object createFunCall(String function, Object[] args, int funType) {
		Exp[] exps = new Exp[args.length];
		for (int i = 0; i < exps.length; i++)
			exps[i] = (Exp) args[i];
		return new FunCall(function, exps, funType >= 0 && funType < SYNTAX.length ? SYNTAX[funType] : funType);
	}

	public Object objForMember(Member member) {
		return member;
	}

	/** The hierarchy an expression draws its members from, or null when it cannot be told. */
	public Hierarchy hierForExp(Exp exp) {
		if (exp instanceof XMLA_Member)
			return ((XMLA_Member) exp).getHierarchy();
		if (exp instanceof XMLA_Level)
			return ((XMLA_Level) exp).getHierarchy();
		if (exp instanceof XMLA_Hierarchy)
			return (XMLA_Hierarchy) exp;
		if (exp instanceof XMLA_Dimension) {
			Hierarchy[] h = ((XMLA_Dimension) exp).getHierarchies();
			return h.length > 0 ? h[0] : null;
		}
		if (exp instanceof FunCall) {
			FunCall f = (FunCall) exp;
			if (f.getHierarchy() != null)
				return f.getHierarchy();
			for (Exp a : f.getArgs()) {
				Hierarchy h = hierForExp(a);
				if (h != null)
					return h;
			}
		}
		if (exp instanceof CompoundId && model != null) {
			String mdx = exp.toMdx();
			for (int i = mdx.indexOf("]."); i > 0; i = mdx.indexOf("].", i + 1)) {
				XMLA_Hierarchy h = model.lookupHierByUName(mdx.substring(0, i + 1));
				if (h != null)
					return h;
			}
			return model.lookupHierByUName(mdx);
		}
		return null;
	}

	/**
	 * Whether the member is part of the set: found among the arguments of braces, tuples, unions
	 * and crossjoins, or as a child of a Children call, or in a level's or hierarchy's members.
	 */
	public boolean isMemberInFunCall(Exp exp, XMLA_Member member) throws Quax.CannotHandleException {
		if (member.equals(exp) || exp != null && exp.toMdx().equals(member.getUniqueName()))
			return true;
		if (!(exp instanceof FunCall))
			return false;
		FunCall f = (FunCall) exp;
		Exp a0 = f.getArgs().length > 0 ? f.getArgs()[0] : null;
		if (f.isCallTo("{}") || f.isCallTo("()") || f.isCallTo("Union") || f.isCallTo("CrossJoin")
				|| f.isCallTo("Hierarchize") || f.isCallTo("Distinct")) {
			for (Exp a : f.getArgs())
				if (isMemberInFunCall(a, member))
					return true;
			return false;
		}
		if (f.isCallTo("Children") && a0 != null)
			return a0.toMdx().equals(member.getParentUniqueName());
		if ((f.isCallTo("Members") || f.isCallTo("AllMembers")) && a0 instanceof XMLA_Level)
			return a0.equals(member.getLevel());
		if ((f.isCallTo("Members") || f.isCallTo("AllMembers")) && a0 instanceof XMLA_Hierarchy)
			return a0.equals(member.getHierarchy());
		throw new Quax.CannotHandleException(f.toMdx());
	}
}
