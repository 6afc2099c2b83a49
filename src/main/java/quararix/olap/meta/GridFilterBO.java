/*
 * Wraps a set expression in MDX filtering built from grid filters, using JPivot parse-tree
 * classes. Comparison filters are built one by one, joined with AND and applied in a single Filter
 * call, then each TOPN or BOTTOMN filter wraps the result again, in list order. Filter members are
 * resolved by OlapQueryBO.getMember from each filter's member path. A filter that raises a
 * QuararixException with code OLAP_QUERY_CAN_NOT_GET_MEMBER is skipped; other errors propagate.
 */
package quararix.olap.meta;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.List;

import quararix.QuararixException;
import quararix.olap.OlapErrorCode;
import quararix.olap.query.OlapQueryBO;
import quararix.util.StringUtil;

public class GridFilterBO {
	private List<GridFilter> girdFilters;
	/**
	 * Maps operator ids to MDX comparison symbols; getOperator falls back to "=" for any id not
	 * listed.
	 */
	private String[][] operatorPairArray = { { "EQUAL", "=" }, { "NOTEQUAL", "<>" }, { "GREATERTHAN", ">" }, { "GREATEREQUAL", ">=" }, { "LESSTHAN", "<" }, { "LESSEQUAL", "<=" } };

	public GridFilterBO(List<GridFilter> girdFilters) {
		this.girdFilters = girdFilters;
	}

	/**
	 * Example: filters [GREATERTHAN 100 on M, TOPN "10%" on M] applied to set S give
	 * TopPercent(Filter(S, M > 100), 10, M); with no filters S is returned unchanged.
	 */
	public Exp filterExpr(OlapQueryBO queryBO, XMLA_Model model, Exp expr) throws OlapException {
		Exp returnExp = expr;
		List<Exp> expList = new ArrayList<Exp>();
		List<GridFilter> topNAndBottomNFilters = new ArrayList<GridFilter>();
		for (GridFilter filter : girdFilters) {
			if (StringUtil.equals("TOPN", filter.getOperator1())) {
				topNAndBottomNFilters.add(filter);
			} else if (StringUtil.equals("BOTTOMN", filter.getOperator1())) {
				topNAndBottomNFilters.add(filter);
			} else {
				try {
					Exp exp = filterExpr(queryBO, model, filter);
					expList.add(exp);
				} catch (QuararixException e) {
					if (e.getErrorCode() != OlapErrorCode.OLAP_QUERY_CAN_NOT_GET_MEMBER) {
						throw e;
					}
				}

			}
		}
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		if (expList.size() > 0) {
			Exp condition = buildAndCondition(expList);
			// Filter receives the original expr, and the combined condition is built only when at
			// least one comparison filter resolved.
			returnExp = (Exp) util.createFunCall("Filter", new Object[] { expr, condition }, 0);
		}
		if (topNAndBottomNFilters.size() > 0) {
			for (GridFilter filter : topNAndBottomNFilters) {
				try {
					returnExp = filterTopNAndBottomNExpr(queryBO, model, filter, returnExp);
				} catch (QuararixException e) {
					if (e.getErrorCode() != OlapErrorCode.OLAP_QUERY_CAN_NOT_GET_MEMBER) {
						throw e;
					}
				}
			}
		}
		return returnExp;
	}

	/**
	 * A trailing % picks the percent variant and is stripped, so "10%" gives TopPercent with 10
	 * and "5" gives TopCount with 5; any value other than TOPN is treated as BOTTOMN.
	 */
	private Exp filterTopNAndBottomNExpr(OlapQueryBO queryBO, XMLA_Model model, GridFilter columnFilter, Exp expr) throws OlapException {
		XMLA_QuaxUti util = new XMLA_QuaxUti();
		String value = columnFilter.getValue1();
		String functionName;
		if (StringUtil.equals("TOPN", columnFilter.getOperator1())) {
			if (value.endsWith("%")) {
				functionName = "TopPercent";
				value = value.substring(0, value.length() - 1);
			} else {
				functionName = "TopCount";
			}
		} else {
			if (columnFilter.getValue1().endsWith("%")) {
				functionName = "BottomPercent";
				value = value.substring(0, value.length() - 1);
			} else {
				functionName = "BottomCount";
			}
		}
		Exp membersExp = buildMemberExp(queryBO, columnFilter.getMemberPath());
		// The rest of the value must parse as an int; "2.5" throws NumberFormatException, which
		// the QuararixException catch in the caller does not handle.
		Exp returnExp = (Exp) util.createFunCall(functionName, new Object[] { expr, Literal.create(Integer.valueOf(Integer.parseInt(value))), membersExp }, 0);
		return returnExp;
	}

	/**
	 * One path entry gives the member itself, and several give a tuple of members in parentheses;
	 * an empty path makes filterMembers[0] throw ArrayIndexOutOfBoundsException.
	 */
	private Exp buildMemberExp(OlapQueryBO queryBO, String[] memberPath) {
		// The array is an XMLA_Member[], so getMember must return XMLA_Member instances or the
		// store fails.
		Member[] filterMembers = new XMLA_Member[memberPath.length];
		for (int i = 0; i < memberPath.length; i++) {
			filterMembers[i] = queryBO.getMember(memberPath[i]);
		}

		Exp membersExp = null;
		if (filterMembers.length > 1) {
			membersExp = new FunCall("()", (XMLA_Member[]) filterMembers, 6);
		} else {
			membersExp = (XMLA_Member) filterMembers[0];
		}
		return membersExp;
	}

	/**
	 * The list must be non-empty, which the caller checks; one condition is returned unwrapped,
	 * and three are folded left as ((a) AND (b)) AND (c), each wrapped in parentheses.
	 */
	private Exp buildAndCondition(List<Exp> expList) {
		Exp returnExp = expList.get(0);
		if (expList.size() == 1)
			return returnExp;
		returnExp = new FunCall("()", new Exp[] { returnExp }, 6);
		for (int i = 1; i < expList.size(); i++) {
			XMLA_QuaxUti util = new XMLA_QuaxUti();
			Exp exp = new FunCall("()", new Exp[] { expList.get(i) }, 6);
			returnExp = (Exp) util.createFunCall("AND", new Object[] { returnExp, exp }, 4);
		}
		return returnExp;
	}

	/**
	 * Example: GREATERTHAN "100", LESSEQUAL "500" with group type "AND" give (M > 100) AND (M <=
	 * 500); values are parsed as doubles, and the group type string is used directly as the MDX
	 * function name.
	 */
	private Exp filterExpr(OlapQueryBO queryBO, XMLA_Model model, GridFilter columnFilter) throws OlapException {
		XMLA_QuaxUti util = new XMLA_QuaxUti();

		Exp membersExp = buildMemberExp(queryBO, columnFilter.getMemberPath());
		String operator1 = getOperator(columnFilter.getOperator1());
		double value1 = Double.parseDouble(columnFilter.getValue1());
		Exp conditionPartOne = (Exp) util.createFunCall(operator1, new Object[] { membersExp, Literal.create(Double.valueOf(value1)) }, 4);
		Exp condition = null;
		if (StringUtil.isNullOrEmpty(columnFilter.getOperator2())) {
			condition = conditionPartOne;
		} else {
			String operator2 = getOperator(columnFilter.getOperator2());
			double value2 = Double.parseDouble(columnFilter.getValue2());
			Exp conditionPartTwo = (Exp) util.createFunCall(operator2, new Object[] { membersExp, Literal.create(Double.valueOf(value2)) }, 4);
			condition = (Exp) util.createFunCall(columnFilter.getGroupType(), new Object[] { conditionPartOne, conditionPartTwo }, 4);
		}
		return condition;
	}

	/**
	 * Linear lookup by id; null or unknown ids return "=".
	 */
	private String getOperator(String id) {
		for (String[] operatorPair : operatorPairArray) {
			if (StringUtil.equals(operatorPair[0], id)) {
				return operatorPair[1];
			}
		}
		return "=";
	}
}
