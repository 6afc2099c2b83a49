/*
 * Base class for the extended calculated members a query can carry. It holds the descriptive
 * fields each function is saved with, writes them to an "ExtendFunction" XML element and reads
 * them back, and supplies the SOLVE_ORDER property and the MDX wrappers that subclasses use.
 * Subclasses build their expression in getMemberExp or getSetExp and receive the other functions'
 * members. They then blank those cells with exceptOtherFunction or drop them from a set with
 * filterOtherFunction. getDimensionName caches its answer, so hierarchyName must be set before the
 * first call.
 */
package quararix.olap.query.extend;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.MemberProperty;
import com.tonbeller.jpivot.xmla.XMLA_Dimension;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.olap.meta.MemberFormatter;
import quararix.olap.query.OlapQueryBO;

public abstract class AbstractFunction
{
	public final static String NAMETAG = "Name";
	public final static String CAPTIONTAG = "Caption";
	public final static String FUNCTIONTAG = "FunctionName";
	public final static String DATATYPETAG = "DataType";
	public final static String FORMATTAG = "FormatType";
	public final static String HIERARCHYTAG = "HierarchyName";
	public static final String SOLVEORDERTAG = "SOLVEORDER";
	public static final int DEFAULTSOLVEORDER = 50;
	String name = null;
	String caption = null;
	String functionName = null;
	String dataType = null;
	String formatType = null;
	String solveOrder = null;
	String hierarchyName = null;
	private String dimensionName;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getCaption()
	{
		// A null or empty caption falls back to the name, so a caption restored from XML as ""
		// still shows the name.
		return (caption == null || "".equals(caption) ? name : caption);
	}

	public void setCaption(String caption)
	{
		this.caption = caption;
	}

	public String getFunctionName()
	{
		return functionName;
	}

	public void setFunctionName(String functionName)
	{
		this.functionName = functionName;
	}

	public String getDataType()
	{
		return dataType;
	}

	public void setDataType(String dataType)
	{
		this.dataType = dataType;
	}

	public String getFormatType()
	{
		return formatType;
	}

	public void setFormatType(String formatType)
	{
		this.formatType = formatType;
	}

	public String getHierarchyName()
	{
		return hierarchyName;
	}

	public void setHierarchyName(String hierarchyName)
	{
		this.hierarchyName = hierarchyName;
	}

	public String getSolveOrder()
	{
		return solveOrder;
	}

	public void setSolveOrder(String solveOrder)
	{
		this.solveOrder = solveOrder;
	}

	public MemberFormatter getMemberFormatter()
	{
		return null;
	}

	public abstract Exp getMemberExp(List<String[]> otherFunctionMemberList);

	public abstract Exp getSetExp(List<String[]> otherFunctionMemberList);

	public abstract boolean isValidate();

	public Element toXML(Document doc)
	{
		Element function = doc.createElement("ExtendFunction");
		function.setAttribute(NAMETAG, getName());
		function.setAttribute(CAPTIONTAG, getCaption());
		// Optional fields are written as "" when null, while name and hierarchy name are passed
		// through as they are.
		function.setAttribute(FUNCTIONTAG, getFunctionName() == null ? "" : getFunctionName());
		function.setAttribute(DATATYPETAG, getDataType() == null ? "" : getDataType());
		function.setAttribute(FORMATTAG, getFormatType() == null ? "" : getFormatType());
		function.setAttribute(HIERARCHYTAG, getHierarchyName());
		function.setAttribute(SOLVEORDERTAG, getSolveOrder() == null ? "" : getSolveOrder());
		return function;
	}

	/**
	 * DOM getAttribute returns "" for an absent attribute, so after loading every field is
	 * non-null. A null node leaves the object unchanged.
	 */
	public void loadFromXML(Element node)
	{
		if (node != null)
		{
			setName(node.getAttribute(NAMETAG));
			setCaption(node.getAttribute(CAPTIONTAG));
			setFunctionName(node.getAttribute(FUNCTIONTAG));
			setDataType(node.getAttribute(DATATYPETAG));
			setFormatType(node.getAttribute(FORMATTAG));
			setHierarchyName(node.getAttribute(HIERARCHYTAG));
			setSolveOrder(node.getAttribute(SOLVEORDERTAG));
		}
	}

	/**
	 * The result always holds one SOLVE_ORDER entry. For "10" it is 10. For null, "" or "abc",
	 * parseInt throws and the catch returns the list, but the finally block first adds the default
	 * 50 to that same list.
	 */
	public List<MemberProperty> getPropertys()
	{
		List<MemberProperty> rtn = new ArrayList<MemberProperty>();
		int solveOrderNum = DEFAULTSOLVEORDER;
		try
		{
			solveOrderNum = Integer.parseInt(getSolveOrder());
		}
		catch (Exception e)
		{
			return rtn;
		}
		finally
		{
			rtn.add(new MemberProperty("SOLVE_ORDER", Literal.create(solveOrderNum)));
		}

		return rtn;
	}

	/**
	 * Every subclass shares this fixed set name, whereas getExpMemberName is per function: a
	 * function named "Growth" gives QUARARIX_Func_Growth.
	 */
	public String getExpSetName()
	{
		return  "QUARARIX_Func_AllSet";
	}
	
	public String getExpMemberName()
	{
		return "QUARARIX_Func_" + this.getName();
	}
	
	/**
	 * Each list entry is {hierarchy unique name, member unique name}. Each entry on another
	 * hierarchy wraps the expression in IIF(thatHierarchy.CurrentMember.UniqueName = "member",
	 * null, exp), so later entries end up outermost. Single quotes in the member name are doubled.
	 * Entries on this function's own hierarchy are skipped, and an empty list returns exp
	 * unchanged.
	 */
	protected Exp exceptOtherFunction(XMLA_Model olapModel, XMLA_Hierarchy hierarchy, XMLA_QuaxUti util, Exp exp, List<String[]> otherFunctionMemberList)
	{
		Object rtn = exp;
		for (String[] funcInfo : otherFunctionMemberList)
		{
			if (!(funcInfo[0].equals(hierarchy.getUniqueName())))
			{
				Object condiction  = util.createFunCall("CurrentMember", new Object[] { olapModel.lookupHierByUName(funcInfo[0])}, 1);
				condiction = util.createFunCall("UniqueName", new Object[] {condiction}, 1);
				condiction = util.createFunCall("=", new Object[] {condiction,  Literal.createString("\"" + (funcInfo[1]).replaceAll("'", "''") + "\"")}, 4);
				rtn = util.createFunCall("IIF", new Object[] {condiction, Literal.createSymbol("null"), rtn}, 0);
			}
		}
		return (Exp) rtn;
	}
	
	/**
	 * Uses the same entries and skip rule as exceptOtherFunction. Here each entry wraps the set in
	 * Filter(set, CurrentMember.UniqueName <> "member"), removing those tuples rather than nulling
	 * a value.
	 */
	protected Exp filterOtherFunction(XMLA_Model olapModel, XMLA_Hierarchy hierarchy, XMLA_QuaxUti util, Exp exp, List<String[]> otherFunctionMemberList)
	{
		Object rtn = exp;
		for (String[] funcInfo : otherFunctionMemberList)
		{
			if (!(funcInfo[0].equals(hierarchy.getUniqueName())))
			{
				Object condiction  = util.createFunCall("CurrentMember", new Object[] { olapModel.lookupHierByUName(funcInfo[0])}, 1);
				condiction = util.createFunCall("UniqueName", new Object[] {condiction}, 1);
				condiction = util.createFunCall("<>", new Object[] {condiction,  Literal.createString("\"" + (funcInfo[1]).replaceAll("'", "''") + "\"")}, 4);
				rtn = util.createFunCall("Filter", new Object[] {rtn, condiction}, 0);
			}
		}
		return (Exp) rtn;
	}

	/**
	 * Equality depends only on the concrete class and the name; caption, hierarchy and the other
	 * fields are ignored.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AbstractFunction other = (AbstractFunction) obj;
		if (name == null)
		{
			if (other.name != null)
				return false;
		}
		else if (!name.equals(other.name))
			return false;
		return true;
	}

	/**
	 * After the first lookup the result is kept in dimensionName and returned even if the
	 * hierarchy name changes later. The lookup needs the hierarchy to exist in the query's model.
	 */
	public String getDimensionName(OlapQueryBO query)
	{
		if (dimensionName != null)
			return dimensionName;
		XMLA_Hierarchy hier = query.getOlapModel().lookupHierByUName(getHierarchyName());
		XMLA_Dimension dim = (XMLA_Dimension) hier.getDimension();
		dimensionName = dim.getUniqueName();
		return dimensionName;
	}
	
}
