/*
 * Rewrites an MDX set expression tree so that one stored filter narrows one hierarchy, building
 * jpivot parser nodes such as Filter, Intersect, TopCount and Except. filterExprWithHiers walks
 * into function calls that span several hierarchies and stops at the part bound to the filter's
 * hierarchy. It then dispatches on the filter type to a member, attribute, measure-value or manual
 * builder. Afterwards it keeps subtotal and extra-function calculated members visible, either by
 * OR-ing a unique-name test into a Filter condition or by adding those members to the set. The
 * subtotal list, function list and compress flags are set through setters before a filter call,
 * and they are read during the rewrite.
 */
package quararix.olap.meta;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Lexer;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.olap.mdxparse.parser;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.olap.OlapQueryService;
import quararix.olap.query.OlapQueryBO;
import quararix.olap.query.extend.AbstractFunction;
import quararix.olap.query.querydefine.SubtotalInfo;
import quararix.olap.util.OlapDataSourceType;
import quararix.olap.util.OperatorType;

/**
 * Wraps one Filter with the context needed to rewrite expressions for it. Each builder resolves
 * the hierarchy name again through getHierarchyName, so it does a DAO lookup per call.
 */
public class FilterBO {
	/**
	 * Supplies the filter type, operator, hierarchy id, level, property or measure name, and the
	 * define values that every builder reads.
	 */
	private Filter filter;
	/**
	 * Refreshed at the start of every filterExprWithHiers call; the private builders call
	 * getHierarchyName directly instead of reading this field.
	 */
	private String hierarchyName;
	/**
	 * Written as a side effect of getHierarchyName whenever the DAO finds the hierarchy.
	 */
	private OlapDataSourceType dataSourceType;
	/**
	 * The position of an entry in this list is part of its subtotal member's name, so reordering
	 * the list changes which members are looked up.
	 */
	private List<SubtotalInfo> subtotalInfos;
	/**
	 * Each entry names a hierarchy and a calculated member on it that must survive filtering.
	 */
	private List<AbstractFunction> functionList;
	/**
	 * This flag and isCompressColumn decide which query axes filterNotEmpty inspects before a
	 * TopCount or BottomCount.
	 */
	private boolean isCompressRow = false;
	private boolean isCompressColumn = false;
	private OlapQueryBO queryBO;
	
	public List<AbstractFunction> getFunctionList() {
		return functionList;
	}

	public void setFunctionList(List<AbstractFunction> functionList) {
		this.functionList = functionList;
	}

	/**
	 * The subtotal and function lists start as null, which every builder treats as having no
	 * calculated members to keep.
	 */
	public FilterBO(Filter filter) {
		this.filter = filter;
	}
	/**
	 * Passes null hierarchies, so a measure-value filter compares the bare measure rather than a
	 * tuple. The recursive calls in filterExprWithHiers also go through here, so the caller's
	 * hiers list reaches only the top level.
	 */
	public Exp filterExpr(XMLA_Model model, Exp expr) throws OlapException {
		return filterExprWithHiers(model, expr, null);
	}
	/**
	 * Returns expr unchanged when no single hierarchy can be found or when that hierarchy is not
	 * the filter's. Otherwise it returns the filtered expression, with the matching calculated
	 * members added back.
	 */
	public Exp filterExprWithHiers(XMLA_Model model, Exp expr, List<String> hiers) throws OlapException {
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		// The name comes from the DAO when the filter's hierarchy id resolves, otherwise from the
		// id itself; the comparison at the unique-name check relies on this value.
		hierarchyName = getHierarchyName();
		XMLA_Hierarchy hier = null;
		if(expr instanceof FunCall){
			FunCall f = (FunCall)expr;
			// Collects every hierarchy referenced anywhere below expr. Because it is a set,
			// repeated members of one hierarchy count once, so a CrossJoin of Product and Time
			// gives a size of 2 and the code recurses into each argument.
			List<XMLA_Hierarchy> hierarchies = new ArrayList<XMLA_Hierarchy>(getHierarchies(expr));
			// Exactly one hierarchy means the whole call is filtered as one unit; zero leaves hier
			// null, and expr is then returned unchanged further down.
			if(hierarchies.size()==1){
				hier = hierarchies.get(0);
			}else if(hierarchies.size()>=2){
				Exp[] args = f.getArgs();
				if(f.isCallTo("Filter")){
					args[0] = filterExpr(model, args[0]); //只对args[0]进行筛选
					return f;
				}else{
					//对每个参数分别进行筛选
					for(int i=0;i<args.length;i++){
						args[i] = filterExpr(model, args[i]);
					}
					return f;
				}
			}
		}
		// A bare member is not a FunCall, so this is the only way its hierarchy is found.
		if(expr instanceof XMLA_Member){
        	XMLA_Member m = (XMLA_Member) expr;
        	hier = (XMLA_Hierarchy)m.getHierarchy();
        }
        
        if(hier==null) {
            //无法确定层次结构时不做筛选
        	return expr;
        }
        
        // Parts built on other hierarchies pass through untouched, so the filter narrows only its
        // own hierarchy.
        if(!hier.getUniqueName().equals(hierarchyName)){
        	return expr;
        }
		Object returnExp;
		// MANUAL is handled only on this path; filterExprDirect has no case for it.
		switch(filter.getFilterType()) {
			case MEMBER:			
				returnExp =  filterMemberExpr( model,expr);
				break;
			case ATTRIBUTE:
				returnExp =  filterAttributeExpr( model,expr);
				break;
			case MEASUREVALUE:
				returnExp = filterMeasureValueExpr(model, expr, hiers);
				break;
			case MANUAL:
				returnExp = filterManualExpr( model,expr, hiers);
				break;
			default:
				returnExp = expr;
		}
		
		// A result that is a Filter call keeps calculated members by widening its condition. Any
		// other result, such as TopCount, Intersect or an unchanged expr, gets them added as extra
		// set items below.
		if(returnExp instanceof FunCall && ((FunCall)returnExp).isCallTo("Filter")){
			Exp[] args = ((FunCall)returnExp).getArgs();
			Exp condition = args[1];
			List<String> exceptMembers = new ArrayList<String>();
			if(subtotalInfos!=null){
				for(SubtotalInfo info:subtotalInfos){
					if(info.getHierUniqueName().equals(hier.getUniqueName())){
						// The name is built from the hierarchy, the calculate type and the list
						// position. For example, a SUM subtotal at position 0 on [Product] gives
						// [Product].[QUARARIX_Subtotal_SUM_0].
						String uniqueName = hier.getUniqueName() + ".[" + "QUARARIX_Subtotal_" +info.getCalculateType().name() + "_" + subtotalInfos.indexOf(info) + "]";
						exceptMembers.add(uniqueName);
					}
				}
			}
			if(functionList!=null){
				for(AbstractFunction func:functionList){
							if(func.getHierarchyName().equals(hier.getUniqueName())){
								String uniqueName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
								exceptMembers.add(uniqueName);
							}
						}
					}
			// Each kept member ORs one test onto the condition, so with two members the result is
			// ((cond or t1) or t2). The hierarchy looked up by getHierarchyName is the same one
			// matched at the unique-name check.
			for(String uniqueName:exceptMembers){
				//追加 currentMember.uniquename = XXX 条件,保留计算成员。
                XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) model.lookupHierByUName(getHierarchyName());
				Exp currentMember = new FunCall("CurrentMember", new Exp[] { xmlaHierarchy }, 1);
				Exp currentName = (Exp)util.createFunCall("uniquename",new Object[]{currentMember},1);
				// mdxString quotes the unique name, so it can be compared with the UniqueName
				// result as an MDX string literal.
				Exp nameExp = Literal.createString(mdxString(uniqueName));
				Exp condition2 = (Exp)util.createFunCall("=",new Exp[]{currentName,nameExp}, 4);
				condition = (Exp)util.createFunCall("or",new Exp[]{condition,condition2},4);
			}
			// The widened condition replaces the original second argument of the Filter call that
			// is returned.
			args[1] = condition;
		}else{
			// Each matching subtotal nests the current result into a new two-item set, so one
			// subtotal and one function give {{expr, subtotal}, function}.
			if(subtotalInfos!=null){
				for(int i=0;i< subtotalInfos.size();i++){
					SubtotalInfo info = subtotalInfos.get(i);
					if(info.getHierUniqueName().equals(hier.getUniqueName())){
						// The subtotal member name carries the list index, so two subtotals with
						// the same calculate type on one hierarchy stay distinct; for example, a
						// second SUM subtotal at index 1 becomes QUARARIX_Subtotal_SUM_1.
						String calMemName = info.getCalculateType().name() + "_" + i;//计算成员名称，加索引进行区分
						String uniqueName = hier.getUniqueName() + ".[" + "QUARARIX_Subtotal_" + calMemName + "]";
						XMLA_Member mem = (XMLA_Member) model.lookupMemberByUName(uniqueName);
						Exp exp = new FunCall("{}", new Exp[]{(Exp)returnExp,mem}, 5);
						returnExp = exp;
					}
				}
			}
			if(functionList!=null){
				for(AbstractFunction func:functionList){
					if(func.getHierarchyName().equals(hier.getUniqueName())){
						String uniqueName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
						XMLA_Member mem = (XMLA_Member) model.lookupMemberByUName(uniqueName);
						Exp exp = new FunCall("{}", new Exp[]{(Exp)returnExp,mem}, 5);
						returnExp = exp;
					}
				}
			}
		}
		return (Exp)returnExp;
		
	}
	/**
	 * Turns a free-text MDX condition into a parse tree. The define is first expanded by
	 * parseMDXDefine, then placed in a whole query so the jpivot parser accepts it, and only the
	 * second argument of the parsed filter call is kept and applied to expr.
	 */
	private Exp filterManualExpr(XMLA_Model model, Exp expr, List<String> hiers) throws OlapException{
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		String define = filter.getDefine1();
		define = OlapQueryService.getInstance().parseMDXDefine(define, null);
		String mdx = "select filter(rootExp, " + define + ") on columns from X";
		
		Exp filterPartTwoExp = Literal.createString("true");
		Reader mdxReader = new StringReader(mdx);
        Lexer lexer = new Lexer( mdxReader );
        parser parser = new parser( lexer );
		try{
	        // The parsed query has one axis whose expression is the filter call, so axis 0,
	        // argument 1 is the user's condition.
	        ParsedQuery parsedQuery = (ParsedQuery) parser.parse().value;
	        parsedQuery.afterParse();
	        Exp rootExp = parsedQuery.getAxes()[0].getExp();
	        filterPartTwoExp = ((FunCall) rootExp).getArgs()[1];
		} catch (Exception ex) {
		     //解析失败时保留默认条件 true
		}

		Exp filterExp = (Exp)util.createFunCall("Filter",new Object[]{expr,filterPartTwoExp},0);
    	return filterExp;
	}
	private Exp filterMeasureValueExpr(XMLA_Model model, Exp expr, List<String> hiers) throws OlapException {
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		// retrieveMember runs before the lookup, the same load-then-look-up order used for members
		// in filterMemberExpr.
		model.retrieveMember(filter.getMeasureName());
		Object measureMember = (Object) model.lookupMemberByUName(filter.getMeasureName());
		Object value;
		// With hiers given, the value is a tuple of the measure plus the DefaultMember of each
		// listed hierarchy except the measure's own. For example, hiers [Measures] and [Time] give
		// (measure, [Time].DefaultMember).
		if(hiers == null || hiers.size()==0){
			value = measureMember;
		}else{
			List<Object> objList = new ArrayList<Object>();
			objList.add(measureMember);
			for(String hierName:hiers){
				Hierarchy hier = model.lookupHierByUName(hierName);
				if(hier.equals(((XMLA_Member)measureMember).getHierarchy())){
					continue;
				}
				objList.add(util.createFunCall("DefaultMember", new Object[]{hier}, 1));
			}
			Object[] objs = objList.toArray();
			value = util.createFunCall("()", objs, 3);
		}
		Object filterConditionExp;
		Object filterExp;
		Object returnExp;
		String define = filter.getDefine1();
		switch(filter.getOperatorType()){
		case EQUAL:
		case GREATERTHAN:
		case LESSTHAN:
		    String operator;
			if(filter.getOperatorType()==OperatorType.EQUAL){
			    operator = "=";
			}else if(filter.getOperatorType()==OperatorType.GREATERTHAN){
			    operator = ">";
			}else{
			    operator = "<";
			}
			// define1 must parse as a double, or a NumberFormatException escapes. For example,
			// GREATERTHAN with "100" gives Filter(expr, value > 100.0).
			filterConditionExp = util.createFunCall(operator, new Object[]{value,Literal.create(Double.parseDouble(define))}, 4);
			filterExp = util.createFunCall("Filter",new Object[]{expr,filterConditionExp}, 0);
		    returnExp = filterExp;
			break;
		case BETWEEN:
			// Both bounds are strict: define1 is the lower bound and define2 the upper, so with 10
			// and 20 a value of exactly 10 is dropped.
			Object andPartOne = util.createFunCall(">", new Object[]{value,Literal.create(Double.parseDouble(define))}, 4);
			Object andPartTwo = util.createFunCall("<", new Object[]{value,Literal.create(Double.parseDouble(filter.getDefine2()))}, 4);

			filterConditionExp = util.createFunCall("and", new Object[]{andPartOne,andPartTwo}, 4);
			filterExp = util.createFunCall("Filter",new Object[]{expr,filterConditionExp}, 0);
			returnExp = filterExp;
			break;
		case TOPN:
		case BOTTOMN:
			String functionName;
			if(filter.getOperatorType()==OperatorType.TOPN){
				functionName = "TopCount";
			}else{
				functionName = "BottomCount";
			}
			// A Hierarchize wrapper is dropped so the ranking works on the inner set; the ranked
			// result is not wrapped in Hierarchize again here.
			if(expr instanceof FunCall && ((FunCall)expr).isCallTo("Hierarchize")){
				expr = ((FunCall)expr).getArgs()[0];
			}
			// Subtotal and function members are removed with Except before ranking, so a computed
			// total can never take one of the N slots.
			if(subtotalInfos!=null){
				for(SubtotalInfo info:subtotalInfos){
					if(info.getHierUniqueName().equals(getHierarchyName())){
						String uniqueName = getHierarchyName() + ".[" + "QUARARIX_Subtotal_" + info.getCalculateType().name() + "_" + subtotalInfos.indexOf(info) + "]";
						XMLA_Member mem = (XMLA_Member) model.lookupMemberByUName(uniqueName);
						FunCall call = new FunCall("{}", new Exp[]{mem}, 5);
						expr = new FunCall("Except", new Exp[]{expr,call},0);
					}
				}
			}
			if(functionList!=null){
				for(AbstractFunction func:functionList){
					if(func.getHierarchyName().equals(getHierarchyName())){
						String uniqueName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
						XMLA_Member mem = (XMLA_Member) model.lookupMemberByUName(uniqueName);
						FunCall call = new FunCall("{}", new Exp[]{mem}, 5);
						expr = new FunCall("Except", new Exp[]{expr,call},0);
					}
				}
			}
			// Empty cells are removed after the calculated members are excluded and before the
			// ranking.
			expr = filterNotEmpty(model, expr);
			// The count comes from define1, so "5" becomes 5.0, and members are ranked by value,
			// the measure or the tuple built above.
			returnExp = util.createFunCall(functionName, new Object[]{expr,Literal.create(Double.parseDouble(filter.getDefine1())),value}, 0);
			break;
		default:
			returnExp = expr;
		}
		return (Exp)returnExp;
	}
	
	/**
	 * Builds conditions on the CurrentMember of the filter's hierarchy: set membership, ranking,
	 * name equality or substring tests.
	 */
	private Exp filterMemberExpr(XMLA_Model model, Exp expr) throws OlapException{
		XMLA_QuaxUti util = new XMLA_QuaxUti();

        XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) model
            .lookupHierByUName(getHierarchyName());
		Object current = (Object)util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, 1);		
		Object currentName = (Object)util.createFunCall("name",new Object[]{current},1);
		// The caption is read as a member property whose name is passed as a quoted string.
		Object currentCaption = new FunCall("Properties",new Exp[]{(Exp)current,Literal.createString("\""+"caption"+"\"")}, 2);
        
        String operator;
        Object filterConditionExp;
        Object filterExp;
        Exp returnExp;
        Object lCaseCurrentName;
        Object lCaseCurrentCaption;
        Object memberName;
        Object lCaseMemberName;

		switch(filter.getOperatorType()){
		case EQUAL:
		case NOTEQUAL:
			// Membership is tested as Count(Intersect({current}, {listed members})). EQUAL keeps a
			// count other than 0 and NOTEQUAL keeps a count of 0, so a current member [A] with
			// define1 "[P].[A],[P].[B]" gives 1 and is kept by EQUAL.
			Object intersectPartOne = (Object)util.createFunCall("{}",new Object[]{current},2);
			List<Object> members = new ArrayList<Object>();
			// define1 is a comma-separated list of unique names; no trimming is done, so spaces
			// after the commas stay part of the names.
			for(String memName : filter.getDefine1().split(",")){
				com.tonbeller.jpivot.olap.model.Member member = model.lookupMemberByUName(memName);
				// A member not yet known to the model is loaded once, then looked up again.
				if(member == null){
					model.retrieveMember(memName);
					member = model.lookupMemberByUName(memName);
				}
				members.add(util.objForMember(member));
			}
			Object intersectPartTwo = (Object)util.createFunCall("{}",members.toArray(), 2);
			Object intersect = (Object)util.createFunCall("Intersect",new Object[]{intersectPartOne,intersectPartTwo},0);
			Object count = (Object)util.createFunCall("Count",new Object[]{intersect},0);
			if(filter.getOperatorType() == OperatorType.EQUAL){
			    operator = "<>";
			}else{
			    operator = "=";
			}
			filterConditionExp = util.createFunCall(operator, new Object[]{count, Literal.create(0)}, 4);
			filterExp = util.createFunCall("Filter",new Object[]{expr,filterConditionExp},0);
			returnExp = (Exp)filterExp;
			break;
		case TOPN:
		case BOTTOMN:
			String functionName;
			if(filter.getOperatorType()==OperatorType.TOPN){
				functionName = "TopCount";
			}else{
				functionName = "BottomCount";
			}
			if(expr instanceof FunCall && ((FunCall)expr).isCallTo("Hierarchize")){
				expr = ((FunCall)expr).getArgs()[0];
			}
			// Calculated members are excluded first, and then empty members are removed, so
			// neither can take one of the N slots.
			expr = filterTopBottomCountCalMember(model, expr);
			expr = filterNotEmpty(model,expr);
			// This ranking call has no numeric argument, unlike the measure and attribute
			// versions.
			returnExp = (Exp)util.createFunCall(functionName, new Object[]{expr,Literal.create(Double.parseDouble(filter.getDefine1()))}, 0);
			Logger.getLogger(getClass()).debug("returnExp is " + returnExp);
			break;

	    case MEMBERNAMEEQUAL:
	    case MEMBERNAMENOTEQUAL:
	        // Both sides go through LCase, so the comparison ignores case: define1 "Beijing"
	        // matches a member named "BEIJING".
	        if(filter.getOperatorType() == OperatorType.MEMBERNAMENOTEQUAL){
	            operator = "<>";
	        }else{
	            operator = "=";
	        }
	        lCaseCurrentName = util.createFunCall("LCase",
	                new Object[] { currentName }, 0);

	        lCaseCurrentCaption = util.createFunCall("LCase",
	                new Object[] { currentName }, 0);
	        
	        // mdxString doubles any quote in define1, so the literal stays one MDX string.
	        memberName = Literal
	                .createString(mdxString(filter.getDefine1()));
	        
            lCaseMemberName = util.createFunCall("LCase",
                    new Object[] { memberName }, 0);
	        filterConditionExp =  util.createFunCall(operator, new Object[]{lCaseCurrentName,lCaseMemberName}, 4);
	        

            filterExp = util.createFunCall("Filter", new Object[] {
                    expr, filterConditionExp }, 0);
	        returnExp = (Exp) filterExp;
		    break;
		case CONTAIN:
		
		case NOTCONTAIN:
		case STARTWITH:
            // The name, the caption and the search text are all lowercased. For example, "bei"
            // against "Beijing" gives InStr 1, which passes both CONTAIN and STARTWITH.
            lCaseCurrentName = util.createFunCall("LCase",
                    new Object[] { currentName }, 0);

            lCaseCurrentCaption = util.createFunCall("LCase",
                    new Object[] { currentCaption }, 0);
            
            memberName = Literal
                    .createString(mdxString(filter.getDefine1()));
            
            lCaseMemberName = util.createFunCall("LCase",
                    new Object[] { memberName }, 0);
            // InStr returns a 1-based position, or 0 when the text is absent. CONTAIN tests for a
            // result other than 0, NOTCONTAIN for 0, and STARTWITH for 1. The name test and the
            // caption test are joined with OR, or with AND for NOTCONTAIN.
            Object inStr = (Object)util.createFunCall("InStr", new Object[]{lCaseCurrentName,lCaseMemberName}, 0);
            Object currentCaptionInStr = (Object)util.createFunCall("InStr", new Object[]{lCaseCurrentCaption,lCaseMemberName}, 0);
            Object currentCaptionFilterConditionExp = null;
			if(filter.getOperatorType()==OperatorType.CONTAIN){
		        filterConditionExp =  util.createFunCall("<>", new Object[]{inStr,Literal.create(0)}, 4);
		        currentCaptionFilterConditionExp =  util.createFunCall("<>", new Object[]{currentCaptionInStr,Literal.create(0)}, 4);
			}else if(filter.getOperatorType()==OperatorType.NOTCONTAIN){
			    filterConditionExp =  util.createFunCall("=", new Object[]{inStr,Literal.create(0)}, 4);
                currentCaptionFilterConditionExp =  util.createFunCall("=", new Object[]{currentCaptionInStr,Literal.create(0)}, 4);
			}else{
			    filterConditionExp =  util.createFunCall("=", new Object[]{inStr,Literal.create(1)}, 4);
                currentCaptionFilterConditionExp =  util.createFunCall("=", new Object[]{currentCaptionInStr,Literal.create(1)}, 4);
			}
            // With AND, NOTCONTAIN keeps a member only when neither its name nor its caption holds
            // the text.
            Exp orCondition = (Exp) util.createFunCall(filter.getOperatorType()==OperatorType.NOTCONTAIN ? "and" : "or",new Exp[] { (Exp)filterConditionExp, (Exp)currentCaptionFilterConditionExp}, 4);
            filterExp = util.createFunCall("Filter", new Object[] { expr, orCondition }, 0);
            returnExp = (Exp)filterExp;
			break;
		default:
			returnExp = expr;
		}
    	return returnExp;
	}
	
	/**
	 * Wraps expr in one Except per subtotal or function member on the filter's hierarchy. Two
	 * matches give Except(Except(expr,{s0}),{f}), and subtotal names carry the list position as in
	 * filterExprWithHiers.
	 */
	private Exp filterTopBottomCountCalMember(XMLA_Model model, Exp expr) {
		Exp returnExp=expr;
		if(subtotalInfos!=null){
			for(int i=0;i< subtotalInfos.size();i++){
				SubtotalInfo info = subtotalInfos.get(i);
				if(info.getHierUniqueName().equals(getHierarchyName())){
					String calMemName = info.getCalculateType().name() + "_" + i;//计算成员名称，加索引进行区分
					String uniqueName = getHierarchyName() + ".[" + "QUARARIX_Subtotal_" + calMemName + "]";
					XMLA_Member mem = (XMLA_Member) model.lookupMemberByUName(uniqueName);
					FunCall call = new FunCall("{}", new Exp[]{mem}, 5);
					returnExp = new FunCall("Except", new Exp[]{returnExp,call},0);
				}
			}
		}
		if(functionList!=null){
			for(AbstractFunction func:functionList){
				if(func.getHierarchyName().equals(getHierarchyName())){
					String uniqueName = func.getHierarchyName() + ".[" + func.getExpMemberName() + "]";
					XMLA_Member mem = (XMLA_Member) model.lookupMemberByUName(uniqueName);
					FunCall call = new FunCall("{}", new Exp[]{mem}, 5);
					returnExp = new FunCall("Except", new Exp[]{returnExp,call},0);
				}
			}
		}
		return returnExp;
	}
	
	/**
	 * Adds a Filter of Not IsEmpty(CurrentMember) when the filter's hierarchy sits on an axis that
	 * qualifies. Axis 0 qualifies only when isCompressRow is set, axis 1 only when
	 * isCompressColumn is set, and other axes always.
	 */
	private Exp filterNotEmpty(XMLA_Model model,Exp expr){
		Exp returnExp = expr;
		XMLA_QuaxUti util = new XMLA_QuaxUti();

        XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) model
            .lookupHierByUName(getHierarchyName());
    	Object current = (Object)util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, 1);
    	for(int i=0;i<model.getQueryAdapter().getQuaxes().length;i++){
    		// For example, with isCompressRow false and the hierarchy only on axis 0, no axis
    		// matches and expr comes back unchanged.
    		if((i!=0 || isCompressRow()) && (i!=1 || isCompressColumn())){
    			Quax quax = model.getQueryAdapter().getQuaxes()[i];
    			for(Hierarchy hier:quax.getHiers()){
    				if(hier.equals(xmlaHierarchy)){
    					Object isEmpty = (Object)util.createFunCall("IsEmpty", new Object[]{current}, 0);
    					Object not = new FunCall("Not",new Exp[]{(Exp)isEmpty}, 4);
    					// Every match builds the Filter from the incoming expr, so several matches
    					// still give a single wrapper.
    					returnExp = (Exp)util.createFunCall("Filter",new Object[]{expr,not}, 0);
    				}
    			}
    		}
    	}
		return returnExp;
	}

	/**
	 * Recursively gathers hierarchies. Named-set calls add their own hierarchy and also recurse
	 * into their arguments; members, levels and hierarchies add theirs; anything else adds none.
	 */
	private Set<XMLA_Hierarchy> getHierarchies(Exp expr){	
		Set<XMLA_Hierarchy> hierarchies = new HashSet<XMLA_Hierarchy>();
		if(expr instanceof FunCall){
			FunCall f = (FunCall)expr;
			if(f.isCallTo("<NamedSet>")){
				hierarchies.add((XMLA_Hierarchy)f.getHierarchy());
			}
			Exp args[] = f.getArgs();
			for(int i=0;i<args.length;i++){
				hierarchies.addAll(getHierarchies(args[i]));
			}
		}
        XMLA_Hierarchy hier = null;
        if(expr instanceof XMLA_Member){
        	XMLA_Member m = (XMLA_Member) expr;
        	hier = (XMLA_Hierarchy)m.getHierarchy();
        }else if(expr instanceof XMLA_Level){
        	XMLA_Level l = (XMLA_Level) expr;
        	hier = (XMLA_Hierarchy)l.getHierarchy();
        }else{
            if(expr instanceof XMLA_Hierarchy){
                hier = (XMLA_Hierarchy) expr;
            }
        }
        if(hier!=null){
        	hierarchies.add(hier);
        }
        return hierarchies;
	}
	/**
	 * Loads the DimensionHierarchy by the filter's id. When it is found, its name is returned and
	 * the data source type is recorded; when it is not found, the id itself serves as the
	 * hierarchy name.
	 */
	private String getHierarchyName(){
		String hierId = filter.getHierarchy();
		DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO().load(hierId);
		if(hierarchy!=null){
			dataSourceType =  hierarchy.getDimension().getCube().getDataSource().getType();
			return hierarchy.getName();
		}
		return hierId;
	}
	/**
	 * Wraps the value in double quotes and doubles any inner quote, so a"b becomes "a""b". A null
	 * value becomes the text null through String.valueOf.
	 */
	private static String mdxString(String value){
		return "\"" + String.valueOf(value).replace("\"", "\"\"") + "\"";
	}
	/**
	 * Tests a named property of the CurrentMember across all members of the filter's level, then
	 * intersects that with expr. The result keeps only members of expr that pass the property
	 * test.
	 */
	private Exp filterAttributeExpr( XMLA_Model model, Exp expr)	throws OlapException {
		XMLA_QuaxUti util = new XMLA_QuaxUti();

        XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) model
            .lookupHierByUName(getHierarchyName());
        Exp currentMember = new FunCall("CurrentMember",
            new Exp[] {xmlaHierarchy}, 1);
		Object properties =  new FunCall("Properties",new Exp[]{currentMember,Literal.createString(mdxString(filter.getPropertyName()))}, 2);
        XMLA_Level level = (XMLA_Level) model
            .lookupLevelByUName(filter.getLevel());
        Object members = (Object)util.createFunCall("Members",new Object[]{level}, 1);
		Object filterConditionPartOneExp;
		Object filterConditionPartTwoExp;
		Object filterConditionExp;
		Object returnExp;
		Object filterExp;
		Object andExp;
		Object IsNumericExp;
		switch(filter.getOperatorType()){
		case EQUAL:
		    // Both the property and define1 are lowercased, so the equality ignores case.
		    Object lProperties = (Object)util.createFunCall("LCase",new Object[]{properties},0);
			Object compareValue = Literal.createString(mdxString(filter.getDefine1()));
		    Object lCaseCompareValue = (Object)util.createFunCall("LCase",new Object[]{compareValue},0);
			filterConditionExp =  util.createFunCall("=", new Object[]{lProperties,lCaseCompareValue}, 4);
			filterExp = util.createFunCall("Filter",new Object[]{members,filterConditionExp},0);
			returnExp = util.createFunCall("Intersect",new Object[]{expr,filterExp},0);
			break;
		case GREATERTHAN:
		case LESSTHAN:
			// CDbl is applied to the property and the result is compared with define1 parsed as a
			// double. IsNumeric is ANDed in front as a guard on the property.
			filterConditionPartOneExp = (Object)util.createFunCall("CDbl",new Object[]{properties},0);
			filterConditionPartTwoExp = Literal.create(Double.parseDouble(filter.getDefine1()));
			String operator;
			if(filter.getOperatorType()==OperatorType.GREATERTHAN){
			    operator = ">";
			}else{
			    operator = "<";
			}
			filterConditionExp =  util.createFunCall(operator, new Object[]{filterConditionPartOneExp,filterConditionPartTwoExp}, 4);
			IsNumericExp = util.createFunCall("IsNumeric", new Object[]{properties},0);
			andExp = util.createFunCall("and",new Object[]{IsNumericExp,filterConditionExp},4);
			filterExp = util.createFunCall("Filter",new Object[]{members,andExp},0);
			returnExp = util.createFunCall("Intersect",new Object[]{expr,filterExp},0);
			break;
		case BETWEEN:
			// Both bounds are strict: define1 < property < define2, with all three converted by
			// StrToValue and the bounds passed as quoted strings.
			Object compareOneExp = (Object)util.createFunCall("StrToValue",new Object[]{properties},0);
			Object compareTwoExp = (Object)util.createFunCall("StrToValue", new Object[]{Literal.createString(mdxString(filter.getDefine1()))},0);
			Object compareThreeExp = (Object)util.createFunCall("StrToValue", new Object[]{Literal.createString(mdxString(filter.getDefine2()))},0);
			Object andPartOneExp = (Object)util.createFunCall(">", new Object[]{compareOneExp,compareTwoExp}, 4);
			Object andPartTwoExp = (Object)util.createFunCall(">", new Object[]{compareThreeExp,compareOneExp}, 4);
			filterConditionExp =  util.createFunCall("and", new Object[]{andPartOneExp,andPartTwoExp}, 4);
			filterExp = util.createFunCall("Filter",new Object[]{members,filterConditionExp},0);
			returnExp = util.createFunCall("Intersect",new Object[]{expr,filterExp},0);
			break;
		case TOPN:
		case BOTTOMN:
			String functionName;
			if(filter.getOperatorType()==OperatorType.TOPN){
				functionName = "TopCount";
			}else{
				functionName = "BottomCount";
			}
			if(expr instanceof FunCall && ((FunCall)expr).isCallTo("Hierarchize")){
				expr = ((FunCall)expr).getArgs()[0];
			}
			// The level members are intersected with expr and then ranked by the property value;
			// unlike the member and measure versions, empties and calculated members are not
			// removed here.
			Object intersect = (Object)util.createFunCall("Intersect",new Object[]{expr,members},0);
            returnExp = (Exp) util.createFunCall(functionName,
                new Object[] {
                intersect,
                Literal.create(Double.parseDouble(filter.getDefine1())),
                properties}, 0);
			break;
		case CONTAIN:
		case STARTWITH:
			// No LCase is applied here, so the search is case-sensitive, unlike the member-name
			// filters; STARTWITH means InStr returns 1.
			Object inStr = (Object)util.createFunCall("InStr", new Object[]{properties,Literal.createString(mdxString(filter.getDefine1()))}, 0);
			if(filter.getOperatorType()==OperatorType.CONTAIN){
		        filterConditionExp =  util.createFunCall("<>", new Object[]{inStr,Literal.create(0)}, 4);
			}else{
			    filterConditionExp =  util.createFunCall("=", new Object[]{inStr,Literal.create(1)}, 4);
			}
			filterExp = util.createFunCall("Filter", new Object[]{members,filterConditionExp}, 0);
			returnExp = util.createFunCall("Intersect", new Object[]{expr,filterExp}, 0);
			break;
		default:
			returnExp = expr;
		}
    	return (Exp)returnExp;
	}

	public List<SubtotalInfo> getSubtotalInfos() {
		return subtotalInfos;
	}

	public void setSubtotalInfos(List<SubtotalInfo> subtotalInfos) {
		this.subtotalInfos = subtotalInfos;
	}

	public boolean isCompressRow() {
		return isCompressRow;
	}

	public void setCompressRow(boolean isCompressRow) {
		this.isCompressRow = isCompressRow;
	}

	public boolean isCompressColumn() {
		return isCompressColumn;
	}

	public void setCompressColumn(boolean isCompressColumn) {
		this.isCompressColumn = isCompressColumn;
	}
	

	/**
	 * Applies the filter to expr without matching hierarchies and without adding calculated
	 * members back. A measure-value filter compares the measure alone, and MANUAL or any other
	 * type returns expr unchanged.
	 */
	public Exp filterExprDirect(XMLA_Model model, Exp expr) throws OlapException {
		Exp returnExp;
		switch(filter.getFilterType()) {
			case MEMBER:			
				returnExp =  filterMemberExpr( model,expr);
				break;
			case ATTRIBUTE:
				returnExp =  filterAttributeExpr( model,expr);
				break;
			case MEASUREVALUE:
				returnExp = filterMeasureValueExpr(model, expr, null);
				break;
			default:
				returnExp = expr;
		}		
		return (Exp)returnExp;		
	}
}
