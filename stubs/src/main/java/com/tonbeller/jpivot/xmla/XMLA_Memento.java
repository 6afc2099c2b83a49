// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import com.tonbeller.jpivot.olap.query.ExpBean;
import com.tonbeller.jpivot.olap.query.QuaxBean;

/** The saved state of a query (a JavaBean for XMLEncoder). */
public class XMLA_Memento {
	private String mdxQuery;
	private boolean useQuax;
	private QuaxBean[] quaxes;
	private ExpBean slicerMembers;
	private boolean axesSwapped;
	private boolean sorting;
	private int sortMode;
	private int quaxToSort = -1;
	private String[] sortPosMembers;
	private String sortHierarchy;
	private String slicer;
	private String[] formulas;

	public String getMdxQuery() {
		return mdxQuery;
	}

	public void setMdxQuery(String mdxQuery) {
		this.mdxQuery = mdxQuery;
	}

	public boolean isUseQuax() {
		return useQuax;
	}

	/**
	 * Off for typed MDX: the memento then holds the text's axes (one node each), as after
	 * navigation, and its WHERE and WITH, so steps differ when they do.
	 */
	public void setUseQuax(boolean useQuax) {
		// Unlike the library's plain setter, turning this off also parses mdxQuery, so mdxQuery
		// must already be set.
		this.useQuax = useQuax;
		if (!useQuax && mdxQuery != null)
			try {
				com.tonbeller.jpivot.olap.mdxparse.ParsedQuery parsed = XMLA_Model.parse(mdxQuery);
				slicer = parsed.getSlicer() == null ? null : parsed.getSlicer().toMdx();
				formulas = new String[parsed.getFormulas().length];
				for (int i = 0; i < formulas.length; i++)
					formulas[i] = parsed.getFormulas()[i].toMdx();
				com.tonbeller.jpivot.olap.mdxparse.QueryAxis[] axes = parsed.getAxes();
				quaxes = new QuaxBean[axes.length];
				for (int i = 0; i < axes.length; i++) {
					quaxes[i] = new QuaxBean();
					quaxes[i].setOrdinal(i);
					quaxes[i].setNodes(new String[] { "0:" + axes[i].getExp().toMdx() });
				}
			} catch (com.tonbeller.jpivot.olap.model.OlapException e) {
				quaxes = null;
			}
	}

	public QuaxBean[] getQuaxes() {
		return quaxes;
	}

	public void setQuaxes(QuaxBean[] quaxes) {
		this.quaxes = quaxes;
	}

	public ExpBean getSlicerMembers() {
		return slicerMembers;
	}

	public void setSlicerMembers(ExpBean slicerMembers) {
		this.slicerMembers = slicerMembers;
	}

	public boolean isAxesSwapped() {
		return axesSwapped;
	}

	public void setAxesSwapped(boolean axesSwapped) {
		this.axesSwapped = axesSwapped;
	}

	public boolean isSorting() {
		return sorting;
	}

	public void setSorting(boolean sorting) {
		this.sorting = sorting;
	}

	public int getSortMode() {
		return sortMode;
	}

	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}

	public int getQuaxToSort() {
		return quaxToSort;
	}

	public void setQuaxToSort(int quaxToSort) {
		this.quaxToSort = quaxToSort;
	}

	public String[] getSortPosMembers() {
		return sortPosMembers;
	}

	public void setSortPosMembers(String[] sortPosMembers) {
		this.sortPosMembers = sortPosMembers;
	}

	public String getSlicer() {
		return slicer;
	}

	public void setSlicer(String slicer) {
		this.slicer = slicer;
	}

	public String[] getFormulas() {
		return formulas;
	}

	public void setFormulas(String[] formulas) {
		this.formulas = formulas;
	}

	public String getSortHierarchy() {
		return sortHierarchy;
	}

	public void setSortHierarchy(String sortHierarchy) {
		this.sortHierarchy = sortHierarchy;
	}
}
