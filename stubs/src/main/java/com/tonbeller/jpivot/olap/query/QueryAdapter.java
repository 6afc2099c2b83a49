// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.query;

import com.tonbeller.jpivot.olap.model.Hierarchy;

/**
 * The axes of the current query. While useQuax is on, the MDX is built from the axes; a query set
 * as MDX text runs as written until an axis changes.
 */
public class QueryAdapter {
	protected Quax[] quaxes = new Quax[0];
	private boolean useQuax;
	private boolean swapAxes;

	public Quax[] getQuaxes() {
		return quaxes;
	}

	public void setQuaxes(Quax[] quaxes) {
		this.quaxes = quaxes;
		useQuax = true;
	}

	public boolean isUseQuax() {
		return useQuax;
	}

	public void setUseQuax(boolean useQuax) {
		this.useQuax = useQuax;
	}

	public boolean isSwapAxes() {
		return swapAxes;
	}

	public void setSwapAxes(boolean swapAxes) {
		this.swapAxes = swapAxes;
	}

	/** The axis holding the hierarchy, or null. */
	public Quax findQuax(Hierarchy hier) {
		for (Quax q : quaxes)
			for (Hierarchy h : q.getHiers())
				if (h.equals(hier))
					return q;
		return null;
	}
}
