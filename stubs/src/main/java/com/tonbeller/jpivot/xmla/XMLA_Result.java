// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.tonbeller.jpivot.olap.model.Axis;
import com.tonbeller.jpivot.olap.model.Cell;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.model.Result;

/**
 * Runs an MDX statement and reads the MDDataSet answer: axes of tuples of members (taken from the
 * model when it knows them, created otherwise) and the cells in ordinal order.
 */
public class XMLA_Result implements Result {
	private final XMLA_Model model;
	private final List<XMLA_Axis> axes = new ArrayList<XMLA_Axis>();
	private XMLA_Axis slicer;
	private final List<Cell> cells = new ArrayList<Cell>();

	public XMLA_Result(XMLA_Model model, XMLA_SOAP soap, String catalog, String mdx) throws OlapException {
		this.model = model;
		Element root = soap.execute(catalog, mdx);
		Element axesElem = child(root, "Axes");
		if (axesElem != null)
			for (Element a : children(axesElem, "Axis")) {
				boolean isSlicer = "SlicerAxis".equals(a.getAttribute("name"));
				XMLA_Axis axis = new XMLA_Axis(isSlicer ? -1 : axes.size(), a.getAttribute("name"));
				readTuples(axis, a);
				if (isSlicer)
					slicer = axis;
				else
					axes.add(axis);
			}
		int count = 1;
		for (XMLA_Axis a : axes)
			count *= a.getPositions().size();
		Cell[] byOrdinal = new Cell[count];
		Element data = child(root, "CellData");
		if (data != null)
			for (Element c : children(data, "Cell")) {
				int ordinal = Integer.parseInt(c.getAttribute("CellOrdinal"));
				if (ordinal < count)
					byOrdinal[ordinal] = readCell(c);
			}
		for (Cell c : byOrdinal)
			cells.add(c == null ? new XMLA_Cell(null, "") : c);
	}

	private void readTuples(XMLA_Axis axis, Element a) {
		Element tuples = child(a, "Tuples");
		if (tuples == null)
			return;
		for (Element t : children(tuples, "Tuple")) {
			List<Member> members = new ArrayList<Member>();
			for (Element m : children(t, "Member"))
				members.add(readMember(m));
			XMLA_Position p = new XMLA_Position(axis.getOrdinal());
			p.setMembers(members.toArray(new Member[members.size()]));
			axis.getPositions().add(p);
		}
	}

	private XMLA_Member readMember(Element m) {
		String uname = text(m, "UName");
		XMLA_Member member = model.lookupMemberByUName(uname);
		String displayInfo = text(m, "DisplayInfo");
		if (member == null) {
			XMLA_Level level = model.lookupLevelByUName(text(m, "LName"));
			XMLA_Hierarchy hier = level != null ? level.getHierarchy() : model.lookupHierByUName(m.getAttribute("Hierarchy"));
			boolean calculated = model.isMemberInFormulas(uname);
			member = new XMLA_Member(model, uname, text(m, "Caption"), hier, level, calculated);
			if (displayInfo != null)
				member.setChildrenCardinality(Long.parseLong(displayInfo) & 0xFFFF);
		}
		if (member.getLevel() == null)
			member.setLevel(model.lookupLevelByUName(text(m, "LName")));
		String parent = text(m, "PARENT_UNIQUE_NAME");
		if (parent != null)
			member.setParentUniqueName(parent);
		if (displayInfo != null)
			member.setDisplayInfo(Long.parseLong(displayInfo));
		return member;
	}

	private static XMLA_Cell readCell(Element c) {
		Element v = child(c, "Value");
		String fmt = text(c, "FmtValue");
		Object value = null;
		if (v != null) {
			String type = v.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "type");
			String s = v.getTextContent();
			boolean numeric = type.matches(".*(double|float|decimal|int|long|short|byte)");
			try {
				value = numeric ? (Object) Double.valueOf(s) : s;
			} catch (NumberFormatException e) {
				value = s;
			}
		}
		return new XMLA_Cell(value, fmt != null ? fmt : value == null ? "" : String.valueOf(value));
	}

	private static Element child(Element parent, String name) {
		List<Element> l = children(parent, name);
		return l.isEmpty() ? null : l.get(0);
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> l = new ArrayList<Element>();
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && name.equals(n.getLocalName()))
				l.add((Element) n);
		return l;
	}

	private static String text(Element parent, String name) {
		Element e = child(parent, name);
		return e == null ? null : e.getTextContent();
	}

	public XMLA_Model getModel() {
		return model;
	}

	public Axis[] getAxes() {
		return axes.toArray(new Axis[axes.size()]);
	}

	public Axis getSlicer() {
		return slicer;
	}

	public List<Cell> getCells() {
		return cells;
	}
}
