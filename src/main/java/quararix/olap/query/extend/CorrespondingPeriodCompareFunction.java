/*
 * Builds a same-period comparison ratio: a chosen member's value at the current time member
 * divided by its value at the parallel member one period back at a fixed time level. param holds
 * the member unique name, the time hierarchy unique name and the time level unique name, in that
 * order, and toXML, fromXML and fromJSONObject all keep that order. isValidate checks the member
 * and time hierarchy placement on the axes but not the level. getMemberExp throws when the level
 * is missing and returns null when the time hierarchy is on no axis. getPropertys adds a percent
 * format after the inherited solve order.
 */
package quararix.olap.query.extend;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.MemberProperty;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.QuararixException;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.query.OlapQueryBO;

public class CorrespondingPeriodCompareFunction extends AbstractFunction
{
	public static final String FUNCTIONTYPE = "CorrespondingPeriodCompare";
	OlapQueryBO bo;
	Object[] param;

	public CorrespondingPeriodCompareFunction(OlapQueryBO bo, Object[] param)
	{
		this.bo = bo;
		this.param = param;
	}

	@Override
	public Exp getSetExp(List<String[]> otherFunctionMemberList)
	{
		return null;
	}

	@Override
	public Exp getMemberExp(List<String[]> otherFunctionMemberList)
	{
		XMLA_Model olapModel = bo.getOlapModel();
		// <TimeMember, postionTime(current)>
		// <TimeMember, positionTime(prev)>
		String memberName = (String) param[0];
		XMLA_Member member = (XMLA_Member) bo.getMember(memberName);
		XMLA_Hierarchy hierarchy = (XMLA_Hierarchy) member.getHierarchy();
		String timeHierarchyName = (String) param[1];
		XMLA_Hierarchy timeHierarchy = olapModel.lookupHierByUName(timeHierarchyName);
		String timeLevelName = (String) param[2];
		// The level is resolved before any axis is visited, so a missing level fails with an error
		// rather than a null result.
		XMLA_Level timeLevel = olapModel.lookupLevelByUName(timeLevelName);
		if (timeLevel == null)
		{
			throw new QuararixException(OlapErrorCode.EXECUTE_SCRIPT_ERROR).setDetail("level " + timeLevelName + " is missing.");
		}
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		Exp timePrevMemberExp = null;
		List<Object> currentValueList = new ArrayList<Object>();
		List<Object> prevValueList = new ArrayList<Object>();
		// Visits every hierarchy on every axis except the member's own. CurrentMember goes into
		// both lists, except the time hierarchy's previous-list entry. An axis whose hierarchy
		// array is null ends the build with null.
		for (int quaxIndex = 0, len = olapModel.getQueryAdapter().getQuaxes().length; quaxIndex < len; quaxIndex++)
		{
			Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
			Hierarchy[] hiers = quax.getHiers();
			if (hiers == null)
			{
				return null;
			}
			for (int i = 0; i < hiers.length; i++)
			{
				XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) hiers[i];
				// hierarchy跳过
				if (xmlaHierarchy.equals(hierarchy))
				{
					continue;
				}
				// 除去Time维度外的都是CurrentMember
				if (xmlaHierarchy.equals(timeHierarchy))
				{
					Object current = util.createFunCall("CurrentMember", new Object[] { xmlaHierarchy }, 1);

					// ParallelPeriod is taken at the fixed level instead of the current member's
					// level. With level Year and a month as the current member, this is the same
					// month one year earlier.
					Object parallelPeriod = util.createFunCall("ParallelPeriod", new Object[] { timeLevel, Literal.create(1), current }, 0);
					currentValueList.add(current);
					prevValueList.add(parallelPeriod);
					// time prev 做一个判断
					timePrevMemberExp = (Exp) parallelPeriod;
				}
				else
				{
					Object current = util.createFunCall("CurrentMember", new Object[] { xmlaHierarchy }, 1);
					currentValueList.add(current);
					prevValueList.add(current);
				}
			}
		}
		// Null results when every axis hierarchy is the member's own hierarchy, or when the time
		// hierarchy is on no axis.
		if (currentValueList.size() == 0)
		{
			// 如果没有回传
			return null;
		}
		if (timePrevMemberExp == null)
		{
			return null;
		}

		// Both tuples end with the member. With Time then Region on the axes, previous is
		// (ParallelPeriod(timeLevel, 1, Time.CurrentMember), Region.CurrentMember, member).
		// Current uses Time.CurrentMember in that slot. The lists always have equal size because
		// each branch adds one entry to each.
		Object[] currentValueObjectList = new Object[currentValueList.size() + 1];
		for (int i = 0; i < currentValueList.size(); i++)
		{
			currentValueObjectList[i] = currentValueList.get(i);
		}
		currentValueObjectList[currentValueObjectList.length - 1] = member;
		Object currentObject = util.createFunCall("()", currentValueObjectList, 2);

		Object[] prevValueObjectList = new Object[prevValueList.size() + 1];
		for (int i = 0; i < currentValueList.size(); i++)
		{
			prevValueObjectList[i] = prevValueList.get(i);
		}
		prevValueObjectList[prevValueObjectList.length - 1] = member;
		Object prevObject = util.createFunCall("()", prevValueObjectList, 2);

		// 去掉时间为空的
		Object rtn = util.createFunCall("/", new Object[] { currentObject, prevObject }, 4);
		// When the parallel period does not exist the cell becomes null instead of a division.
		// Cells on other functions' members are then blanked as well.
		Object condiction = util.createFunCall("IS", new Object[] { timePrevMemberExp, Literal.createSymbol("null") }, 4);
		rtn = util.createFunCall("IIF", new Object[] { condiction, Literal.createSymbol("null"), rtn }, 0);
		rtn = exceptOtherFunction(olapModel, hierarchy, util, (Exp) rtn, otherFunctionMemberList);
		return (Exp) rtn;
	}

	@Override
	public boolean isValidate()
	{
		// Returns true only when four conditions hold: the member resolves (lookup errors count as
		// not found), its hierarchy is on an axis, the member appears in that axis expression or
		// in the model's formulas, and the time hierarchy is on an axis. An axis with a null
		// hierarchy array makes it false.
		XMLA_Model olapModel = bo.getOlapModel();
		String memberName = (String) param[0];
		XMLA_Member member = null;
		try
		{
			member = (XMLA_Member) bo.getMember(memberName);
		}
		catch (Exception exx)
		{
			// XXX silent
		}
		if (member == null)
		{
			return false;
		}
		// <TimeMember, postionTime(current)>
		XMLA_Hierarchy hierarchy = (XMLA_Hierarchy) member.getHierarchy();
		String timeHierarchyName = (String) param[1];
		XMLA_Hierarchy timeHierarchy = olapModel.lookupHierByUName(timeHierarchyName);
		// Time维度所在轴
		int timeAxis = -1;
		boolean findFlag = false;
		boolean findHierarchy = false;
		for (int quaxIndex = 0, len = olapModel.getQueryAdapter().getQuaxes().length; quaxIndex < len; quaxIndex++)
		{
			Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
			Hierarchy[] hiers = quax.getHiers();
			if (hiers == null)
			{
				// 没有值
				return false;
			}
			for (int i = 0; i < hiers.length; i++)
			{
				XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) hiers[i];
				if (xmlaHierarchy.equals(hierarchy))
				{
					findHierarchy = true;
					XMLA_QuaxUti util = new XMLA_QuaxUti();
					Exp exp = (Exp) quax.genExp(false);
					try
					{
						findFlag = util.isMemberInFunCall(exp, member);
					}
					catch (Quax.CannotHandleException cexp)
					{
						// XXX 忽略跳转
						findFlag = false;
					}
				}
				else if (xmlaHierarchy.equals(timeHierarchy))
				{
					// Set only when the time hierarchy differs from the member's hierarchy,
					// because the member branch is tested first.
					timeAxis = quaxIndex;
				}
			}
		}
		if (!findHierarchy)
		{
			return false;
		}
		// Formulas里面也查找在沒辦法的情況下
		if (!findFlag)
		{
			try
			{
				findFlag = olapModel.isMemberInFormulasExp(member);
			}
			catch (Exception ex)
			{
				findFlag = false;
			}
		}
		return findFlag && (timeAxis != -1);
	}

	@Override
	public Element toXML(Document doc)
	{
		// Adds the three parameters as attributes that fromXML reads back before restoring the
		// base fields.
		Element node = super.toXML(doc);
		// 要三个参数
		String memberName = (String) param[0];
		node.setAttribute("memberName", memberName);
		String timeHierarchyName = (String) param[1];
		node.setAttribute("timeHierarchyName", timeHierarchyName);
		String timeLevelName = (String) param[2];
		node.setAttribute("timeLevelName", timeLevelName);
		return node;
	}

	public static CorrespondingPeriodCompareFunction fromXML(OlapQueryBO bo, Element node)
	{
		String memberName = node.getAttribute("memberName");
		String timeHierarchyName = node.getAttribute("timeHierarchyName");
		String timeLevelName = node.getAttribute("timeLevelName");
		CorrespondingPeriodCompareFunction func = new CorrespondingPeriodCompareFunction(bo, new Object[] { memberName, timeHierarchyName, timeLevelName });
		func.loadFromXML(node);
		return func;
	}

	/**
	 * Only name, functionName and hierarchyName are copied. Caption, data type, format and solve
	 * order stay null, so getPropertys yields solve order 50 and getCaption returns the name.
	 */
	public static CorrespondingPeriodCompareFunction fromJSONObject(OlapQueryBO bo, JSONObject jobj)
	{
		Object memberName = jobj.get("memberName");
		Object timeHierarchyName = jobj.get("timeHierarchyName");
		Object timeLevelName = jobj.get("timeLevelName");
		CorrespondingPeriodCompareFunction func = new CorrespondingPeriodCompareFunction(bo, new Object[] { memberName, timeHierarchyName, timeLevelName });
		func.setName((String) jobj.get("name"));
		func.setFunctionName((String) jobj.get("functionName"));
		func.setHierarchyName((String) jobj.getString("hierarchyName"));
		return func;
	}

	@Override
	public List<MemberProperty> getPropertys()
	{
		// The list ends up as SOLVE_ORDER followed by FORMAT_STRING 'Percent'.
		List<MemberProperty> rtn = super.getPropertys();
		rtn.add(new MemberProperty("FORMAT_STRING", Literal.createString("'Percent'")));
		return rtn;
	}

}
