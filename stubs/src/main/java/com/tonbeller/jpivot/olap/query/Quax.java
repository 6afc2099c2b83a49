// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.query;

import java.util.ArrayList;
import java.util.List;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.Position;
import com.tonbeller.jpivot.util.TreeNode;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

/**
 * One query axis as a position tree: the root's children hold the expressions of the first
 * hierarchy, their children those of the second, and so on; the axis set is the crossjoin along
 * each path. A reference set on the root replaces the generated set.
 */
public class Quax {
	/** An expression the axis cannot take apart. */
	public static class CannotHandleException extends Exception {
		public CannotHandleException(String message) {
			super(message);
		}
	}

	int ordinal;
	private Hierarchy[] hiers = new Hierarchy[0];
	private TreeNode posTreeRoot = new TreeNode(null);
	private XMLA_QuaxUti uti;
	private List<QueryAdapter> listeners = new ArrayList<QueryAdapter>();
	private boolean usedHierarchize;
	private boolean usedDistinct;

	public Quax(int ordinal) {
		this.ordinal = ordinal;
	}

	/** Takes over the state of another axis. */
	protected void copyFrom(Quax other) {
		ordinal = other.ordinal;
		hiers = other.hiers;
		posTreeRoot = other.posTreeRoot;
		uti = other.uti;
		listeners = other.listeners;
		usedHierarchize = other.usedHierarchize;
		usedDistinct = other.usedDistinct;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public Hierarchy[] getHiers() {
		return hiers;
	}

	public void setHiers(Hierarchy[] hiers) {
		this.hiers = hiers;
		changed();
	}

	public TreeNode getPosTreeRoot() {
		return posTreeRoot;
	}

	public XMLA_QuaxUti getUti() {
		return uti;
	}

	public void setUti(XMLA_QuaxUti uti) {
		this.uti = uti;
	}

	public void addChangeListener(QueryAdapter listener) {
		listeners.add(listener);
	}

	/** Any change makes the query adapter build the MDX from the axes again. */
	public void changed() {
		for (QueryAdapter l : listeners)
			l.setUseQuax(true);
	}

	public boolean isHierarchizeNeeded() {
		return usedHierarchize;
	}

	public void setUsedHierarchize(boolean usedHierarchize) {
		this.usedHierarchize = usedHierarchize;
	}

	public void setUsedDistinct(boolean usedDistinct) {
		this.usedDistinct = usedDistinct;
	}

	/** Builds the tree from the positions of an axis of a result (none gives an empty axis). */
	public void init(List<? extends Position> positions) {
		posTreeRoot = new TreeNode(null);
		if (positions.isEmpty()) {
			hiers = new Hierarchy[0];
			return;
		}
		Member[] first = positions.get(0).getMembers();
		hiers = new Hierarchy[first.length];
		for (int i = 0; i < first.length; i++)
			hiers[i] = first[i].getHierarchy();
		for (Position p : positions) {
			TreeNode node = posTreeRoot;
			for (Member m : p.getMembers()) {
				TreeNode next = null;
				for (TreeNode c : node.getChildren())
					if (c.getReference().equals(m))
						next = c;
				if (next == null) {
					next = new TreeNode(m);
					node.addChildNode(next);
				}
				node = next;
			}
		}
	}

	/**
	 * Sets the axis from one list of expressions per hierarchy: the axis becomes their crossjoin.
	 */
	public void regeneratePosTree(Hierarchy[] hiers, List<List<Exp>> expsPerHier) {
		this.hiers = hiers;
		posTreeRoot = new TreeNode(null);
		List<TreeNode> level = new ArrayList<TreeNode>();
		level.add(posTreeRoot);
		for (List<Exp> exps : expsPerHier) {
			List<TreeNode> next = new ArrayList<TreeNode>();
			for (TreeNode parent : level)
				for (Exp e : exps) {
					TreeNode n = new TreeNode(e);
					parent.addChildNode(n);
					next.add(n);
				}
			level = next;
		}
		changed();
	}

	private List<TreeNode> nodesAtDepth(int depth) {
		List<TreeNode> level = new ArrayList<TreeNode>();
		level.add(posTreeRoot);
		for (int d = 0; d <= depth; d++) {
			List<TreeNode> next = new ArrayList<TreeNode>();
			for (TreeNode n : level)
				next.addAll(n.getChildren());
			level = next;
		}
		return level;
	}

	private int hierIndex(Exp exp) {
		Hierarchy h = uti.hierForExp(exp);
		for (int i = 0; i < hiers.length; i++)
			if (hiers[i] == h || hiers[i].equals(h))
				return i;
		return Math.max(0, hiers.length - 1);
	}

	/**
	 * The child of the node that holds the member. A child holding braces with the member among
	 * its items is first split into one child per item, each with a copy of the paths below.
	 */
	public static TreeNode memberNode(TreeNode node, Member member) {
		List<TreeNode> children = node.getChildren();
		for (int i = 0; i < children.size(); i++) {
			TreeNode c = children.get(i);
			if (member.equals(c.getReference()))
				return c;
			if (c.getReference() instanceof FunCall && ((FunCall) c.getReference()).isCallTo("{}")
					&& java.util.Arrays.asList(((FunCall) c.getReference()).getArgs()).contains(member)) {
				children.remove(i);
				TreeNode found = null;
				for (Exp arg : ((FunCall) c.getReference()).getArgs()) {
					TreeNode n = new TreeNode(arg);
					for (TreeNode cc : c.getChildren())
						n.addChildNode(cc.deepCopy());
					children.add(i++, n);
					if (member.equals(arg))
						found = n;
				}
				return found;
			}
		}
		return null;
	}

	/** Adds each expression to the hierarchy it belongs to, below every path of the axis. */
	public void addExpressions(Exp[] exps) {
		for (Exp exp : exps) {
			int depth = hierIndex(exp);
			List<TreeNode> parents = depth == 0 ? java.util.Collections.singletonList(posTreeRoot) : nodesAtDepth(depth - 1);
			for (TreeNode parent : parents) {
				TreeNode n = new TreeNode(exp);
				if (!parent.getChildren().isEmpty())
					for (TreeNode c : parent.getChildren().get(0).getChildren())
						n.addChildNode(c.deepCopy());
				parent.addChildNode(n);
			}
		}
		changed();
	}

	/**
	 * Removes every node holding the expression, and the expression from braces holding it; paths
	 * left incomplete are removed as well.
	 */
	public void removeExpression(Exp exp) {
		remove(posTreeRoot, exp, 0);
		changed();
	}

	private void remove(TreeNode node, Exp exp, int depth) {
		for (int i = node.getChildren().size() - 1; i >= 0; i--) {
			TreeNode c = node.getChildren().get(i);
			remove(c, exp, depth + 1);
			boolean gone = exp.equals(c.getReference());
			if (c.getReference() instanceof FunCall && ((FunCall) c.getReference()).isCallTo("{}")) {
				List<Exp> rest = new ArrayList<Exp>(java.util.Arrays.asList(((FunCall) c.getReference()).getArgs()));
				if (rest.remove(exp)) {
					gone = rest.isEmpty();
					c.setReference(rest.size() == 1 ? rest.get(0) : new FunCall("{}", rest.toArray(new Exp[rest.size()]), FunCall.TypeBraces));
				}
			}
			if (gone || depth + 1 < hiers.length && c.getChildren().isEmpty())
				node.getChildren().remove(i);
		}
	}

	/** The set of this axis: the root's reference if set, else built from the tree. */
	public Object genExp(boolean doHierarchize) {
		if (posTreeRoot.getReference() != null)
			return posTreeRoot.getReference();
		Exp exp = genNode(posTreeRoot);
		if (usedDistinct)
			exp = new FunCall("Distinct", new Exp[] { exp }, FunCall.TypeFunction);
		if (doHierarchize)
			exp = new FunCall("Hierarchize", new Exp[] { exp }, FunCall.TypeFunction);
		return exp;
	}

	private static Exp asSet(Exp e) {
		if (e instanceof FunCall && ((FunCall) e).isCallTo("{}"))
			return e;
		return new FunCall("{}", new Exp[] { e }, FunCall.TypeBraces);
	}

	/** The expressions as one set; items that are braces themselves are spliced in. */
	private static Exp braces(List<Exp> exps) {
		if (exps.size() == 1)
			return asSet(exps.get(0));
		List<Exp> items = new ArrayList<Exp>();
		for (Exp e : exps)
			if (e instanceof FunCall && ((FunCall) e).isCallTo("{}"))
				items.addAll(java.util.Arrays.asList(((FunCall) e).getArgs()));
			else
				items.add(e);
		return new FunCall("{}", items.toArray(new Exp[items.size()]), FunCall.TypeBraces);
	}

	private Exp genNode(TreeNode node) {
		List<TreeNode> children = node.getChildren();
		if (children.isEmpty())
			return new FunCall("{}", new Exp[0], FunCall.TypeBraces);
		List<Exp> refs = new ArrayList<Exp>();
		List<Exp> subs = new ArrayList<Exp>();
		boolean sameSubs = true;
		for (TreeNode c : children) {
			refs.add((Exp) c.getReference());
			Exp sub = c.getChildren().isEmpty() ? null : genNode(c);
			if (!subs.isEmpty() && !String.valueOf(subs.get(0)).equals(String.valueOf(sub)))
				sameSubs = false;
			subs.add(sub);
		}
		if (sameSubs) {
			Exp set = braces(refs);
			return subs.get(0) == null ? set : new FunCall("CrossJoin", new Exp[] { set, subs.get(0) }, FunCall.TypeFunction);
		}
		List<Exp> parts = new ArrayList<Exp>();
		for (int i = 0; i < refs.size(); i++)
			parts.add(subs.get(i) == null ? asSet(refs.get(i))
					: new FunCall("CrossJoin", new Exp[] { asSet(refs.get(i)), subs.get(i) }, FunCall.TypeFunction));
		return braces(parts);
	}

	/** The expressions of one hierarchy, in braces when there are several. */
	public Object genExpForDim(int dim) {
		List<Exp> exps = new ArrayList<Exp>();
		for (TreeNode n : nodesAtDepth(dim))
			if (!exps.contains(n.getReference()))
				exps.add((Exp) n.getReference());
		return exps.size() == 1 ? exps.get(0) : braces(exps);
	}
}
