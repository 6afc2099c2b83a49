// Part of the stand-in for the MDX/XMLA client library (com.tonbeller.jpivot): the library's
// XMLA_Model.getMdxExpHelper() returns this type, so it lives in the stubs jar beside the library.
package quararix.olap.query;

import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;

/** Resolves unique names of a model's query to its members, levels, hierarchies and named sets. */
public class MdxExpHelper {
	private final XMLA_Model model;

	public MdxExpHelper(XMLA_Model model) {
		this.model = model;
	}

	/**
	 * A member known to the model, a calculated member of the query, or one retrieved from the
	 * server; OlapException when there is none.
	 */
	public XMLA_Member getMemberByUName(String uname) throws OlapException {
		XMLA_Member m = model.lookupMemberByUName(uname);
		if (m != null)
			return m;
		if (model.isMemberInFormulas(uname)) {
			String[] parts = uname.split("\\]\\.");
			XMLA_Hierarchy hier = null;
			String prefix = "";
			for (int i = 0; i < parts.length - 1 && hier == null; i++) {
				prefix += (i == 0 ? "" : ".") + parts[i] + "]";
				hier = model.lookupHierByUName(prefix);
				if (hier == null && i == 0 && model.lookupHierByUName(prefix + "." + prefix) != null)
					hier = model.lookupHierByUName(prefix + "." + prefix);
			}
			String last = parts[parts.length - 1];
			return new XMLA_Member(model, uname, last.replaceAll("^\\[|\\]$", ""), hier, null, true);
		}
		model.retrieveMember(uname);
		m = model.lookupMemberByUName(uname);
		if (m == null)
			throw new OlapException("Member not found: " + uname);
		return m;
	}

	/** Like getMemberByUName, but null when there is no such member. */
	public XMLA_Member findMember(String uname) {
		try {
			return getMemberByUName(uname);
		} catch (OlapException e) {
			return null;
		}
	}

	public XMLA_Level getLevelByUName(String uname) throws OlapException {
		return model.lookupLevelByUName(uname);
	}

	public XMLA_Hierarchy getHierarchyByUName(String uname) throws OlapException {
		return model.lookupHierByUName(uname);
	}

	/** A reference to a named set of the query (rendered by its name), or null. */
	public FunCall getNamedSetByUName(String uname) throws OlapException {
		for (Formula f : model.getPQuery().getFormulas())
			if (!f.isMember() && f.getUniqeName().equalsIgnoreCase(uname)) {
				FunCall set = new FunCall(f.getUniqeName(), new com.tonbeller.jpivot.olap.mdxparse.Exp[0], FunCall.TypeNamedSet);
				set.setHierarchy(f.getHierarchy());
				return set;
			}
		return null;
	}
}
