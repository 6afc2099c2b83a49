package quararix.olap.query;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import quararix.QuararixException;
import quararix.cache.CacheBuilderFactory;
import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.Parameter;
import quararix.freequery.util.ParamExprType;
import quararix.net.sf.json.JSONArray;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.OlapQueryService;
import quararix.olap.expression.ExpressionBuilder;
import quararix.olap.expression.ExpressionUtil;
import quararix.olap.expression.ast.CustomMemberNode;
import quararix.olap.expression.ast.ExpressionNode;
import quararix.olap.expression.ast.FunctionNode;
import quararix.olap.expression.ast.NamedSetNode;
import quararix.olap.expression.ast.Node;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.Selection;
import quararix.olap.query.querydefine.SelectionType;
import quararix.param.IParameter;
import quararix.util.CommonUtil;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class OlapQueryBO implements IOlapQueryBO
{
	private Cube cube;
	private List<IParameter> tempParams = new ArrayList<IParameter>();
	private List<CustomMember> globalCustomMembers = new ArrayList<CustomMember>();
	private QueryStatus queryStatus = new QueryStatus(this);
	private List<NamedSet> namedSets = new ArrayList<NamedSet>();
	private SimpleReportBO reportBO;
	private BusinessViewBO viewBO;

	
	
	/**
	 * Removes a local custom member, or failing that a global one, first taking it off whichever
	 * axis or slicer uses it. Returns the unique name only for a local member and null otherwise.
	 * A global member is also deleted from the catalog, and the global list is reloaded.
	 */
	public String removeCustomMember(String id)
	{
		Iterator<CustomMember> it = getCustomMembers().iterator();
		while (it.hasNext())
		{
			CustomMember customMember = it.next();
			if (customMember.getId().equals(id))
			{
				if (getUsedCustomMemberById(id) != null)
				{
					int axis = getCustomMemberAxis(customMember);
					if (axis != -1)
					{
						// axis 2 is the dice (slicer)
						if (axis == 2)
						{
							removeMembersFromDice(new String[] { customMember.getUniqueName() }, false);
						}
						else
						{
							removeMembersFromAxis(axis, null, customMember.getHierarchyName(),
									new String[] { customMember.getUniqueName() });
						}
					}
					else
					{
						removeUsedCustomMember(id);
					}
				}
				// The local member is removed from the list after its axis entries are cleared,
				// because the axis lookup matches on its unique name.
				it.remove();
				return customMember.getUniqueName();
			}
		}

		if (getGlobalCustomMember(id) != null)
		{
			CustomMember customMember = getGlobalCustomMember(id);
			int axis = getCustomMemberAxis(customMember);
			if (axis != -1)
			{
				if (axis == 2)
				{
					removeMembersFromDice(new String[] { customMember.getUniqueName() }, false);
				}
				else
				{
					removeMembersFromAxis(axis, null, customMember.getHierarchyName(),
							new String[] { customMember.getUniqueName() });
				}
			}

			OlapMetadataService.getInstance().getCatalogTreeModule().deleteCatalogElement(id);
			reloadGlobalCustomMember();
		}

		return null;
	}

	/**
	 * Returns 2 for the dice (slicer), otherwise the index of the first axis that holds the
	 * member, or -1 if none does. The dice is checked first.
	 */
	private int getCustomMemberAxis(CustomMember customMember)
	{
		OlapQueryDefine queryDefine = getCurrentQueryState();
		if (queryDefine.getDice() != null && isCustomMemberInAxis(customMember, queryDefine.getDice()))
		{
			return 2;
		}
		if (queryDefine.getAxisList() != null)
		{
			for (int i = 0; i < queryDefine.getAxisList().size(); i++)
			{
				if (isCustomMemberInAxis(customMember, (OlapQueryAxisDefine) queryDefine.getAxisList().get(i)))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Matches only CUSTOM_XMLA_MEMBER selections whose MDX equals the member's unique name.
	 */
	private boolean isCustomMemberInAxis(CustomMember customMember, OlapQueryAxisDefine olapQueryAxisDefine)
	{
		List<HierarchyDefine> hierList = olapQueryAxisDefine.getHierarchys();
		for (HierarchyDefine hierarchyDefine : hierList)
		{
			List<Selection> selectionList = hierarchyDefine.getSelections();
			for (Selection selection : selectionList)
			{
				if (selection.getSelectionType().equals(SelectionType.CUSTOM_XMLA_MEMBER))
				{
					String mdx = selection.getMdx();
					if (StringUtil.equals(mdx, customMember.getUniqueName()))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	public CustomMember getCustomMember(String id)
	{
		for (CustomMember customMember : getCustomMembers())
		{
			if (customMember.getId().equals(id))
			{
				return customMember;
			}
		}
		return null;
	}

	/**
	 * Global members are checked first, and their alias and MDX are refreshed from storage. A
	 * global member that no longer exists in storage throws rather than falling back to the local
	 * list.
	 */
	public CustomMember getCustomMemberByName(String name)
	{
		for (CustomMember customMember : globalCustomMembers)
		{
			if (customMember.getUniqueName().equals(name))
			{
				CustomMember dbCustomMember = (CustomMember) OlapDAOFactory.getCustomMemberDAO().load(customMember.getId());
				if(dbCustomMember == null){
					throw new QuararixException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(customMember.getAlias());
				}
				customMember.setAlias(dbCustomMember.getAlias());
				customMember.setMdxDefine(dbCustomMember.getMdxDefine());
				return customMember;
			}
		}
		for (CustomMember customMember : getCustomMembers())
		{
			if (customMember.getUniqueName().equals(name))
			{
				return customMember;
			}
		}
		return null;
	}

	/**
	 * Names and aliases must be unique among the cube's global named sets and among the local
	 * ones. Any clash throws DUPLICATE_FOLDER and labels the set as Global or Local.
	 */
	public void addNamedSet(NamedSet namedSet)
	{
		Locale locale = CommonUtil.getInstance().getUserLocale(OlapQueryService.getInstance().getStateModule().getRequest());
		String resType = "NAMEDSET";
		if (locale.equals(Locale.CHINA)) {
			resType = StringUtil.getLanguageValue("Customnamedsets");
		}
		List<NamedSet> sameNameNamedSets = OlapDAOFactory.getNamedSetDAO().getGlobalByCubeIdAndName(cube.getId(), namedSet.getName());
		if (sameNameNamedSets.size() > 0)
		{
			throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(
					"\r\n\t" + StringUtil.replaceLanguage("${Name}${Colon}", locale) + namedSet.getName() 
					+ "\r\n\t" + StringUtil.replaceLanguage("${Resourcetype}${Colon}${Global}", locale) + resType);
		}
		List<NamedSet> sameAliasNamedSets = OlapDAOFactory.getNamedSetDAO().getGlobalByCubeIdAndAlias(cube.getId(), namedSet.getAlias());
		if (sameAliasNamedSets.size() > 0)
		{
			throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(
					"\r\n\t" + StringUtil.replaceLanguage("${Alias}${Colon}", locale) + namedSet.getAlias() 
					+ "\r\n\t" + StringUtil.replaceLanguage("${Resourcetype}${Colon}${Global}", locale) + resType);
		}

		for (NamedSet current : namedSets)
		{
			if (StringUtil.equals(current.getName(), namedSet.getName()))
			{
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(
						"\r\n\t" + StringUtil.replaceLanguage("${Name}${Colon}", locale) + namedSet.getName() 
						+ "\r\n\t" + StringUtil.replaceLanguage("${Resourcetype}${Colon}${Local}", locale) + resType);
			}
			if (StringUtil.equals(current.getAlias(), namedSet.getAlias()))
			{
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(
						"\r\n\t" + StringUtil.replaceLanguage("${Alias}${Colon}", locale) + namedSet.getAlias() 
						+ "\r\n\t" + StringUtil.replaceLanguage("${Resourcetype}${Colon}${Local}", locale) + resType);
			}
		}

		namedSets.add(namedSet);
	}

	public List<NamedSet> getNamedSets()
	{
		return namedSets;
	}

	/**
	 * Works like removeCustomMember, but a named set is referenced in MDX as [name].
	 */
	public String removeNamedSet(String id)
	{
		Iterator<NamedSet> it = getNamedSets().iterator();
		while (it.hasNext())
		{
			NamedSet namedSet = it.next();
			if (namedSet.getId().equals(id))
			{
				if (getUsedNamedSetById(id) != null)
				{
					int axis = getNamedSetAxis(namedSet);
					if (axis != -1)
					{
						if (axis == 2)
						{
							removeMembersFromDice(new String[] { "[" + namedSet.getName() + "]" }, false);
						}
						else
						{
							removeMembersFromAxis(axis, null, namedSet.getHierarchyName(), new String[] { "[" + namedSet.getName() + "]" });
						}
					}
					else
					{
						removeUsedCustomMember(id);
					}
				}
				it.remove();
				return namedSet.getName();
			}
		}

		if (getGlobalNamedSet(id) != null)
		{
			NamedSet namedSet = getGlobalNamedSet(id);
			int axis = getNamedSetAxis(namedSet);
			if (axis != -1)
			{
				if (axis == 2)
				{
					removeMembersFromDice(new String[] { "[" + namedSet.getName() + "]" }, false);
				}
				else
				{
					removeMembersFromAxis(axis, null, namedSet.getHierarchyName(), new String[] { "[" + namedSet.getName() + "]" });
				}
			}

			OlapMetadataService.getInstance().getCatalogTreeModule().deleteCatalogElement(id);
			reloadGlobalNamedSet();
		}

		return null;
	}

	private int getNamedSetAxis(NamedSet namedSet)
	{
		OlapQueryDefine queryDefine = getCurrentQueryState();
		if (queryDefine.getDice() != null && isNamedSetInAxis(namedSet, queryDefine.getDice()))
		{
			return 2;
		}
		if (queryDefine.getAxisList() != null)
		{
			for (int i = 0; i < queryDefine.getAxisList().size(); i++)
			{
				if (isNamedSetInAxis(namedSet, (OlapQueryAxisDefine) queryDefine.getAxisList().get(i)))
				{
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Matches only FUNCALL_NAMEDSET selections whose MDX is "[" + name + "]".
	 */
	private boolean isNamedSetInAxis(NamedSet namedSet, OlapQueryAxisDefine olapQueryAxisDefine)
	{
		List<HierarchyDefine> hierList = olapQueryAxisDefine.getHierarchys();
		for (HierarchyDefine hierarchyDefine : hierList)
		{
			List<Selection> selectionList = hierarchyDefine.getSelections();
			for (Selection selection : selectionList)
			{
				if (selection.getSelectionType().equals(SelectionType.FUNCALL_NAMEDSET))
				{
					String mdx = selection.getMdx();
					if (StringUtil.equals(mdx, "[" + namedSet.getName() + "]"))
					{
						return true;
					}
				}
			}
		}
		return false;
	}

	public NamedSet getNamedSet(String id)
	{
		for (NamedSet namedSet : getNamedSets())
		{
			if (namedSet.getId().equals(id))
			{
				return namedSet;
			}
		}
		return null;
	}

	/**
	 * When a global member's alias was changed in this query, that alias is applied to the member
	 * before it is recorded as used.
	 */
	public void addUsedCustomMember(CustomMember customMember)
	{
		for (Map.Entry<CustomMember, String> entry : queryStatus.getModifiedGlobalCustomMemberAliasMap().entrySet())
		{
			if (entry.getKey().getUniqueName().equals(customMember.getUniqueName()))
			{
				customMember.setAlias(entry.getValue());
				break;
			}
		}
		queryStatus.getUsedCustomMembers().add(customMember);
	}

	public void createCustomMember(CustomMember customMember)
	{
		// Expressions are quoted unless they start or end with a quote. A SOLVE_ORDER that is not
		// a number falls back to 1, so "abc" gives ", SOLVE_ORDER = 1".
		String mdxDefine = parseMDXDefine(customMember.getMdxDefine());
        if(!mdxDefine.startsWith("'") && !mdxDefine.endsWith("'"))
		{
			mdxDefine = "'" + mdxDefine + "'";
		}

		if (!StringUtil.isNullOrEmpty(customMember.getSolveOrder()))
		{
			int solveOrder = 1;
			try
			{
				solveOrder = Integer.parseInt(customMember.getSolveOrder());
			}
			catch (Exception ex)
			{
			}
			mdxDefine = mdxDefine + ", SOLVE_ORDER = " + solveOrder;
		}

		String memberCaption = customMember.getAlias();
		if (StringUtil.isNullOrEmpty(memberCaption))
		{
			memberCaption = customMember.getName();
		}

		// The OLAP_MODEL_RESULT cache is cleared before the member is defined, so cached results
		// are not reused after it changes.
		CacheBuilderFactory.createCacheBuilder().clearCacheByName("OLAP_MODEL_RESULT");
		createCustomMember(customMember.getHierarchyName(), customMember.getParentName(), customMember.getName(), mdxDefine,
				customMember.getAlias());
	}
	
	/**
	 * Unlike parseMDXDefine, this handles no APPARAM or PARAM nodes. It first doubles backslashes
	 * and then turns a run of four back into two, so a single \ becomes \\ and an already doubled
	 * \\ stays \\.
	 */
	public String parseSimpleMDXDefine(String mdxDefine)
	{
		mdxDefine = StringUtil.replace(mdxDefine, "\\", "\\\\");
		mdxDefine = StringUtil.replace(mdxDefine, "\\\\\\\\", "\\\\");
		ExpressionNode node = ExpressionBuilder.parseExpression(mdxDefine);
		List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
		StringBuilder sb = new StringBuilder();
		for (Node childNode : childNodes)
		{
			switch (childNode.getNodeType())
			{
				case CUSTOMMEMBER :
					CustomMemberNode cmNode = (CustomMemberNode) childNode;
					String customMemberid = cmNode.getId();
					CustomMember cm = getCustomMemberById(customMemberid);
					if (cm == null)
					{
						throw new QuararixException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode.getText());
					}

					if (getUsedCustomMemberById(customMemberid) == null)
					{
						createCustomMember(cm);
						addUsedCustomMember(cm);
					}

					sb.append(cm.getUniqueName());
					break;
				case NAMEDSET :
					NamedSetNode nsNode = (NamedSetNode) childNode;
					String nsId = nsNode.getId();
					NamedSet ns = getNamedSetById(nsId);
					if (ns == null)
					{
						throw new QuararixException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode.getText());
					}

					if (getUsedNamedSetById(nsId) == null)
					{
						createNamedSet(ns);
						addUsedNamedSet(ns);
					}
					sb.append("[" + ns.getName() + "]");
					break;
				case FUNCTION :
					FunctionNode fNode = (FunctionNode) childNode;
					sb.append(fNode.toMdxStringWithCubeId(getCube().getId(), this));
					break;
				default :
					sb.append(childNode.toMdxString());
			}
		}

		return sb.toString();
	}

	/**
	 * Rewrites an expression from id-based nodes into MDX. Referenced custom members and named
	 * sets are created in the query on first use, and parameter nodes register their parameters as
	 * a side effect. An unknown id throws META_CUSTOMMEMBER_NOT_EXIST, for named sets as well.
	 */
	public String parseMDXDefine(String mdxDefine)
	{
		ExpressionNode node = ExpressionBuilder.parseExpression(mdxDefine);
		List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
		StringBuffer sb = new StringBuffer();
		for (Node childNode : childNodes)
		{
			switch (childNode.getNodeType())
			{
				case CUSTOMMEMBER :
					CustomMemberNode cmNode = (CustomMemberNode) childNode;
					String customMemberid = cmNode.getId();
					CustomMember cm = getCustomMemberById(customMemberid);
					if (cm == null)
					{
						throw new QuararixException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode.getText());
					}

					if (getUsedCustomMemberById(customMemberid) == null)
					{
						createCustomMember(cm);
						addUsedCustomMember(cm);
					}

					sb.append(cm.getUniqueName());
					break;
				case NAMEDSET :
					NamedSetNode nsNode = (NamedSetNode) childNode;
					String nsId = nsNode.getId();
					NamedSet ns = getNamedSetById(nsId);
					if (ns == null)
					{
						throw new QuararixException(OlapErrorCode.META_CUSTOMMEMBER_NOT_EXIST).setDetail(childNode.getText());
					}

					if (getUsedNamedSetById(nsId) == null)
					{
						createNamedSet(ns);
						addUsedNamedSet(ns);
					}
					sb.append("[" + ns.getName() + "]");
					break;
				case FUNCTION :
					FunctionNode fNode = (FunctionNode) childNode;
					sb.append(fNode.toMdxStringWithCubeId(getCube().getId(), this));
					break;
				case APPARAM :
					this.createOlapParameter(childNode);
					sb.append(childNode.toMdxString());
					break;
				case PARAM :
					this.createOltpParameter(childNode);
					sb.append(childNode.toMdxString());
					break;
				default :
					sb.append(childNode.toMdxString());
			}
		}

		return sb.toString();
	}

	private Map<String,Boolean> tpParams = new HashMap<String,Boolean>();
	private List<IParameter> resetParams;

	private Map<String, String> resetCustomMemberSolveOrderMap;

	private String sortHierarchyName;
	
	private void createOltpParameter(Node childNode)
	{
		createOltpParameterInner(childNode.getText());
	}

	private void createOltpParameterInner(String paramId)
	{
		createOltpParameterInner(paramId, null);
	}
	
	/**
	 * Registers an OLTP parameter for this query. The whole view and report are rebuilt from
	 * tpParams each time, so earlier parameters are created again along with the new one. If the
	 * parameter is already bound to a report parameter, only its use count goes up and nothing is
	 * rebuilt.
	 */
	private void createOltpParameterInner(String paramId,Boolean optional)
	{
		Parameter param = (Parameter) FreeQueryDAOFactory.getParameterDAO().load(paramId);
		if (param == null)
		{
			throw new QuararixException(OlapErrorCode.META_PARAM_NOT_EXIST).setDetail(paramId);
		}

		ReportParameterBO rpBO = getReportParameterBOByOrignalParamId(paramId);
		if (rpBO != null)
		{
			// Counts how often a report parameter is referenced. The first use stores 1 and the
			// build goes on; any later use stores count + 1 and returns early, so a parameter used
			// three times ends at 3 and is built once.
			Integer timeInt = (Integer) queryStatus.getParameterUsedTimeMap().get(rpBO.getId());
			int time = 1;
			boolean exist = false;
			if (timeInt != null)
			{
				time = timeInt + 1;
				exist = true;
			}
			queryStatus.getParameterUsedTimeMap().put(rpBO.getId(), time);

			if (exist)
			{
				return;
			}
		}

		// Before rebuilding, removes the parameters of the previous view from the panel, under
		// both their child key and their own id, closes the old report and drops the old view's
		// session attribute. Otherwise stale entries would stay next to the rebuilt ones.
		if (reportBO != null)
		{
			List<OutputParameter> params = viewBO.getOutputParameters();
			for (OutputParameter outParam : params)
			{
				ReportParameterBO parameterBO = reportBO.createReportParam();
				parameterBO.setId(outParam.getId());
				parameterBO.setAlias(outParam.getAlias());
				parameterBO.getDataSource().getName();
				IParameter old = (IParameter) getParameterPanel().getParams().remove(outParam.getChildren().get(0));
				if (old != null)
				{
					getParameterPanel().getParams().remove(old.getId());
					queryStatus.forceRemoveOutputParameter(old.getId());
				}

			}
			reportBO.close();
			
			OlapMetadataService.getInstance().getStateModule().removeSessionAttribute(getId() + queryStatus.getOltpViewId());
		}

		if (queryStatus.getOltpViewId() == null)
		{
			queryStatus.setOltpViewId(UUIDGenerator.generate());
		}
		String oltpViewId = queryStatus.getOltpViewId();
		// The view id is prefixed with this query's id unless it already starts with it. It is
		// used as the session key that the cleanup above removes as getId() + oltpViewId.
		if (getId() == null || !oltpViewId.startsWith(getId()))
		{
			oltpViewId = getId() + oltpViewId;
		}
		viewBO = new BusinessViewBO(oltpViewId, true, false);
		OlapMetadataService.getInstance().getStateModule().setSessionAttribute(oltpViewId, viewBO);

		tpParams.put(paramId, optional);

		// Placeholder query whose only purpose is to reference every OLTP parameter
		StringBuilder sql = new StringBuilder();
		sql.append("select ");
		sql.append("1 ");
		sql.append("from t where ");
		for (Map.Entry<String, Boolean> entry : tpParams.entrySet())
		{
			String str = entry.getKey();
			Boolean optionalFlag = entry.getValue();
			if(optionalFlag != null && optionalFlag)
			{
				sql.append("{").append("[").append("^P_").append(str).append("^=0").append("]").append("}").append(" and ");
			}
			else
			{
				sql.append("^P_").append(str).append("^=0").append(" and ");
			}
		}
		sql.append("1=1");

		// Clears the request attribute kept under "EXP:" + view id before the text query is
		// replaced.
		OlapQueryService.getInstance().getStateModule().setRequestAttribute("EXP:" + viewBO.getId(), null);

		viewBO.clearOutputParameters();
		viewBO.createTextQuery(sql.toString());

		reportBO = new SimpleReportBO();		
		reportBO.setParameterPanel(getParameterPanel());
		reportBO.setBusinessViewId(viewBO.getId());

		List<OutputParameter> params = viewBO.getOutputParameters();
		for (OutputParameter outParam : params)
		{
			ReportParameterBO parameterBO = reportBO.createReportParam();
			parameterBO.setId(outParam.getId());
			parameterBO.setAlias(outParam.getAlias());
			parameterBO.getDataSource().getName();

			Parameter tpParam = parameterBO.getReferencedParameter();

			boolean inTempParams = false;
			String tempParamValue = null;
			String tempParamDisplayValue = null;
			// A value the caller held in tempParams for the same id wins over any default. If
			// several match, the last one is kept.
			for (IParameter tempParam : tempParams)
			{
				if (tempParam instanceof ReportParameterBO && tempParam.getId().equals(parameterBO.getId()))
				{
					tempParamValue = ((ReportParameterBO) tempParam).getValue();
					tempParamDisplayValue = ((ReportParameterBO) tempParam).getDisplayValue();

					inTempParams = true;
				}
			}

			String defaultValue = tpParam.getDefaultValue();
			// For a CONSTLIST default, only the first [value, display] pair of the JSON array is
			// applied, so a default of [["1","One"],["2","Two"]] sets value 1 with display One.
			if (!inTempParams && tpParam.getDefaultType() == ParamExprType.CONSTLIST && !StringUtil.isNullOrEmpty(defaultValue))
			{
				JSONArray jarray = JSONArray.fromString(defaultValue);
				List<List<String>> values = JSONArray.toList(jarray);
				tempParamValue = values.get(0).get(0);
				tempParamDisplayValue = values.get(0).get(1);
				parameterBO.setValue(values.get(0).get(0), values.get(0).get(1));
			}
			// The parameter is put on the panel under both the output parameter's first child and
			// its own id. The cleanup step relies on both keys.
			getParameterPanel().getParams().put(outParam.getChildren().get(0), parameterBO);
			getParameterPanel().getParams().put(parameterBO.getId(), parameterBO);

			// An SQL default is read from the panel after the parameter is registered, because
			// getParamDefaultValue looks it up by id. Index 0 is the value and index 1 is the
			// display value.
			if (!inTempParams && tpParam.getDefaultType() == ParamExprType.SQL)
			{
				List<String> values = getParameterPanel().getParamDefaultValue(parameterBO.getId());
				parameterBO.setValue(values.get(0), values.get(1));
				tempParamValue = values.get(0);
				tempParamDisplayValue = values.get(1);
			}
			getParameterPanel().setParameterValue(parameterBO.getId(), tempParamValue, tempParamDisplayValue);
			
			queryStatus.addOutputParameter(parameterBO);
		}
	}

	private void createOlapParameter(Node childNode)
	{
		createOlapParameterInner(childNode.getText());
	}

}
