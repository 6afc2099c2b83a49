package quararix.olap.query;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.mdxparse.Parameter;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.query.DrillExpandMemberExt;
import com.tonbeller.jpivot.olap.query.DrillReplaceExt;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.xmla.XMLA_Dimension;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_Member;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.chart.IChartBO;
import quararix.freequery.expression.DateValue;
import quararix.freequery.expression.MemberSetValue;
import quararix.freequery.expression.MemberValue;
import quararix.freequery.expression.MultiValue;
import quararix.freequery.expression.NumValue;
import quararix.freequery.expression.ParamValue;
import quararix.freequery.expression.StrValue;
import quararix.freequery.report.ReportParameterBO;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapQueryService;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.HiddenSetting;
import quararix.olap.meta.MemberFormatter;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.query.extend.AbstractFunction;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.Selection;
import quararix.olap.query.querydefine.SelectionType;
import quararix.olap.query.querydefine.SubtotalInfo;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.util.StringUtil;

public class OlapQueryBO implements IOlapQueryBO {
	private com.tonbeller.jpivot.xmla.XMLA_Model olapModel;
	OlapQueryDefine queryDefine = new OlapQueryDefine();
	private Map<String, String> paramsValue = new HashMap<String, String>();
	private QueryStatus queryStatus = new QueryStatus(this);
	private IParameterPanel parameterPanel;
	private List<SubtotalInfo> useSubTotalInfoList = new ArrayList<SubtotalInfo>();
	private List<AbstractFunction> useFunctionList = new ArrayList<AbstractFunction>();
	private List<IChartBO> charts = new ArrayList<IChartBO>();

	
	
	/**
	 * Collects formatters from custom members, subtotals and functions into one list sorted by
	 * solve order. Custom members without a component definition are skipped. So are custom
	 * members and subtotals with neither a data type nor a format type.
	 */
	protected List<MemberFormatter> getUsedCustomMemberFormatters(){
		List<MemberFormatter> memberFormatters = new ArrayList<MemberFormatter>();
		for (CustomMember cm : getUsedCustomMembers()){
			String componentDefine = cm.getComponentDefine();
			if(StringUtil.isNullOrEmpty(componentDefine))
				continue;
			JSONObject jObj = JSONObject.fromString(componentDefine);					
			String dataType = jObj.getString("dataType");
			String formatType = jObj.getString("formatType");
			if(StringUtil.isNullOrEmpty(dataType) && StringUtil.isNullOrEmpty(formatType)){
				continue;
			}else{
				MemberFormatter formatter = new MemberFormatter();
				formatter.setMemberName(cm.getUniqueName());
				formatter.setDataType(dataType);
				formatter.setFormatType(formatType);
				formatter.setSolveOrder(cm.getSolveOrder());
				memberFormatters.add(formatter);
			}
		}
		
		int subtotalInfoCount = 0;
		for (SubtotalInfo info : useSubTotalInfoList) {
			if(StringUtil.isNullOrEmpty(info.getDataType()) && StringUtil.isNullOrEmpty(info.getFormatType())){
				continue;
			}else{
				MemberFormatter formatter = new MemberFormatter();
				// The suffix counter only advances for subtotals that carry a data type or format
				// type. With three subtotals where only the first and third have a format, the
				// names end in _0 and _1.
				formatter.setMemberName(info.getHierUniqueName()+".[QUARARIX_Subtotal_" + info.getCalculateType().name() + "_"+ (subtotalInfoCount++) +"]");
				formatter.setDataType(info.getDataType());
				formatter.setFormatType(info.getFormatType());
				formatter.setSolveOrder(info.getSolveOrder());
				memberFormatters.add(formatter);
			}
		}
		
		for (AbstractFunction func : useFunctionList) {
			MemberFormatter formatter = new MemberFormatter();
			formatter.setMemberName(func.getHierarchyName()+".["+func.getExpMemberName()+"]");
			formatter.setDataType(func.getDataType());
			formatter.setFormatType(func.getFormatType());
			formatter.setSolveOrder(func.getSolveOrder());
			memberFormatters.add(formatter);
		}
		
		// This second pass registers the same subtotals under a name-based member name as well, so
		// a format applies whichever naming form the generated MDX uses.
		for (SubtotalInfo info : useSubTotalInfoList) {
			if(StringUtil.isNullOrEmpty(info.getDataType()) && StringUtil.isNullOrEmpty(info.getFormatType())){
				continue;
			}else{
				MemberFormatter formatter = new MemberFormatter();
				formatter.setMemberName(info.getHierUniqueName()+".[QUARARIX_Subtotal_" + info.getName() + "]");
				formatter.setDataType(info.getDataType());
				formatter.setFormatType(info.getFormatType());
				formatter.setSolveOrder(info.getSolveOrder());
				memberFormatters.add(formatter);
			}
		}
		
		MemberFormatter[] formatters= memberFormatters.toArray(new MemberFormatter[0]);
		// Formatters are ordered by ascending solve order. A solve order that is missing or not an
		// integer counts as 1, so such entries sort among those with an explicit 1.
		Arrays.sort(formatters, new Comparator() {
    		public int compare(Object g1, Object g2) {
    			MemberFormatter info1 = (MemberFormatter)g1;
    			MemberFormatter info2 = (MemberFormatter)g2;
    			
    			int solveOrderNum1 = 1;
    			int solveOrderNum2 = 1;
    			try{
    				solveOrderNum1 = Integer.parseInt(info1.getSolveOrder());
    			}catch(Exception e){
    				
    			}
    			try{
    				solveOrderNum2 = Integer.parseInt(info2.getSolveOrder());
    			}catch(Exception e){
    				
    			}
    			return solveOrderNum1 - solveOrderNum2;
    		}
    	});
    	// The result is a fixed-size list backed by the sorted array, so callers cannot add or
    	// remove entries.
    	memberFormatters.clear();
    	memberFormatters = Arrays.asList(formatters);
		
		return memberFormatters;
	}

	/**
	 * Fills every MDX parameter of the parsed query. afterParse must run first, so the parameter
	 * map is complete. Keys with the SelectedMembers prefix get the current axis expression of
	 * that hierarchy. Keys with the VisibleMembers prefix get a set built from the hierarchy,
	 * filters and hidden settings. Any other key is taken from the parameter panel and is left
	 * untouched when the panel has no value for it.
	 */
	public void setParameterValues() throws OlapException {
		olapModel.getPQuery().afterParse();
		Map<String, ParamValue> paramsValue = this.parameterPanel.getParamValues();
		for (Map.Entry<String, com.tonbeller.jpivot.olap.mdxparse.Parameter> entry : olapModel.getPQuery().getParaMap()
				.entrySet()) {
			String key = entry.getKey();
			Parameter param = entry.getValue();
			if (key.startsWith("_QUARARIX_AutoParam_SelectedMembers_")) {
				String hierName = key.substring("_QUARARIX_AutoParam_SelectedMembers_".length());
				for (Quax quax : olapModel.getQueryAdapter().getQuaxes()) {
					int len = quax.getHiers().length;
					for (int i = 0; i < len; i++) {
						// If the hierarchy appears on more than one axis, the last match wins,
						// because each match overwrites the value.
						if (((XMLA_Hierarchy) quax.getHiers()[i]).getUniqueName().equals(hierName)) {
							Exp dimExp = (Exp) quax.genExpForDim(i);
							String mdx = dimExp.toMdx();
							param.setOValue(mdx);
						}
					}
				}
			} else if (key.startsWith("_QUARARIX_AutoParam_VisibleMembers_")) {
				String hierName = key.substring("_QUARARIX_AutoParam_VisibleMembers_".length());
				XMLA_QuaxUti util = new XMLA_QuaxUti();

				Exp exp;
				int ordinal = getQuaxOrdinalByHierUniqueName(hierName);
				exp = genExpForHir(hierName);
				if (exp instanceof XMLA_Member) {
					//不能是XMLA_Member,所以在XMLA_Member外围加一个{}
					exp = (Exp) util.createFunCall("{}", new Object[] { exp }, 2);
				} else {
					// Custom members whose MDX calls GetVisibleMembers are removed from the set
					// with EXCEPT. Leaving them in would make the member refer back to the set it
					// is defined from.
					List<CustomMember> memberList = getQueryStatus().getUsedCustomMembers();
					for (CustomMember cm : memberList) {
						if (hierName.equals(cm.getHierarchyName())
								&& cm.getMdxDefine().indexOf("GetVisibleMembers") != -1) {
							Exp tempExp = (Exp) util.createFunCall("{}", new Object[] { Literal
									.createString(cm.getUniqueName()) }, 2);
							exp = (Exp) util.createFunCall("EXCEPT", new Object[] { exp, tempExp }, 0);
						}
					}
				}

				exp = addFilter(hierName, exp);

				List<HiddenSetting> hiddenSettingList = getQueryStatus().getHiddenSettings();
				// Hidden settings only apply to the axis this hierarchy sits on: COLUMN means axis
				// ordinal 0 and ROW means ordinal 1.
				if (hiddenSettingList.size() > 0 && exp != null) {
					Quax[] quaxs = getOlapModel().getQueryAdapter().getQuaxes();
					Quax quax = quaxs[ordinal];
					Object conditionExp = null;

					for (HiddenSetting setting : hiddenSettingList) {
						if (StringUtil.equals("COLUMN", setting.getAxis()) && ordinal == 0
								|| StringUtil.equals("ROW", setting.getAxis()) && ordinal == 1) {
							Object row = null;
							List<String> pathList = setting.getMemberPath();
							// Path element i is compared with the current member of hierarchy i on
							// the axis, so a path must not be longer than the axis's hierarchy
							// count.
							for (int i = 0; i < pathList.size(); i++) {
								String path = pathList.get(i);
								XMLA_Hierarchy xmlaHierarchy = (XMLA_Hierarchy) quax.getHiers()[i];
								Object current = util.createFunCall("CurrentMember", new Object[] { xmlaHierarchy },
										1);
								Exp currentName = (Exp) util.createFunCall("uniquename", new Object[] { current },
										1);
								Exp nameExp = Literal.createString(quoteMdxString(path));
								Object temp = util
										.createFunCall("=", new Object[] { currentName, nameExp }, 4);
								if (row == null) {
									row = temp;
								} else {
									row = util.createFunCall("and", new Object[] { row, temp }, 4);
								}
							}
							if (row != null) {
								row = util.createFunCall("()", new Object[] { row }, 3);
								if (conditionExp == null) {
									conditionExp = row;
								} else {
									conditionExp = util.createFunCall("or", new Object[] { conditionExp, row },
											4);
								}
							}
						}
					}

					// The result has the form Filter(set, Not((path1) or (path2))), so any tuple
					// that matches a hidden path is dropped.
					if (conditionExp != null) {
						conditionExp = util.createFunCall("()", new Object[] { conditionExp }, 3);
						conditionExp = new FunCall("Not", new Exp[] { (Exp) conditionExp }, 4);
						exp = (Exp) util.createFunCall("Filter", new Object[] { exp, conditionExp }, 0);
					}

				}

				// A null expression leaves the parameter value null.
				String mdx = exp == null ? null : exp.toMdx();
				param.setOValue(mdx);

			} else {
				ParamValue value = paramsValue.get(key);
				if (null != value) {
					IParameter p = (IParameter) this.parameterPanel.getParams().get(key);
					setParameterValue(key, getParameterValue(p), getParameterDisplayValue(p));
					if ((Object) value instanceof StrValue) {
						String rawValue = ((StrValue) (Object) value).getValue();
						if (null != rawValue) {
							String stringValue = rawValue;
							// One pair of surrounding single quotes is stripped before any MDX
							// quoting, so 'abc' becomes abc.
							if (rawValue.startsWith("'") && rawValue.endsWith("'")) {
								stringValue = rawValue.substring(1, rawValue.length() - 1);
							}
							
							if (p instanceof ReportParameterBO) {
								ReportParameterBO paramBO = (ReportParameterBO) p;
								JSONObject jObj = JSONObject.fromString(paramBO.getComponentDefine());
								// Report parameters are quoted unless mdxUseQuotationMark is
								// explicitly false. Output OLAP parameters below are quoted only
								// when the flag is present and true.
								if (!jObj.has("mdxUseQuotationMark")) {
									stringValue = quoteMdxString(stringValue);
								} else if (jObj.getBoolean("mdxUseQuotationMark")) {
									stringValue = quoteMdxString(stringValue);
								}
							}
							param.setOValue(stringValue);
						}
					} else if ((Object) value instanceof NumValue) {
						param.setOValue(((NumValue) (Object) value).getValue());
					} else if ((Object) value instanceof MultiValue) {
						param.setOValue(((MultiValue) (Object) value).getValue());
					} else if (value instanceof MemberValue || value instanceof MemberSetValue) {
						String stringValue = value.toString();
						if (p instanceof OutputOlapParameter) {
							OutputOlapParameter paramBO = (OutputOlapParameter) p;
							JSONObject jObj = JSONObject.fromString(paramBO.getComponentDefine());	
							if (jObj.has("mdxUseQuotationMark") && jObj.getBoolean("mdxUseQuotationMark")) {
								stringValue = quoteMdxString(stringValue);
							}
						}
						param.setOValue(stringValue);
					} else if ((Object) value instanceof DateValue) {
						String stringValue = ((DateValue) (Object) value).getValue();
						if (null != stringValue) {
							
							if (p instanceof ReportParameterBO) {
								ReportParameterBO paramBO = (ReportParameterBO) p;
								JSONObject jObj = JSONObject.fromString(paramBO.getComponentDefine());
								if (!jObj.has("mdxUseQuotationMark")) {
									stringValue = quoteMdxString(stringValue);
								} else if (jObj.getBoolean("mdxUseQuotationMark")) {
									stringValue = quoteMdxString(stringValue);
								}
							}
							param.setOValue(stringValue);
						}
					} else {
						// A value of any other type is rejected rather than passed into the MDX.
						throw new QuararixException(OlapErrorCode.EXPR_PARAME_NULL_VALUE).setDetail(value.toString());
					}
				}
			}
		}
	}

	/**
	 * Metadata objects such as members, hierarchies, dimensions and levels are shared, not cloned.
	 * Every other expression is cloned, so changes to the copy do not reach the original.
	 */
	private Exp cloneExp(Exp exp) {
		if (exp == null)
			return null;
		Exp cloneExp;
		if (exp instanceof XMLA_Member || exp instanceof XMLA_Hierarchy || exp instanceof XMLA_Dimension
				|| exp instanceof XMLA_Level) {
			cloneExp = exp;
		} else {
			cloneExp = (Exp) exp.clone();
		}
		return cloneExp;
	}

	/**
	 * Wraps a value in double quotes and doubles any inner quote. For example, ab"c becomes
	 * "ab""c".
	 */
	private static String quoteMdxString(String value) {
		return "\"" + value.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Parameter placeholders are resolved by parseMDXDefine before the MDX is handed to the model.
	 */
	public void setParameterableMdx(String mdx) {
		mdx = parseMDXDefine(mdx);
		setMdx(mdx);
	}

	public void setMdx(String mdx) {
		try {
			// The memo is refreshed from the new quaxes, so later drill calls start from this MDX.
			this.olapModel.setUserMdx(mdx);
			this.updateMemoFromQuaxs();
		} catch (OlapException e) {
			QuararixException se = newQuararixException(OlapErrorCode.OLAP_QUERY_MDX_ERROR, e);
			throw se;
		}
	}

	/**
	 * Charts are removed from the chart service before the model is destroyed.
	 */
	public void close() {
		for (IChartBO chart : this.charts) {
			OlapQueryService.getInstance().getChartService().deleteChartBO(chart.getClientId());
		}
		this.olapModel.destroy();
	}

	/**
	 * Each navigation call first pushes the memo into the quaxes, then changes the query. After
	 * that it captures the new query state and writes the quaxes back to the memo. Changing this
	 * order would act on stale axes.
	 */
	public void drillDown(String memberName) {
		this.updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillReplaceExt drillReplaceExt = (DrillReplaceExt) this.olapModel.getExtension("drillReplace");
		drillReplaceExt.drillDown(member);
		queryDefine = getCurrentQueryState();
		this.updateMemoFromQuaxs();
		int axisOrdinal = this.olapModel.getQueryAdapter().findQuax(member.getLevel().getHierarchy()).getOrdinal();
		// Drilling on the column axis (ordinal 0) changes the columns, so grid filters are dropped
		// and any active sort is applied again to the new columns.
		if (axisOrdinal == 0) {
			this.queryStatus.getGridFilters().clear();
			if (isSorting()) {
				this.sort(false, 0, getSortMode(), getSortPosMembers());
			}
		}
		// Named sets and custom members that no longer appear on any axis or the slicer are
		// removed from the used lists.
		synsNameSet(this.queryDefine, this.queryStatus);
		synsCustomMembers(this.queryDefine, this.queryStatus);
	}

	private void synsNameSet(OlapQueryDefine queryDefine, QueryStatus queryStatus) {
		List<NamedSet> namedSetList = queryStatus.getUsedNamedSets();
		List<String> ids = new ArrayList<String>();
		for (@SuppressWarnings("rawtypes")
		Iterator iterator = namedSetList.iterator(); iterator.hasNext();) {
			NamedSet namedSet = (NamedSet) iterator.next();
			boolean exist = isNamedSetInOlapQueryDefine(namedSet, queryDefine);
			if (!exist) {
				ids.add(namedSet.getId());
			}
		}
		for (String id : ids) {
			removeUsedNamedSet(id);
		}
	}

	private boolean isNamedSetInOlapQueryDefine(NamedSet namedSet, OlapQueryDefine queryDefine) {
		List<OlapQueryAxisDefine> axisList = queryDefine.getAxisList();
		List<OlapQueryAxisDefine> allAxisDefine = new ArrayList<OlapQueryAxisDefine>();
		allAxisDefine.addAll(axisList);
		// The slicer counts as an axis, so sets used only in the slicer are kept.
		if (queryDefine.getDice() != null) {
			allAxisDefine.add(queryDefine.getDice());
		}
		for (OlapQueryAxisDefine olapQueryAxisDefine : allAxisDefine) {
			List<HierarchyDefine> hierList = olapQueryAxisDefine.getHierarchys();
			for (HierarchyDefine hierarchyDefine : hierList) {
				List<Selection> selectionList = hierarchyDefine.getSelections();
				for (Selection selection : selectionList) {
					if (selection.getSelectionType().equals(SelectionType.FUNCALL_NAMEDSET)) {
						String mdx = selection.getMdx();
						int len = mdx.length();
						// A named-set selection's MDX is compared with its first and last
						// characters removed. For example, [Top10] matches a set named Top10.
						if (mdx.substring(1, len - 1).equals(namedSet.getName())) {
							return true;
						}
					}
				}

			}
		}
		return false;
	}

	private void synsCustomMembers(OlapQueryDefine queryDefine, QueryStatus queryStatus) {
		List<CustomMember> namedSetList = queryStatus.getUsedCustomMembers();
		List<String> ids = new ArrayList<String>();
		for (@SuppressWarnings("rawtypes")
		Iterator iterator = namedSetList.iterator(); iterator.hasNext();) {
			CustomMember customMember = (CustomMember) iterator.next();
			boolean exist = isCustomMemberInOlapQueryDefine(customMember, queryDefine);
			if (!exist) {
				ids.add(customMember.getId());
			}
		}
		for (String id : ids) {
			removeUsedCustomMember(id);
		}
	}

	private boolean isCustomMemberInOlapQueryDefine(CustomMember customMember, OlapQueryDefine queryDefine) {
		List<OlapQueryAxisDefine> axisList = queryDefine.getAxisList();
		List<OlapQueryAxisDefine> allAxisDefine = new ArrayList<OlapQueryAxisDefine>();
		allAxisDefine.addAll(axisList);
		if (queryDefine.getDice() != null) {
			allAxisDefine.add(queryDefine.getDice());
		}
		for (OlapQueryAxisDefine olapQueryAxisDefine : allAxisDefine) {
			List<HierarchyDefine> hierList = olapQueryAxisDefine.getHierarchys();
			for (HierarchyDefine hierarchyDefine : hierList) {
				List<Selection> selectionList = hierarchyDefine.getSelections();
				for (Selection selection : selectionList) {
					if (selection.getSelectionType().equals(SelectionType.CUSTOM_XMLA_MEMBER)) {
						String mdx = selection.getMdx();
						int len = mdx.length();
						// A custom member matches only on an exact unique-name match.
						if (mdx.equals(customMember.getUniqueName())) {
							return true;
						}
					}
				}

			}
		}
		return false;
	}

	/**
	 * If the member is not cached, it is fetched once and then looked up again. The result can
	 * still be null when the fetch finds nothing.
	 */
	public com.tonbeller.jpivot.olap.model.Member getMember(String memberName) {
		com.tonbeller.jpivot.olap.model.Member member = this.olapModel.lookupMemberByUName(memberName);
		if (member == null) {
			try {
				this.olapModel.retrieveMember(memberName);
			} catch (OlapException e) {
				QuararixException se = newQuararixException(OlapErrorCode.OLAP_QUERY_CAN_NOT_GET_MEMBER, e);
				throw se;
			}
			member = this.olapModel.lookupMemberByUName(memberName);
		}
		return member;
	}

	private com.tonbeller.jpivot.olap.model.Level getLevel(String levelName) {
		return this.olapModel.lookupLevelByUName(levelName);
	}

	public void drillUp(String memberName) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillReplaceExt drillReplaceExt = (DrillReplaceExt) olapModel.getExtension("drillReplace");
		drillReplaceExt.drillUp(member);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
		int axisOrdinal = this.olapModel.getQueryAdapter().findQuax(member.getLevel().getHierarchy()).getOrdinal();
		if (axisOrdinal == 0) {
			this.queryStatus.getGridFilters().clear();
			if (isSorting()) {
				this.sort(false, 0, getSortMode(), getSortPosMembers());
			}
		}		
		synsNameSet(queryDefine, queryStatus);
		synsCustomMembers(queryDefine, queryStatus);
	}

	public void expandMember(String memberName) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillExpandMemberExt drillExpandMemberExt = (DrillExpandMemberExt) this.olapModel
				.getExtension("drillExpandMember");
		drillExpandMemberExt.expand(member);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	public void collapseMember(String memberName) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillExpandMemberExt drillExpandMemberExt = (DrillExpandMemberExt) this.olapModel
				.getExtension("drillExpandMember");
		drillExpandMemberExt.collapse(member);
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	public void collapseOrExpandMember(String memberName) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member member = getMember(memberName);
		DrillExpandMemberExt drillExpandMemberExt = (DrillExpandMemberExt) this.olapModel
				.getExtension("drillExpandMember");
		int ret = drillExpandMemberExt.collapse(member);
		// nothing was collapsed, so expand instead
		if (ret == 0) {
			drillExpandMemberExt.expand(member);
		}
		queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	/**
	 * Every name in the path is resolved to a member, in order. Together they form the position
	 * that is expanded.
	 */
	public void expandPosition(String[] memberPath) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member[] members = new com.tonbeller.jpivot.olap.model.Member[memberPath.length];
		for (int i = 0; i < members.length; i++)
			members[i] = getMember(memberPath[i]);
		this.olapModel.getQueryAdapter().expand(members);
		this.queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}

	public void collapsePosition(String[] memberPath) {
		updateQuaxsFromMemo();
		com.tonbeller.jpivot.olap.model.Member[] members = new com.tonbeller.jpivot.olap.model.Member[memberPath.length];
		for (int i = 0; i < members.length; i++)
			members[i] = getMember(memberPath[i]);
		this.olapModel.getQueryAdapter().collapse(members);
		this.queryDefine = getCurrentQueryState();
		updateMemoFromQuaxs();
	}
}
