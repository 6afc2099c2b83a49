// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.mdxparse;

import com.tonbeller.jpivot.xmla.XMLA_Dimension;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;

/**
 * A function call or operator. Syntactic types: 0 function f(a, b), 1 property a.f, 2 method
 * a.f(b), 3 infix a f b, 4 prefix f a, 5 braces {a, b}, 6 parentheses (a, b), 7 case, 8 named set
 * (rendered by its name). The names "{}" and "()" always render as braces and parentheses.
 */
public class FunCall implements Exp {
	public static final int TypeFunction = 0;
	public static final int TypeProperty = 1;
	public static final int TypeMethod = 2;
	public static final int TypeInfix = 3;
	public static final int TypePrefix = 4;
	public static final int TypeBraces = 5;
	public static final int TypeParentheses = 6;
	public static final int TypeCase = 7;
	public static final int TypeNamedSet = 8;

	static final ThreadLocal<Boolean> KEEP_PARAMETERS = new ThreadLocal<Boolean>();

	private String function;
	private Exp[] args;
	private int syntacticType;
	private XMLA_Hierarchy hierarchy;
	private ParsedQuery pQuery;

	public FunCall(String function, Exp[] args, int syntacticType) {
		this.function = function;
		this.args = args == null ? new Exp[0] : args;
		this.syntacticType = syntacticType;
	}

	public FunCall(String function, Exp[] args) {
		this(function, args, TypeFunction);
	}

	public String getFunction() {
		return function;
	}

	/** The function name, as shown in captions such as Year.Members. */
	public String getFunctionCaption() {
		return function;
	}

	public Exp[] getArgs() {
		return args;
	}

	public int getSyntacticType() {
		return syntacticType;
	}

	public boolean isCallTo(String name) {
		return function.equalsIgnoreCase(name);
	}

	/** A Parameter("name") call has the hierarchy of its current value. */
	public XMLA_Hierarchy getHierarchy() {
		if (hierarchy == null && pQuery != null && pQuery.getModel() != null && isCallTo("Parameter") && args.length > 0 && args[0] instanceof Literal) {
			Parameter p = pQuery.getParaMap().get(((Literal) args[0]).stringValue());
			if (p != null && p.valueMdx() != null)
				return pQuery.getModel().hierForMdx(p.valueMdx());
		}
		return hierarchy;
	}

	public void setHierarchy(XMLA_Hierarchy hierarchy) {
		this.hierarchy = hierarchy;
	}

	/** A Parameter("name") call renders the value the parsed query holds for that name. */
	public void setPQuery(ParsedQuery pQuery) {
		this.pQuery = pQuery;
	}

	public String toMdx() {
		return render(false);
	}

	/** Like toMdx, with members, levels and hierarchies shown by caption. */
	public String getCaption() {
		return render(true);
	}

	private static String text(Exp e, boolean caption) {
		if (e == null)
			return "";
		if (caption) {
			if (e instanceof FunCall)
				return ((FunCall) e).render(true);
			String c = e instanceof XMLA_Member ? ((XMLA_Member) e).getCaption()
					: e instanceof XMLA_Level ? ((XMLA_Level) e).getCaption()
							: e instanceof XMLA_Hierarchy ? ((XMLA_Hierarchy) e).getCaption()
									: e instanceof XMLA_Dimension ? ((XMLA_Dimension) e).getCaption() : null;
			if (c != null)
				return c;
		}
		return e.toMdx();
	}

	private String list(int from, boolean caption) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < args.length; i++) {
			if (i > from)
				sb.append(", ");
			sb.append(text(args[i], caption));
		}
		return sb.toString();
	}

	private String render(boolean caption) {
		if ("{}".equals(function))
			return "{" + list(0, caption) + "}";
		if ("()".equals(function))
			return "(" + list(0, caption) + ")";
		if (!caption && pQuery != null && KEEP_PARAMETERS.get() == null && isCallTo("Parameter") && args.length > 0 && args[0] instanceof Literal) {
			Parameter p = pQuery.getParaMap().get(((Literal) args[0]).stringValue());
			if (p != null && p.valueMdx() != null)
				return p.valueMdx();
		}
		switch (syntacticType) {
		case TypeProperty:
			return args.length == 0 ? function : text(args[0], caption) + "." + function;
		case TypeMethod:
			return text(args[0], caption) + "." + function + "(" + list(1, caption) + ")";
		case TypeInfix:
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < args.length; i++) {
				if (i > 0)
					sb.append(' ').append(function).append(' ');
				sb.append(text(args[i], caption));
			}
			return sb.toString();
		case TypePrefix:
			return function + " " + text(args[0], caption);
		case TypeBraces:
			return "{" + list(0, caption) + "}";
		case TypeParentheses:
			return "(" + list(0, caption) + ")";
		case TypeCase:
			return renderCase(caption);
		case TypeNamedSet:
			return function;
		default:
			return function + "(" + list(0, caption) + ")";
		}
	}

	private String renderCase(boolean caption) {
		StringBuilder sb = new StringBuilder("CASE");
		int i = 0;
		if (isCallTo("_CaseMatch"))
			sb.append(' ').append(text(args[i++], caption));
		for (; i + 1 < args.length; i += 2)
			sb.append(" WHEN ").append(text(args[i], caption)).append(" THEN ").append(text(args[i + 1], caption));
		if (i < args.length)
			sb.append(" ELSE ").append(text(args[i], caption));
		return sb.append(" END").toString();
	}

	public Object clone() {
		Exp[] a = new Exp[args.length];
		for (int i = 0; i < a.length; i++)
			a[i] = args[i] == null ? null : (Exp) args[i].clone();
		FunCall f = new FunCall(function, a, syntacticType);
		f.hierarchy = hierarchy;
		f.pQuery = pQuery;
		return f;
	}

	public boolean equals(Object o) {
		return o instanceof FunCall && toMdx().equals(((FunCall) o).toMdx());
	}

	public int hashCode() {
		return toMdx().hashCode();
	}

	public String toString() {
		return toMdx();
	}
}
