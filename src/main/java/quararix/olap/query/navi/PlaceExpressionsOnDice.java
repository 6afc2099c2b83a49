/*
 * Keeps a list of parsed filter expressions and rebuilds the XMLA query's slicer from it whenever
 * place or removeMembers changes that list. setSlicer saves the axis state and strips the
 * calculated members and parameters made by earlier runs. It parks those parameters in the request
 * attribute "OLAP_CURRENT_PARAMETER_MAP" so that createOutputParameter can reuse them, then groups
 * the expressions by hierarchy and builds one slicer tuple element per hierarchy.
 * resetparamsValues refills the expression list from saved output parameters' default values.
 * resetParamType switches one hierarchy between the calculated-member form and the bare Parameter
 * form directly in the slicer.
 */
package quararix.olap.query.navi;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.Parameter;
import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.olap.model.Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_ChangeSlicer;
import com.tonbeller.jpivot.xmla.XMLA_Dimension;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QueryAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.freequery.config.ConfigService;
import quararix.freequery.expression.MemberSetValue;
import quararix.freequery.expression.MemberValue;
import quararix.freequery.util.ComponentType;
import quararix.freequery.util.ParamExprType;
import quararix.freequery.util.SysParams;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.client.OlapQueryClientService;
import quararix.olap.meta.Cube;
import quararix.olap.meta.Dimension;
import quararix.olap.meta.DimensionHierarchy;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.query.OlapQueryBO;
import quararix.olap.query.QueryDefineUtil;
import quararix.olap.query.QueryStatus;
import quararix.olap.util.OlapDataSourceType;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.state.IStateModule;
import quararix.util.StringUtil;

/**
 * Keeps the slicer (WHERE) of an XMLA query in step with a list of filter expressions. Each
 * hierarchy's expressions become one output parameter named "_QUARARIX_Dice_CustomerMember_" plus
 * the hierarchy's unique name with '[', ']' and '.' turned into '_'. A member-set hierarchy shows
 * in the slicer as a calculated member over that parameter; any other hierarchy shows as a bare
 * Parameter call.
 */
public class PlaceExpressionsOnDice extends XMLA_ChangeSlicer {
	/**
	 * Returns the live field rather than a copy, so callers that change the set change which
	 * hierarchies setSlicer emits as calculated members.
	 */
	public Set<String> getHierarchiesUsingMemberSet() {
		return hierarchiesUsingMemberSet;
	}

	private static final Logger log = Logger
			.getLogger(PlaceExpressionsOnDice.class);

	public static final String ID = "expressionsOnDice";

	/**
	 * Holds generated parameter names, not hierarchy unique names, for hierarchies whose slicer
	 * entry is a Sum or Aggregate calculated member over the parameter.
	 */
	private Set<String> hierarchiesUsingMemberSet = new HashSet<String>();

	/**
	 * Shared parser that resolves MDX text against the model's expression helper; place,
	 * removeMembers and resetparamsValues all use it.
	 */
	private ExpParser expParser = new ExpParser();

	/**
	 * Source of truth for setSlicer; place adds to it without duplicates by Exp.equals, while
	 * resetparamsValues appends without that check.
	 */
	private List<Exp> currentExpList = new ArrayList<Exp>();

	/**
	 * When true, generated calculated members use Aggregate instead of Sum over the parameter's
	 * set.
	 */
	private boolean useAggregate = false;

	public boolean isUseAggregate() {
		return useAggregate;
	}

	public void setUseAggregate(boolean useAggregate) {
		this.useAggregate = useAggregate;
	}

	/**
	 * Sets the id to ID ("expressionsOnDice").
	 */
	public PlaceExpressionsOnDice() {
		this.setId(ID);
	}

	/**
	 * <pre>
	 * 获取分析器xmlaModel的对应的MDX表达式。
	 * </pre>
	 * 
	 * @param expList
	 * @return
	 */
	private Exp[] parseExpList(String[] expList) {
		// Resolves each string in order into an array of the same length; getModel() must be an
		// XMLA_Model or the cast throws.
		XMLA_Model xmlaModel = (XMLA_Model) getModel();
		Exp[] parsedExpList = new Exp[expList.length];
		for (int i = 0; i < expList.length; i++) {
			Exp exp = this.expParser.resolve(expList[i],
					xmlaModel.getMdxExpHelper());
			parsedExpList[i] = exp;
		}
		return parsedExpList;
	}

	/**
	 * <pre>
	 * 解析并添加成员到切片器里。
	 * </pre>
	 * 
	 * @param expList
	 * @param olapQueryBO
	 * @param resetStandByValue
	 */
	public void place(String[] expList, OlapQueryBO olapQueryBO,
			boolean resetStandByValue) {
		// Appends only expressions not already present and keeps the existing order, then rebuilds
		// the whole slicer. For example, current [A, B] plus place [B, C] gives [A, B, C].
		Exp[] newExpList = this.parseExpList(expList);
		for (int i = 0; i < newExpList.length; i++) {
			if (!this.currentExpList.contains(newExpList[i]))
				this.currentExpList.add(newExpList[i]);
		}
		this.setSlicer(olapQueryBO, resetStandByValue);
	}

	/**
	 * <pre>
	 * 删除切片器里指定的成员。
	 * </pre>
	 * 
	 * @param expList
	 * @param olapQueryBO
	 * @param resetStandByValue
	 */
	public void removeMembers(String[] expList, OlapQueryBO olapQueryBO,
			boolean resetStandByValue) {
		Exp[] removeExpList = parseExpList(expList);
		// Walks backwards so that remove(i) never shifts an element that has not been checked yet;
		// every entry equal to any requested expression is removed.
		for (int i = this.currentExpList.size() - 1; i >= 0; i--) {
			Exp m = (Exp) this.currentExpList.get(i);
			for (int j = 0; j < removeExpList.length; j++) {
				if (m.equals(removeExpList[j])) {
					this.currentExpList.remove(i);
					break;
				}
			}
		}
		this.setSlicer(olapQueryBO, resetStandByValue);
	}

	/**
	 * Rebuilds pq's slicer from currentExpList; the saveAxisState and restoreAxisState calls
	 * bracket all query changes and must share the same list and map.
	 */
	private void setSlicer(OlapQueryBO olapQueryBO, boolean resetStandByValue) {
		List<IParameter> tempParams = new ArrayList<IParameter>();
		Map<String, String> customMemberSolveOrderMap = new HashMap<String, String>();
		olapQueryBO.saveAxisState(tempParams, customMemberSolveOrderMap);

		Exp[] exps = new Exp[this.currentExpList.size()];
		this.currentExpList.toArray(exps);

		XMLA_Model model = (XMLA_Model) getModel();
		XMLA_QueryAdapter adapter = (XMLA_QueryAdapter) model.getQueryAdapter();
		ParsedQuery pq = adapter.getParsedQuery();

		// A formula whose last name has the dice prefix is a calculated member from an earlier
		// run; it is dropped here and recreated below only if its hierarchy is still in use.
		Iterator iterator = java.util.Arrays.asList(pq.getFormulas()).iterator();
		while (iterator.hasNext()) {
			Formula formula = (Formula) iterator.next();
			if (formula.getLastName().startsWith(
					"[_QUARARIX_Dice_CustomerMember_")) {
				pq.removeFormula(formula.getUniqeName());
				// 要删除[_QUARARIX_Dice_CustomerMember_%s]
				String pid = formula.getLastName().substring(1,
						formula.getLastName().length() - 1);
				// The parameter id is the last name without brackets, for example
				// "[_QUARARIX_Dice_CustomerMember__Time_]" becomes
				// "_QUARARIX_Dice_CustomerMember__Time_"; it is parked in the request map before
				// removal so createOutputParameter can pick it up again.
				IStateModule stat = OlapQueryClientService.getInstance()
						.getStateModule();
				Map<String, IParameter> currentMap = (Map<String, IParameter>) stat
						.getRequestAttribute("OLAP_CURRENT_PARAMETER_MAP");
				// The map is created on first use and stored back, so later lookups in the same
				// request see the same instance.
				if (currentMap == null) {
					currentMap = new HashMap<String, IParameter>();
					stat.setRequestAttribute("OLAP_CURRENT_PARAMETER_MAP",
							currentMap);
				}
				currentMap.put(pid, olapQueryBO.getParameterPanel()
						.getParameter(pid));
				// Removing the parameter from the panel, the status, the query's parameter map and
				// the member-set names leaves no trace unless the hierarchy is rebuilt below.
				olapQueryBO.getParameterPanel().removeParameter(pid);

				olapQueryBO.getQueryStatus().removeOutputParameter(pid);

				pq.getParaMap().remove(pid);
				this.hierarchiesUsingMemberSet.remove(pid);
			}
		}

		// 删除切片器中不再被引用的参数
		Exp slicer = pq.getSlicer();
		// Only direct arguments of the slicer tuple are checked for bare Parameter calls; nested
		// ones are not visited.
		if (slicer != null && slicer instanceof FunCall) {
			FunCall call = (FunCall) slicer;
			for (Exp exp : call.getArgs()) {
				if (exp instanceof FunCall) {
					FunCall param = (FunCall) exp;
					if (param.isCallTo("Parameter")) {
						// The first argument of a Parameter call is cast to a Literal, and its
						// string value is the parameter name.
						Literal eName = (Literal) (param.getArgs()[0]);
						String paraName = eName.stringValue();

						// check ref
						boolean referenced = false;
						// The dice formulas were already removed above, so only the remaining
						// formulas count as references; a parameter that none of them uses is
						// parked and removed like the dice parameters.
						Iterator formulaIterator = java.util.Arrays.asList(pq.getFormulas()).iterator();
						while (formulaIterator.hasNext()) {
							Formula formula = (Formula) formulaIterator.next();
							if (isReference(formula.getExp(), paraName)) {
								referenced = true;
								break;
							}
						}
						if (!referenced) {
							IStateModule stat = OlapQueryClientService
									.getInstance().getStateModule();
							Map<String, IParameter> currentMap = (Map<String, IParameter>) stat
									.getRequestAttribute("OLAP_CURRENT_PARAMETER_MAP");
							if (currentMap == null) {
								currentMap = new HashMap<String, IParameter>();
								stat.setRequestAttribute(
										"OLAP_CURRENT_PARAMETER_MAP",
										currentMap);
							}
							currentMap.put(paraName, olapQueryBO
									.getParameterPanel()
									.getParameter(paraName));
							olapQueryBO.getParameterPanel().removeParameter(
									paraName);

							olapQueryBO.getQueryStatus()
									.removeOutputParameter(paraName);
							pq.getParaMap().remove(paraName);
						}
					}
				}
			}
		}

		// With no expressions the slicer is cleared, after the cleanup above has already run.
		if (exps.length == 0) {
			pq.setSlicer(null);
		} else {
			// group exps
			Map<Hierarchy, Set<Exp>> hierarchies = new HashMap<Hierarchy, Set<Exp>>();
			for (int i = 0; i < exps.length; i++) {
				// Members are grouped by their own hierarchy and FunCalls by QueryDefineUtil's
				// lookup; any other Exp type is skipped without a log entry.
				if (exps[i] instanceof XMLA_Member) {
					XMLA_Member mem = (XMLA_Member) exps[i];
					Set<Exp> mems = (Set<Exp>) hierarchies.get(mem
							.getHierarchy());
					if (mems == null) {
						mems = new LinkedHashSet<Exp>();
						hierarchies.put(mem.getHierarchy(), mems);
					}
					mems.add(mem);
				} else if (exps[i] instanceof FunCall) {
					FunCall call = (FunCall) exps[i];
					XMLA_Hierarchy hierarchy = QueryDefineUtil
							.getFunCallHierarchy(call);
					// A function call whose hierarchy cannot be found is logged and left out of
					// the slicer.
					if (hierarchy == null) {
						log.warn("Can't get hierarchy from '" + call.toMdx()
								+ "'");
						continue;
					}
					Set<Exp> mems = (Set<Exp>) hierarchies.get(hierarchy);
					if (mems == null) {
						mems = new LinkedHashSet<Exp>();
						hierarchies.put(hierarchy, mems);
					}
					mems.add(call);
				}
			}

			// Every hierarchy fills exactly one slot, either through the FilterDice shortcut or
			// through one of the two branches below, so index ends at hierarchies.size().
			Exp[] slicerMembers = new Exp[hierarchies.size()];
			int index = 0;
			ExpParser parser = new ExpParser();
			Iterator<Map.Entry<Hierarchy, Set<Exp>>> itr = hierarchies.entrySet()
					.iterator();
			while (itr.hasNext()) {
				Map.Entry<Hierarchy, Set<Exp>> entry = itr.next();
				XMLA_Hierarchy hierarchy = (XMLA_Hierarchy) entry.getKey();
				Set<Exp> mems = (Set<Exp>) entry.getValue();

				// For example, the unique name "[Store].[Store Type]" becomes "_Store___Store
				// Type_", which is appended to the prefix.
				String paramName = "_QUARARIX_Dice_CustomerMember_"
						+ hierarchy.getUniqueName().replace('[', '_')
								.replace(']', '_').replace('.', '_');

				// 只有一个过滤器成员时直接放入切片器
				if (mems.size() == 1) {
					// The shortcut needs both a single expression and a member whose unique name
					// contains "[_QUARARIX_FilterDice_Member"; such a member goes in as is, with
					// no parameter.
					boolean flag = false;
					Iterator<Exp> memiter = mems.iterator();
					while (memiter.hasNext()) {
						Exp m = memiter.next();
						if (m instanceof XMLA_Member) {
							XMLA_Member member = (XMLA_Member) m;
							if (member.getUniqueName().indexOf(
									"[_QUARARIX_FilterDice_Member") != -1) {
								slicerMembers[index++] = member;
								flag = true;
							}
						}
					}
					if (flag == true)
						continue;
				}

				// A saved output parameter with this name and type "MemberSet" marks the hierarchy
				// for the calculated-member form; names added by earlier calls stay in the set.
				Iterator msIterator = tempParams.iterator();
				while (msIterator.hasNext()) {
					IParameter msParam = (IParameter) msIterator.next();
					if (msParam instanceof OutputOlapParameter) {
						OutputOlapParameter oop = (OutputOlapParameter) msParam;
						if (oop.getId().equals(paramName)) {
							if (oop.getType().equals("MemberSet")) { //$NON-NLS-0$
								this.hierarchiesUsingMemberSet.add(paramName);
							} else {
								oop.getCurrentValue();
							}
						}
					}
				}

				// When saveAxisState returned no parameters, the query's temp params are searched
				// with the same rule.
				if (tempParams == null || tempParams.isEmpty()) {
					msIterator = olapQueryBO.getTempParams().iterator();
					while (msIterator.hasNext()) {
						IParameter msParam = (IParameter) msIterator.next();
						if (msParam instanceof OutputOlapParameter) {
							OutputOlapParameter oop = (OutputOlapParameter) msParam;
							if (oop.getId().equals(paramName)) {
								if (oop.getType().equals("MemberSet")) { //$NON-NLS-0$
									this.hierarchiesUsingMemberSet
											.add(paramName);
								} else {
									oop.getCurrentValue();
								}
							}
						}
					}
				}

				// memName, for example "[Time].[_QUARARIX_Dice_CustomerMember__Time_]", has the
				// dice prefix in its last name, so the cleanup loop above removes it on the next
				// rebuild.
				if (hierarchiesUsingMemberSet.contains(paramName)) {
					String memName = hierarchy.getUniqueName()
							+ ".[" + paramName + "]"; //$NON-NLS-0$
					String text = "Sum({Parameter(\"" + paramName + "\")})"; //$NON-NLS-0$
					if (this.useAggregate) {
						text = "Aggregate({Parameter(\"" + paramName + "\")})"; //$NON-NLS-0$
					}
					Formula f = parser.parseCustomMember(memName, text);
					pq.addFormula(f);

					// The member is reused if the model already knows it; otherwise a member is
					// built with the hierarchy's label.
					XMLA_Member m = (XMLA_Member) model
							.lookupMemberByUName(memName);
					if (m == null) {
						m = new XMLA_Member(model, memName,
								hierarchy.getLabel(), hierarchy, null, true);
					}

					// Ensures the panel, the status and the query's parameter map hold the
					// parameter before the formula's Parameter call is linked.
					createOutputParameter(olapQueryBO, paramName, hierarchy,
							mems, true);
					f.setHierarchy(hierarchy);
					// These casts rely on parseCustomMember nesting the text as function, then
					// braces, then Parameter; changing the formula text shape would throw
					// ClassCastException here.
					FunCall sumExp = (FunCall) f.getExp();
					sumExp.setHierarchy(hierarchy);
					FunCall bracesFunCall = (FunCall) sumExp.getArgs()[0];
					FunCall paramFunCall = (FunCall) bracesFunCall.getArgs()[0];
					paramFunCall.setPQuery(pq);

					slicerMembers[index++] = m;
				} else {
					// The literal keeps its surrounding quotes, matching the quoted name inside
					// the calculated member text.
					FunCall param = new FunCall(
							"Parameter",
							new Exp[] { Literal
									.createString("\"" + paramName + "\"") },
							0);

					createOutputParameter(olapQueryBO, paramName, hierarchy,
							mems, false);

					param.setPQuery(pq);
					param.setHierarchy(hierarchy);

					slicerMembers[index++] = param;
				}
			}
			// The slicer is a tuple of one entry per hierarchy; it is empty only when no
			// expression could be grouped.
			FunCall f = new FunCall("()", slicerMembers, 6); //$NON-NLS-0$
			if (slicerMembers.length == 0)
				pq.setSlicer(null);
			else
				pq.setSlicer(f);
		}
		// Restoring the axis state before fireModelChanged means listeners see the finished query.
		olapQueryBO.restoreAxisState(tempParams, customMemberSolveOrderMap,
				resetStandByValue);
		model.getQueryAdapter().setUseQuax(true);
		model.fireModelChanged();
	}

	/**
	 * Searches depth-first for a Parameter call whose first literal argument equals paraName;
	 * arguments of Parameter calls themselves are not searched, and non-call expressions give
	 * false.
	 */
	private boolean isReference(Exp exp, String paraName) {
		if (exp instanceof FunCall) {
			FunCall call = (FunCall) exp;
			if (call.isCallTo("Parameter")) {
				Literal eName = (Literal) (call.getArgs()[0]);
				if (paraName.equals(eName.stringValue())) {
					return true;
				}
			} else {
				for (Exp arg : call.getArgs()) {
					if (isReference(arg, paraName))
						return true;
				}
			}
		}

		return false;
	}

	/**
	 * <pre>
	 * 初始化过滤器上的参数。
	 * </pre>
	 * 
	 * @param olapQueryBO
	 * @param paramName
	 * @param hierarchy
	 * @param exps
	 * @param isMemberSet
	 */
	public void createOutputParameter(OlapQueryBO olapQueryBO, String paramName,
			XMLA_Hierarchy hierarchy, Set<Exp> exps, boolean isMemberSet) {

		// Registers the parameter for one dice hierarchy with the panel, the status and the
		// query's parameter map, reusing a parked parameter when setSlicer left one in the request
		// map.
		XMLA_Model model = olapQueryBO.getOlapModel();
		ParsedQuery pq = model.getPQuery();
		QueryStatus status = olapQueryBO.getQueryStatus();
		IParameterPanel panel = olapQueryBO.getParameterPanel();
		Map<String, Parameter> paramMap = pq.getParaMap();

		// Records the hierarchy as being on the dice, keyed and valued by its unique name.
		status.getHierarchiesOnDice().put(hierarchy.getUniqueName(),
				hierarchy.getUniqueName());
		OutputOlapParameter p = null;

		// 优先复用请求中暂存的同名参数
		IStateModule stat = OlapQueryClientService.getInstance()
				.getStateModule();
		// A parked parameter keeps its current value; only its standby query is refreshed in the
		// else branch below.
		Map<String, IParameter> currentMap = (Map<String, IParameter>) stat
				.getRequestAttribute("OLAP_CURRENT_PARAMETER_MAP");
		boolean newCreate = false; // 标识是否为新创建的过滤器上的参数
		if (currentMap != null) {
			p = (OutputOlapParameter) currentMap.get(paramName);
		}

		String defaultValue = null;
		String defaultAlias = null;

		if (p == null) {
			newCreate = true;

			p = new OutputOlapParameter(olapQueryBO);

			// When the config entry is missing, use-default-value is off.
			String value = ConfigService.getInstance().getConfigValue(
					SysParams.OLAPPARAMETER_DEFAULT);
			value = value == null ? "false" : value;

			p.setUseDefaultValue(Boolean.valueOf(value));
			p.setDisplay(true);
			p.setPublicParam(false);
			p.setComponentType(ComponentType.OLAPMEMBERPARAM);
			p.setDisplayType(ComponentType.OLAPMEMBERPARAM.name());
			if (isMemberSet)
				p.setType("MemberSet"); //$NON-NLS-0$
			else
				p.setType("Member"); //$NON-NLS-0$

			JSONObject compDefineJson = new JSONObject();
			JSONObject hierarchyJson = new JSONObject();

			// Matches the cube's dimension by the XMLA dimension's unique name and its hierarchy
			// by unique name; if nothing matches, hierarchyJson stays empty.
			Cube cube = OlapDAOFactory.getCubeDAO().load(
					olapQueryBO.getCube().getId());
			Dimension dim;
			DimensionHierarchy hier;

			Iterator dimIterator = cube.getDims().iterator();
			while (dimIterator.hasNext()) {
				dim = (Dimension) dimIterator.next();
				if (dim.getName().equals(
						((XMLA_Dimension) hierarchy.getDimension())
								.getUniqueName())) {
					Iterator hierIterator = dim.getHierarchies().iterator();
					while (hierIterator.hasNext()) {
						hier = (DimensionHierarchy) hierIterator.next();
						if (hier.getName().equals(hierarchy.getUniqueName())) {
							hierarchyJson.put("id", hier.getId()); //$NON-NLS-0$
							String alias = hier.getAlias();
							if (StringUtil.isNullOrEmpty(alias))
								alias = hier.getName();
							hierarchyJson.put("name", alias); //$NON-NLS-0$//$NON-NLS-1$
							break;
						}
					}
					break;
				}
			}
			// The hierarchy JSON is stored as a string inside the component define, and
			// resetparamsValues parses it back in two steps.
			compDefineJson.put("hierarchy", hierarchyJson.toString()); //$NON-NLS-0$
			p.setComponentDefine(compDefineJson.toString());

			p.setMultSelect(false);
			p.setId(paramName);
			p.setCube(cube);
			p.setDisplayWidth(150);
			p.setName(paramName);
			p.setAlias(hierarchy.getCaption());

			// 检查参数在别名下面是否已经设置过别名，如果设置过，则直接使用其设置过别名值
			String cubeId = olapQueryBO.getCube().getId();
			DimensionHierarchy dimHierarchy = OlapMetadataService
					.getInstance().getHierarchyByCubeIdAndName(cubeId,
							hierarchy.getUniqueName());
			if (dimHierarchy != null)
				p.setAlias(dimHierarchy.getAlias());

			List<String> values = new ArrayList<String>();
			StringBuilder standByValue = new StringBuilder();
			// The first expression supplies defaultValue and defaultAlias: the unique name and
			// caption for a member, or the MDX text for both when it is a call. Every expression
			// is also joined with commas into standByValue.
			for (Exp m : exps) {
				if (m instanceof XMLA_Member) {
					XMLA_Member xm = (XMLA_Member) m;
					if (defaultValue == null) {
						defaultValue = xm.getUniqueName();
						defaultAlias = xm.getCaption();
					}
					standByValue.append(xm.getUniqueName()).append(',');
					values.add(xm.getUniqueName());
				} else if (m instanceof FunCall) {
					FunCall fc = (FunCall) m;
					String mdx = fc.toMdx();
					if (defaultValue == null) {
						defaultValue = mdx;
						defaultAlias = mdx;
					}
					standByValue.append(mdx).append(',');
					values.add(mdx);
				}
			}
			// Drops the trailing comma; for example, "[A].[x],[A].[y]," becomes "[A].[x],[A].[y]".
			if (standByValue.length() > 0) {
				standByValue.setLength(standByValue.length() - 1);
			}

			p.setStandbyType(ParamExprType.MDX);
			JSONObject standByJSON = new JSONObject();
			standByJSON.put("isDisplayChild",
					Boolean.parseBoolean(this.getDisplayChildrenOnDice()));
			// For example, this gives "select Distinct({[A].[x],[A].[y]}) on columns,{} on rows
			// from [Sales]".
			standByJSON.put("value", "select Distinct({" + standByValue.toString() + "}) on columns,"
					+ "{} on rows from [" + cube.getName() + "]");
			p.setStandbyValue(standByJSON.toString());

			p.setDefaultType(ParamExprType.MDX);
			// A member set defaults to the whole list, while a single member defaults to the head
			// of the first expression only; SAP sources get an explicit count of 1.
			if (isMemberSet) {
				p.setDefaultValue("select Distinct({" + standByValue.toString() + "}) on columns,"
						+ "{} on rows from [" + cube.getName() + "]");
			} else if (cube.getDataSource().getType() == OlapDataSourceType.SAP) {
				p.setDefaultValue("select Head({" + defaultValue + "}, 1) on columns,"
						+ "{} on rows from [" + cube.getName() + "]");
			} else {
				p.setDefaultValue("select Head({" + defaultValue + "}) on columns,"
						+ "{} on rows from [" + cube.getName() + "]");
			}

		} else {
			// 选择后值(标准参数)不需要修改，只需要修改单选或者多选类型的待选值
			if (p.getStandbyType() == ParamExprType.MDX) {
				Cube cube = OlapDAOFactory.getCubeDAO().load(
						olapQueryBO.getCube().getId());
				StringBuilder standByValue = new StringBuilder();
				for (Exp m : exps) {
					if (m instanceof XMLA_Member) {
						XMLA_Member xm = (XMLA_Member) m;
						standByValue.append(xm.getUniqueName()).append(',');
					} else if (m instanceof FunCall) {
						FunCall fc = (FunCall) m;
						String mdx = fc.toMdx();
						standByValue.append(mdx).append(',');
					}
				}
				if (standByValue.length() > 0) {
					standByValue.setLength(standByValue.length() - 1);
				}

				// Rewrites only the "value" key, so isDisplayChild and any other keys in the
				// existing standby JSON are kept.
				JSONObject standByJSON = new JSONObject(p.getStandbyValue());
				standByJSON.put("value",	"select Distinct({" + standByValue.toString() + "}) on columns,"
						+ "{} on rows from [" + cube.getName() + "]");
				p.setStandbyValue(standByJSON.toString());
			}
		}

		// Both the new path and the reuse path add the parameter to the panel and the status.
		panel.addParameter(p);
		status.addOutputParameter(p);

		// The query-level Parameter is created only when the query's map lacks one with this id.
		Parameter pqParam = (Parameter) paramMap.get(p.getId());
		if (pqParam == null) {
			pqParam = new Parameter(p.getId(), 3, 2);
			paramMap.put(p.getId(), pqParam);
		}

		// Initial values are set only for new parameters; a reused one keeps the value it had
		// before. For a member set, the value is a JSON array of the first expression, or of the
		// hierarchy's DefaultMember when there is none.
		if (newCreate) {
			if (isMemberSet) {
				List<String> set = new ArrayList<String>();
				if (defaultValue == null) {
					set.add(hierarchy.getUniqueName() + ".DefaultMember");
				} else
					set.add(defaultValue);
				MemberSetValue setValue = new MemberSetValue(set);
				pqParam.setOValue(setValue);
				p.setValue(JSONArray.fromCollection(set).toString(),
						defaultAlias);
			} else {
				MemberValue memberValue = new MemberValue(defaultValue);
				pqParam.setOValue(memberValue);
				p.setValue(defaultValue, defaultAlias);
			}
			// 默认添加过滤器成员的默认值
			if (exps != null && exps.size() > 0) {
				ArrayList<String> defaultValues = null;
				try {
					// Any exception is swallowed and treated as having no panel default.
					defaultValues = panel.getParamDefaultValue(p.getId());
				} catch (Exception e) {
				}

				// Index 0 holds the value and index 1 the display text; for a MemberSet,
				// "[A].[x],[A].[y]" splits into the two-item set ["[A].[x]","[A].[y]"].
				if (defaultValues != null && defaultValues.size() > 0) {
					String paramValue = null;
					if (p.getType().equals("MemberSet")) {
						String[] items = defaultValues.get(0).split(",");
						List<String> l = new ArrayList<String>();
						List<String> set = new ArrayList<String>();
						for (String item : items) {
							l.add(item);
							set.add(item);
						}
						paramValue = JSONArray.fromCollection(l).toString();
						MemberSetValue setValue = new MemberSetValue(set);
						pqParam.setOValue(setValue);
					} else if (p.getType().equals("Member")) {
						paramValue = defaultValues.get(0);
						MemberValue memberValue = new MemberValue(paramValue);
						pqParam.setOValue(memberValue);
					}
					p.setCurrentValue(paramValue.toString());
					p.setCurrentDisplayValue(defaultValues.get(1));
				} else {
					// Without panel defaults, the current value and display value are cleared to
					// null.
					p.setCurrentValue(null);
					p.setCurrentDisplayValue(null);
				}
			}

		}
	}

	public List<Exp> getCurrentExpList() {
		return currentExpList;
	}

	/**
	 * <pre>
	 * 重置currentExpList，hierarchiesUsingMemberSet
	 * </pre>
	 * 
	 * @param olapQueryBO
	 * @param olapModel
	 * @param outputOlapParameters
	 * @return
	 */
	public List<IParameter> resetparamsValues(OlapQueryBO olapQueryBO,
			XMLA_Model olapModel, List<IParameter> outputOlapParameters) {
		// Appends to currentExpList, without clearing it, one set of expressions per dice
		// parameter in the query, taken from the matching output parameter's default value. It
		// also syncs hierarchiesUsingMemberSet and returns the output parameters that failed.
		List<IParameter> removeList = new ArrayList<IParameter>();
		Map<String, Parameter> paramMap = olapModel.getPQuery().getParaMap();
		for (Map.Entry<String, Parameter> entry : paramMap.entrySet()) {
			String key = entry.getKey();
			if (key.startsWith("_QUARARIX_Dice_CustomerMember_")) {
				Parameter p = entry.getValue();

				OutputOlapParameter output = null;
				try {
					for (IParameter out : outputOlapParameters) {
						if ((out instanceof OutputOlapParameter)
								&& out.getId().equals(p.getName())) {
							output = (OutputOlapParameter) out;
							break;
						}
					}

					ExpParser parser = new ExpParser();

					switch (output.getDefaultType()) {
					case MDX:
						// The default MDX is parsed in a throwaway query, and its column-axis
						// expression is flattened into plain expressions by getNoFuncallExp.
						String mdx = output.getDefaultValue();
						// parse mdx
						OlapQueryBO newQuery = new OlapQueryBO();
						newQuery.setCube(olapQueryBO.getCube());
						newQuery.init(olapQueryBO.getCube());
						newQuery.setMdx(newQuery.parseMDXDefine(mdx));
						Exp exp = newQuery.getOlapModel().getPQuery()
								.getAxes()[0].getExp();
						try {
							if (exp instanceof FunCall) {
								FunCall call = (FunCall) exp;
								// A call with no arguments means no member was chosen, so the
								// hierarchy's DefaultMember is used.
								if (call.getArgs().length == 0) {
									JSONObject cdefine = JSONObject
											.fromString(output
													.getComponentDefine());
									String hierarchy = cdefine
											.getString("hierarchy"); //$NON-NLS-0$

									JSONObject hObj = JSONObject
											.fromString(hierarchy);
									String hierId = hObj.getString("id"); //$NON-NLS-0$

									// Drops whatever comes before the first '[' in the stored
									// hierarchy id, then appends ".DefaultMember".
									String shortId = hierId.substring(hierId
											.indexOf('['));
									Exp argExp = expParser
											.resolve(shortId + ".DefaultMember", //$NON-NLS-0$
													olapModel.getMdxExpHelper());
									currentExpList.add(argExp);
								} else {
									for (Exp arg : call.getArgs()) {
										Exp argExp = this.expParser.resolve(
												arg.toMdx(),
												olapModel.getMdxExpHelper());

										currentExpList
												.addAll(getNoFuncallExp(argExp,
														olapModel));
									}
								}
							}
						} catch (Exception e) {
							// Any failure while resolving the MDX falls back to the hierarchy's
							// DefaultMember.
							JSONObject cdefine = JSONObject.fromString(output
									.getComponentDefine());
							String hierarchy = cdefine.getString("hierarchy"); //$NON-NLS-0$

							JSONObject hObj = JSONObject
									.fromString(hierarchy);
							String hierId = hObj.getString("id"); //$NON-NLS-0$

							String shortId = hierId.substring(hierId
									.indexOf('['));
							Exp argExp = expParser.resolve(shortId
									+ ".DefaultMember",
									olapModel.getMdxExpHelper());
							currentExpList.add(argExp);
						}
						newQuery.close();
						break;
					// A non-empty default is a JSON array of arrays; the first element of each
					// inner array is resolved as one expression.
					case CONSTLIST:
						String arrayStr = output.getDefaultValue();
						JSONArray array = JSONArray.fromString(arrayStr);
						if (arrayStr.length() == 0) {
							JSONObject cdefine = JSONObject.fromString(output
									.getComponentDefine());
							String hierarchy = cdefine.getString("hierarchy"); //$NON-NLS-0$

							JSONObject hObj = JSONObject
									.fromString(hierarchy);
							String hierId = hObj.getString("id"); //$NON-NLS-0$

							String shortId = hierId.substring(hierId
									.indexOf('['));
							Exp argExp = expParser.resolve(shortId + ".DefaultMember", //$NON-NLS-0$
									olapModel.getMdxExpHelper());
							currentExpList.add(argExp);
						} else {
							int len = array.length();
							for (int i = 0; i < len; i++) {
								JSONArray array2 = JSONArray.fromString(array
										.getString(i));
								currentExpList.add(parser.resolve(
										array2.getString(0),
										olapModel.getMdxExpHelper()));
							}
						}
						break;
					// A member tree always starts from the hierarchy's DefaultMember.
					case MEMBERTREE:
						JSONObject cdefine = JSONObject.fromString(output
								.getComponentDefine());
						String hierarchy = cdefine.getString("hierarchy"); //$NON-NLS-0$

						JSONObject hObj = JSONObject.fromString(hierarchy);
						String hierId = hObj.getString("id"); //$NON-NLS-0$

						String shortId = hierId.substring(hierId.indexOf('['));
						Exp argExp = expParser.resolve(shortId
								+ ".DefaultMember", olapModel.getMdxExpHelper());
						currentExpList.add(argExp);
						break;
					default:
						break;
					}

					// The output parameter's type decides whether this name is added to or removed
					// from the member-set names.
					if (output.getType().equals("MemberSet")) {
						this.hierarchiesUsingMemberSet.add(key);
					} else {
						this.hierarchiesUsingMemberSet.remove(key);
					}
				} catch (Exception e) {
					// Any failure is logged and reported in the query's error list, and the output
					// parameter, if one was found, is returned for removal.
					log.warn(e.getMessage(), e);
					olapQueryBO.getErrorList().add(
							OlapErrorCode.OLAP_QUERY_PARAM_ERROR + ":\n"
									+ p.getName());
					if (output != null)
						removeList.add(output);
				}
			}
		}

		return removeList;
	}

	/**
	 * <pre>
	 * 无嵌套函数
	 * </pre>
	 * 
	 * @param exp
	 * @param olapModel
	 * @return
	 */
	private List<Exp> getNoFuncallExp(Exp exp, XMLA_Model olapModel) {
		// Flattens nested calls into their leaf arguments, re-resolving each argument's MDX text.
		// ALLMEMBERS calls, calls with no arguments and <NamedSet> calls are kept whole, so a call
		// over members X and Y gives [X, Y].
		List<Exp> exps = new ArrayList<Exp>();
		if (exp instanceof FunCall) {
			FunCall call = (FunCall) exp;
			if (call.isCallTo("ALLMEMBERS")) {
				exps.add(exp);
			} else if (call.getArgs().length == 0
					|| call.isCallTo("<NamedSet>")) {
				exps.add(exp);
			} else {
				for (Exp arg : call.getArgs()) {
					Exp argExp = this.expParser.resolve(arg.toMdx(),
							olapModel.getMdxExpHelper());
					exps.addAll(getNoFuncallExp(argExp, olapModel));
				}
			}
		} else {
			exps.add(exp);
		}
		return exps;
	}

	/**
	 * <pre>
	 * 重置参数。
	 * @param olapQuery
	 * @param param
	 * </pre>
	 */
	public void resetParamType(OlapQueryBO olapQuery, OlapParameter param) {
		// Switches one parameter's slicer entry in place: a MemberSet becomes a calculated member,
		// and any other type becomes a bare Parameter call. It does not fire a model change.
		XMLA_Model model = (XMLA_Model) olapQuery.getOlapModel();
		ParsedQuery pq = model.getPQuery();

		Exp exp = pq.getSlicer();
		if (param.getType().equals("MemberSet")) {
			ExpParser parser = new ExpParser();

			String paramName = param.getId();
			JSONObject jDefine = JSONObject.fromString(param
					.getComponentDefine());
			JSONObject jHierarchy = JSONObject.fromString(jDefine
					.getString("hierarchy"));
			// The hierarchy is loaded by the id stored in the component define, and its name must
			// equal the XMLA hierarchy's unique name for the slicer match below.
			DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory
					.getDimensionHierarchyDAO().load(
							jHierarchy.getString("id"));
			String memName = hierarchy.getName() + ".[" + paramName //$NON-NLS-0$
					+ "]";
			String text = "Sum({Parameter(\"" + paramName + "\")})"; //$NON-NLS-0$
			if (this.useAggregate) {
				text = "Aggregate({Parameter(\"" + paramName + "\")})"; //$NON-NLS-0$
			}
			Formula f = parser.parseCustomMember(memName, text);
			pq.addFormula(f);

			if (exp != null && exp instanceof FunCall) {
				FunCall call = (FunCall) exp;
				// Only the first Parameter call on the matching hierarchy is replaced, by writing
				// into the array returned by getArgs.
				for (int i = 0; i < call.getArgs().length; i++) {
					Exp arg = call.getArgs()[i];
					if (arg instanceof FunCall) {
						FunCall argCall = (FunCall) arg;
						XMLA_Hierarchy hier = null;
						if (argCall.isCallTo("Parameter")
								&& (hier = QueryDefineUtil
										.getFunCallHierarchy(argCall))
										.getUniqueName().equals(
												hierarchy.getName())) {
							XMLA_Member m = (XMLA_Member) model
									.lookupMemberByUName(memName);
							if (m == null) {
								m = new XMLA_Member(olapQuery.getOlapModel(),
										memName, hier.getLabel(), hier, null,
										true);
							}

							FunCall sumExp = (FunCall) f.getExp();
							FunCall bracesFunCall = (FunCall) sumExp.getArgs()[0];
							FunCall paramFunCall = (FunCall) bracesFunCall.getArgs()[0];
							paramFunCall.setPQuery(pq);
							paramFunCall.setHierarchy(hier);

							call.getArgs()[i] = m;
							break;
						}
					}
				}
			}

			this.hierarchiesUsingMemberSet.add(param.getId());
		} else {
			String paramName = param.getId();
			JSONObject jDefine = JSONObject.fromString(param
					.getComponentDefine());
			JSONObject jHierarchy = JSONObject.fromString(jDefine
					.getString("hierarchy"));
			DimensionHierarchy hierarchy = (DimensionHierarchy) OlapDAOFactory
					.getDimensionHierarchyDAO().load(
							jHierarchy.getString("id"));
			String memName = hierarchy.getName() + ".[" + paramName //$NON-NLS-0$
					+ "]";

			// Removes the calculated member that the MemberSet form added, then puts a bare
			// Parameter call back for the first member on that hierarchy.
			pq.removeFormula(memName);

			if (exp != null && exp instanceof FunCall) {
				FunCall call = (FunCall) exp;
				for (int i = 0; i < call.getArgs().length; i++) {
					Exp arg = call.getArgs()[i];
					if (arg instanceof XMLA_Member) {
						XMLA_Member m = (XMLA_Member) arg;
						XMLA_Hierarchy hier = (XMLA_Hierarchy) m.getHierarchy();
						if (hier.getUniqueName().equals(hierarchy.getName())) {
							FunCall paramCall = new FunCall(
									"Parameter", new Exp[] { Literal
											.createString("\"" + paramName + "\"") },
									0);
							paramCall.setPQuery(pq);
							paramCall.setHierarchy(hier);
							call.getArgs()[i] = paramCall;
							break;
						}
					}
				}
			}

			this.hierarchiesUsingMemberSet.remove(param.getId());
		}
	}

	public String getDisplayChildrenOnDice() {
		// Falls back to "false"; because the caller uses Boolean.parseBoolean, any value other
		// than a case-insensitive "true" means false.
		String value = ConfigService.getInstance().getConfigValue(
				SysParams.OLAP_DISPLAY_CHILDREN_ON_DICE);
		return value == null ? "false" : value;
	}
}
