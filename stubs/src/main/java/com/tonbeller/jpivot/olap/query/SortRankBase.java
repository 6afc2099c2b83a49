// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.query;

import com.tonbeller.jpivot.core.ExtensionSupport;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.model.Axis;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.model.Position;
import com.tonbeller.jpivot.olap.navi.SortRank;
import com.tonbeller.jpivot.xmla.XMLA_Axis;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;

/**
 * Sorts one axis with MDX Order: by the cell values at a position of the other axis, or by the
 * names of a hierarchy's current members.
 */
public class SortRankBase extends ExtensionSupport implements SortRank {
	private static final String[] FLAGS = { "ASC", "ASC", "DESC", "BASC", "BDESC" };
	private boolean sorting;
	private int sortMode = DESC;
	private int quaxToSort = -1;
	private Member[] sortPosMembers;
	private XMLA_Hierarchy sortHierarchy;

	public SortRankBase() {
		setId("sortRank");
	}

	public boolean isSorting() {
		return sorting;
	}

	public void setSorting(boolean sorting) {
		this.sorting = sorting;
		if (getModel() != null)
			getModel().fireModelChanged();
	}

	public int getSortMode() {
		return sortMode;
	}

	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}

	public Member[] getSortPosMembers() {
		return sortPosMembers;
	}

	public void setSortPosMembers(Member[] sortPosMembers) {
		this.sortPosMembers = sortPosMembers;
		sortHierarchy = null;
	}

	public XMLA_Hierarchy getSortHierarchy() {
		return sortHierarchy;
	}

	public void setSortHierarchy(XMLA_Hierarchy sortHierarchy) {
		this.sortHierarchy = sortHierarchy;
		sortPosMembers = null;
	}

	public int getQuaxToSort() {
		return quaxToSort;
	}

	public void setQuaxToSort(int quaxToSort) {
		this.quaxToSort = quaxToSort;
	}

	/** The ordinal of the axis being sorted, or -1 when no sort is active. */
	public int activeQuaxToSort() {
		return sorting && (sortPosMembers != null || sortHierarchy != null) ? quaxToSort : -1;
	}

	public void sort(Axis membersToSort, Position position) throws OlapException {
		quaxToSort = ((XMLA_Axis) membersToSort).getOrdinal();
		sortPosMembers = position.getMembers();
		sortHierarchy = null;
		getModel().fireModelChanged();
	}

	public void sort(Axis membersToSort, XMLA_Hierarchy hierarchy) throws OlapException {
		quaxToSort = ((XMLA_Axis) membersToSort).getOrdinal();
		sortHierarchy = hierarchy;
		sortPosMembers = null;
		getModel().fireModelChanged();
	}

	/** Wraps the set of the sorted axis in Order(set, key, flag). */
	public Exp sortExp(Exp set) {
		Exp key;
		if (sortHierarchy != null) {
			Exp current = new FunCall("CurrentMember", new Exp[] { sortHierarchy }, FunCall.TypeProperty);
			key = new FunCall("Name", new Exp[] { current }, FunCall.TypeProperty);
		} else {
			Exp[] tuple = new Exp[sortPosMembers.length];
			for (int i = 0; i < tuple.length; i++)
				tuple[i] = (Exp) sortPosMembers[i];
			key = tuple.length == 1 ? tuple[0] : new FunCall("()", tuple, FunCall.TypeParentheses);
		}
		// Modes outside 1 to 4, including the TopCount and BottomCount modes of SortRank, fall
		// back to DESC in this stub, whereas the library builds TopCount or BottomCount for them.
		String flag = FLAGS[sortMode >= 1 && sortMode <= 4 ? sortMode : DESC];
		return new FunCall("Order", new Exp[] { set, key, Literal.createSymbol(flag) }, FunCall.TypeFunction);
	}
}
