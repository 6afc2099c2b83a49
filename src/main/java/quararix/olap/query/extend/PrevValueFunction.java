/*
 * Builds an MDX calculated member that gives the chosen member's value for the previous period,
 * one step back at the level of each time cell's own current member, or null when that previous
 * member does not exist. The param array holds the member unique name and the time hierarchy name;
 * unlike the growth-rate function there is no level parameter. getMemberExp swaps the time
 * position of the tuple for its ParallelPeriod, while isValidate applies the same axis and
 * selection checks. toXML, fromXML and fromJSONObject round-trip the two-element param array.
 */
package quararix.olap.query.extend;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.net.sf.json.JSONObject;
import quararix.olap.query.OlapQueryBO;

/**
 * 环比值
 */
public class PrevValueFunction extends AbstractFunction{
	/**
	 * 函数类型
	 */
	public static final String FUNCTIONTYPE = "PrevValue";
	/**
	 * OlapQueryBO的实例
	 */
	OlapQueryBO bo;
	/**
	 * 表达式参数值
	 */
	Object[] param;
	
	/**
	 * param is expected to hold two Strings: member unique name and time hierarchy unique name.
	 */
	public PrevValueFunction(OlapQueryBO bo,Object[] param){
		this.bo = bo;
		this.param = param;
	}

	/**
	 * 获取集合表达式(当前为空实例, 在父类中定义)
	 */
	@Override
	public Exp getSetExp(List<String[]> otherFuncList) {
		return null;
	}
	
	/**
	 * 获取表达式
	 */
	@Override
	public Exp getMemberExp(List<String[]> otherFuncList) {
		XMLA_Model olapModel = bo.getOlapModel();
		
		//获得成员
		String memberName = (String)param[0];
		XMLA_Member member = (XMLA_Member)this.bo.getMember(memberName);
		XMLA_Hierarchy hierarchy = (XMLA_Hierarchy)member.getHierarchy();
		
		//获得时间维
		String timeHierarchyName = (String)param[1];
		final XMLA_Hierarchy timeHierarchy = olapModel.lookupHierByUName(timeHierarchyName); 

		XMLA_QuaxUti util = new XMLA_QuaxUti();
		Exp timePrevMemberExp = null;
		
		List<Object> currentValueList = new ArrayList<Object>();
		
		int len = olapModel.getQueryAdapter().getQuaxes().length;
		for (int quaxIndex = 0; quaxIndex < len; quaxIndex++) {
			Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
			Hierarchy[] hiers = quax.getHiers();
			if (hiers == null){
				return null;
			}
			for (int i = 0; i < hiers.length; i++) {
				XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) hiers[i];
				//除了选中的成员所在的维以外
				if (!xmlaHierarchy.equals(hierarchy)){
					//时间维
					if (xmlaHierarchy.equals(timeHierarchy)){
						//value1组装一个表达式 //[维度].[Currentmember]
						Object current = util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, 1);
						// Using the current member's own level makes the lag follow each cell: a
						// month cell yields the previous month and a quarter cell the previous
						// quarter.
						Object currentlevel = util.createFunCall("level", new Object[]{current}, 1);
						Object parallelPeriod = util.createFunCall("ParallelPeriod", new Object[]{currentlevel, Literal.create(1),current}, 0);
						
						// Only one tuple is built, and its time position already holds the
						// previous period.
						currentValueList.add(parallelPeriod);
						timePrevMemberExp = (Exp)parallelPeriod;
					}else{
						//value1组装一个表达式 //[维度].[Currentmember]
						Object current = util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, 1);
						currentValueList.add(current);
					}
				}
			}
		}
		
		// No other hierarchy on the axes leaves nothing to build.
		if(currentValueList.size() == 0){
			return null;
		}
		
		// The time hierarchy is not on the axes, or is the member's own hierarchy.
		if(timePrevMemberExp == null){
			return null;
		}
		
		// Example: rows [Time], columns [Product], member [Measures].[Sales] give
		// (ParallelPeriod([Time].CurrentMember.Level, 1, [Time].CurrentMember),
		// [Product].CurrentMember, [Measures].[Sales]).
		Object[] currentValueObjectList = new Object[currentValueList.size() + 1];
		for(int i = 0; i < currentValueList.size(); i++){
			currentValueObjectList[i] = currentValueList.get(i);
		}
		currentValueObjectList[currentValueObjectList.length - 1] = member;
		Object rtn = util.createFunCall("()", currentValueObjectList, 2);
		
		// Null is returned when the previous member does not exist, such as for the first month in
		// the hierarchy; an empty value is not tested here.
		Object condiction = util.createFunCall("IS", new Object[]{timePrevMemberExp,Literal.createSymbol("null")}, 4);
		rtn = util.createFunCall("IIF", new Object[]{condiction,Literal.createSymbol("null"),rtn}, 0);
		
		// The expression and otherFuncList go through the parent's exceptOtherFunction before
		// being returned.
		rtn = exceptOtherFunction(olapModel,hierarchy,util,(Exp)rtn,otherFuncList);
		
		return (Exp)rtn;
	}
	
	/**
	 * 校验表达式是否有效
	 * (1) 表达式行列轴应存在该表达式所在维度
	 * (1) 表达式的成员所在行列轴应存在时间维
	 * (2) 当期[类型]成员的选择出现在当前行列或表达式中
	 */
	@Override
	public boolean isValidate() {
		XMLA_Model olapModel = bo.getOlapModel();
		
		//获得成员
		String memberName = (String)param[0];
		XMLA_Member member = null;
		try{
			// A failed lookup is swallowed, so an unknown member makes the function invalid.
			member = (XMLA_Member)this.bo.getMember(memberName);
		}catch(Exception e){
			
		}
		if (member == null){
			return false;
		}
		XMLA_Hierarchy hierarchy = (XMLA_Hierarchy)member.getHierarchy();
		
		//获得时间维
		String timeHierarchyName = (String)param[1];
		final XMLA_Hierarchy timeHierarchy = olapModel.lookupHierByUName(timeHierarchyName); 
		
		// Stays -1 unless some axis other than the member's own hierarchy holds the time
		// hierarchy.
		int timeAxis = -1;
		boolean findFlag = false;
		boolean findHierarchy = false;
		
		int len = olapModel.getQueryAdapter().getQuaxes().length;
		for (int quaxIndex = 0; quaxIndex < len; quaxIndex++) {
			Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
			Hierarchy[] hiers = quax.getHiers();
			if (hiers == null){
				return false;
			}
			for (int i = 0; i < hiers.length; i++) {
				XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) hiers[i];
				//（1） 当前[类型]成员的选择存在表达式所在维度
				if (xmlaHierarchy.equals(hierarchy)){
					findHierarchy = true;
					//（2） 当前选中成员应该出现在当前行列或表达式中
					XMLA_QuaxUti util = new XMLA_QuaxUti();
					// The member must appear in this axis's generated expression.
					Exp exp = (Exp)quax.genExp(false);
					try{
						findFlag = util.isMemberInFunCall(exp, member);
					}catch(Quax.CannotHandleException e){
						findFlag = false;
					}
				}else if (xmlaHierarchy.equals(timeHierarchy)){
					//（2）存在时间维
					timeAxis = quaxIndex;
				}
			}
		}
		
		if (!findHierarchy){
			return false;
		}
		
		//当前成员不存在，Formula中查找
		if (findFlag == false){
			try{
				// Otherwise the member counts if the model's formula expressions reference it.
				findFlag = olapModel.isMemberInFormulasExp(member);
			}catch(Exception e){
				findFlag = false;
			}
		}
		
		//当期[类型]成员的选择出现在当前行列或表达式中 且 表达式行列轴应存在该表达式所在维度 且 表达式的成员所在行列轴应存在时间维 
		return findFlag && timeAxis != -1;
	}
	
	/**
	 * 对象转换成XML
	 */
	@Override
	public Element toXML(Document doc) {
		// Only two attributes are added, matching the two-element param array.
		Element node = super.toXML(doc);
		String memberName = (String)param[0];
		node.setAttribute("memberName",memberName);
		String timeHierarchyName = (String)param[1];
		node.setAttribute("timeHierarchyName",timeHierarchyName);
		
		return node;
	}
	
	/**
	 * XML转换成对象
	 */
	public static PrevValueFunction fromXML(OlapQueryBO bo, Element node) {
		String memberName = node.getAttribute("memberName");
		String timeHierarchyName = node.getAttribute("timeHierarchyName");
		PrevValueFunction func = new PrevValueFunction(bo,new Object[]{memberName,timeHierarchyName});
		// Restores the common fields written by the parent's toXML.
		func.loadFromXML(node);
		return func;
	}
	
	/**
	 * JSONObject转换成对象
	 */
	public static PrevValueFunction fromJSONObject(OlapQueryBO bo, JSONObject jobj) {
		// Raw JSON values are stored and cast to String only when used.
		Object memberName = jobj.get("memberName");
		Object timeHierarchyName = jobj.get("timeHierarchyName");
		PrevValueFunction func = new PrevValueFunction(bo,new Object[]{memberName,timeHierarchyName});
		func.setName((String)jobj.get("name"));
		func.setHierarchyName((String)jobj.get("hierarchyName"));
		func.setFunctionName((String)jobj.get("functionName"));
		return func;
	}
}
