// Stand-in for the OLAP server the program reaches over XMLA: a small XMLA server with a sample cube, own code.
package olapserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the OLAP server's cube store: one catalog with one cube, read from a small XML
 * file in stubs/data/ (dimensions with levels and members, measures, fact rows). Each dimension
 * has one hierarchy of the same name; the measures are the hierarchy [Measures].
 */
final class Cube {
	String catalog, description, name;
	final List<Hier> hiers = new ArrayList<Hier>();
	/** Per fact row: the member of each hierarchy (null for [Measures]) and the measure values. */
	final List<Member[]> factMembers = new ArrayList<Member[]>();
	final List<double[]> factValues = new ArrayList<double[]>();

	static final class Hier {
		String name, uname;
		int index, dimType;
		Member all;
		final List<Level> levels = new ArrayList<Level>();
		final List<Member> members = new ArrayList<Member>();

		boolean isMeasures() {
			return dimType == 2;
		}

		Member defaultMember() {
			return all != null ? all : members.get(0);
		}

		@Override
		public String toString() {
			return uname;
		}
	}

	static final class Level {
		Hier hier;
		String name, uname;
		int depth;
		final List<String> props = new ArrayList<String>();
		final List<Member> members = new ArrayList<Member>();

		@Override
		public String toString() {
			return uname;
		}
	}

	static final class Member {
		Hier hier;
		Level level;
		Member parent;
		String name, uname, caption, format;
		int ordinal, measure = -1, solveOrder;
		Object expr;
		final List<Member> children = new ArrayList<Member>();
		final Map<String, String> props = new HashMap<String, String>();

		boolean isAncestorOrSelf(Member m) {
			for (; m != null; m = m.parent)
				if (m == this)
					return true;
			return false;
		}

		int type() {
			return expr != null ? 4 : hier.isMeasures() ? 3 : this == hier.all ? 2 : 1;
		}

		@Override
		public String toString() {
			return uname;
		}
	}

	static String bracket(String s) {
		return "[" + s.replace("]", "]]") + "]";
	}

	static Cube load(File file) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		Element root = f.newDocumentBuilder().parse(file).getDocumentElement();
		Cube c = new Cube();
		c.catalog = root.getAttribute("name");
		c.description = root.getAttribute("description");
		Element ce = first(root, "Cube");
		c.name = ce.getAttribute("name");
		Hier measures = new Hier();
		measures.name = "Measures";
		measures.uname = "[Measures]";
		measures.dimType = 2;
		Level ml = level(measures, "MeasuresLevel", 0);
		c.hiers.add(measures);
		Map<String, Integer> measureIndex = new LinkedHashMap<String, Integer>();
		for (Element e : children(ce, null)) {
			if (e.getTagName().equals("Dimension")) {
				Hier h = new Hier();
				h.index = c.hiers.size();
				h.name = e.getAttribute("name");
				h.uname = bracket(h.name);
				h.dimType = e.hasAttribute("type") ? Integer.parseInt(e.getAttribute("type")) : 3;
				c.hiers.add(h);
				Level all = level(h, "(All)", 0);
				for (Element le : children(e, "Level")) {
					Level l = level(h, le.getAttribute("name"), h.levels.size());
					for (String p : le.getAttribute("properties").split(" "))
						if (!p.isEmpty())
							l.props.add(p);
				}
				h.all = member(h, all, null, e.getAttribute("all"), h.uname + "." + bracket(e.getAttribute("all")));
				addChildren(h, h.all, e);
			} else if (e.getTagName().equals("Measure")) {
				Member m = member(measures, ml, null, e.getAttribute("name"), null);
				m.format = e.getAttribute("format");
				m.measure = measureIndex.size();
				measureIndex.put(m.name, m.measure);
			}
		}
		for (Element e : children(ce, "Fact")) {
			Member[] row = new Member[c.hiers.size()];
			for (int i = 1; i < row.length; i++) {
				Hier h = c.hiers.get(i);
				Member m = h.all;
				for (String part : e.getAttribute(h.name).split("/"))
					m = find(m.children, part);
				if (m == null)
					throw new IllegalArgumentException("Fact member not found: " + h.name + "=" + e.getAttribute(h.name));
				row[i] = m;
			}
			double[] values = new double[measureIndex.size()];
			for (Map.Entry<String, Integer> me : measureIndex.entrySet())
				values[me.getValue()] = Double.parseDouble(e.getAttribute(me.getKey()));
			c.factMembers.add(row);
			c.factValues.add(values);
		}
		return c;
	}

	private static void addChildren(Hier h, Member parent, Element e) {
		if (parent.level.depth + 1 == h.levels.size())
			return;
		Level l = h.levels.get(parent.level.depth + 1);
		for (Element me : children(e, "Member")) {
			Member m = member(h, l, parent, me.getAttribute("name"), null);
			for (String p : l.props)
				m.props.put(p, me.getAttribute(p));
			addChildren(h, m, me);
		}
		for (String n : e.getAttribute("children").split(" "))
			if (!n.isEmpty())
				member(h, l, parent, n, null);
	}

	private static Level level(Hier h, String name, int depth) {
		Level l = new Level();
		l.hier = h;
		l.name = name;
		l.uname = h.uname + "." + bracket(name);
		l.depth = depth;
		h.levels.add(l);
		return l;
	}

	static Member member(Hier h, Level l, Member parent, String name, String uname) {
		Member m = new Member();
		m.hier = h;
		m.level = l;
		m.parent = parent;
		m.name = name;
		m.caption = name;
		m.uname = uname != null ? uname
				: (parent == null || parent == h.all ? h.uname : parent.uname) + "." + bracket(name);
		m.ordinal = h.members.size();
		h.members.add(m);
		l.members.add(m);
		if (parent != null)
			parent.children.add(m);
		return m;
	}

	static Member find(List<Member> list, String name) {
		for (Member m : list)
			if (m.name.equalsIgnoreCase(name))
				return m;
		return null;
	}

	Hier hier(String name) {
		for (Hier h : hiers)
			if (h.name.equalsIgnoreCase(name) || h.uname.equalsIgnoreCase(name))
				return h;
		return null;
	}

	private static Element first(Element e, String tag) {
		return children(e, tag).get(0);
	}

	static List<Element> children(Element e, String tag) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (tag == null || tag.equals(n.getLocalName() != null ? n.getLocalName() : n.getNodeName())))
				list.add((Element) n);
		return list;
	}
}
