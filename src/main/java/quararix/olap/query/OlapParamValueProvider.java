/*
 * Computes candidate and default values for OLAP parameters by turning each parameter's definition
 * into an MDX select over its cube, then reading the first-axis members as rows of unique name,
 * caption and child count. The definition can be MDX text, a JSON constant list or a member-tree
 * hierarchy. Every query-running path ends in the six-argument executeMdx. It opens a temporary
 * OlapQueryBO, can apply the owning query's filters and a search filter with paging, and falls
 * back to a second MDX or a [NULL] row. For ids with the _QUARARIX_Dice_CustomerMember_ prefix,
 * the owning query's functions and formulas are put in front as a WITH clause. The panel stored by
 * init is read by getParamDefaultValue and getRelatedOutputParameterIdList, so init must come
 * first.
 */
package quararix.olap.query;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_Axis;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Position;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;
import com.tonbeller.jpivot.xmla.XMLA_Result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.freequery.expression.MemberSetValue;
import quararix.freequery.expression.MemberValue;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.util.ParamExprType;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.OlapQueryService;
import quararix.olap.expression.ExpressionBuilder;
import quararix.olap.expression.ExpressionUtil;
import quararix.olap.expression.ast.CustomMemberNode;
import quararix.olap.expression.ast.ExpressionNode;
import quararix.olap.expression.ast.NamedSetNode;
import quararix.olap.expression.ast.Node;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.Filter;
import quararix.olap.meta.FilterBO;
import quararix.olap.meta.HierarchyPurviewFilterBO;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.query.extend.AbstractFunction;
import quararix.olap.util.OlapDataSourceType;
import quararix.param.IParamValueProvider;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.util.CommonErrorCode;
import quararix.util.JSONUtil;
import quararix.util.StringUtil;

/**
 * 参数中心，Olap数据源的参数值计算
 */
public class OlapParamValueProvider implements IParamValueProvider {
	private static final Logger log = Logger.getLogger(OlapParamValueProvider.class);
	/**
	 * Panel handed over in init; supplies the sibling parameters and their current values.
	 */
	private IParameterPanel panel;

	/**
	 * 初始化方法
	 */
	@Override
	public void init(IParameterPanel parameterPanel) {
		panel = parameterPanel;
	}

	/**
	 * 关闭方法
	 */
	@Override
	public void close() {

	}

	/**
	 * 取可选树参数的根值，返回值中第一列为真实值，第二列为Caption显示值，第三列为子结点数
	 */
	@Override
	public ArrayList<ArrayList<String>> getParamRootValue(IParameter param) {
		// Tree root values are not produced by this provider; callers always get null.
		return null;
	}

	/**
	 * 取可选树参数的子结点值,返回值中第一列为真实值，第二列为Caption显示值，第三列为子结点数
	 * 
	 * @param parentField
	 *            树的父结点字段
	 * @param parentId
	 *            树的父结点的值
	 */
	@Override
	public ArrayList<ArrayList<String>> getParamChildValue(IParameter param,
			String parentField, String parentId) {
		return null;
	}

	/**
	 * 取下拉列表，列表类参数的可选值，返回值中第一列为真实值，第二列为Caption显示值，第三列为子结点数
	 */
	@Override
	public ArrayList<ArrayList<String>> getParamStandbyValue(IParameter param) {
		// Same as a search with no filter; with a null filter the from and size arguments never
		// reach the MDX.
		return searchOlapParamValue(param, null, 0, 0);
	}

	/**
	 * Builds the fallback MDX from the standby definition. Callers pass it as mdx2, and it only
	 * runs when the main query yields no rows after caption-prefixed members are skipped. Returns
	 * null for an empty MDX standby, an empty constant list or any other standby type.
	 */
	private String getDefaultMdx(OutputOlapParameter olapParam) {
		String mdx;
		switch (olapParam.getStandbyType()) {
		case MDX:
			mdx = olapParam.getStandbyValue();
			if (StringUtil.isNullOrEmpty(mdx))
				return null;
			// The standby value is a JSON object whose "value" key holds the MDX text.
			JSONObject jobj = JSONObject.fromString(mdx);
			mdx = jobj.getString("value");
			OlapQueryBO thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
			if (null == thisBo) {
				return mdx;
			} else {
				try {
					// Current parameter values are pushed into the owning query before its
					// functions and formulas are read; a failure becomes a QuararixException.
					thisBo.setParameterValues();
				} catch (OlapException e) {
					throw new QuararixException(
							OlapErrorCode.OLAP_QUERY_PARAM_ERROR, e);
				}
				// The WITH prefix is built only for prefixed ids, and only when the owning query
				// has at least one formula or function.
				if (olapParam.getId()
						.startsWith(
								"_QUARARIX_Dice_CustomerMember_")
						&& (thisBo.getOlapModel().getPQuery().getFormulas().length>0
								|| thisBo.getQueryStatus().getFunctionList().size()>0)) {
					StringBuilder buff = new StringBuilder();
					
					for (AbstractFunction func : thisBo.getQueryStatus()
							.getFunctionList()) {
						// Ordinal -1 means the function's hierarchy is not on any axis of the
						// owning query, so the function is left out.
						int ordinal = thisBo
								.getQuaxOrdinalByHierUniqueName(func
										.getHierarchyName());
						if (ordinal == -1) {
							continue;
						}
						if (!func.isValidate()) {
							continue;
						}

						// A hierarchy [Time] with expression member name Total gives the
						// declaration MEMBER [Time].[Total] AS '1'.
						String uniqueName = func.getHierarchyName() + ".["
								+ func.getExpMemberName() + "]";
						// The first declaration written, whether a function or a formula, opens
						// the clause with "with "; later ones just append.
						if (buff.length() == 0) {
							buff.append("with ");
						}
						buff.append("MEMBER ").append(uniqueName)
								.append(" AS '1' ");

					}
					
					for (Formula f : thisBo.getOlapModel().getPQuery()
							.getFormulas()) {
						if (buff.length() == 0) {
							buff.append("with ");
						}
						buff.append(f.toMdx()).append(' ');
					}

					// The standby MDX follows the declarations, e.g. "with MEMBER [Time].[Total]
					// AS '1' select ...".
					buff.append(mdx);
					mdx = buff.toString();
				}
				return mdx;
			}
		case CONSTLIST:
			String jsonConst = olapParam.getStandbyValue();
			// Here the constant list sits under the "value" key as a JSON array of rows; the first
			// element of each row is a member unique name.
			JSONObject jobj1 = JSONObject.fromString(jsonConst);
			ArrayList<ArrayList<String>> rtn = toTwoDimArrayList(jobj1
					.getString("value"));
			if (rtn != null && rtn.size() > 0) {
				Cube cube = OlapDAOFactory.getCubeDAO().load(
						olapParam.getCube().getId());
				// 构建MdX查询,查询结果的顺序一定要和原来的常量列表顺序一样
				StringBuilder buff = new StringBuilder();
				buff.append("select {");
				for (ArrayList<String> memberInfo : rtn) {
					buff.append(memberInfo.get(0)).append(",");
				}
				// Removes the trailing comma; the non-empty check guarantees there is one. Rows
				// [A] and [B] on cube Sales give "select {[A],[B]} on columns ,{} on rows from
				// [Sales]".
				buff.deleteCharAt(buff.length() - 1);
				buff.append("} on columns ,{} on rows from [")
						.append(cube.getName()).append("]");
				mdx = buff.toString();
				return mdx;
			} else {
				return null;
			}
		case MEMBERTREE:
			Cube cube = OlapDAOFactory.getCubeDAO().load(
					olapParam.getCube().getId());
			JSONObject cdefine = JSONObject.fromString(olapParam
					.getComponentDefine());
			String hierarchy = cdefine.getString("hierarchy");
			JSONObject hObj = JSONObject.fromString(hierarchy);
			String hierId = hObj.getString("id");
			// Keeps the id from its first '[' onward, so an id like c1[Region] becomes [Region].
			String shortId = hierId.substring(hierId.indexOf('['));
			// Selects on columns the members returned by F_GetUserAccessibleMembers for that
			// hierarchy with 'Self'; the call is embedded between ^ marks in the MDX text.
			return "select {^F_GetUserAccessibleMembers('" + shortId
					+ "','Self')^} on columns,{} on rows from [" + cube.getName()
					+ "]";
		default:
			return null;
		}
	}

	/**
	 * 取olap参数的默认值，返回值中第一列为真实值，第二列为Caption显示值，第三列为子结点数
	 */
	@Override
	public ArrayList<ArrayList<String>> getOlapParamDefaultValue(
			IParameter param) {
		// Returns every row of the evaluated default definition; the standby-based MDX is computed
		// first so it can serve as the fallback query.
		OutputOlapParameter olapParam = (OutputOlapParameter) param;
		String mdx2 = getDefaultMdx(olapParam);
		String mdx;
		String mdx_1;
		String normalMdx;

		switch (olapParam.getDefaultType()) {
		case MDX:
			mdx = olapParam.getDefaultValue();
			// Stays empty unless the WITH prefix is built, in which case it keeps the undecorated
			// MDX.
			normalMdx = "";
			if (StringUtil.isNullOrEmpty(mdx))
				return null;

			OlapQueryBO thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
			if (null == thisBo) {
				return executeMdx(olapParam, mdx, mdx2);
			} else {
				try {
					thisBo.setParameterValues();
				} catch (OlapException e) {
					throw new QuararixException(
							OlapErrorCode.OLAP_QUERY_PARAM_ERROR, e);
				}
				if (olapParam.getId()
						.startsWith(
								"_QUARARIX_Dice_CustomerMember_")
						&& (thisBo.getOlapModel().getPQuery().getFormulas().length>0
								|| thisBo.getQueryStatus().getFunctionList().size()>0)) {
					StringBuilder buff = new StringBuilder();
					
					for (AbstractFunction func : thisBo.getQueryStatus()
							.getFunctionList()) {
						int ordinal = thisBo
								.getQuaxOrdinalByHierUniqueName(func
										.getHierarchyName());
						if (ordinal == -1) {
							continue;
						}
						if (!func.isValidate()) {
							continue;
						}

						String uniqueName = func.getHierarchyName() + ".["
								+ func.getExpMemberName() + "]";
						if (buff.length() == 0) {
							buff.append("with ");
						}
						buff.append("MEMBER ").append(uniqueName)
								.append(" AS '1' ");

					}
					normalMdx = mdx;
					for (Formula f : thisBo.getOlapModel().getPQuery()
							.getFormulas()) {
						if (buff.length() == 0) {
							buff.append("with ");
						}
						buff.append(f.toMdx()).append(' ');
					}
					buff.append(mdx);
					mdx = buff.toString();

				}
				// If the decorated query throws, the query is run again with normalMdx; that holds
				// the plain MDX only when a prefix was added.
				try {
					return executeMdx(olapParam, mdx, mdx2);
				} catch (Exception e) {
					return executeMdx(olapParam, normalMdx, mdx2);
				}
			}
		case CONSTLIST:
			String jsonConst = olapParam.getDefaultValue();
			// Unlike the standby, the default constant list is a bare JSON array of rows and not
			// an object with a "value" key.
			ArrayList<ArrayList<String>> list = toTwoDimArrayList(jsonConst);
			if (list.size() == 0)
				return null;
			Cube cube = OlapDAOFactory.getCubeDAO().load(
					olapParam.getCube().getId());

			thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
			// 构建MdX查询,查询结果的顺序一定要和原来的常量列表顺序一样
			StringBuilder buff = new StringBuilder();
			// Only formulas whose unique name equals the first column of some row are declared.
			// With rows [F1] and [X] and formulas F1 and F2, only F1 goes into the WITH clause.
			if (olapParam.getId()
					.startsWith(
							"_QUARARIX_Dice_CustomerMember_")
					&& thisBo.getOlapModel().getPQuery().getFormulas().length>0) {
				List<Formula> fList = new ArrayList<Formula>();
				for (Formula f : thisBo.getOlapModel().getPQuery()
						.getFormulas()) {
					String fName = f.getUniqeName();
					for (ArrayList<String> memberInfo : list) {
						if (StringUtil.equals(memberInfo.get(0), fName)) {
							fList.add(f);
							break;
						}
					}

				}
				if (fList.size()>0) {
					buff.append("with ");
					for (Formula f : fList) {
						buff.append(f.toMdx()).append(' ');
					}
				}

			
			}

			buff.append("select {");
			for (ArrayList<String> memberInfo : list) {
				buff.append(memberInfo.get(0)).append(",");
			}
			buff.deleteCharAt(buff.length() - 1);

			buff.append("} on columns,{} on rows from [").append(cube.getName())
					.append("]");
			mdx_1 = buff.toString();
			// 查询失败时直接返回常量列表
			try {
				return executeMdx(olapParam, mdx_1, mdx2);
			} catch (Exception e) {
				return list;
			}
		default:
			return null;
		}
	}

	/**
	 * 取olap参数的默认值，返回值中第一列为真实值，第二列为Caption显示值
	 */
	@Override
	public ArrayList<String> getParamDefaultValue(IParameter param) {
		// Returns one row of name and caption. For MemberSet parameters the names and the captions
		// of all result rows are each joined with commas.
		OutputOlapParameter olapParam = (OutputOlapParameter) param;

		// Every other output OLAP parameter that has no current value and is referenced by this
		// one first gets its default value. That way this parameter's MDX sees filled-in values.
		Map<String, ParamValue> vs = panel.getParamValues();
		for (IParameter p : panel.getParams().values()) {
			if (!(p instanceof OutputOlapParameter))
				continue;
			if (p == olapParam)
				continue;

			ParamValue pv = vs.get(p.getId());
			// A MemberValue with non-empty text, or a MemberSetValue with a non-empty list, counts
			// as already set. Any other value, or none, goes on to the reference check.
			if (pv instanceof MemberValue) {
				if (!StringUtil.isNullOrEmpty(((MemberValue) pv).getValue()))

					continue;
			} else if (pv instanceof MemberSetValue) {
				List<String> v = ((MemberSetValue) pv).getValue();
				if (v != null && v.size() != 0)
					continue;
			}
			if (isReferenceTo(olapParam, (OutputOlapParameter) p)) {
				panel.setParamCurrentValueFromDefaultValue(p);
			}
		}
		String mdx2 = getDefaultMdx(olapParam);
		String mdx;
		String normalMdx;

		switch (olapParam.getDefaultType()) {
		case MDX:
			ArrayList<ArrayList<String>> ret;
			mdx = olapParam.getDefaultValue();
			normalMdx = "";
			if (StringUtil.isNullOrEmpty(mdx))
				return null;
			OlapQueryBO thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
			try {
				// Parameter values are pushed into the owning query only when one exists.
				if (thisBo != null) {
					thisBo.setParameterValues();
				}
			} catch (OlapException e) {
				throw new QuararixException(
						OlapErrorCode.OLAP_QUERY_PARAM_ERROR, e);
			}

			if (olapParam.getId().startsWith(
					"_QUARARIX_Dice_CustomerMember_")) {
				if (thisBo.getOlapModel().getPQuery().getFormulas().length>0
						|| thisBo.getQueryStatus().getFunctionList().size()>0){
					StringBuilder buff = new StringBuilder();
					
					for (AbstractFunction func : thisBo.getQueryStatus()
							.getFunctionList()) {
						int ordinal = thisBo
								.getQuaxOrdinalByHierUniqueName(func
										.getHierarchyName());
						if (ordinal == -1) {
							continue;
						}
						if (!func.isValidate()) {
							continue;
						}

						String uniqueName = func.getHierarchyName() + ".["
								+ func.getExpMemberName() + "]";
						if (buff.length() == 0) {
							buff.append("with ");
						}
						buff.append("MEMBER ").append(uniqueName)
								.append(" AS '1' ");

					}
					// The undecorated MDX is kept for the retry below only when the WITH prefix is
					// actually built.
					normalMdx = mdx;
					
					for (Formula f : thisBo.getOlapModel().getPQuery()
							.getFormulas()) {
						if (buff.length() == 0) {
							buff.append("with ");
						}
						buff.append(f.toMdx()).append(' ');
					}

					buff.append(mdx);
					mdx = buff.toString();
				
				}
				
			}

			ret = null;
			try {
				ret = executeMdx(olapParam, mdx, mdx2);
			} catch (Exception e) {
				ret = executeMdx(olapParam, normalMdx, mdx2);
			}
			// For MemberSet, rows [A]/a and [B]/b give ["[A],[B]", "a,b"]. Empty rows, such as the
			// single empty row from an empty result, are skipped. Other types return the first
			// row, which is empty for an empty result.
			if (olapParam.getType().equals("MemberSet")) {
				ArrayList<String> rtn = new ArrayList<String>();
				StringBuffer name = new StringBuffer();
				StringBuffer alias = new StringBuffer();
				for (ArrayList<String> item : ret) {
					if (item.isEmpty())
						continue;
					name.append(item.get(0)).append(",");
					alias.append(item.get(1)).append(",");
				}
				if (name.length() > 0)
					name.setLength(name.length() - 1);
				if (alias.length() > 0)
					alias.setLength(alias.length() - 1);
				rtn.add(name.toString());
				rtn.add(alias.toString());
				return rtn;
			} else
				return ret.get(0);

		case CONSTLIST:
			String jsonConst = olapParam.getDefaultValue();
			ArrayList<ArrayList<String>> list = toTwoDimArrayList(jsonConst);
			if (list.size() == 0)
				return null;
			Cube cube = OlapDAOFactory.getCubeDAO().load(
					olapParam.getCube().getId());

			// The list is queried only if some member name contains "defaultmember" in any letter
			// case. Otherwise the first stored row is returned without touching the cube.
			boolean hasDefaultMember = false;
			for (ArrayList<String> memberInfo : list) {// [MKT.defaultmember]
				if (memberInfo.get(0).toLowerCase().contains("defaultmember")) {
					hasDefaultMember = true;
					break;
				}
			}
			if (!hasDefaultMember)
				return list.get(0);

			// 构建MdX查询,查询结果的顺序一定要和原来的常量列表顺序一样
			StringBuilder buff = new StringBuilder();
			thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
			// Here every formula of the owning query is declared, not only those named in the
			// list.
			if (olapParam.getId()
					.startsWith(
							"_QUARARIX_Dice_CustomerMember_")
					&& thisBo.getOlapModel().getPQuery().getFormulas().length>0) {
				buff.append("with ");
				
				
				for (Formula f : thisBo.getOlapModel().getPQuery()
						.getFormulas()) {
					buff.append(f.toMdx()).append(' ');
				}

			}

			buff.append("select {");
			for (ArrayList<String> memberInfo : list) {// [MKT.defaultmember]
				buff.append(memberInfo.get(0)).append(",");
			}
			buff.deleteCharAt(buff.length() - 1);

			buff.append("} on columns,{} on rows from [").append(cube.getName())
					.append("]");
			mdx = buff.toString();
			// MemberSet类型，计算defaultvalue也只能取每行的第一个
			ret = executeMdx(olapParam, mdx, mdx2);
			// Only the first row of the result is kept.
			return ret.get(0);
		default:
			return null;
		}
	}

	/**
	 * 取该参数引用了的输出olap参数列表，返回值为其它参数的Id
	 */
	@Override
	public List<String> getRelatedOutputParameterIdList(IParameter parameter) {
		// Collects the ids of panel parameters whose MDX refers to the given parameter, the
		// reverse direction of the check in getParamDefaultValue.
		List<String> ret = new ArrayList<String>();
		Map<String, IParameter> params = panel.getParams();
		for (IParameter param : params.values()) {
			if (param instanceof OutputOlapParameter
					&& isReferenceTo((OutputOlapParameter) param, parameter))
				ret.add(param.getId());
		}
		return ret;
	}

	/**
	 * True when param's default MDX or standby MDX refers to p. A reference can be a parameter
	 * node, an access parameter that in turn refers to p, or, for prefixed ids, a formula named in
	 * the standby MDX whose expression calls Parameter with p.
	 */
	private boolean isReferenceTo(OutputOlapParameter param, IParameter p) {
		if (param.getDefaultType() == ParamExprType.MDX) {
			if (isMDXReferenceTo(param.getDefaultValue(), p)) {
				return true;
			}
		}
		if (param.getStandbyType() == ParamExprType.MDX) {
			JSONObject jobj = JSONObject.fromString(param.getStandbyValue());
			String mdx = jobj.getString("value");
			if (isMDXReferenceTo(mdx, p)) {
				return true;
			}
			OlapQueryBO thisBo = (OlapQueryBO) param._getOlapQueryBO();
			if (null != thisBo) {
				if (param.getId().startsWith(
						"_QUARARIX_Dice_CustomerMember_")) {
					if (thisBo.getOlapModel().getPQuery().getFormulas().length>0) {
						for (Formula f : thisBo.getOlapModel().getPQuery()
								.getFormulas()) {
							// A formula is considered only if its unique name occurs as a
							// substring of the standby MDX text.
							if (mdx.indexOf(f.getUniqeName()) != -1) {
								if (isParamInFormula(p, f.getExp())) {
									return true;
								}
							}
						}

					}

				}
			}
		}
		return false;
	}

	/**
	 * Walks a FunCall tree recursively. Only FunCall arguments are descended into, and a Parameter
	 * call is judged by its first argument alone.
	 */
	private boolean isParamInFormula(IParameter p, Exp exp) {
		if (exp instanceof FunCall) {
			FunCall f = (FunCall) exp;

			if (f.isCallTo("Parameter")) {
				Exp arg = f.getArgs()[0];

				if (!(p instanceof ReportParameterBO)) {
					// A non-report parameter with id p1 matches an argument written as p1 or "p1".
					if (p.getId().equals(arg.toMdx())|| ("\"" + p.getId() + "\"").equals(arg.toMdx())) {
						return true;
					}
				}else{
					// A report parameter matches a quoted argument starting with "PARAM. and
					// ending in its name, e.g. "PARAM.Region" for the name Region.
					if (arg.toMdx().startsWith("\"PARAM.")){
						ReportParameterBO reportParameterBO = ((ReportParameterBO) p);
						if (arg.toMdx().endsWith(reportParameterBO.getName() + "\"")) {
							return true;
						}
					}
				}

			} else {
				for (Exp arg : f.getArgs()) {
					if (arg instanceof FunCall) {
						if (isParamInFormula(p, arg)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Parses the MDX into an expression tree and flattens it into nodes. PARAM nodes match report
	 * parameters whose name follows the last dot. APPARAM nodes are loaded by their text as an id
	 * and match p directly or through their own definitions, via isReferenceTo.
	 */
	private boolean isMDXReferenceTo(String mdx, IParameter p) {
		ExpressionNode node = ExpressionBuilder.parseExpression(mdx);// 放入计算表达式字符串数组
		List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
		for (Node childNode : childNodes) {
			switch (childNode.getNodeType()) {
			case PARAM:
				if (p instanceof ReportParameterBO) {
					ReportParameterBO reportParameterBO = ((ReportParameterBO) p);
					if (childNode.getText().endsWith("." + reportParameterBO.getName())) {
						return true;
					}
				}
				break;
			case APPARAM:
				OlapParameter param = (OlapParameter) OlapDAOFactory.getOlapParameterDAO().load(childNode.getText());
				if (param != null && param.getId().equals(p.getId())) {
					return true;
				}
				OutputOlapParameter outputParam = new OutputOlapParameter(param);
				if (isReferenceTo(outputParam, p)) {
					return true;
				}
				break;
			case CUSTOMMEMBER:
				// Custom member and named set nodes are cast but never count as references.
				CustomMemberNode cmNode = (CustomMemberNode) childNode;
				break;
			case NAMEDSET:
				NamedSetNode namedSetNode = (NamedSetNode) childNode;
				break;
			default:
				break;
			}
		}
		return false;
	}

	/**
	 * Flattens a node chain in order. Text, parameter, access parameter and user property nodes
	 * add themselves and then their siblings. Ignore areas add themselves, their children, then
	 * their siblings. Function nodes add themselves and their siblings but not their children.
	 * Parameter lists and expressions contribute only their children. Any other node type ends the
	 * walk there.
	 */
	private List<Node> parseExpressionNode(Node node) {
		List<Node> nodeList = new ArrayList<Node>();
		if (node == null) {
			return nodeList;
		}
		switch (node.getNodeType()) {
		case TEXT:// 文本
		case PARAM:// 参数
		case APPARAM: // 访问安全参数
		case USER_PROP:// 当前用户属性
			nodeList.add(node);
			nodeList.addAll(parseExpressionNode(node.getNextSibling()));
			break;
		case FUNCTION: // 执行函数
			nodeList.add(node);
			// 遍历后面的兄弟节点
			nodeList.addAll(parseExpressionNode(node.getNextSibling()));
			break;
		case PARAM_IGNORE_AREA: // 忽略该区域
			nodeList.add(node);
			nodeList.addAll(parseExpressionNode(node.getFirstChild()));
			nodeList.addAll(parseExpressionNode(node.getNextSibling()));
			break;
		case FUNCTION_PARAM: // 函数参数列表
		case EXPRESSION: // 表达式
			nodeList.addAll(parseExpressionNode(node.getFirstChild()));
			break;
		default:
			break;
		}
		return nodeList;

	}

	/**
	 * Converts '[["[A]","a"],["[B]","b"]]' into two rows of strings; each element is read as a
	 * string whatever its JSON type.
	 */
	private ArrayList<ArrayList<String>> toTwoDimArrayList(String jsonConst) {
		JSONArray json = new JSONArray(jsonConst);
		if (json == null)
			return null;
		ArrayList<ArrayList<String>> data = new ArrayList<ArrayList<String>>();
		for (int i = 0; i < json.length(); i++) {
			JSONArray row = json.getJSONArray(i);
			ArrayList<String> rowdata = new ArrayList<String>();
			data.add(rowdata);
			for (int j = 0; j < row.length(); j++) {
				rowdata.add(row.getString(j));
			}
		}
		return data;
	}

	/**
	 * Runs the MDX with no search filter; from and size are zero and unused.
	 */
	private ArrayList<ArrayList<String>> executeMdx(
			OutputOlapParameter olapParam, String mdx, String mdx2) {
		return executeMdx(olapParam, mdx, mdx2, null, 0, 0);
	}

	/**
	 * 用参数的默认值设置其当前值和当前显示值
	 */
	@Override
	public void setParamCurrentValueFromDefaultValue(IParameter param) {
		// Does nothing unless the default value has at least one row. MemberSet joins the names
		// and captions of all non-empty rows with commas. Member takes the first row, or empty
		// strings if that row is empty. Any other type stores empty strings.
		OutputOlapParameter olapParam = (OutputOlapParameter) param;
		ArrayList<ArrayList<String>> values = getOlapParamDefaultValue(param);
		if (values != null && values.size() > 0) {
			String paramValue = "";
			String paramDisplayValue = "";
			if (olapParam.getType().equals("MemberSet")) {
				List<String> l = new ArrayList<String>();
				for (int i = 0; i < values.size(); i++) {
					if (values.get(i).isEmpty())
						continue;
					l.add(values.get(i).get(0));
					paramDisplayValue += values.get(i).get(1) + ",";
					paramValue += values.get(i).get(0) + ",";
				}
				if (paramValue.length() > 0) {
					paramDisplayValue = paramDisplayValue.substring(0,
							paramDisplayValue.length() - 1);
					paramValue = paramValue.substring(0, paramValue.length() - 1);
				}

			} else if (olapParam.getType().equals("Member")) {
				if (values.get(0).size()>0){
					paramValue = values.get(0).get(0);
					paramDisplayValue = values.get(0).get(1);
				}else{
					paramValue = "";
					paramDisplayValue = "";
				}
				
			}
			olapParam.setCurrentValue(paramValue.toString());
			olapParam.setCurrentDisplayValue(paramDisplayValue);
		}
	}

	@Override
	public ArrayList<ArrayList<String>> searchTreeParamValueByKeyword(
			IParameter param, String parentField, String keyword) {
		// Keyword search in trees is not supported by this provider.
		return null;
	}

	/**
	 * Filter and paging reach the query only for an MDX standby with an owning query. A constant
	 * list is queried unfiltered, and an empty or missing list is returned as is. Member trees
	 * give null.
	 */
	@Override
	public ArrayList<ArrayList<String>> searchOlapParamValue(IParameter param,
			Object filter, int from, int size) {
		OutputOlapParameter olapParam = (OutputOlapParameter) param;
		String mdx;
		switch (olapParam.getStandbyType()) {
		case MDX:
			mdx = olapParam.getStandbyValue();
			if (StringUtil.isNullOrEmpty(mdx))
				return null;
			JSONObject jobj = JSONObject.fromString(mdx);
			mdx = jobj.getString("value");
			OlapQueryBO thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
			if (null == thisBo) {
				return executeMdx(olapParam, mdx, null);
			} else {
				try {
					thisBo.setParameterValues();
				} catch (OlapException e) {
					throw new QuararixException(
							OlapErrorCode.OLAP_QUERY_PARAM_ERROR, e);
				}
				if (olapParam.getId()
						.startsWith(
								"_QUARARIX_Dice_CustomerMember_")
						&& (thisBo.getOlapModel().getPQuery().getFormulas().length>0
								|| thisBo.getQueryStatus().getFunctionList().size()>0)) {
					StringBuilder buff = new StringBuilder();
					
					for (AbstractFunction func : thisBo.getQueryStatus()
							.getFunctionList()) {
						int ordinal = thisBo
								.getQuaxOrdinalByHierUniqueName(func
										.getHierarchyName());
						if (ordinal == -1) {
							continue;
						}
						if (!func.isValidate()) {
							continue;
						}

						String uniqueName = func.getHierarchyName() + ".["
								+ func.getExpMemberName() + "]";
						if (buff.length() == 0) {
							buff.append("with ");
						}
						buff.append("MEMBER ").append(uniqueName)
								.append(" AS '1' ");

					}
					
					for (Formula f : thisBo.getOlapModel().getPQuery()
							.getFormulas()) {
						if (buff.length() == 0) {
							buff.append("with ");
						}
						buff.append(f.toMdx()).append(' ');
					}

					buff.append(mdx);
					mdx = buff.toString();
				}
				return executeMdx(olapParam, mdx, null, filter, from, size);
			}
		case CONSTLIST:
			String jsonConst = olapParam.getStandbyValue();
			JSONObject jobj1 = JSONObject.fromString(jsonConst);
			ArrayList<ArrayList<String>> rtn = toTwoDimArrayList(jobj1
					.getString("value"));
			if (rtn != null && rtn.size() > 0) {
				Cube cube = OlapDAOFactory.getCubeDAO().load(
						olapParam.getCube().getId());
				// 构建MdX查询,查询结果的顺序一定要和原来的常量列表顺序一样
				StringBuilder buff = new StringBuilder();
				buff.append("select {");
				for (ArrayList<String> memberInfo : rtn) {
					buff.append(memberInfo.get(0)).append(",");
				}
				buff.deleteCharAt(buff.length() - 1);
				buff.append("} on columns,{} on rows from [")
						.append(cube.getName()).append("]");
				mdx = buff.toString();
				return executeMdx(olapParam, mdx, null);
			}
			return rtn;
		case MEMBERTREE:
			return null;
		default:
			return null;
		}
	}

	/**
	 * Runs the MDX and returns one row per first-axis member: unique name, caption (possibly
	 * replaced by an alias) and child count. Members whose caption starts with the custom-member
	 * prefix are skipped. If nothing remains, mdx2 is tried, then the placeholder row.
	 */
	private ArrayList<ArrayList<String>> executeMdx(
			OutputOlapParameter olapParam, String mdx, String mdx2,
			Object filter, int from, int size) {
		ArrayList<ArrayList<String>> returnList = new ArrayList<ArrayList<String>>();
		// Placeholder row returned when no regular member can be found.
		ArrayList<String> nullRtn = new ArrayList<String>();
		nullRtn.add("[NULL]");
		nullRtn.add("[NULL]");

		Cube cube = OlapDAOFactory.getCubeDAO().load(
				olapParam.getCube().getId());
		// For SAP sources the XMLA result is read directly, using the first member of each
		// first-axis position. This skips filters, paging, prefix skipping and the fallback. Any
		// exception is printed and the general path below runs instead.
		if (cube.getDataSource().getType() == OlapDataSourceType.SAP) {
			// 对SAP数据源用Xmla封装方式执行MDX
			try {
				ArrayList<ArrayList<String>> values = new ArrayList<ArrayList<String>>();
				XMLA_Result result = MDXUtil.getResultByMdx(cube, mdx);
				XMLA_Axis axis = (XMLA_Axis) result.getAxes()[0];
				for (Object obj : axis.getPositions()) {
					XMLA_Position pos = (XMLA_Position) obj;
					XMLA_Member mem = (XMLA_Member) pos.getMembers()[0];
					ArrayList<String> value = new ArrayList<String>();
					value.add(mem.getUniqueName());
					value.add(mem.getCaption());
					value.add(Long.toString(mem.getChildrenCardinality()));
					values.add(value);
				}
				return values;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// 其它数据源
		OlapQueryBO query = new OlapQueryBO();
		query.setCube(cube);
		query.init(cube);
		query.setPaging(0);
		query.setColumnPaging(0);
		// The panel is borrowed from the owning query, or a new one is opened when there is none;
		// only a newly opened panel is closed at the end.
		OlapQueryBO bo = (OlapQueryBO) olapParam._getOlapQueryBO();
		IParameterPanel panel = bo == null ? OlapQueryService.getInstance()
				.getParameterPanelService().openParameterPanel() : bo
				.getParameterPanel();
		query.setParameterPanel(panel);
		query.setMdx(query.parseSimpleMDXDefine(mdx));
		// The column-axis expression is the base that filters rewrite.
		Exp newExp = query.getOlapModel().getPQuery().getAxes()[0].getExp();
		// 使用查询中同一维度上已启用的过滤条件
		boolean needRebuildMdx = false;
		OlapQueryBO thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
		JSONObject cdefine = JSONObject.fromString(olapParam
				.getComponentDefine());
		// With useFilter set, each enabled owning-query filter on the same hierarchy id wraps the
		// expression in turn, so several filters compose.
		if (cdefine.has("useFilter") && cdefine.getBoolean("useFilter")
				&& thisBo != null) {

			List<Filter> filters = thisBo.getFilters();
			for (Filter queryFilter : filters) {
				if (queryFilter.isEnable()
						&& queryFilter.getHierarchy().equals(
								getHierarchyId(olapParam))) {
					FilterBO filterBO = new FilterBO(queryFilter);
					try {
						needRebuildMdx = true;
						newExp = filterBO.filterExprDirect(query.getOlapModel(),
								newExp);
					} catch (OlapException e) {
						throw new QuararixException(
								OlapErrorCode.OLAP_QUERY_PARAM_ERROR, e);
					}
				}
			}

		}
		if (needRebuildMdx) {
			StringBuffer buff = new StringBuffer();
			
			// The rebuilt MDX is "with <owning formulas> select <filtered expression> on
			// columns,{} on rows from [cube]"; the WITH part is left out when there are no
			// formulas.
			for (Formula f : thisBo.getOlapModel().getPQuery()
					.getFormulas()) {
				if (buff.length() == 0) {
					buff.append("with ");
				}
				buff.append(f.toMdx()).append(' ');
			}
			String newMdx = buff.toString() + "select " + newExp.toMdx()
					+ " on columns,{} on rows from [" + query.getCube().getName()
					+ "]";
			query.setMdx(newMdx);
		}

		// The search filter arrives as JSON text and is turned into a Filter. An
		// IllegalAccessException leaves it null, and this step is then skipped.
		if (filter != null && filter instanceof String) {
			Filter apFilter = null;
			try {
				apFilter = (Filter) JSONUtil.jsonToObject(
						JSONObject.fromString((String) filter), Filter.class,
						Filter.class);
			} catch (IllegalAccessException e) {
			}
			if (apFilter != null) {
				try {
					query.setParameterValues();
				} catch (OlapException e) {
					throw new QuararixException(
							OlapErrorCode.OLAP_QUERY_PARAM_ERROR, e);
				}
				Exp rootExp = newExp;
				// 增加根据isdisplaychild判断生成的语句
				String standbyValue = olapParam.getStandbyValue();
				// Without a standby definition the search returns null.
				if (StringUtil.isNullOrEmpty(standbyValue)) {
					return null;
				}
				JSONObject jobj = JSONObject.fromString(standbyValue);
				boolean isDisplayChild = jobj.getBoolean("isDisplayChild");
				// With isDisplayChild set, the filter works on Descendants of the base expression
				// rather than on the base set alone.
				if (isDisplayChild) {
					XMLA_QuaxUti util = new XMLA_QuaxUti();
					rootExp = (Exp) util.createFunCall("Descendants",
							new Object[] { rootExp }, 0);
				}

				FilterBO filterBO = new FilterBO(apFilter);
				try {
					Exp filterExp = filterBO.filterExprDirect(
							query.getOlapModel(), rootExp);
					// SubSet pages the filtered set; from 20 and size 10 give the positions from
					// index 20 to 29, counting from zero.
					String newMdx = "select SubSet(" + filterExp.toMdx() + ","
							+ from + "," + size + ") on columns,{} on rows from ["
							+ query.getCube().getName() + "]";
					query.setMdx(newMdx);
				} catch (OlapException e) {
					throw new QuararixException(
							OlapErrorCode.OLAP_QUERY_PARAM_ERROR, e);
				}
			}
		}
		Result result = query.execute();
		// Turned on only after the first execution, so later executions of this query run with it
		// set.
		query.getOlapModel().getQueryAdapter().setUseQuax(true);
		// An empty result returns a list holding one empty row, not an empty list, so callers that
		// read the first row get an empty row.
		if (result.getAxes().length == 0
				|| result.getAxes()[0].getPositions().size() == 0) {
			ArrayList<ArrayList<String>> ret = new ArrayList<ArrayList<String>>();
			ArrayList<String> ll = new ArrayList<String>();
			ret.add(ll);
			if (bo == null) {
				panel.close();
			}
			query.close();
			return ret;
		}

		String hierarchy = cdefine.getString("hierarchy");
		JSONObject hObj = JSONObject.fromString(hierarchy);
		String hierId = hObj.getString("id");
		String shortId = hierId.substring(hierId.indexOf('['));

		// When the cube has a purview filter keyed by this hierarchy's short id, the query is
		// executed again and that second result is used.
		Map<String, HierarchyPurviewFilterBO> purviewFilterMap = HierarchyPurviewFilterBO
				.getFiltersByCubeId(cube.getId());
		if ( purviewFilterMap != null // 数据权限对维度成员可访问的情况
				&& purviewFilterMap.containsKey(shortId)) {
			result = query.execute();
		}

		IAxis[] axes = result.getAxes();
		if (axes != null && axes.length != 0) {
			IAxis axis = axes[0];
			List<IPosition> positions = axis.getPositions();
			for (IPosition position : positions) {
				IMember[] members = position.getMembers();
				if (members != null && members.length != 0) {
					IMember member = members[0];

					// Members carrying the custom-member caption prefix are left out of the
					// values.
					if (!member.getCaption().startsWith(
							"_QUARARIX_Dice_CustomerMember_")) {

						ArrayList<String> l = new ArrayList<String>();
						returnList.add(l);
						l.add(member.getUniqueName());
						String caption = member.getCaption();
						// With an owning query, the caption is replaced by the alias of the first
						// modified global custom member with the same unique name.
						if (bo != null) {
							for (Map.Entry<CustomMember,String> entry : bo.getQueryStatus().getModifiedGlobalCustomMemberAliasMap().entrySet()) {
								if (entry.getKey().getUniqueName().equals(member.getUniqueName())) {
									caption = entry.getValue();
									break;
								}
							}
							l.add(caption);
						} else {
							l.add(member.getCaption());
						}

						l.add(Long.toString(member.getChildrenCardinality()));
					}
				} else {
					// A position without members aborts with the MDX in the error detail.
					throw new QuararixException(
							OlapErrorCode.EXECUTE_SCRIPT_ERROR).setDetail("'"
							+ mdx + "' has no member on position ");
				}
			}
			// Reached when every member was skipped. The fallback MDX goes through parseMDXDefine
			// rather than parseSimpleMDXDefine, and its errors are swallowed. The finally block
			// guarantees the placeholder row, so all-prefixed members with no mdx2 give
			// [["[NULL]","[NULL]"]].
			if (returnList.isEmpty()) {
				// 只有自定义成员，一个都没有
				if (mdx2 != null) {
					try {
						query.setMdx(query.parseMDXDefine(mdx2));
						result = query.execute();
						query.getOlapModel().getQueryAdapter().setUseQuax(true);

						result = query.execute();
						axes = result.getAxes();

						axis = axes[0];
						positions = axis.getPositions();
						for (IPosition position : positions) {
							IMember[] members = position.getMembers();
							IMember member = members[0];
							if (!member.getCaption().startsWith(
									"_QUARARIX_Dice_CustomerMember_")) {

								ArrayList<String> l = new ArrayList<String>();
								returnList.add(l);
								l.add(member.getUniqueName());
								
								String caption = member.getCaption();
								if (bo != null) {
									for (Map.Entry<CustomMember,String> entry : bo.getQueryStatus().getModifiedGlobalCustomMemberAliasMap().entrySet()) {
										if (entry.getKey().getUniqueName().equals(member.getUniqueName())) {
											caption = entry.getValue();
											break;
										}
									}
									l.add(caption);
								} else {
									l.add(member.getCaption());
								}
								
								l.add(Long.toString(member.getChildrenCardinality()));
							}

						}
					} catch (Exception e) {
						// 出错也不抛出异常
					} finally {
						if (returnList.isEmpty())
							returnList.add(nullRtn);
					}
				} else {
					returnList.add(nullRtn);
				}
			}

			// The panel is closed only if it was opened here; the temporary query is always closed
			// on this path.
			if (bo == null) {
				panel.close();
			}
			query.close();

			return returnList;
		} else {
			throw new QuararixException(OlapErrorCode.EXECUTE_SCRIPT_ERROR)
					.setDetail("'" + mdx + "' has no axis ");
		}
	}

	/**
	 * Returns the full hierarchy id, without cutting at the first '['; filters are compared
	 * against this full form.
	 */
	private String getHierarchyId(OutputOlapParameter olapParam) {
		JSONObject cdefine = JSONObject.fromString(olapParam
				.getComponentDefine());
		String hierarchy = cdefine.getString("hierarchy");
		JSONObject hObj = JSONObject.fromString(hierarchy);
		String hierId = hObj.getString("id");

		return hierId;
	}

	@Override
	public ArrayList<ArrayList<String>> getParamTreeStandByValue(
			IParameter param) {
		// Tree standby values always raise an unknown-error exception.
		throw new QuararixException(CommonErrorCode.UNKOWN_ERROR);

	}

	/**
	 * The metadata service returns one page of children, starting at from and holding up to count.
	 * With useFilter set and an owning query, its filters apply. Each row is member name, alias
	 * and child count.
	 */
	@Override
	public List<List<String>> getOlapParamMemberChildren(IParameter param,
			String hierarchyId, String memberName, int from, int count) {
		OutputOlapParameter olapParam = (OutputOlapParameter) param;
		OlapQueryBO thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
		List<Filter> filters = new ArrayList<Filter>();
		JSONObject cdefine = JSONObject.fromString(olapParam
				.getComponentDefine());
		if (cdefine.has("useFilter") && cdefine.getBoolean("useFilter")
				&& thisBo != null) {
			filters = thisBo.getFilters();
		}
		List<quararix.olap.meta.Member> members = OlapMetadataService
				.getInstance().getChildrenByFilter(hierarchyId, memberName,
						from, count, filters);
		List<List<String>> retList = new ArrayList<List<String>>();
		for (quararix.olap.meta.Member member : members) {
			List<String> nameAndCaption = new ArrayList<String>();
			nameAndCaption.add(member.getName());
			nameAndCaption.add(member.getAlias());
			nameAndCaption.add(Integer.toString(member.getChildCount()));
			retList.add(nameAndCaption);
		}
		return retList;
	}

	/**
	 * Same row layout and filter choice as the children lookup, but for root members of the given
	 * level.
	 */
	@Override
	public List<List<String>> getOlapParamHierarchyRootMembers(
			IParameter param, String hierarchyId, String levelName, int from,
			int count) {
		OutputOlapParameter olapParam = (OutputOlapParameter) param;
		OlapQueryBO thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
		List<Filter> filters = new ArrayList<Filter>();
		JSONObject cdefine = JSONObject.fromString(olapParam
				.getComponentDefine());
		if (cdefine.has("useFilter") && cdefine.getBoolean("useFilter")
				&& thisBo != null) {
			filters = thisBo.getFilters();
		}
		List<quararix.olap.meta.Member> members = OlapMetadataService
				.getInstance().getHierarchyRootMembersByFilter(hierarchyId,
						levelName, from, count, filters);
		List<List<String>> retList = new ArrayList<List<String>>();
		for (quararix.olap.meta.Member member : members) {
			List<String> nameAndCaption = new ArrayList<String>();
			nameAndCaption.add(member.getName());
			nameAndCaption.add(member.getAlias());
			nameAndCaption.add(Integer.toString(member.getChildCount()));
			retList.add(nameAndCaption);
		}
		return retList;
	}

	/**
	 * Same row layout and filter choice, for all members of the given level, paged by from and
	 * count.
	 */
	@Override
	public List<List<String>> getOlapParamLevelMembers(IParameter param,
			String hierarchyId, String levelName, int from, int count) {
		OutputOlapParameter olapParam = (OutputOlapParameter) param;
		OlapQueryBO thisBo = (OlapQueryBO) olapParam._getOlapQueryBO();
		List<Filter> filters = new ArrayList<Filter>();
		JSONObject cdefine = JSONObject.fromString(olapParam
				.getComponentDefine());
		if (cdefine.has("useFilter") && cdefine.getBoolean("useFilter")
				&& thisBo != null) {
			filters = thisBo.getFilters();
		}
		List<quararix.olap.meta.Member> members = OlapMetadataService
				.getInstance().getLevelMembersByFilter(hierarchyId, levelName,
						from, count, filters);
		List<List<String>> retList = new ArrayList<List<String>>();
		for (quararix.olap.meta.Member member : members) {
			List<String> nameAndCaption = new ArrayList<String>();
			nameAndCaption.add(member.getName());
			nameAndCaption.add(member.getAlias());
			nameAndCaption.add(Integer.toString(member.getChildCount()));
			retList.add(nameAndCaption);
		}
		return retList;

	}
}
