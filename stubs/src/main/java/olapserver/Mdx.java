// Stand-in for the OLAP server the program reaches over XMLA: a small XMLA server with a sample cube, own code.
package olapserver;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.olap4j.mdx.AxisNode;
import org.olap4j.mdx.CallNode;
import org.olap4j.mdx.IdentifierNode;
import org.olap4j.mdx.IdentifierSegment;
import org.olap4j.mdx.LiteralNode;
import org.olap4j.mdx.ParseTreeNode;
import org.olap4j.mdx.PropertyValueNode;
import org.olap4j.mdx.Quoting;
import org.olap4j.mdx.SelectNode;
import org.olap4j.mdx.Syntax;
import org.olap4j.mdx.WithMemberNode;
import org.olap4j.mdx.WithSetNode;
import org.olap4j.mdx.parser.impl.DefaultMdxParserImpl;

import olapserver.Cube.Hier;
import olapserver.Cube.Level;
import olapserver.Cube.Member;

/**
 * Stand-in for the OLAP server's MDX engine: parses a statement with olap4j's parser and
 * evaluates it over the cube's fact rows (measures are summed), answering an XMLA MDDataSet.
 * Values are Member, Member[] (tuple), List of Member[] (set), Level, Hier, Double, String,
 * Boolean or null (empty). A context is one current member per hierarchy.
 */
final class Mdx {
	/** Anything the stand-in does not know or cannot evaluate; answered as a SOAP fault. */
	static final class Fault extends RuntimeException {
		Fault(String message) {
			super(message);
		}
	}

	private static final List<String> PROPS = Arrays.asList("currentmember", "children", "members", "allmembers",
			"parent", "level", "hierarchy", "dimension", "name", "uniquename", "caption", "prevmember", "nextmember",
			"firstchild", "lastchild", "firstsibling", "lastsibling", "siblings", "defaultmember", "ordinal", "value",
			"count", "levels");
	private final Cube cube;
	private final Map<String, Member> calc = new HashMap<String, Member>();
	private final Map<String, List<Member[]>> sets = new HashMap<String, List<Member[]>>();
	private int depth;

	Mdx(Cube cube) {
		this.cube = cube;
	}

	/** The olap4j 1.2.0 parser fails on calls named Properties (a keyword), so they are renamed. */
	static String rename(String mdx) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < mdx.length(); i++) {
			char c = mdx.charAt(i);
			int end = c == '[' ? mdx.indexOf(']', i + 1) : c == '"' ? mdx.indexOf('"', i + 1) : -1;
			while (c == '[' && end > 0 && end + 1 < mdx.length() && mdx.charAt(end + 1) == ']')
				end = mdx.indexOf(']', end + 2);
			if (end > 0) {
				b.append(mdx, i, end + 1);
				i = end;
			} else if (mdx.regionMatches(true, i, "properties", 0, 10) && (i == 0 || !Character.isLetterOrDigit(mdx.charAt(i - 1)))
					&& mdx.substring(i + 10).trim().startsWith("(")) {
				b.append("Properties_");
				i += 9;
			} else
				b.append(c);
		}
		return b.toString();
	}

	/** Runs a SELECT and writes the MDDataSet root's content. */
	String execute(String mdx) {
		SelectNode select;
		try {
			select = new DefaultMdxParserImpl().parseSelect(rename(mdx));
		} catch (RuntimeException e) {
			Throwable t = e;
			while (t.getCause() != null)
				t = t.getCause();
			throw new Fault("MDX syntax error: " + t.getMessage());
		}
		String from = select.getFrom().toString().replaceAll("^\\[|\\]$", "");
		if (!from.equalsIgnoreCase(cube.name))
			throw new Fault("Unknown cube: " + from);
		List<WithSetNode> withSets = new ArrayList<WithSetNode>();
		for (ParseTreeNode w : select.getWithList()) {
			if (w instanceof WithSetNode)
				withSets.add((WithSetNode) w);
			else
				defineMember((WithMemberNode) w);
		}
		Member[] base = new Member[cube.hiers.size()];
		for (Hier h : cube.hiers)
			base[h.index] = h.defaultMember();
		for (WithSetNode w : withSets)
			sets.put(key(w.getIdentifier().toString()), set(eval(w.getExpression(), base)));
		List<Member[]> slicer = Collections.singletonList(new Member[0]);
		AxisNode filter = select.getFilterAxis();
		if (filter != null && filter.getExpression() != null)
			slicer = set(eval(filter.getExpression(), base));
		Member[] ctx = slicer.size() == 1 ? with(base, slicer.get(0)) : base;
		int n = select.getAxisList().size();
		List<List<Member[]>> axes = new ArrayList<List<Member[]>>(Collections.nCopies(n, (List<Member[]>) null));
		List<AxisNode> nodes = new ArrayList<AxisNode>(Collections.nCopies(n, (AxisNode) null));
		for (AxisNode a : select.getAxisList()) {
			int i = a.getAxis().axisOrdinal();
			if (i >= n || axes.get(i) != null)
				throw new Fault("Axis " + a.getAxis() + " is not supported here");
			axes.set(i, set(eval(a.getExpression(), ctx)));
			nodes.set(i, a);
		}
		// Every cell, then the positions NON EMPTY keeps.
		int total = 1;
		for (List<Member[]> a : axes)
			total *= a.size();
		Object[] values = new Object[total];
		String[] formats = new String[total];
		for (int o = 0; o < total; o++) {
			List<Member> at = new ArrayList<Member>();
			for (int i = 0, rest = o; i < n; rest /= axes.get(i).size(), i++)
				at.addAll(Arrays.asList(axes.get(i).get(rest % axes.get(i).size())));
			Member[] t = at.toArray(new Member[0]);
			Object v = null;
			for (Member[] s : slicer) {
				Object w = value(with(with(base, s), t));
				v = slicer.size() == 1 || v == null ? w : w == null ? v : (Object) (num(v, base) + num(w, base));
			}
			values[o] = v;
			formats[o] = format(with(slicer.isEmpty() ? base : with(base, slicer.get(0)), t));
		}
		List<int[]> kept = new ArrayList<int[]>();
		for (int i = 0; i < n; i++) {
			boolean[] any = new boolean[axes.get(i).size()];
			int stride = 1;
			for (int j = 0; j < i; j++)
				stride *= axes.get(j).size();
			for (int o = 0; o < total; o++)
				if (values[o] != null)
					any[o / stride % any.length] = true;
			List<Integer> keep = new ArrayList<Integer>();
			for (int p = 0; p < any.length; p++)
				if (any[p] || !nodes.get(i).isNonEmpty())
					keep.add(p);
			kept.add(keep.stream().mapToInt(Integer::intValue).toArray());
		}
		return write(axes, nodes, kept, slicer.size() == 1 ? ctx : base, values, formats);
	}

	private String write(List<List<Member[]>> axes, List<AxisNode> nodes, List<int[]> kept, Member[] slicer,
			Object[] values, String[] formats) {
		int n = axes.size();
		List<Hier> onAxes = new ArrayList<Hier>();
		StringBuilder info = new StringBuilder("<OlapInfo><CubeInfo><Cube><CubeName>").append(esc(cube.name))
				.append("</CubeName></Cube></CubeInfo><AxesInfo>");
		StringBuilder out = new StringBuilder("<Axes>");
		for (int i = 0; i <= n; i++) {
			String name = i < n ? "Axis" + i : "SlicerAxis";
			List<Member[]> tuples = new ArrayList<Member[]>();
			List<String> props = new ArrayList<String>();
			if (i < n) {
				for (int p : kept.get(i))
					tuples.add(axes.get(i).get(p));
				for (IdentifierNode id : nodes.get(i).getDimensionProperties()) {
					List<IdentifierSegment> segs = id.getSegmentList();
					String p = segs.get(segs.size() - 1).getName().toUpperCase(Locale.ROOT);
					// Only these intrinsic properties are echoed on the axis. Any other name in
					// the DIMENSION PROPERTIES clause is dropped here, such as a member property
					// of a level, whereas an MDX server returns it as well.
					if (p.matches("PARENT_UNIQUE_NAME|MEMBER_NAME|MEMBER_TYPE|CHILDREN_CARDINALITY|PARENT_LEVEL|MEMBER_KEY"))
						props.add(p);
				}
				if (!tuples.isEmpty())
					for (Member m : tuples.get(0))
						onAxes.add(m.hier);
			} else {
				List<Member> rest = new ArrayList<Member>();
				for (Hier h : cube.hiers)
					if (!onAxes.contains(h))
						rest.add(slicer[h.index]);
				tuples.add(rest.toArray(new Member[0]));
			}
			info.append("<AxisInfo name=\"").append(name).append("\">");
			if (!tuples.isEmpty())
				for (Member m : tuples.get(0)) {
					String h = esc(m.hier.uname);
					info.append("<HierarchyInfo name=\"").append(h).append("\">");
					for (String[] f : new String[][] { { "UName", "MEMBER_UNIQUE_NAME" }, { "Caption", "MEMBER_CAPTION" },
							{ "LName", "LEVEL_UNIQUE_NAME" }, { "LNum", "LEVEL_NUMBER" }, { "DisplayInfo", "DISPLAY_INFO" } })
						info.append('<').append(f[0]).append(" name=\"").append(h).append(".[").append(f[1]).append("]\"/>");
					for (String p : props)
						info.append('<').append(p).append(" name=\"").append(h).append(".[").append(p).append("]\"/>");
					info.append("</HierarchyInfo>");
				}
			info.append("</AxisInfo>");
			out.append("<Axis name=\"").append(name).append("\"><Tuples>");
			for (int t = 0; t < tuples.size(); t++) {
				out.append("<Tuple>");
				for (int k = 0; k < tuples.get(t).length; k++) {
					Member m = tuples.get(t)[k];
					Member next = t + 1 < tuples.size() ? tuples.get(t + 1)[k] : null;
					Member prev = t > 0 ? tuples.get(t - 1)[k] : null;
					int display = Math.min(m.children.size(), 0xFFFF) | (next != null && next.parent == m ? 0x10000 : 0)
							| (prev != null && prev.parent == m.parent ? 0x20000 : 0);
					out.append("<Member Hierarchy=\"").append(esc(m.hier.uname)).append("\"><UName>").append(esc(m.uname))
							.append("</UName><Caption>").append(esc(m.caption)).append("</Caption><LName>")
							.append(esc(m.level.uname)).append("</LName><LNum>").append(m.level.depth)
							.append("</LNum><DisplayInfo>").append(display).append("</DisplayInfo>");
					for (String p : props)
						out.append('<').append(p).append('>').append(esc(String.valueOf(intrinsic(m, p)))).append("</")
								.append(p).append('>');
					out.append("</Member>");
				}
				out.append("</Tuple>");
			}
			out.append("</Tuples></Axis>");
		}
		info.append("</AxesInfo><CellInfo><Value name=\"VALUE\"/><FmtValue name=\"FORMATTED_VALUE\"/>"
				+ "<FormatString name=\"FORMAT_STRING\"/></CellInfo></OlapInfo>");
		out.append("</Axes><CellData>");
		int[] pos = new int[n];
		int cells = 1;
		for (int[] k : kept)
			cells *= k.length;
		for (int ordinal = 0; ordinal < cells; ordinal++) {
			int o = 0;
			for (int i = n - 1, rest = ordinal, stride; i >= 0; i--) {
				stride = 1;
				for (int j = 0; j < i; j++)
					stride *= kept.get(j).length;
				pos[i] = rest / stride;
				rest %= stride;
				int full = 1;
				for (int j = 0; j < i; j++)
					full *= axes.get(j).size();
				o += kept.get(i)[pos[i]] * full;
			}
			Object v = values[o];
			if (v == null)
				continue;
			out.append("<Cell CellOrdinal=\"").append(ordinal).append("\"><Value xsi:type=\"xsd:")
					.append(v instanceof Double ? "double" : v instanceof Boolean ? "boolean" : "string").append("\">")
					.append(esc(v instanceof Double ? plain((Double) v) : String.valueOf(v))).append("</Value><FmtValue>")
					.append(esc(fmt(v, formats[o]))).append("</FmtValue><FormatString>").append(esc(formats[o]))
					.append("</FormatString></Cell>");
		}
		return info.append(out).append("</CellData>").toString();
	}

	// ---- definitions and context ----

	private void defineMember(WithMemberNode w) {
		List<IdentifierSegment> segs = w.getIdentifier().getSegmentList();
		Hier h = cube.hier(segs.get(0).getName());
		if (h == null || segs.size() < 2)
			throw new Fault("Unknown hierarchy of calculated member " + w.getIdentifier());
		Object parent = h.all;
		for (int i = 1; i < segs.size() - 1; i++)
			parent = child(parent, segs.get(i).getName());
		if (!(parent instanceof Member) && !h.isMeasures())
			throw new Fault("Unknown parent of calculated member " + w.getIdentifier());
		Member p = (Member) parent;
		Member m = new Member();
		m.hier = h;
		m.parent = p;
		m.level = h.levels.get(p == null ? 0 : Math.min(p.level.depth + 1, h.levels.size() - 1));
		m.name = segs.get(segs.size() - 1).getName();
		m.caption = m.name;
		m.uname = (p == null || p == h.all ? h.uname : p.uname) + "." + Cube.bracket(m.name);
		m.ordinal = 1000000 + calc.size();
		m.expr = w.getExpression();
		for (PropertyValueNode pv : w.getMemberPropertyList()) {
			// Member properties are evaluated once, when the member is defined, with no current
			// member in the context, so only constant values work here. An MDX server evaluates a
			// FORMAT_STRING given as an expression anew for each cell.
			Object v = eval(pv.getExpression(), new Member[cube.hiers.size()]);
			if (pv.getName().equalsIgnoreCase("SOLVE_ORDER"))
				m.solveOrder = num(v, null).intValue();
			else if (pv.getName().equalsIgnoreCase("FORMAT_STRING"))
				m.format = String.valueOf(v);
			else if (pv.getName().equalsIgnoreCase("CAPTION"))
				m.caption = String.valueOf(v);
		}
		calc.put(key(m.uname), m);
	}

	private static String key(String uname) {
		return uname.toLowerCase(Locale.ROOT);
	}

	private static Member[] with(Member[] ctx, Member... tuple) {
		Member[] c = ctx.clone();
		for (Member m : tuple)
			c[m.hier.index] = m;
		return c;
	}

	/** Cell value of a context: the calculated member of highest solve order, else the facts' sum. */
	private Object value(Member[] ctx) {
		Member best = null;
		for (Member m : ctx)
			if (m.expr != null && (best == null || m.solveOrder > best.solveOrder))
				best = m;
		if (best != null) {
			if (++depth > 100)
				throw new Fault("Infinite recursion in calculated member " + best.uname);
			try {
				Object v = eval(best.expr, ctx);
				return v instanceof String || v instanceof Boolean ? v : num(v, ctx);
			} finally {
				depth--;
			}
		}
		double sum = 0;
		boolean found = false;
		rows: for (int r = 0; r < cube.factMembers.size(); r++) {
			Member[] row = cube.factMembers.get(r);
			for (int i = 1; i < row.length; i++)
				if (!ctx[i].isAncestorOrSelf(row[i]))
					continue rows;
			sum += cube.factValues.get(r)[ctx[0].measure];
			found = true;
		}
		return found ? Double.valueOf(sum) : null;
	}

	private String format(Member[] ctx) {
		Member best = null;
		for (Member m : ctx)
			if (m.expr != null && m.format != null && (best == null || m.solveOrder > best.solveOrder))
				best = m;
		String f = best != null ? best.format : ctx[0].format;
		return f == null || f.isEmpty() ? "Standard" : f;
	}

	private static String fmt(Object v, String format) {
		if (!(v instanceof Double))
			return String.valueOf(v);
		// The named formats differ here from the MDX ones. Standard drops trailing zeros where MDX
		// shows two decimals, Fixed adds a thousands separator that MDX omits, and Currency shows
		// no currency symbol. Any other format string is passed to DecimalFormat as a pattern, and
		// a pattern it rejects falls back to the plain number.
		String pattern = format.equalsIgnoreCase("Percent") ? "0.00%"
				: format.equalsIgnoreCase("Standard") ? "#,##0.##"
						: format.equalsIgnoreCase("Currency") || format.equalsIgnoreCase("Fixed") ? "#,##0.00" : format;
		try {
			return new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.US)).format(v);
		} catch (IllegalArgumentException e) {
			return plain((Double) v);
		}
	}

	private static String plain(double d) {
		return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- conversions ----

	@SuppressWarnings("unchecked")
	private static List<Member[]> set(Object v) {
		if (v instanceof List)
			return (List<Member[]>) v;
		if (v instanceof Member)
			return Collections.singletonList(new Member[] { (Member) v });
		if (v instanceof Member[])
			return Collections.singletonList((Member[]) v);
		if (v == null)
			return Collections.emptyList();
		throw new Fault("Set expected, not " + show(v));
	}

	private static Member member(Object v) {
		if (v instanceof Member[] && ((Member[]) v).length == 1)
			v = ((Member[]) v)[0];
		if (v instanceof List && ((List<?>) v).size() == 1)
			return member(((List<?>) v).get(0));
		if (v instanceof Member)
			return (Member) v;
		if (v instanceof Hier)
			return ((Hier) v).defaultMember();
		throw new Fault("Member expected, not " + show(v));
	}

	private static String show(Object v) {
		return v instanceof Member[] ? Arrays.toString((Member[]) v) : v instanceof List ? "a set" : String.valueOf(v);
	}

	private static Member[] tuple(Object v) {
		return v instanceof Member[] ? (Member[]) v : new Member[] { member(v) };
	}

	private Double num(Object v, Member[] ctx) {
		if (v instanceof Member || v instanceof Member[])
			v = value(with(ctx, tuple(v)));
		if (v == null || v instanceof Double)
			return (Double) v;
		if (v instanceof Boolean)
			return (Boolean) v ? 1.0 : 0.0;
		try {
			return Double.valueOf(String.valueOf(v).trim());
		} catch (NumberFormatException e) {
			throw new Fault("Number expected, not " + show(v));
		}
	}

	private boolean bool(Object v, Member[] ctx) {
		if (v instanceof Boolean)
			return (Boolean) v;
		Double d = num(v, ctx);
		return d != null && d != 0;
	}

	private static String str(Object v) {
		return v == null ? "" : v instanceof Double ? plain((Double) v) : v instanceof Member ? ((Member) v).uname : String.valueOf(v);
	}

	private static String sym(Object node) {
		if (node instanceof IdentifierNode) {
			List<IdentifierSegment> s = ((IdentifierNode) node).getSegmentList();
			return s.get(s.size() - 1).getName().toUpperCase(Locale.ROOT);
		}
		return null;
	}

	// ---- evaluation ----

	private Object eval(Object node, Member[] ctx) {
		if (!(node instanceof ParseTreeNode))
			return node;
		if (node instanceof LiteralNode) {
			Object v = ((LiteralNode) node).getValue();
			return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : v;
		}
		if (node instanceof IdentifierNode)
			return ident(((IdentifierNode) node).getSegmentList(), ctx);
		if (node instanceof CallNode) {
			CallNode c = (CallNode) node;
			if (c.getSyntax() == Syntax.Empty)
				return null;
			if (c.getSyntax() == Syntax.Cast)
				throw new Fault("Unknown syntax: " + c.getSyntax());
			if (c.getSyntax() == Syntax.Case) {
				List<ParseTreeNode> a = c.getArgList();
				boolean match = c.getOperatorName().equals("_CaseMatch");
				Object v = match ? eval(a.get(0), ctx) : null;
				int i = match ? 1 : 0;
				for (; i + 1 < a.size(); i += 2)
					if (match ? str(v).equals(str(eval(a.get(i), ctx))) : bool(eval(a.get(i), ctx), ctx))
						return eval(a.get(i + 1), ctx);
				return i < a.size() ? eval(a.get(i), ctx) : null;
			}
			return call(c.getOperatorName(), c.getSyntax() == Syntax.Infix,
					new ArrayList<Object>(c.getArgList()), ctx);
		}
		throw new Fault("Unknown expression: " + node);
	}

	private Object ident(List<IdentifierSegment> segs, Member[] ctx) {
		String first = segs.get(0).getName();
		Object cur = sets.get(key(Cube.bracket(first)));
		if (cur == null)
			cur = cube.hier(first);
		if (cur == null && first.equalsIgnoreCase("Dimensions") && segs.get(0).getQuoting() == Quoting.UNQUOTED)
			cur = cube.hiers;
		if (cur == null)
			throw new Fault("Unknown name: " + segs);
		for (int i = 1; i < segs.size(); i++) {
			String n = segs.get(i).getName();
			boolean prop = segs.get(i).getQuoting() == Quoting.UNQUOTED && PROPS.contains(n.toLowerCase(Locale.ROOT));
			Object next = prop ? null : child(cur, n);
			if (next == null && !prop)
				throw new Fault("Unknown member: " + new IdentifierNode(segs.subList(0, i + 1)));
			cur = next != null ? next : call(n, false, new ArrayList<Object>(Arrays.asList(cur)), ctx);
		}
		return cur;
	}

	private Object child(Object cur, String n) {
		if (cur instanceof Hier) {
			Hier h = (Hier) cur;
			Member m = calc.get(key(h.uname + "." + Cube.bracket(n)));
			if (m == null && h.all != null && h.all.name.equalsIgnoreCase(n))
				m = h.all;
			if (m == null)
				m = Cube.find(h.all != null ? h.all.children : h.members, n);
			if (m != null)
				return m;
			for (Level l : h.levels)
				if (l.name.equalsIgnoreCase(n))
					return l;
		} else if (cur instanceof Level)
			return Cube.find(((Level) cur).members, n);
		else if (cur instanceof Member) {
			Member m = calc.get(key(((Member) cur).uname + "." + Cube.bracket(n)));
			return m != null ? m : Cube.find(((Member) cur).children, n);
		}
		return null;
	}

	private static List<Member[]> list(List<Member> members) {
		List<Member[]> r = new ArrayList<Member[]>();
		for (Member m : members)
			r.add(new Member[] { m });
		return r;
	}

	private Object call(String name, boolean infix, List<Object> a, Member[] ctx) {
		String f = name.toLowerCase(Locale.ROOT);
		int n = a.size();
		switch (f) {
		case "{}": {
			List<Member[]> r = new ArrayList<Member[]>();
			for (Object o : a)
				r.addAll(set(eval(o, ctx)));
			return r;
		}
		case "()": {
			if (n == 1)
				return eval(a.get(0), ctx);
			List<Member> t = new ArrayList<Member>();
			for (Object o : a) {
				Object v = eval(o, ctx);
				if (v == null)
					return null;
				t.addAll(Arrays.asList(tuple(v)));
			}
			return t.toArray(new Member[0]);
		}
		case "+": case "-": case "*": case "/": {
			if (n == 1)
				return f.equals("-") ? neg(num(eval(a.get(0), ctx), ctx)) : eval(a.get(0), ctx);
			Object x = eval(a.get(0), ctx), y = eval(a.get(1), ctx);
			if (f.equals("*") && (x instanceof List || y instanceof List))
				return crossJoin(set(x), set(y));
			if (f.equals("+") && (x instanceof List || y instanceof List)) {
				List<Member[]> r = new ArrayList<Member[]>(set(x));
				r.addAll(set(y));
				return distinct(r);
			}
			if (f.equals("+") && (x instanceof String || y instanceof String))
				return str(x) + str(y);
			Double u = num(x, ctx), v = num(y, ctx);
			if (f.equals("+") || f.equals("-"))
				return u == null && v == null ? null : nz(u) + (f.equals("+") ? 1 : -1) * nz(v);
			if (u == null || v == null || f.equals("/") && v == 0)
				return null;
			return f.equals("*") ? u * v : u / v;
		}
		case "=": case "<>": case "<": case ">": case "<=": case ">=": {
			Object x = eval(a.get(0), ctx), y = eval(a.get(1), ctx);
			int cmp;
			if (x instanceof String || y instanceof String)
				cmp = str(x).compareTo(str(y));
			else {
				Double u = num(x, ctx), v = num(y, ctx);
				cmp = Double.compare(nz(u), nz(v));
			}
			return f.equals("=") ? cmp == 0 : f.equals("<>") ? cmp != 0 : f.equals("<") ? cmp < 0
					: f.equals(">") ? cmp > 0 : f.equals("<=") ? cmp <= 0 : cmp >= 0;
		}
		case "and":
			return bool(eval(a.get(0), ctx), ctx) && bool(eval(a.get(1), ctx), ctx);
		case "or":
			return bool(eval(a.get(0), ctx), ctx) || bool(eval(a.get(1), ctx), ctx);
		case "xor":
			return bool(eval(a.get(0), ctx), ctx) ^ bool(eval(a.get(1), ctx), ctx);
		case "not":
			return !bool(eval(a.get(0), ctx), ctx);
		case "is": {
			Object x = eval(a.get(0), ctx), y = eval(a.get(1), ctx);
			return x == y || x != null && y != null && x.equals(y);
		}
		case "is null":
			return eval(a.get(0), ctx) == null;
		case "||":
			return str(eval(a.get(0), ctx)) + str(eval(a.get(1), ctx));
		case "iif":
			return eval(a.get(bool(eval(a.get(0), ctx), ctx) ? 1 : 2), ctx);
		case "isempty": {
			Object v = eval(a.get(0), ctx);
			return (v instanceof Member || v instanceof Member[] ? value(with(ctx, tuple(v))) : v) == null;
		}
		case "iserror":
			try {
				eval(a.get(0), ctx);
				return false;
			} catch (RuntimeException e) {
				return true;
			}
		case "parameter":
			if (n < 3)
				throw new Fault("Parameter without a default value: " + str(eval(a.get(0), ctx)));
			return eval(a.get(2), ctx);
		}
		if (infix)
			throw new Fault("Unknown operator: " + name);
		Object t = n > 0 ? eval(a.get(0), ctx) : null;
		if (t == null && n == 1 && PROPS.contains(f))
			return null;
		switch (f) {
		// members, levels, hierarchies
		case "currentmember":
			return ctx[hier(t).index];
		case "defaultmember":
			return hier(t).defaultMember();
		case "parent":
			return member(t).parent;
		case "level":
			return member(t).level;
		case "hierarchy": case "dimension":
			return hier(t);
		case "name":
			return t instanceof Level ? ((Level) t).name : t instanceof Hier ? ((Hier) t).name : member(t).name;
		case "uniquename":
			return t instanceof Level ? ((Level) t).uname : t instanceof Hier ? ((Hier) t).uname : member(t).uname;
		case "caption":
			return t instanceof Level ? ((Level) t).name : t instanceof Hier ? ((Hier) t).name : member(t).caption;
		case "ordinal":
			return Double.valueOf(t instanceof Level ? ((Level) t).depth : member(t).level.members.indexOf(member(t)));
		case "value":
			return num(t, ctx);
		case "prevmember":
			return lag(member(t), 1);
		case "nextmember":
			return lag(member(t), -1);
		case "lag": case "lead":
			return lag(member(t), (f.equals("lag") ? 1 : -1) * num(eval(a.get(1), ctx), ctx).intValue());
		case "firstchild": case "lastchild": {
			List<Member> c = member(t).children;
			return c.isEmpty() ? null : c.get(f.equals("firstchild") ? 0 : c.size() - 1);
		}
		case "firstsibling": case "lastsibling": {
			List<Member> c = siblings(member(t));
			return c.get(f.equals("firstsibling") ? 0 : c.size() - 1);
		}
		case "ancestor": case "ancestors": {
			Member m = member(t);
			Object l = eval(a.get(1), ctx);
			int d = l instanceof Level ? ((Level) l).depth : m.level.depth - num(l, ctx).intValue();
			while (m != null && m.level.depth > d)
				m = m.parent;
			m = m != null && m.level.depth == d ? m : null;
			return f.equals("ancestors") ? set(m) : m;
		}
		case "levels": {
			if (n < 2)
				return hier(t).levels;
			Object l = eval(a.get(1), ctx);
			for (Level x : hier(t).levels)
				if (l instanceof String ? x.name.equalsIgnoreCase((String) l) : x.depth == num(l, ctx).intValue())
					return x;
			throw new Fault("Unknown level: " + l);
		}
		case "dimensions":
			if (t instanceof String && cube.hier((String) t) != null)
				return cube.hier((String) t);
			if (t instanceof Double && num(t, ctx).intValue() < cube.hiers.size())
				return cube.hiers.get(num(t, ctx).intValue());
			throw new Fault("Unknown dimension: " + t);
		case "membertostr": case "tupletostr": case "settostr": {
			List<String> r = new ArrayList<String>();
			for (Member[] x : set(t)) {
				List<String> u = new ArrayList<String>();
				for (Member m : x)
					u.add(m.uname);
				r.add(u.size() == 1 ? u.get(0) : "(" + String.join(", ", u) + ")");
			}
			return f.equals("settostr") ? "{" + String.join(", ", r) + "}" : r.isEmpty() ? "" : r.get(0);
		}
		case "nametoset": case "strtoset":
			return set(eval(new DefaultMdxParserImpl().parseExpression(rename(str(t))), ctx));
		case "parallelperiod": {
			Member m = n > 2 ? member(eval(a.get(2), ctx)) : ctx[timeHier().index];
			Level l = t instanceof Level ? (Level) t : m.parent != null ? m.parent.level : m.level;
			int lag = n > 1 ? num(eval(a.get(1), ctx), ctx).intValue() : 1;
			List<Integer> path = new ArrayList<Integer>();
			Member anc = m;
			for (; anc != null && anc.level.depth > l.depth; anc = anc.parent)
				path.add(0, anc.parent.children.indexOf(anc));
			Member r = anc == null || anc.level != l ? null : lag(anc, lag);
			for (int i = 0; r != null && i < path.size(); i++)
				r = path.get(i) < r.children.size() ? r.children.get(path.get(i)) : null;
			return r;
		}
		case "strtomember":
			return member(eval(new DefaultMdxParserImpl().parseExpression(rename(str(t))), ctx));
		case "strtovalue": case "cdbl":
			return t instanceof String && f.equals("strtovalue") && !str(t).trim().matches("[-+0-9.eE]+")
					? eval(new DefaultMdxParserImpl().parseExpression(rename(str(t))), ctx) : num(t, ctx);
		case "isnumeric":
			try {
				return t instanceof Double || t instanceof String && num(t, ctx) != null;
			} catch (Fault e) {
				return false;
			}
		case "lcase":
			return str(t).toLowerCase(Locale.ROOT);
		case "ucase":
			return str(t).toUpperCase(Locale.ROOT);
		case "instr":
			return Double.valueOf(str(t).indexOf(str(eval(a.get(1), ctx))) + 1);
		case "isleaf":
			return member(t).children.isEmpty();
		case "isancestor":
			return member(t) != member(eval(a.get(1), ctx)) && member(t).isAncestorOrSelf(member(eval(a.get(1), ctx)));
		case "issibling":
			return member(t).parent == member(eval(a.get(1), ctx)).parent;
		case "properties_": {
			Object v = intrinsic(member(t), str(eval(a.get(1), ctx)));
			if (v == null)
				throw new Fault("Unknown property: " + str(eval(a.get(1), ctx)));
			return v;
		}
		// sets
		case "members": case "allmembers": {
			List<Member[]> r = list(t instanceof Level ? ((Level) t).members : hier(t).members);
			if (f.equals("allmembers"))
				for (Member m : calc.values())
					if (t instanceof Level ? m.level == t : m.hier == hier(t))
						r.add(new Member[] { m });
			return r;
		}
		case "children":
			return list(member(t).children);
		case "siblings":
			return list(siblings(member(t)));
		case "ascendants": {
			List<Member> r = new ArrayList<Member>();
			for (Member m = member(t); m != null; m = m.parent)
				r.add(m);
			return list(r);
		}
		case "descendants":
			return descendants(set(t), n > 1 ? eval(a.get(1), ctx) : null, n > 2 ? sym(a.get(2)) : null, ctx);
		case "hierarchize": {
			List<Member[]> r = new ArrayList<Member[]>(set(t));
			boolean post = n > 1 && "POST".equals(sym(a.get(1)));
			r.sort((x, y) -> {
				for (int i = 0; i < x.length; i++)
					if (x[i] != y[i])
						return post && x[i].isAncestorOrSelf(y[i]) ? 1 : post && y[i].isAncestorOrSelf(x[i]) ? -1
								: Integer.compare(x[i].ordinal, y[i].ordinal);
				return 0;
			});
			return r;
		}
		case "addcalculatedmembers": {
			List<Member[]> r = new ArrayList<Member[]>(set(t));
			for (Member c : calc.values())
				for (Member[] x : set(t))
					if (x.length == 1 && x[0].level == c.level && !contains(r, new Member[] { c }))
						r.add(new Member[] { c });
			return r;
		}
		case "crossjoin": case "nonemptycrossjoin": {
			List<Member[]> r = new ArrayList<Member[]>(set(t));
			for (int i = 1; i < n; i++)
				r = crossJoin(r, set(eval(a.get(i), ctx)));
			if (f.equals("nonemptycrossjoin"))
				r.removeIf(x -> value(with(ctx, x)) == null);
			return r;
		}
		case "filter": {
			List<Member[]> r = new ArrayList<Member[]>();
			for (Member[] x : set(t))
				if (bool(eval(a.get(1), with(ctx, x)), with(ctx, x)))
					r.add(x);
			return r;
		}
		case "order": {
			// Every flag sorts the whole set flat here, so ASC and DESC behave like BASC and
			// BDESC. In MDX, ASC and DESC keep each member under its parent and order it only
			// among its siblings.
			String flag = n > 2 ? sym(a.get(2)) : "ASC";
			return sorted(set(t), a.get(1), flag != null && flag.endsWith("DESC"), ctx);
		}
		case "topcount": case "bottomcount": {
			List<Member[]> s = set(t);
			if (n > 2)
				s = sorted(s, a.get(2), f.equals("topcount"), ctx);
			return new ArrayList<Member[]>(s.subList(0, Math.min(s.size(), num(eval(a.get(1), ctx), ctx).intValue())));
		}
		case "toppercent": case "bottompercent": {
			List<Member[]> s = sorted(set(t), a.get(2), f.equals("toppercent"), ctx), r = new ArrayList<Member[]>();
			double total = 0, sum = 0;
			for (Member[] x : s)
				total += nz(num(eval(a.get(2), with(ctx, x)), with(ctx, x)));
			for (int i = 0; i < s.size() && sum < total * num(eval(a.get(1), ctx), ctx) / 100; i++) {
				r.add(s.get(i));
				sum += nz(num(eval(a.get(2), with(ctx, s.get(i))), with(ctx, s.get(i))));
			}
			return r;
		}
		case "head": case "tail": case "subset": {
			List<Member[]> s = set(t);
			int k = n > 1 ? num(eval(a.get(1), ctx), ctx).intValue() : 1;
			int from = f.equals("subset") ? k : f.equals("tail") ? s.size() - k : 0;
			int count = f.equals("subset") ? n > 2 ? num(eval(a.get(2), ctx), ctx).intValue() : s.size() : k;
			from = Math.max(0, Math.min(from, s.size()));
			return new ArrayList<Member[]>(s.subList(from, Math.max(from, Math.min(s.size(), from + count))));
		}
		// A third argument ALL is ignored here, so duplicates of the first set are always removed.
		// In MDX, ALL keeps them.
		case "except": case "intersect": {
			List<Member[]> s = set(eval(a.get(1), ctx)), r = new ArrayList<Member[]>();
			for (Member[] x : distinct(set(t)))
				if (contains(s, x) == f.equals("intersect"))
					r.add(x);
			return r;
		}
		case "union": {
			List<Member[]> r = new ArrayList<Member[]>();
			boolean all = "ALL".equals(sym(a.get(n - 1)));
			for (Object o : all ? a.subList(0, n - 1) : a)
				r.addAll(set(eval(o, ctx)));
			return all ? r : distinct(r);
		}
		case "distinct":
			return distinct(set(t));
		case "generate": {
			List<Member[]> r = new ArrayList<Member[]>();
			StringBuilder b = new StringBuilder();
			for (Member[] x : set(t)) {
				Object v = eval(a.get(1), with(ctx, x));
				if (v instanceof String)
					b.append(b.length() > 0 && n > 2 ? str(eval(a.get(2), ctx)) : "").append(v);
				else
					r.addAll(set(v));
			}
			return b.length() > 0 ? b.toString() : n > 2 && "ALL".equals(sym(a.get(2))) ? r : distinct(r);
		}
		case "stripcalculatedmembers": {
			List<Member[]> r = new ArrayList<Member[]>();
			for (Member[] x : set(t))
				if (x[0].expr == null)
					r.add(x);
			return r;
		}
		case "extract": {
			List<Member[]> r = new ArrayList<Member[]>();
			for (Member[] x : set(t)) {
				List<Member> p = new ArrayList<Member>();
				for (int i = 1; i < n; i++)
					for (Member m : x)
						if (m.hier == hier(eval(a.get(i), ctx)))
							p.add(m);
				r.add(p.toArray(new Member[0]));
			}
			return distinct(r);
		}
		case "item": {
			int i = num(eval(a.get(1), ctx), ctx).intValue();
			if (t instanceof Member[])
				return i < ((Member[]) t).length ? ((Member[]) t)[i] : null;
			List<Member[]> s = set(t);
			return i < s.size() ? s.get(i).length == 1 ? s.get(i)[0] : s.get(i) : null;
		}
		// numbers over sets
		case "count": case "distinctcount": {
			if (t instanceof Member[] || t instanceof List && !((List<?>) t).isEmpty() && !(((List<?>) t).get(0) instanceof Member[]))
				return Double.valueOf(t instanceof Member[] ? ((Member[]) t).length : ((List<?>) t).size());
			if (f.equals("distinctcount"))
				t = distinct(set(t));
			int c = 0;
			boolean exclude = f.equals("distinctcount") || n > 1 && "EXCLUDEEMPTY".equals(sym(a.get(1)));
			for (Member[] x : set(t))
				if (!exclude || value(with(ctx, x)) != null)
					c++;
			return Double.valueOf(c);
		}
		// Aggregate is a plain sum here, the same as Sum. This agrees with MDX for this cube only
		// because every measure is a sum of fact rows, whereas an MDX server applies each
		// measure's own aggregation.
		case "sum": case "aggregate": case "avg": case "min": case "max": case "median": {
			Double r = null;
			List<Double> all = new ArrayList<Double>();
			for (Member[] x : set(t)) {
				Double v = n > 1 ? num(eval(a.get(1), with(ctx, x)), with(ctx, x)) : num(value(with(ctx, x)), ctx);
				if (v == null)
					continue;
				all.add(v);
				r = r == null ? v : f.equals("min") ? Math.min(r, v) : f.equals("max") ? Math.max(r, v) : r + v;
			}
			Collections.sort(all);
			int c = all.size();
			return r == null ? null : f.equals("avg") ? r / c
					: f.equals("median") ? (all.get((c - 1) / 2) + all.get(c / 2)) / 2 : r;
		}
		case "rank": {
			Member[] x = tuple(t);
			List<Member[]> s = set(eval(a.get(1), ctx));
			int i = -1; // the tuple's hierarchies may stand in another order than the set's
			for (int k = 0; k < s.size() && i < 0; k++)
				if (s.get(k).length == x.length && Arrays.asList(s.get(k)).containsAll(Arrays.asList(x)))
					i = k;
			if (i < 0 || n < 3)
				return Double.valueOf(i + 1);
			Double v = num(eval(a.get(2), with(ctx, x)), with(ctx, x));
			int r = 1;
			for (Member[] y : s) {
				Double w = num(eval(a.get(2), with(ctx, y)), with(ctx, y));
				if (w != null && (v == null || w > v))
					r++;
			}
			return Double.valueOf(r);
		}
		}
		throw new Fault("Unknown function: " + name);
	}

	private static double nz(Double d) {
		return d == null ? 0 : d;
	}

	private static Double neg(Double d) {
		return d == null ? null : -d;
	}

	private Hier hier(Object t) {
		if (t instanceof Hier)
			return (Hier) t;
		if (t instanceof Level)
			return ((Level) t).hier;
		return member(t).hier;
	}

	private Hier timeHier() {
		for (Hier h : cube.hiers)
			if (h.dimType == 1)
				return h;
		throw new Fault("No time dimension");
	}

	private static Member lag(Member m, int k) {
		if (m.expr != null)
			return null;
		int i = m.level.members.indexOf(m) - k;
		return i >= 0 && i < m.level.members.size() ? m.level.members.get(i) : null;
	}

	private static List<Member> siblings(Member m) {
		return m.parent != null ? m.parent.children : m.level.members;
	}

	private static Object intrinsic(Member m, String p) {
		switch (p.toUpperCase(Locale.ROOT)) {
		case "CAPTION": case "MEMBER_CAPTION":
			return m.caption;
		case "NAME": case "MEMBER_NAME": case "KEY": case "MEMBER_KEY":
			return m.name;
		case "UNIQUENAME": case "MEMBER_UNIQUE_NAME":
			return m.uname;
		case "LEVEL_NUMBER":
			return String.valueOf(m.level.depth);
		case "LEVEL_UNIQUE_NAME":
			return m.level.uname;
		case "PARENT_UNIQUE_NAME":
			return m.parent == null ? "" : m.parent.uname;
		case "PARENT_LEVEL":
			return String.valueOf(m.parent == null ? 0 : m.parent.level.depth);
		case "CHILDREN_CARDINALITY":
			return String.valueOf(m.children.size());
		case "MEMBER_TYPE":
			return String.valueOf(m.type());
		}
		for (Map.Entry<String, String> e : m.props.entrySet())
			if (e.getKey().equalsIgnoreCase(p))
				return e.getValue();
		return null;
	}

	private List<Member[]> descendants(List<Member[]> roots, Object level, String flag, Member[] ctx) {
		List<Member[]> r = new ArrayList<Member[]>();
		for (Member[] x : roots) {
			Member m = x[0];
			int d = level instanceof Level ? ((Level) level).depth : level != null ? m.level.depth + num(level, ctx).intValue()
					: "LEAVES".equals(flag) ? Integer.MAX_VALUE : m.level.depth;
			String fl = flag != null ? flag : level == null ? "SELF_AND_AFTER" : "SELF";
			List<Member> all = new ArrayList<Member>();
			walk(m, all);
			for (Member c : all) {
				int cd = c.level.depth;
				boolean keep = fl.equals("LEAVES") ? c.children.isEmpty() && cd <= d
						: cd == d && fl.contains("SELF") || cd < d && fl.contains("BEFORE") || cd > d && fl.contains("AFTER");
				if (keep)
					r.add(new Member[] { c });
			}
		}
		return r;
	}

	private static void walk(Member m, List<Member> out) {
		out.add(m);
		for (Member c : m.children)
			walk(c, out);
	}

	private List<Member[]> sorted(List<Member[]> s, Object expr, boolean desc, Member[] ctx) {
		Map<Member[], Object> keys = new HashMap<Member[], Object>();
		for (Member[] x : s) {
			Object v = eval(expr, with(ctx, x));
			keys.put(x, v instanceof String ? v : (Object) (v == null ? Double.NEGATIVE_INFINITY : num(v, with(ctx, x))));
		}
		List<Member[]> r = new ArrayList<Member[]>(s);
		Comparator<Member[]> c = (x, y) -> {
			Object p = keys.get(x), q = keys.get(y);
			return p instanceof Double && q instanceof Double ? Double.compare((Double) p, (Double) q) : str(p).compareTo(str(q));
		};
		r.sort(desc ? c.reversed() : c);
		return r;
	}

	private static List<Member[]> crossJoin(List<Member[]> x, List<Member[]> y) {
		List<Member[]> r = new ArrayList<Member[]>();
		for (Member[] u : x)
			for (Member[] v : y) {
				Member[] t = Arrays.copyOf(u, u.length + v.length);
				System.arraycopy(v, 0, t, u.length, v.length);
				r.add(t);
			}
		return r;
	}

	private static int indexOf(List<Member[]> s, Member[] x) {
		for (int i = 0; i < s.size(); i++)
			if (Arrays.equals(s.get(i), x))
				return i;
		return -1;
	}

	private static boolean contains(List<Member[]> s, Member[] x) {
		return indexOf(s, x) >= 0;
	}

	private static List<Member[]> distinct(List<Member[]> s) {
		LinkedHashSet<List<Member>> seen = new LinkedHashSet<List<Member>>();
		for (Member[] x : s)
			seen.add(Arrays.asList(x));
		List<Member[]> r = new ArrayList<Member[]>();
		for (List<Member> x : seen)
			r.add(x.toArray(new Member[0]));
		return r;
	}
}
