// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.query;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.model.Level;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.util.TreeNode;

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

	/** Each axis takes its position in the array as its ordinal. */
	public void setQuaxes(Quax[] quaxes) {
		for (int i = 0; i < quaxes.length; i++)
			quaxes[i].ordinal = i;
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

	/** Adds the children of the last member of the position, below that position only. */
	public void expand(Member[] path) {
		Quax quax = findQuax(path[path.length - 1].getHierarchy());
		if (quax == null)
			return;
		TreeNode parent = quax.getPosTreeRoot();
		for (int i = 0; i < path.length - 1 && parent != null; i++)
			parent = Quax.memberNode(parent, path[i]);
		TreeNode node = parent == null ? null : Quax.memberNode(parent, path[path.length - 1]);
		if (node == null)
			return;
		Exp member = (Exp) path[path.length - 1];
		TreeNode n = new TreeNode(new FunCall("Children", new Exp[] { member }, FunCall.TypeProperty));
		for (TreeNode c : node.getChildren())
			n.addChildNode(c.deepCopy());
		parent.getChildren().add(parent.getChildren().indexOf(node) + 1, n);
		quax.changed();
	}

	/** Removes the children added for the last member of the position. */
	public void collapse(Member[] path) {
		Quax quax = findQuax(path[path.length - 1].getHierarchy());
		if (quax == null)
			return;
		TreeNode parent = quax.getPosTreeRoot();
		for (int i = 0; i < path.length - 1 && parent != null; i++)
			parent = Quax.memberNode(parent, path[i]);
		if (parent == null)
			return;
		String mdx = new FunCall("Children", new Exp[] { (Exp) path[path.length - 1] }, FunCall.TypeProperty).toMdx();
		parent.getChildren().removeIf(c -> mdx.equals(((Exp) c.getReference()).toMdx()));
		quax.changed();
	}

	/**
	 * Shows the members of the level instead of the member's hierarchy expressions: only those
	 * below the member when thisMemberOnly, else all of the level.
	 */
	public void drillLevel(Member member, Level level, boolean thisMemberOnly) {
		Exp exp = thisMemberOnly
				? new FunCall("Descendants", new Exp[] { (Exp) member, (Exp) level }, FunCall.TypeFunction)
				: new FunCall("Members", new Exp[] { (Exp) level }, FunCall.TypeProperty);
		replaceHierExps(member.getHierarchy(), exp);
	}

	/** Replaces all expressions of the hierarchy on its axis by one. */
	void replaceHierExps(Hierarchy hier, Exp exp) {
		Quax quax = findQuax(hier);
		if (quax == null)
			return;
		int depth = 0;
		while (!quax.getHiers()[depth].equals(hier))
			depth++;
		replace(quax.getPosTreeRoot(), depth, exp);
		quax.changed();
	}

	private static void replace(TreeNode node, int depth, Exp exp) {
		if (depth > 0) {
			for (TreeNode c : node.getChildren())
				replace(c, depth - 1, exp);
			return;
		}
		if (node.getChildren().isEmpty())
			return;
		TreeNode keep = node.getChildren().get(0);
		keep.setReference(exp);
		node.getChildren().clear();
		node.getChildren().add(keep);
	}
}
