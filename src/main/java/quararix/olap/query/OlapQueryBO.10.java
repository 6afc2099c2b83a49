package quararix.olap.query;
import com.tonbeller.jpivot.olap.mdxparse.Parameter;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import quararix.QuararixException;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.report.ReportParameterBO;
import quararix.freequery.util.ParamExprType;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.expression.ExpressionBuilder;
import quararix.olap.expression.ExpressionUtil;
import quararix.olap.expression.ast.ExpressionNode;
import quararix.olap.expression.ast.Node;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.DimensionHierarchy;
import quararix.olap.meta.Filter;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapParameter;
import quararix.olap.meta.OlapQuery;
import quararix.olap.meta.OutputOlapParameter;
import quararix.olap.query.querydefine.HierarchyDefine;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.query.querydefine.Selection;
import quararix.olap.util.FilterType;
import quararix.olap.util.NamedSetType;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class OlapQueryBO implements IOlapQueryBO {
	
	private OlapQuery olapQuery=null;
	
	private XMLA_Model olapModel;
	
	private List<IParameter> tempParams = new ArrayList<IParameter>();

	
	private QueryStatus queryStatus = new QueryStatus(this);
	
	private List<NamedSet> globalNamedSets = new ArrayList<NamedSet>();

	private IParameterPanel parameterPanel;
	
	
	private Map<String,Boolean> tpParams = new HashMap<String,Boolean>();
	
	private List<IParameter> resetParams;
	
	private Map<String,String> resetCustomMemberSolveOrderMap;
	
	
	/**
	 * Loads the stored parameter and throws META_PARAM_NOT_EXIST with the id when it is missing.
	 * The panel and model registration below runs only when addOutputParameter returns false.
	 */
	private void createOlapParameterInner(String paramId) {
		OlapParameter param = OlapDAOFactory.getOlapParameterDAO().load(paramId);
		if (param == null) {
			throw new QuararixException(OlapErrorCode.META_PARAM_NOT_EXIST).setDetail(paramId);
		}
		OutputOlapParameter outputParam = new OutputOlapParameter(this,param);
		outputParam.setUseDefaultValue(getOlapParamDefault());
		if (!queryStatus.addOutputParameter(outputParam)) {
			
			// MDX default and standby expressions can reference further parameters, so they are
			// parsed first to register those too.
			if (param.getDefaultType() == ParamExprType.MDX) {
				parseMDXDefine(param.getDefaultValue());
			}
			if (param.getStandbyType() == ParamExprType.MDX) {
				JSONObject jobj = JSONObject.fromString(param.getStandbyValue());
				parseMDXDefine(jobj.getString("value"));
			}
			
			parameterPanel.addParameter(outputParam);
			// The model's parameter map entry is created only when absent, and only a new entry
			// gets its current value taken from the default, so an existing entry keeps its value.
			Parameter p = (Parameter)olapModel.getPQuery().getParaMap().get(outputParam.getId());
			if(p==null){
				p = new Parameter(outputParam.getId(),3,0);
				olapModel.getPQuery().getParaMap().put(outputParam.getId(), p);
				parameterPanel.setParamCurrentValueFromDefaultValue(outputParam);
			}
		}
	}
	
	public void removeUsedCustomMember(String id){
		// Uses the iterator's remove so every used custom member with this id is dropped during
		// the loop, not just the first.
		for(Iterator<CustomMember> it=queryStatus.getUsedCustomMembers().iterator();it.hasNext();){
			CustomMember customMember=it.next();
			if(customMember.getId().equals(id)){
				// The member is dropped from the query, then the parameters its MDX referenced are
				// released.
				this.dropCustomMember(customMember.getUniqueName());
				processRemoveParam(customMember.getMdxDefine());
				it.remove();
			}
		}
	}

	/**
	 * Finds the report parameter whose referenced OutputParameter lists paramId among its
	 * children. Returns null when none does.
	 */
	private ReportParameterBO getReportParameterBOByOrignalParamId(String paramId) {
		
		List<IParameter> plist = this.getOutputParamemters();
		for (IParameter parameter :plist) {
			if (parameter instanceof ReportParameterBO) {
				ReportParameterBO rpb = (ReportParameterBO) parameter;
				OutputParameter op = (OutputParameter)(Object)rpb.getReferencedParameter();
				List<String> pids= op.getChildren();
				for (String pid : pids) {
					if (paramId.equals(pid))
						return rpb;
				}
			}
		}
	    return null;
	}
	
	/**
	 * Walks the nodes of an MDX expression and undoes what parsing registered for each of them. It
	 * recurses into an OLAP parameter's MDX default and standby values, mirroring the parsing in
	 * createOlapParameterInner.
	 */
	protected void processRemoveParam(String mdxDefine) {
		ExpressionNode node = ExpressionBuilder.parseExpression(mdxDefine);
		List<Node> childNodes = ExpressionUtil.parseExpressionNode(node);
		for (Node childNode : childNodes) {
			String paramId = childNode.getText();
			switch (childNode.getNodeType()) {
			case APPARAM:
				OlapParameter param = OlapDAOFactory.getOlapParameterDAO().load(paramId);
				// The panel and model entries are cleared only when
				// queryStatus.removeOutputParameter returns true for this id.
				if (queryStatus.removeOutputParameter(childNode.getText())) {
					
					if (param != null) {
						
						if (param != null && param.getDefaultType() == ParamExprType.MDX) {
							processRemoveParam(param.getDefaultValue());
						}
						if (param != null && param.getStandbyType() == ParamExprType.MDX) {
							JSONObject jobj = JSONObject.fromString(param.getStandbyValue());
							processRemoveParam(jobj.getString("value"));
						}
					}
					parameterPanel.removeParameter(childNode.getText());
					olapModel.getPQuery().getParaMap().remove(paramId);
				}
				break;
			case PARAM:
				
				// A report parameter is stored under the wrapper's id, so both that id and the
				// original paramId are removed from the panel.
				ReportParameterBO rpBO = getReportParameterBOByOrignalParamId(paramId);
				if (rpBO != null && queryStatus.removeOutputParameter(rpBO.getId())) {
					
					tpParams.remove(paramId);
					parameterPanel.removeParameter(rpBO.getId());
					parameterPanel.removeParameter(paramId);
					olapModel.getPQuery().getParaMap().remove(paramId);
				}

				break;
			case FUNCTION:
				String name = childNode.getText().trim();
				if (name.equals("GetSelectedMembers")) {
					// The argument text is taken to be wrapped in one bracket pair, which
					// substring strips; for example "[Sales]" gives the key suffix "Sales".
					String mdx = childNode.getFirstChild().getFirstChild().toMdxString().trim();
					String pName = mdx.substring(1, mdx.length() - 1);
					olapModel.getPQuery().getParaMap().remove("_QUARARIX_AutoParam_SelectedMembers_" + pName);
				} else if (name.equals("GetVisibleMembers")) {
					String mdx = childNode.getFirstChild().getFirstChild().toMdxString().trim();
					String pName = mdx.substring(1, mdx.length() - 1);
					olapModel.getPQuery().getParaMap().remove("_QUARARIX_AutoParam_VisibleMembers_" + pName);
				}
				break;
			}
		}
	}
	
	public boolean isExistInUsedCustomMember(String id){
		for (CustomMember customMember : queryStatus.getUsedCustomMembers()) {
			if(customMember.getId().equals(id)){
				return true;
			}
		}
		return false;
	}
	
	public CustomMember getUsedCustomMemberByName(String name){
		for (CustomMember customMember : queryStatus.getUsedCustomMembers()) {
			if(customMember.getName().equals(name)){
				return customMember;
			}
		}
		return null;
	}
	
	public CustomMember getUsedCustomMemberByUniqueName(String name){
		for (CustomMember customMember : queryStatus.getUsedCustomMembers()) {
			if(customMember.getUniqueName().equals(name)){
				return customMember;
			}
		}
		return null;
	}
	
	
	/**
	 * Searches global named sets before the query's own. The name must include brackets, e.g.
	 * "[Top10]".
	 */
	public NamedSet getNamedSetByName(String name){
		List<NamedSet> allNamedSet = new ArrayList<NamedSet>();
		allNamedSet.addAll(this.globalNamedSets);
		allNamedSet.addAll(this.getNamedSets());
		for (NamedSet namedSet : allNamedSet) {
			String uniqueName = "[" + namedSet.getName() + "]";
			if(uniqueName.equals(name)){
				// A global named set is refreshed from storage on every lookup. It throws
				// META_NAMEDSET_NOT_EXIST when the stored copy is gone.
				if(namedSet.getType() == NamedSetType.GLOBAL){
					NamedSet dbNamedSet = OlapDAOFactory.getNamedSetDAO().load(namedSet.getId());
					if(dbNamedSet==null){
						throw new QuararixException(OlapErrorCode.META_NAMEDSET_NOT_EXIST).setDetail(namedSet.getAlias());
					}
					namedSet.setAlias(dbNamedSet.getAlias());
					namedSet.setMdxDefine(dbNamedSet.getMdxDefine());
				}
				return namedSet;
			}
		}
		return null;
	}

	
	public void addUsedNamedSet(NamedSet namedSet){
		queryStatus.getUsedNamedSets().add(namedSet);
	}
	
	/**
	 * Parameters in the MDX define are registered before the set is created in the query, under
	 * the bracketed name.
	 */
	public void createNamedSet(NamedSet namedSet){
		String name = "[" + namedSet.getName() + "]";
		String mdxDefine = parseMDXDefine(namedSet.getMdxDefine());
		createNamedSet(namedSet.getHierarchyName(),name,mdxDefine);
	}

	public void removeUsedNamedSet(String id){
		// Every used named set with this id is dropped, and the parameters its MDX referenced are
		// released.
		for(Iterator<NamedSet> it = queryStatus.getUsedNamedSets().iterator();it.hasNext();){
			NamedSet namedSet = it.next();
			if(namedSet.getId().equals(id)){
				String name = "[" + namedSet.getName() + "]";
				dropNamedSet(name);
				processRemoveParam(namedSet.getMdxDefine());
				it.remove();
			}
		}
	}
	
	public NamedSet getUsedNamedSetByName(String name){
		for (NamedSet namedSet : queryStatus.getUsedNamedSets()) {
			String uniqueName = "[" + namedSet.getName() + "]";
			if(uniqueName.equals(name)){
				return namedSet;
			}
		}
		return null;
	}

	
	/**
	 * Returns a reordered copy, leaving the stored list unchanged. Each parameter is inserted at
	 * the smallest original position among its related parameters, capped at the copy's current
	 * size. For example, with stored order A, B, C and C related to A, the result is C, A, B.
	 */
	public List<IParameter> getOutputParamemters() {
		List<IParameter> parameters = queryStatus.getOutputParameters();
		List<IParameter> newParams = new ArrayList<IParameter>();
		for (IParameter parameter : parameters) {
			List<String> relatedIds = parameterPanel.getRelatedOutputParameterIdList(parameter.getId());
			int index = newParams.size();
			if (relatedIds != null && relatedIds.size() > 0) {
				for (String relatedId : relatedIds) {
					int pIndex = 0;
					for (IParameter relatedParamter : parameters) {
						if (relatedId.equals(relatedParamter.getId()) && pIndex < index)
							index = pIndex;
						pIndex++;
					}
				}
			}
			newParams.add(index, parameter);
		}
		return newParams;
	}
	
	public IParameter getOutputParameterById(String paramId){
		List<IParameter> paramList = queryStatus.getOutputParameters();
		for (IParameter outputParameter : paramList) {
			if (outputParameter.getId().equals(paramId)) {
				return outputParameter;
			}
		}	
		return null;
	}
	
	/**
	 * A match on name wins over a match on alias, even when the alias match comes earlier in the
	 * list.
	 */
	public IParameter getOutputParameterByName(String paramName){
		List<IParameter> paramList = queryStatus.getOutputParameters();
		for (IParameter outputParameter : paramList) {
			if (outputParameter.getName().equals(paramName)) {
				return outputParameter;
			}
		}
		for (IParameter outputParameter : paramList) {
			if (outputParameter.getAlias().equals(paramName)) {
				return outputParameter;
			}
		}
		return null;
	}

	/**
	 * Throws DUPLICATE_FOLDER when an existing filter shares either the name or the alias. The
	 * client's id is always replaced with a fresh one.
	 */
	public void addFilter(Filter clientFilter) {
		for(Filter filter : getFilters())
		{
			if(StringUtil.equals(filter.getName(), clientFilter.getName()))
			{
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientFilter.getName()) ;
			}
			if(StringUtil.equals(filter.getAlias(), clientFilter.getAlias()))
			{
				throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER).setDetail(clientFilter.getAlias());
			}
		}
		clientFilter.setId(UUIDGenerator.generate());
		getFilters().add(clientFilter);
		
		// Only enabled manual filters have their define parsed for parameters; removeFilter and
		// updateFilter use the same condition when releasing them.
		if (clientFilter.getFilterType() == FilterType.MANUAL && clientFilter.isEnable()) {
			parseMDXDefine(clientFilter.getDefine1());
		}
	}

	public void updateFilter(Filter clientFilter) {
		Filter filter = getFilter(clientFilter.getId());
		if (filter != null) {
			
			// Parameters of the old define are released before it is overwritten, then the new
			// define is parsed. Doing these in the other order would release parameters the new
			// define still needs.
			if (filter.getFilterType() == FilterType.MANUAL && filter.isEnable()) {
				processRemoveParam(filter.getDefine1());
			}
			
			filter.setAlias(clientFilter.getAlias());
			filter.setDefine1(clientFilter.getDefine1());
			filter.setDefine2(clientFilter.getDefine2());
			filter.setDesc(clientFilter.getDesc());
			filter.setFilterType(clientFilter.getFilterType());
			filter.setHierarchy(clientFilter.getHierarchy());
			filter.setLevel(clientFilter.getLevel());
			filter.setMeasureHierarchy(clientFilter.getMeasureHierarchy());
			filter.setMeasureName(clientFilter.getMeasureName());
			filter.setMeasureMemberCaption(clientFilter.getMeasureMemberCaption());
			filter.setOperatorType(clientFilter.getOperatorType());
			filter.setPropertyName(clientFilter.getPropertyName());
			filter.setComponentDefine(clientFilter.getComponentDefine());
			filter.setEnable(clientFilter.isEnable());
			
			if (filter.getFilterType() == FilterType.MANUAL && filter.isEnable()) {
				parseMDXDefine(filter.getDefine1());
			}
		}
	}

	public boolean removeFilter(String filterId) {
		for (Iterator<Filter> it = getFilters().iterator(); it.hasNext();) {
			Filter filter = it.next();
			if (filter.getId().equals(filterId)) {
				if (filter.getFilterType() == FilterType.MANUAL && filter.isEnable()) {
					processRemoveParam(filter.getDefine1());
				}
				it.remove();
				return true;
			}
		}
		return false;
	}

	public Filter getFilter(String filterId) {
		for (Filter filter : getFilters()) {
			if (filter.getId().equals(filterId))
				return filter;
		}
		return null;
	}

	public List<quararix.olap.meta.Filter> getFilters() {
		return queryStatus.getFilters();
	}

	
	public String getId() {
		// Returns null before a query is bound; getName and getAlias have no such guard.
		if(olapQuery==null) return null;
		return olapQuery.getId();
	}

	
	public String getName() {
		return olapQuery.getName();
	}

	
	public String getAlias() {
		return olapQuery.getAlias();
	}

	/**
	 * Groups enabled filters by hierarchy name. The raw hierarchy id is used as the key when the
	 * hierarchy cannot be loaded.
	 */
	private Map<String, List<Filter>> getReportFilterMap() {
		
		Map<String, List<Filter>> hirarchyFilterMap = new HashMap<String, List<Filter>>();
		for (Filter filter : getFilters()) {
			if (!filter.isEnable())
				continue;
			String hirarchyId = filter.getHierarchy();
			DimensionHierarchy hierarchy = OlapDAOFactory.getDimensionHierarchyDAO().load(hirarchyId);
			String hirarchyName;
			if (hierarchy != null) {
				hirarchyName = hierarchy.getName();
			} else {
				hirarchyName = hirarchyId;
			}
			List<Filter> filterList = hirarchyFilterMap.get(hirarchyName);
			if (filterList == null) {
				filterList = new ArrayList<Filter>();
				hirarchyFilterMap.put(hirarchyName, filterList);
			}
			filterList.add(filter);
		}
		return hirarchyFilterMap;
	}

	/**
	 * Axis 2 is the dice (slicer). Other axes index into the axis list, and an out-of-range index
	 * is treated as an empty axis.
	 */
	private void resetMembersOnAxis2(int axis, List<HierarchyDefine> hierarchyDefines, boolean dealState) {
		OlapQueryDefine queryDefine = getCurrentQueryState();
		OlapQueryAxisDefine axisDefine;
		if (axis == 2) {
			if (queryDefine.getDice() != null)
				axisDefine = (OlapQueryAxisDefine) queryDefine.getDice().clone();
			else
				axisDefine = null;
		} else {
			if (queryDefine.getAxisList() != null) {
				if(axis<queryDefine.getAxisList().size()){
					axisDefine = (OlapQueryAxisDefine) ((OlapQueryAxisDefine) queryDefine.getAxisList().get(axis))
							.clone();
				}else{
					axisDefine = null;
				}
			} else {
				axisDefine = null;
			}
		}

		Map<String, String> customMemberSolveOrderMap = new HashMap<String, String>();
		// The parameter and solve-order state is captured before the old hierarchies are removed,
		// so that it can be put back afterwards.
		if (dealState) {
			saveAxisState(tempParams, customMemberSolveOrderMap);
		}

		List<HierarchyDefine> oldHierarchyDefines = new ArrayList<HierarchyDefine>();
		if (axisDefine != null) {
			oldHierarchyDefines = ((OlapQueryAxisDefine) axisDefine.clone()).getHierarchys();
			for (HierarchyDefine hierarchy : axisDefine.getHierarchys()) {
				removeHierarchyDefineFromAxis(axis, hierarchy);
			}
		}

		// Taken after the removals, this snapshot is what any nested saveAxisState call returns
		// while members are placed; it is cleared right after placement.
		resetParams = new ArrayList<IParameter>();
		resetCustomMemberSolveOrderMap = new HashMap<String, String>();
		saveAxisState(resetParams, resetCustomMemberSolveOrderMap);
		for (HierarchyDefine hierarchy : hierarchyDefines) {
			String dimensionName = hierarchy.getDimensionName();
			String hierarchyName = hierarchy.getName();
			List<String> expList = new ArrayList<String>();
			for (Selection selection : hierarchy.getSelections()) {
				expList.add(selection.getMdx());
			}
			String[] expArray = expList.toArray(new String[expList.size()]);

			if (axis == 2) {
				placeMembersOnDice(dimensionName, hierarchyName, expArray);
			} else {
				placeMembersOnAxis(axis, dimensionName, hierarchyName, expArray);
			}
		}

		resetParams = null;
		resetCustomMemberSolveOrderMap = null;

		if (dealState) {
			restoreAxisState(tempParams, customMemberSolveOrderMap, false);
			tempParams.clear();
		}

		// The axes changed, so paging restarts at the first row and column before listeners are
		// notified.
		queryStatus.setStartIndex(0);
		queryStatus.setColumnStartIndex(0);
		olapModel.fireDefineChanged();
	}

	private HierarchyDefine getHierarchyDefineByName(List<HierarchyDefine> hiersDefine,String name){
		for (HierarchyDefine hierarchy : hiersDefine) {
			if (StringUtil.equals(hierarchy.getName(), name)) {
				return hierarchy;
			}
		}
		return null;
	}

	public void resetMembersOnAxis(int axis, List<HierarchyDefine> hierarchyDefines) {
		resetMembersOnAxis2(axis, hierarchyDefines, true);
	}

	public void removeHierarchyDefineFromAxis(int axis, HierarchyDefine hierarchy) {
		String dimensionName = hierarchy.getDimensionName();
		String hierarchyName = hierarchy.getName();
		List<String> expList = new ArrayList<String>();
		for (Selection selection : hierarchy.getSelections()) {
			expList.add(selection.getMdx());
		}
		String[] expArray = expList.toArray(new String[expList.size()]);

		if (axis == 2) {
			removeMembersFromDice(expArray, false);
		} else {
			removeMembersFromAxis(axis, dimensionName, hierarchyName, expArray);
		}
	}

	/**
	 * While resetParams is set, the reset snapshot is copied instead of reading current state.
	 * Only OLAP and report parameters are cloned; other parameter types are not saved.
	 */
	public void saveAxisState(List<IParameter> params, Map<String, String> customMemberSolveOrderMap) {
		if (resetParams != null) {
			params.addAll(resetParams);
			customMemberSolveOrderMap.putAll(resetCustomMemberSolveOrderMap);
			return;
		}
		for (IParameter param : getOutputParamemters()) {
			if (param instanceof OutputOlapParameter) {
				OutputOlapParameter apParam = (OutputOlapParameter) param;				
				params.add((IParameter) apParam.clone());
			} else if (param instanceof ReportParameterBO) {
				ReportParameterBO rp  = (ReportParameterBO) param;	
				params.add((IParameter) rp.clone());			
			}
		}
		for (CustomMember customMember : getUsedCustomMembers()) {
			customMemberSolveOrderMap.put(customMember.getId(), customMember.getSolveOrder());
		}
	}

	public void restoreAxisState(List<IParameter> params, Map<String, String> customMemberSolveOrderMap,
			boolean resetStandbyValue) {

		// Solve orders are restored even when the parameter list is null or empty, because the
		// early return below comes after this loop.
		for (CustomMember customMember : getUsedCustomMembers()) {
			String solveOrder = customMemberSolveOrderMap.get(customMember.getId());
			if (!StringUtil.isNullOrEmpty(solveOrder)) {
				customMember.setSolveOrder(solveOrder);
				updateUsedCustomMember((CustomMember) customMember.clone());
			}
		}
		if (params == null || params.isEmpty())
			return;
		List<IParameter> pList = queryStatus.getOutputParameters();
		for (IParameter parameter : pList) {
			for (IParameter param : params) {
				if (parameter instanceof OutputOlapParameter && param instanceof OutputOlapParameter) {
					OutputOlapParameter outParameter = (OutputOlapParameter) parameter;
					OutputOlapParameter outParam = (OutputOlapParameter) param;
					// OLAP parameters are matched by id, and the inner loop stops at the first
					// match.
					if (parameter.getId().equals(param.getId())) {
						// For a parameter in the updated set, the saved definition is copied back
						// without its value.
						if (queryStatus.containsByUpdatedOlapParam(param.getId())) {
							
							String oldStandBy = ((OutputOlapParameter) parameter).getStandbyValue();
							boolean isSameStandbyType = outParam.getStandbyType() == outParameter.getStandbyType();
							outParameter.copyWithOutValue(outParam);
							// A dice custom-member parameter keeps its current standby "value"
							// when the standby type is unchanged, so the user's choice survives
							// the reset.
							if (param.getId().startsWith("_QUARARIX_Dice_CustomerMember_") && isSameStandbyType) {
								
								String standBy = outParam.getStandbyValue();
								if (standBy != null && oldStandBy != null) {
									JSONObject standByObj = JSONObject.fromString(standBy);
									JSONObject oldStandByObj = JSONObject.fromString(oldStandBy);
									String key = "value";
									if (oldStandByObj.has(key)) {
										standByObj.put(key, oldStandByObj.get(key));
										standBy = standByObj.toString();
										outParameter.setStandbyValue(standBy);
									}
								}
							}

						} else {
							String currentDisplayValue = ((OutputOlapParameter) param).getCurrentDisplayValue();
							String currentValue = ((OutputOlapParameter) param).getCurrentValue();
							// The current value is restored only when the standby value is
							// unchanged, or when resetStandbyValue is set.
							if (resetStandbyValue
									|| ((OutputOlapParameter) parameter).getStandbyValue().equals(
											((OutputOlapParameter) param).getStandbyValue())) {
								((OutputOlapParameter) parameter).setCurrentDisplayValue(currentDisplayValue);
								((OutputOlapParameter) parameter).setCurrentValue(currentValue);
							}
							((OutputOlapParameter) parameter).setDisplayWidth(((OutputOlapParameter) param)
									.getDisplayWidth());
							((OutputOlapParameter) parameter).setUseDefaultValue(((OutputOlapParameter) param)
									.isUseDefaultValue());
							if (resetStandbyValue)
								((OutputOlapParameter) parameter).setStandbyValue(((OutputOlapParameter) param)
										.getStandbyValue());
						}
						break;
					}
				}else if(parameter instanceof ReportParameterBO && param instanceof ReportParameterBO){
					ReportParameterBO rp  = (ReportParameterBO)parameter;
					ReportParameterBO temprp  = (ReportParameterBO)param;
					// Report parameters are matched by comparing the current name with the saved
					// nameText, not by id.
					if(parameter.getName().equals(temprp.getNameText())){
						rp.setValue(temprp.getCValue());
						rp.setDisplayValue(temprp.getCdValue());
						rp.setDisplay(temprp.isDisplay());
						break;
					}
				}
			}
		}
	}

}
