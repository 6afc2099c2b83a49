// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.olap.query;

import com.tonbeller.jpivot.core.ExtensionSupport;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.util.TreeNode;

/** Expands a member on its axis by adding its children after it, and collapses it again. */
public class DrillExpandMemberExt extends ExtensionSupport {
	public DrillExpandMemberExt() {
		setId("drillExpandMember");
	}

	public void expand(Member member) {
		Quax quax = getModel().getQueryAdapter().findQuax(member.getHierarchy());
		if (quax == null)
			return;
		expand(quax.getPosTreeRoot(), member);
		quax.changed();
		getModel().fireModelChanged();
	}

	private void expand(TreeNode node, Member member) {
		TreeNode m = Quax.memberNode(node, member);
		for (TreeNode c : new java.util.ArrayList<TreeNode>(node.getChildren()))
			if (c != m)
				expand(c, member);
		if (m != null) {
			TreeNode n = new TreeNode(new FunCall("Children", new Exp[] { (Exp) member }, FunCall.TypeProperty));
			for (TreeNode cc : m.getChildren())
				n.addChildNode(cc.deepCopy());
			node.getChildren().add(node.getChildren().indexOf(m) + 1, n);
		}
	}

	/** Removes the expansions of the member and of its descendants; returns how many. */
	public int collapse(Member member) {
		Quax quax = getModel().getQueryAdapter().findQuax(member.getHierarchy());
		if (quax == null)
			return 0;
		int n = collapse(quax.getPosTreeRoot(), ((Exp) member).toMdx());
		if (n > 0) {
			quax.changed();
			getModel().fireModelChanged();
		}
		return n;
	}

	private int collapse(TreeNode node, String uname) {
		int n = 0;
		for (int i = node.getChildren().size() - 1; i >= 0; i--) {
			Object ref = node.getChildren().get(i).getReference();
			if (ref instanceof FunCall && ((FunCall) ref).isCallTo("Children") && ((FunCall) ref).getArgs().length == 1
					&& ((FunCall) ref).getArgs()[0].toMdx().startsWith(uname)) {
				node.getChildren().remove(i);
				n++;
			} else
				n += collapse(node.getChildren().get(i), uname);
		}
		return n;
	}
}
