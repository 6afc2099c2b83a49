/*
 * Builds an MDX calculated-member expression for the growth rate of one chosen member against the
 * same period one step back at a fixed time level: (current - previous) / previous, or null when
 * there is no previous-period member or the current value is empty. The param array holds the
 * member unique name, the time hierarchy name and the time level name, and every method reads them
 * by index. isValidate checks that the member's hierarchy and the time hierarchy are on the query
 * axes and that the member is selected there or in a formula. toXML, fromXML and fromJSONObject
 * round-trip the same three-element param array, and getPropertys adds a percent display format.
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

import quararix.net.sf.json.JSONObject;
import quararix.olap.query.OlapQueryBO;

/**
 * 当期值增长率
 */
public class PeriodValueGrowthRateFunction extends AbstractFunction{
	/**
	 * 函数类型
	 */
	public static final String FUNCTIONTYPE = "PeriodValueGrowthRate";
	/**
	 * OlapQueryBO的实例
	 */
	OlapQueryBO bo;
	/**
	 * 表达式参数值
	 */
	Object[] param;
	
	/**
	 * param is expected to hold three Strings: member unique name, time hierarchy unique name and
	 * time level unique name; all methods cast them by index.
	 */
	public PeriodValueGrowthRateFunction(OlapQueryBO bo,Object[] param){
		this.bo = bo;
		this.param = param;
	}

	/**
	 * 获取集合表达式(当前为空实例, 在父类中定义)
	 */
	@Override
	public Exp getSetExp(List<String[]> otherFuncList) {
		// Null because this function contributes only a calculated member, not a set.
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
		// Unlike isValidate, no exception from this lookup is caught here.
		XMLA_Member member = (XMLA_Member)this.bo.getMember(memberName);
		XMLA_Hierarchy hierarchy = (XMLA_Hierarchy)member.getHierarchy();
		
		//获得时间维
		String timeHierarchyName = (String)param[1];
		final XMLA_Hierarchy timeHierarchy = olapModel.lookupHierByUName(timeHierarchyName); 

		//获得级次
		String timeLevelName = (String)param[2];
		// This level is the first ParallelPeriod argument, so a lag of 1 at a year level maps each
		// time cell to the same position one year earlier.
		final XMLA_Level timeLevel = olapModel.lookupLevelByUName(timeLevelName);
		
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		Exp timePrevMemberExp = null;
		
		// The two lists stay the same length and differ only at the time hierarchy's position,
		// where the previous list holds the ParallelPeriod member.
		List<Object> currentValueList = new ArrayList<Object>();
		List<Object> prevValueList = new ArrayList<Object>();
		
		// Every hierarchy on any axis except the member's own contributes exactly one tuple
		// element.
		int len = olapModel.getQueryAdapter().getQuaxes().length;
		for (int quaxIndex = 0; quaxIndex < len; quaxIndex++) {
			Quax quax = olapModel.getQueryAdapter().getQuaxes()[quaxIndex];
			Hierarchy[] hiers = quax.getHiers();
			if (hiers == null){
				// One axis without hierarchies makes the whole expression null.
				return null;
			}
			for (int i = 0; i < hiers.length; i++) {
				XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) hiers[i];
				//除了选中的成员所在的维以外
				if (!xmlaHierarchy.equals(hierarchy)){
					//时间维
					if (xmlaHierarchy.equals(timeHierarchy)){
						//value1 = [维度].[Currentmember]
						Object current = util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, 1);
						//value1 = [维度].[Currentmember].ParallelPeriod
						Object parallelPeriod = util.createFunCall("ParallelPeriod", new Object[]{timeLevel, Literal.create(1),current}, 0);
						currentValueList.add(current);
						prevValueList.add(parallelPeriod);
						// Kept so the final IIF can test whether the previous-period member
						// exists.
						timePrevMemberExp = (Exp)parallelPeriod;
					}else{
						//value1组装一个表达式 //value1 = [维度].[Currentmember]
						Object current = util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, 1);
						currentValueList.add(current);
						prevValueList.add(current);
					}
				}
			}
		}
		
		// No other hierarchy on the axes means there is nothing to build a tuple from.
		if(currentValueList.size() == 0){
			return null;
		}
		
		// The time hierarchy is absent from the axes, or is the member's own hierarchy, so there
		// is no previous period to compare with.
		if(timePrevMemberExp == null){
			return null;
		}
		
		// Example: rows [Time], columns [Region], member [Measures].[Sales] give current tuple
		// ([Time].CurrentMember, [Region].CurrentMember, [Measures].[Sales]) and previous tuple
		// (ParallelPeriod(level, 1, [Time].CurrentMember), [Region].CurrentMember,
		// [Measures].[Sales]).
		Object[] currentValueObjectList = new Object[currentValueList.size() + 1];
		for(int i = 0; i < currentValueList.size(); i++){
			currentValueObjectList[i] = currentValueList.get(i);
		}
		// The chosen member goes last, fixing its own hierarchy in the tuple.
		currentValueObjectList[currentValueObjectList.length - 1] = member;
		Object currentObject = util.createFunCall("()", currentValueObjectList, 2);
		
		Object[] prevValueObjectList = new Object[prevValueList.size() + 1];
		// Bounded by currentValueList.size(), which equals prevValueList.size() because both lists
		// are filled in step.
		for(int i = 0; i < currentValueList.size(); i++){
			prevValueObjectList[i] = prevValueList.get(i);
		}
		prevValueObjectList[prevValueObjectList.length - 1] = member;
		Object prevObject = util.createFunCall("()", prevValueObjectList, 2);
		
		// The difference is wrapped in parentheses so the division applies to all of it: current
		// 120 and previous 100 give (120 - 100) / 100 = 0.2.
		Object growth = util.createFunCall("-", new Object[]{currentObject, prevObject}, 4);
		growth = util.createFunCall("()", new Object[]{growth}, 2);
		Object rtn = util.createFunCall("/", new Object[]{growth, prevObject}, 4);
		
		//上期成员为空或当期值为空时返回NULL
		Object condiction1 = util.createFunCall("IS", new Object[]{timePrevMemberExp,Literal.createSymbol("null")}, 4);
		Object condiction2 = util.createFunCall("IsEmpty", new Object[]{currentObject},0);
		// Either condition makes IIF return null instead of dividing, for example at the first
		// period, which has no ParallelPeriod member.
		Object condiction = util.createFunCall("OR", new Object[]{condiction1,condiction2}, 4);
		rtn = util.createFunCall("IIF", new Object[]{condiction,Literal.createSymbol("null"),rtn}, 0);
		
		// The finished expression and otherFuncList go through the parent's exceptOtherFunction,
		// and its result is returned.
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
		// A failed lookup is swallowed, so an unknown member name reports invalid instead of
		// throwing.
		try{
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
		
		// Index of the last axis holding the time hierarchy; -1 means it was not found.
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
					// The axis's generated set expression must contain the chosen member for
					// findFlag to be true.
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
			// Fallback for a member that is not on the axis: it counts if the model's formula
			// expressions use it.
			try{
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
		// The parent writes the common attributes; this adds the three param strings.
		Element node = super.toXML(doc);
		String memberName = (String)param[0];
		node.setAttribute("memberName",memberName);
		String timeHierarchyName = (String)param[1];
		node.setAttribute("timeHierarchyName",timeHierarchyName);
		String timeLevelName = (String)param[2];
		node.setAttribute("timeLevelName",timeLevelName);
		
		return node;
	}
	
	/**
	 * XML转换成对象
	 */
	public static PeriodValueGrowthRateFunction fromXML(OlapQueryBO bo, Element node) {
		// A missing DOM attribute comes back as an empty string, not null.
		String memberName = node.getAttribute("memberName");
		String timeHierarchyName = node.getAttribute("timeHierarchyName");
		String timeLevelName = node.getAttribute("timeLevelName");
		PeriodValueGrowthRateFunction func = new PeriodValueGrowthRateFunction(bo,new Object[]{memberName,timeHierarchyName,timeLevelName});
		// Restores the common fields that the parent's toXML wrote.
		func.loadFromXML(node);
		return func;
	}
	
	/**
	 * JSONObject转换成对象
	 */
	public static PeriodValueGrowthRateFunction fromJSONObject(OlapQueryBO bo, JSONObject jobj) {
		// Values are stored uncast and cast to String only when used.
		Object memberName = jobj.get("memberName");
		Object timeHierarchyName = jobj.get("timeHierarchyName");
		Object timeLevelName = jobj.get("timeLevelName");
		PeriodValueGrowthRateFunction func = new PeriodValueGrowthRateFunction(bo,new Object[]{memberName,timeHierarchyName,timeLevelName});
		func.setName((String)jobj.get("name"));
		func.setFunctionName((String)jobj.get("functionName"));
		func.setHierarchyName(jobj.getString("hierarchyName"));
		return func;
	}
	
	/**
	 * 重写父类中的方法, 扩展父类中获取MemberProperty的getPropertys()方法
	 */
	@Override
	public List<MemberProperty> getPropertys(){
		// Displays the ratio as a percentage, so 0.2 shows as 20%.
		List<MemberProperty> rtn = super.getPropertys();
		
		 //以百分比格式显示
		 rtn.add(new MemberProperty("FORMAT_STRING",Literal.createString("'Percent'")));
		return rtn;
	}
}
