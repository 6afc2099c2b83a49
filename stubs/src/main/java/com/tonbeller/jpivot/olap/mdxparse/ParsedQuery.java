// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.mdxparse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A parsed SELECT: formulas, axes, cube and slicer, plus the parameters it references. */
public class ParsedQuery implements Exp {
	private List<Formula> formulas = new ArrayList<Formula>();
	private QueryAxis[] axes = new QueryAxis[0];
	private Exp slicer;
	private String cube;
	private Map<String, Parameter> paraMap = new LinkedHashMap<String, Parameter>();
	private com.tonbeller.jpivot.xmla.XMLA_Model model;

	/** A copy: removing formulas while looping over it is safe. */
	public Formula[] getFormulas() {
		return formulas.toArray(new Formula[formulas.size()]);
	}

	public void addFormula(Formula formula) {
		removeFormula(formula.getUniqeName());
		formulas.add(formula);
	}

	public void addFormula(String[] names, Exp exp, MemberProperty[] memberProperties) {
		addFormula(new Formula(names, exp, memberProperties));
	}

	public void removeFormula(String uniqueName) {
		for (int i = formulas.size() - 1; i >= 0; i--)
			if (formulas.get(i).getUniqeName().equalsIgnoreCase(uniqueName))
				formulas.remove(i);
	}

	public boolean isContainFormula(String uniqueName) {
		for (Formula f : formulas)
			if (f.getUniqeName().equalsIgnoreCase(uniqueName))
				return true;
		return false;
	}

	public QueryAxis[] getAxes() {
		return axes;
	}

	public void setAxes(QueryAxis[] axes) {
		this.axes = axes;
	}

	public Exp getSlicer() {
		return slicer;
	}

	public void setSlicer(Exp slicer) {
		this.slicer = slicer;
	}

	public String getCube() {
		return cube;
	}

	public void setCube(String cube) {
		this.cube = cube;
	}

	/** The model that resolves parameter values to hierarchies. */
	public com.tonbeller.jpivot.xmla.XMLA_Model getModel() {
		return model;
	}

	public void setModel(com.tonbeller.jpivot.xmla.XMLA_Model model) {
		this.model = model;
	}

	public Map<String, Parameter> getParaMap() {
		return paraMap;
	}

	/** Links every Parameter("name") call to this query and registers the names not yet known. */
	public void afterParse() {
		for (Formula f : formulas)
			walkTreeForParams(f.getExp(), -1);
		for (int i = 0; i < axes.length; i++)
			walkTreeForParams(axes[i].getExp(), i);
		walkTreeForParams(slicer, -1);
	}

	public void walkTreeForParams(Exp exp, int axis) {
		if (!(exp instanceof FunCall))
			return;
		FunCall f = (FunCall) exp;
		if (f.isCallTo("Parameter") && f.getArgs().length > 0 && f.getArgs()[0] instanceof Literal) {
			f.setPQuery(this);
			String name = ((Literal) f.getArgs()[0]).stringValue();
			if (!paraMap.containsKey(name))
				paraMap.put(name, new Parameter(name, 3, axis));
		}
		for (Exp a : f.getArgs())
			walkTreeForParams(a, axis);
	}

	public String toMdx() {
		String sep = MDXFormatter.separator();
		StringBuilder sb = new StringBuilder();
		if (!formulas.isEmpty()) {
			sb.append("WITH");
			for (Formula f : formulas)
				sb.append(sep).append(f.toMdx());
			sb.append(sep);
		}
		sb.append("SELECT");
		for (int i = 0; i < axes.length; i++)
			sb.append(i == 0 ? " " : "," + sep).append(axes[i].toMdx());
		sb.append(sep).append("FROM ").append(cube);
		if (slicer != null)
			sb.append(sep).append("WHERE ").append(slicer.toMdx());
		return sb.toString();
	}

	/** The MDX with the Parameter("name") references written as such instead of their values. */
	public String toParameterMdx() {
		FunCall.KEEP_PARAMETERS.set(Boolean.TRUE);
		try {
			return toMdx();
		} finally {
			FunCall.KEEP_PARAMETERS.remove();
		}
	}

	public Object clone() {
		ParsedQuery q = new ParsedQuery();
		for (Formula f : formulas)
			q.formulas.add((Formula) f.clone());
		q.axes = new QueryAxis[axes.length];
		for (int i = 0; i < axes.length; i++)
			q.axes[i] = (QueryAxis) axes[i].clone();
		q.slicer = slicer == null ? null : (Exp) slicer.clone();
		q.cube = cube;
		q.paraMap = new LinkedHashMap<String, Parameter>(paraMap);
		q.model = model;
		return q;
	}

	public String toString() {
		return toMdx();
	}
}
