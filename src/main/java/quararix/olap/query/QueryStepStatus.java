/*
 * Holds the state of one query step (memo XML, temporary and output parameter values, used custom
 * members and named sets, paging, sort settings, dice expressions and grid filters) as plain
 * mutable properties, and defines when two steps count as equal. equals chains field checks with
 * &&, so the first mismatch stops the rest. List fields are compared ignoring order and
 * sortPosMembers by position. Memo XML is compared verbatim and, failing that, with its mdxQuery
 * property element removed. Getters hand out the live lists and setters keep the caller's
 * reference, so changes made through either show up here.
 */
package quararix.olap.query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import quararix.olap.meta.CustomMember;
import quararix.olap.meta.GridFilter;
import quararix.olap.meta.NamedSet;
import quararix.param.IParameter;
import quararix.util.StringUtil;

public class QueryStepStatus {
	
	private String memoXML;
	
	private List<TempParamValue> tempParamValue=new ArrayList<TempParamValue>();
	
	private List<IParameter> outputParameters=new ArrayList<IParameter>();
	
	private List<CustomMember> usedCustomMembers = new ArrayList<CustomMember>();
	private List<NamedSet> usedNamedSets = new ArrayList<NamedSet>();
	
	/**
	 * paging starts at -1 while pageRows and startIndex start at 0; equals compares all three
	 * exactly, so any change to one of them makes two otherwise identical steps unequal.
	 */
	private int paging=-1;
	private int pageRows=0;
	private int startIndex=0;
	
	private List<String> diceExpList = new ArrayList<String>();
	
	private boolean isSorting;
	private int sortMode;
	private String[] sortPosMembers;
	private String sortHierarchyName;
		
	/**
	 * Unlike the other lists this starts null; isGridFilterEquals treats two null lists as equal
	 * and one null list as unequal.
	 */
	private List<GridFilter> gridFilters;
	
	private String paramLayout;
	

	
	public String getParamLayout() {
		return paramLayout;
	}

	public void setParamLayout(String paramLayout) {
		this.paramLayout = paramLayout;
	}
	
	public boolean isSorting() {
		return isSorting;
	}

	public void setSorting(boolean isSorting) {
		this.isSorting = isSorting;
	}

	public int getSortMode() {
		return sortMode;
	}

	public void setSortMode(int sortMode) {
		this.sortMode = sortMode;
	}

	public String[] getSortPosMembers() {
		return sortPosMembers;
	}

	public void setSortPosMembers(String[] sortPosMembers) {
		this.sortPosMembers = sortPosMembers;
	}

	public List<String> getDiceExpList() {
		return diceExpList;
	}

	public void setDiceExpList(List<String> diceExpList) {
		this.diceExpList = diceExpList;
	}

	public List<CustomMember> getUsedCustomMembers() {
		return usedCustomMembers;
	}

	public void setUsedCustomMembers(List<CustomMember> usedCustomMembers) {
		this.usedCustomMembers = usedCustomMembers;
	}
	
	public List<NamedSet> getUsedNamedSets() {
		return usedNamedSets;
	}

	public void setUsedNamedSets(List<NamedSet> usedNamedSets) {
		this.usedNamedSets = usedNamedSets;
	}

	public String getMemoXML() {
		return memoXML;
	}

	public void setMemoXML(String memoXML) {
		this.memoXML = memoXML;
	}


	public int getPaging() {
		return paging;
	}

	public void setPaging(int paging) {
		this.paging = paging;
	}

	public int getPageRows() {
		return pageRows;
	}

	public void setPageRows(int pageRows) {
		this.pageRows = pageRows;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public List<IParameter> getOutputParameters() {
		return outputParameters;
	}

	public void setOutputParameters(List<IParameter> outputOlapParameter) {
		this.outputParameters = outputOlapParameter;
	}

	public List<TempParamValue> getTempParamValue() {
		return tempParamValue;
	}

	public void setTempParamValue(List<TempParamValue> tempParamValue) {
		this.tempParamValue = tempParamValue;
	}

	
	@Override
	public boolean equals(Object obj) {
		// Anything that is not a QueryStepStatus, including null, is unequal.
		if (obj instanceof QueryStepStatus) {
			QueryStepStatus other =(QueryStepStatus)obj;
			
			// paramLayout, sortHierarchyName and currentMapCode are not part of the comparison, so
			// steps differing only in those compare equal.
			boolean flag =
				isDiceExpListEquals(other)
				&& other.isSorting() == this.isSorting()
				&& isMemoXmlEquals(other.getMemoXML(), this.getMemoXML())
				&& isOutputParamEquals(other)
				&& other.getPageRows() == this.getPageRows()
				&& other.getPaging() == this.getPaging()
				&& other.getSortMode() == this.getSortMode()
				&& isSortPosMemberEquals(other)
				&& other.getStartIndex() == this.getStartIndex()
				&& isParamValueEquals(other)
				&& isUsedCustomMemberEquals(other)
				&& isUsedNamedSetEquals(other)
				&& isGridFilterEquals(other);
			return flag;
		}
		return false;
	}

	
	private boolean isGridFilterEquals(QueryStepStatus other) {
		if(other.getGridFilters() == null || this.getGridFilters() == null)
			return other.getGridFilters() == this.getGridFilters();
		if(other.getGridFilters().size() != this.getGridFilters().size())
			return false;
		// Same order-free membership check as the other lists, reached only when both lists are
		// non-null.
		for (GridFilter gridFilter : other.getGridFilters()) {
			if(this.getGridFilters().indexOf(gridFilter) < 0)
				return false;
		}
			
		return true;
	}


	/**
	 * A verbatim match short-circuits. Otherwise both strings are compared with the mdxQuery
	 * property element cut out, so two memos that differ only inside that element count as equal.
	 */
	private boolean isMemoXmlEquals(String xml1, String xml2) {
		if(StringUtil.equals(xml1, xml2)) {
			return true;
		}
		//去除mdxQuery元素后，比较其他部分
		return StringUtil.equals(removeMdxQueryElemet(xml1), removeMdxQueryElemet(xml2));
	}

	
	/**
	 * Cuts from the opening mdxQuery void tag through the first closing void tag after it. If the
	 * tag is absent, indexOf yields -1 and substring(0, -1) throws; the exception is caught and
	 * the input is returned unchanged. A null input likewise comes back as null.
	 */
	private String removeMdxQueryElemet(String xml) {
		try {
			int startIndex = xml.indexOf("<void property=\"mdxQuery\">");
			int endIndex = xml.indexOf("</void>", startIndex) + "</void>".length();
			int length = xml.length();
			return xml.substring(0, startIndex) + xml.substring(endIndex, length);			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return xml;
	}


	/**
	 * Order-free: sizes must match and every named set of other must be found in this list by
	 * equals. Custom members, temp parameter values, output parameters and dice expressions below
	 * use the same pattern.
	 */
	private boolean isUsedNamedSetEquals(QueryStepStatus other) {
		if(other.getUsedNamedSets().size() != this.getUsedNamedSets().size())
			return false;
		for (NamedSet namedSet : other.getUsedNamedSets()) {
			if(this.getUsedNamedSets().indexOf(namedSet) < 0)
				return false;
		}
			
		return true;
	}


	private boolean isUsedCustomMemberEquals(QueryStepStatus other) {
		if(other.getUsedCustomMembers().size() != this.getUsedCustomMembers().size() )
			return false;
		for (CustomMember customMember : other.getUsedCustomMembers()) {
			if(this.getUsedCustomMembers().indexOf(customMember) < 0)
				return false;
		}
		return true;
	}


	private boolean isParamValueEquals(QueryStepStatus other) {
		if(other.getTempParamValue().size() != this.getTempParamValue().size())
			return false;
		for (TempParamValue param : other.getTempParamValue()) {
			if(this.getTempParamValue().indexOf(param) < 0)
				return false;
		}
		return true;
	}


	/**
	 * Unlike the list checks this is positional: arrays must have the same length and equal
	 * strings at each index, so ["a","b"] and ["b","a"] differ. A null array matches only another
	 * null.
	 */
	private boolean isSortPosMemberEquals(QueryStepStatus other) {
		if(other.getSortPosMembers() == null)
			return this.getSortPosMembers() == null;
		if(this.getSortPosMembers() == null)
			return other.getSortPosMembers() == null;
		if(other.getSortPosMembers().length != this.getSortPosMembers().length)
			return false;
		for (int i = 0; i < this.getSortPosMembers().length; i++) {
			String str1 = this.getSortPosMembers()[i];
			String str2 = other.getSortPosMembers()[i];
			if(!StringUtil.equals(str1, str2))
				return false;
		}
		return true;
	}


	private boolean isOutputParamEquals(QueryStepStatus other) {
		if(other.getOutputParameters().size() != this.getOutputParameters().size())
			return false;
		for (IParameter param : other.getOutputParameters()) {
			if(this.getOutputParameters().indexOf(param) < 0)
				return false;
		}
		return true;
	}


	private boolean isDiceExpListEquals(QueryStepStatus other) {
		if(other.getDiceExpList().size() != this.getDiceExpList().size())
			return false;
		for (String diceExp : other.getDiceExpList()) {
			if(this.getDiceExpList().indexOf(diceExp) < 0)
				return false;
		}
		return true;
	}

	public List<GridFilter> getGridFilters() {
		return gridFilters;
	}

	public void setGridFilters(List<GridFilter> gridFilters) {
		this.gridFilters = gridFilters;
	}
	
	/**
	 * Has no setter, so callers fill or read the returned map directly.
	 */
	private Map<String, String> currentMapCode = new HashMap<String, String>();

	public Map<String, String> getCurrentMapCode() {
		return currentMapCode;
	}

	public String getSortHierarchyName() {
		return sortHierarchyName;
	}

	public void setSortHierarchyName(String sortHierarchyName) {
		this.sortHierarchyName = sortHierarchyName;
	}
	
}
