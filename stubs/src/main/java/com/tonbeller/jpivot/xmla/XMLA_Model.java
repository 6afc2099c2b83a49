// Stand-in for the MDX/XMLA client library (com.tonbeller.jpivot) the OLAP module uses: own code written from its callers.
package com.tonbeller.jpivot.xmla;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.tonbeller.jpivot.core.Extension;
import com.tonbeller.jpivot.olap.mdxparse.CompoundId;
import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.Formula;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Lexer;
import com.tonbeller.jpivot.olap.mdxparse.ParsedQuery;
import com.tonbeller.jpivot.olap.mdxparse.QueryAxis;
import com.tonbeller.jpivot.olap.mdxparse.parser;
import com.tonbeller.jpivot.olap.model.Member;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.olap.model.OlapItem;
import com.tonbeller.jpivot.olap.query.DrillExpandMemberExt;
import com.tonbeller.jpivot.olap.query.DrillReplaceExt;
import com.tonbeller.jpivot.olap.query.ExpBean;
import com.tonbeller.jpivot.olap.query.Quax;
import com.tonbeller.jpivot.olap.query.QuaxBean;
import com.tonbeller.jpivot.util.TreeNode;

import quararix.olap.query.MdxExpHelper;

/**
 * The OLAP model over XMLA: holds the parsed query and its axes, builds the MDX from the axes
 * (with sorting, paging and SAP variables), runs it through XMLA_SOAP and keeps the result. The
 * cube's dimensions, hierarchies and levels are discovered on first use; members are kept by
 * unique name once seen or retrieved.
 */
public class XMLA_Model {
	private String uri;
	private String user;
	private String password;
	private String catalog;
	private String dataSource;
	private String dsId;
	private String dsType;
	private Locale locale;
	private XMLA_SOAP soap;
	private ParsedQuery pQuery = new ParsedQuery();
	private final XMLA_QueryAdapter queryAdapter = new XMLA_QueryAdapter(this);
	private final Map<String, Extension> extensions = new LinkedHashMap<String, Extension>();
	private XMLA_Result result;
	private boolean fireDefineChangedEnabled = true;
	private Map<String, String> variables;
	private boolean paging;
	private int pageRows;
	private int startIndex;
	private boolean columnPaging;
	private int pageColumns;
	private int columnStartIndex;
	private List<XMLA_Dimension> dimensions;
	private final Map<String, XMLA_Hierarchy> hierarchies = new HashMap<String, XMLA_Hierarchy>();
	private final Map<String, XMLA_Level> levels = new HashMap<String, XMLA_Level>();
	private final Map<String, XMLA_Member> members = new HashMap<String, XMLA_Member>();

	public XMLA_Model() {
		addExtension(new XMLA_SortRank());
		addExtension(new DrillReplaceExt());
		addExtension(new DrillExpandMemberExt());
	}

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCatalog() {
		return catalog;
	}

	public void setCatalog(String catalog) {
		this.catalog = catalog;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}

	public String getDsId() {
		return dsId;
	}

	public void setDsId(String dsId) {
		this.dsId = dsId;
	}

	public String getDsType() {
		return dsType;
	}

	public void setDsType(String dsType) {
		this.dsType = dsType;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

	public void addExtension(Extension extension) {
		extension.setModel(this);
		extensions.put(extension.getId(), extension);
	}

	public Extension getExtension(String id) {
		return extensions.get(id);
	}

	/** Sets the query without resolving it against the cube (initialize or setUserMdx does that). */
	public void setMdxQuery(String mdx) {
		try {
			pQuery = parse(mdx);
		} catch (OlapException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** Opens the connection and sets up the axes of the query given with setMdxQuery. */
	public void initialize() throws OlapException {
		soap = new XMLA_SOAP(uri, user, password, dataSource, true, dsType, locale);
		soap.setDsId(dsId);
		useQuery(pQuery);
	}

	XMLA_SOAP soap() {
		if (soap == null) {
			soap = new XMLA_SOAP(uri, user, password, dataSource, true, dsType, locale);
			soap.setDsId(dsId);
		}
		return soap;
	}

	/** The cube name, without brackets. */
	public String getCube() {
		String c = pQuery.getCube();
		if (c != null && c.startsWith("[") && c.endsWith("]"))
			c = c.substring(1, c.length() - 1).replace("]]", "]");
		return c;
	}

	public ParsedQuery getPQuery() {
		return pQuery;
	}

	public XMLA_QueryAdapter getQueryAdapter() {
		return queryAdapter;
	}

	public MdxExpHelper getMdxExpHelper() {
		return new MdxExpHelper(this);
	}

	/** Sets the query from MDX text; it runs as written until an axis is changed. */
	public void setUserMdx(String mdx) throws OlapException {
		useQuery(parse(mdx));
		queryAdapter.setUseQuax(false);
	}

	private void useQuery(ParsedQuery q) throws OlapException {
		// The parameters and their values, and the definitions the new query does not make itself, stay with the model when its query changes.
		if (pQuery != null && pQuery != q) {
			q.getParaMap().putAll(pQuery.getParaMap());
			for (Formula f : pQuery.getFormulas())
				if (!q.isContainFormula(f.getUniqeName()))
					q.addFormula(f);
		}
		q.setModel(this);
		q.afterParse();
		pQuery = q;
		for (Formula f : q.getFormulas())
			f.setExp(resolve(f.getExp()));
		QueryAxis[] axes = q.getAxes();
		XMLA_Quax[] quaxes = new XMLA_Quax[axes.length];
		for (int i = 0; i < axes.length; i++) {
			axes[i].setExp(resolve(axes[i].getExp()));
			quaxes[i] = new XMLA_Quax(i, axes[i], this);
			quaxes[i].addChangeListener(queryAdapter);
		}
		if (q.getSlicer() != null)
			q.setSlicer(resolve(q.getSlicer()));
		queryAdapter.setQuaxes(quaxes);
		result = null;
	}

	static ParsedQuery parse(String mdx) throws OlapException {
		try {
			return (ParsedQuery) new parser(new Lexer(new StringReader(mdx))).parse().value;
		} catch (Exception e) {
			throw new OlapException("Cannot parse MDX: " + mdx, e);
		}
	}

	/** The hierarchy of a set or member given as MDX, or null. */
	public XMLA_Hierarchy hierForMdx(String mdx) {
		try {
			com.tonbeller.jpivot.olap.model.Hierarchy h = new XMLA_QuaxUti(this).hierForExp(parseExp(mdx));
			return h instanceof XMLA_Hierarchy ? (XMLA_Hierarchy) h : null;
		} catch (OlapException e) {
			return null;
		}
	}

	/** Parses and resolves a set or value expression. */
	Exp parseExp(String mdx) throws OlapException {
		return resolve(parse("SELECT " + mdx + " ON COLUMNS FROM X").getAxes()[0].getExp());
	}

	/**
	 * Replaces identifiers by the hierarchies, levels, dimensions, members and named sets they name; a function
	 * call gets the hierarchy of its set where its arguments tell it.
	 */
	Exp resolve(Exp exp) {
		if (exp instanceof FunCall) {
			Exp[] args = ((FunCall) exp).getArgs();
			for (int i = 0; i < args.length; i++)
				args[i] = resolve(args[i]);
			com.tonbeller.jpivot.olap.model.Hierarchy h = new XMLA_QuaxUti(this).hierForExp(exp);
			if (h instanceof XMLA_Hierarchy)
				((FunCall) exp).setHierarchy((XMLA_Hierarchy) h);
			return exp;
		}
		if (!(exp instanceof CompoundId))
			return exp;
		String uname = exp.toMdx();
		Exp found = lookupHierByUName(uname);
		if (found == null)
			found = lookupLevelByUName(uname);
		if (found == null)
			for (XMLA_Dimension d : dimensions)
				if (d.getUniqueName().equals(uname))
					found = d;
		try {
			if (found == null)
				found = ((CompoundId) exp).toStringArray().length > 1 ? new MdxExpHelper(this).getMemberByUName(uname)
						: new MdxExpHelper(this).getNamedSetByUName(uname);
		} catch (OlapException e) {
			found = null;
		}
		return found == null ? exp : found;
	}

	private synchronized void loadMetadata() {
		if (dimensions != null)
			return;
		List<XMLA_Dimension> dims = new ArrayList<XMLA_Dimension>();
		String cube = getCube();
		if (cube == null || uri == null) {
			dimensions = dims;
			return;
		}
		try {
			Map<String, XMLA_Dimension> byName = new HashMap<String, XMLA_Dimension>();
			for (OlapItem i : soap().discoverDim(catalog, cube)) {
				String type = i.getProperty("DIMENSION_TYPE");
				XMLA_Dimension d = new XMLA_Dimension(i.getUniqueName(), i.getName(), i.getCaption(),
						type == null ? 3 : Integer.parseInt(type));
				dims.add(d);
				byName.put(d.getUniqueName(), d);
			}
			for (OlapItem i : soap().discoverHier(catalog, cube, null)) {
				XMLA_Dimension d = byName.get(i.getProperty("DIMENSION_UNIQUE_NAME"));
				if (d == null)
					continue;
				XMLA_Hierarchy h = new XMLA_Hierarchy(i.getUniqueName(), i.getCaption(), d, i.getProperty("DEFAULT_MEMBER"));
				d.hierarchies.add(h);
				hierarchies.put(h.getUniqueName(), h);
			}
			for (OlapItem i : soap().discoverLev(catalog, cube, null, null)) {
				XMLA_Hierarchy h = hierarchies.get(i.getProperty("HIERARCHY_UNIQUE_NAME"));
				if (h == null)
					continue;
				String num = i.getProperty("LEVEL_NUMBER");
				XMLA_Level l = new XMLA_Level(this, i.getUniqueName(), i.getCaption(), num == null ? 0 : Integer.parseInt(num), h);
				h.levels.add(l);
				h.levels.sort((a, b) -> a.getDepth() - b.getDepth());
				levels.put(l.getUniqueName(), l);
			}
		} catch (OlapException e) {
			throw new IllegalStateException("Cannot read the cube " + cube + ": " + e.getMessage(), e);
		}
		dimensions = dims;
	}

	public XMLA_Dimension[] getDimensions() {
		loadMetadata();
		return dimensions.toArray(new XMLA_Dimension[dimensions.size()]);
	}

	public XMLA_Hierarchy lookupHierByUName(String uname) {
		loadMetadata();
		return hierarchies.get(uname);
	}

	public XMLA_Level lookupLevelByUName(String uname) {
		loadMetadata();
		return levels.get(uname);
	}

	/** A member already seen or retrieved; null otherwise. */
	public XMLA_Member lookupMemberByUName(String uname) {
		return members.get(uname);
	}

	void addMember(XMLA_Member member) {
		members.put(member.getUniqueName(), member);
	}

	public void removeMember(XMLA_Member member) {
		if (member != null)
			members.remove(member.getUniqueName());
	}

	/** Fetches the member from the server (Discover MDSCHEMA_MEMBERS) so lookups find it. */
	public void retrieveMember(String uname) throws OlapException {
		List<OlapItem> rows = soap().discoverMemTree(catalog, getCube(), uname, 8);
		if (rows.isEmpty())
			throw new OlapException("Member not found: " + uname);
		OlapItem row = rows.get(0);
		XMLA_Member m = members.get(row.getUniqueName());
		if (m == null) {
			XMLA_Level level = lookupLevelByUName(row.getProperty("LEVEL_UNIQUE_NAME"));
			XMLA_Hierarchy hier = level != null ? level.getHierarchy()
					: lookupHierByUName(row.getProperty("HIERARCHY_UNIQUE_NAME"));
			m = new XMLA_Member(this, row.getUniqueName(), row.getCaption(), hier, level,
					"4".equals(row.getProperty("MEMBER_TYPE")));
		}
		m.setParentUniqueName(row.getProperty("PARENT_UNIQUE_NAME") == null ? "" : row.getProperty("PARENT_UNIQUE_NAME"));
		String card = row.getProperty("CHILDREN_CARDINALITY");
		if (card != null)
			m.setChildrenCardinality(Long.parseLong(card));
		members.put(uname, m);
	}

	/** Whether a calculated member of the query has this unique name. */
	public boolean isMemberInFormulas(String uname) {
		for (Formula f : pQuery.getFormulas())
			if (f.isMember() && f.getUniqeName().equalsIgnoreCase(uname))
				return true;
		return false;
	}

	/** Whether a formula of the query uses the member. */
	public boolean isMemberInFormulasExp(XMLA_Member member) {
		for (Formula f : pQuery.getFormulas())
			if (uses(f.getExp(), member))
				return true;
		return false;
	}

	private static boolean uses(Exp exp, XMLA_Member member) {
		if (exp == null)
			return false;
		if (exp.toMdx().equals(member.getUniqueName()))
			return true;
		if (exp instanceof FunCall)
			for (Exp a : ((FunCall) exp).getArgs())
				if (uses(a, member))
					return true;
		return false;
	}

	public void setVariable(Map<String, String> variables) {
		this.variables = variables;
		result = null;
	}

	public void setPaging(boolean paging) {
		this.paging = paging;
	}

	public void setPageRows(int pageRows) {
		this.pageRows = pageRows;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public void setColumnPaging(boolean columnPaging) {
		this.columnPaging = columnPaging;
	}

	public void setPageColumns(int pageColumns) {
		this.pageColumns = pageColumns;
	}

	public void setColumnStartIndex(int columnStartIndex) {
		this.columnStartIndex = columnStartIndex;
	}

	private Exp axisExp(int i) {
		Quax q = queryAdapter.getQuaxes()[i];
		XMLA_SortRank sort = (XMLA_SortRank) getExtension("sortRank");
		Exp exp;
		if (sort.activeQuaxToSort() == i)
			exp = sort.sortExp((Exp) q.genExp(false));
		else
			exp = (Exp) q.genExp(q.isHierarchizeNeeded());
		return paged(i, exp);
	}

	/** The axis set cut to the current page while paging is on for that axis. */
	private Exp paged(int i, Exp exp) {
		if (i == 1 && paging && pageRows > 0 || i == 0 && columnPaging && pageColumns > 0)
			exp = new FunCall("Subset", new Exp[] { exp, com.tonbeller.jpivot.olap.mdxparse.Literal.create(i == 1 ? startIndex : columnStartIndex),
					com.tonbeller.jpivot.olap.mdxparse.Literal.create(i == 1 ? pageRows : pageColumns) }, FunCall.TypeFunction);
		return exp;
	}

	/** User MDX keeps its text; the run takes an axis's root reference (a filtered set) where one is set, and pages its axes. */
	private String pagedUserMdx() {
		QueryAxis[] axes = pQuery.getAxes();
		Exp[] own = new Exp[axes.length];
		for (int i = 0; i < axes.length; i++) {
			own[i] = axes[i].getExp();
			Object ref = i < queryAdapter.getQuaxes().length ? queryAdapter.getQuaxes()[i].getPosTreeRoot().getReference() : null;
			if (own[i] != null)
				axes[i].setExp(paged(i, ref != null ? (Exp) ref : own[i]));
		}
		try {
			return currentMdx(false);
		} finally {
			for (int i = 0; i < axes.length; i++)
				axes[i].setExp(own[i]);
		}
	}

	/** The MDX of the query as it holds it, Parameter calls kept (the run gives them their values). */
	public String getCurrentMdx() {
		return currentMdx(true);
	}

	/** The MDX of the query: built from the axes while the adapter uses them. */
	private String currentMdx(boolean keepParameters) {
		QueryAxis[] axes = pQuery.getAxes();
		if (queryAdapter.isUseQuax())
			for (int i = 0; i < axes.length && i < queryAdapter.getQuaxes().length; i++)
				axes[i].setExp(axisExp(i));
		if (!queryAdapter.isSwapAxes() || axes.length < 2)
			return keepParameters ? pQuery.toParameterMdx() : pQuery.toMdx();
		Exp e0 = axes[0].getExp();
		axes[0].setExp(axes[1].getExp());
		axes[1].setExp(e0);
		try {
			return keepParameters ? pQuery.toParameterMdx() : pQuery.toMdx();
		} finally {
			axes[1].setExp(axes[0].getExp());
			axes[0].setExp(e0);
		}
	}

	/** Runs the query, or returns the result of the last run while nothing changed. */
	public XMLA_Result getResult() throws OlapException {
		if (result == null) {
			StringBuilder mdx = new StringBuilder(queryAdapter.isUseQuax() ? currentMdx(false) : pagedUserMdx());
			if (variables != null && !variables.isEmpty()) {
				mdx.append(" SAP VARIABLES ");
				for (Map.Entry<String, String> v : variables.entrySet())
					mdx.append(' ').append(v.getKey()).append(" INCLUDING ").append(v.getValue()).append(' ');
			}
			result = new XMLA_Result(this, soap(), catalog, mdx.toString());
			// A result with no rows axis has one row: a row page that starts past it holds no cells.
			if (paging && pageRows > 0 && startIndex > 0 && result.getAxes().length < 2)
				result.getCells().clear();
		}
		return result;
	}

	public void clearResult() {
		result = null;
	}

	public void setResultNull() {
		result = null;
	}

	public void fireModelChanged() {
		result = null;
	}

	/** Nothing listens to definition changes here; the flag only records whether it may fire. */
	public void fireDefineChanged() {
	}

	public boolean isFireDefineChangedEnabled() {
		return fireDefineChangedEnabled;
	}

	public void setFireDefineChangedEnabled(boolean enabled) {
		this.fireDefineChangedEnabled = enabled;
	}

	public void destroy() {
		result = null;
		members.clear();
	}

	/** Saves an axis: hierarchy names and the position tree in preorder as "depth:mdx". */
	public void beanFromQuax(QuaxBean bean, Quax quax) throws OlapException {
		bean.setOrdinal(quax.getOrdinal());
		String[] names = new String[quax.getHiers().length];
		for (int i = 0; i < names.length; i++)
			names[i] = ((XMLA_Hierarchy) quax.getHiers()[i]).getUniqueName();
		bean.setHierarchyNames(names);
		bean.setHierarchizeNeeded(quax.isHierarchizeNeeded());
		List<String> nodes = new ArrayList<String>();
		saveNodes(quax.getPosTreeRoot(), 0, nodes);
		bean.setNodes(nodes.toArray(new String[nodes.size()]));
	}

	private static void saveNodes(TreeNode node, int depth, List<String> out) {
		for (TreeNode c : node.getChildren()) {
			out.add(depth + ":" + ((Exp) c.getReference()).toMdx());
			saveNodes(c, depth + 1, out);
		}
	}

	public void quaxFromBean(Quax quax, QuaxBean bean) throws OlapException {
		XMLA_Hierarchy[] hiers = new XMLA_Hierarchy[bean.getHierarchyNames().length];
		for (int i = 0; i < hiers.length; i++) {
			hiers[i] = lookupHierByUName(bean.getHierarchyNames()[i]);
			if (hiers[i] == null)
				throw new OlapException("Hierarchy not found: " + bean.getHierarchyNames()[i]);
		}
		TreeNode root = quax.getPosTreeRoot();
		root.getChildren().clear();
		root.setReference(null);
		List<TreeNode> path = new ArrayList<TreeNode>();
		path.add(root);
		for (String node : bean.getNodes()) {
			int colon = node.indexOf(':');
			int depth = Integer.parseInt(node.substring(0, colon));
			TreeNode n = new TreeNode(parseExp(node.substring(colon + 1)));
			path.get(depth).addChildNode(n);
			while (path.size() > depth + 1)
				path.remove(path.size() - 1);
			path.add(n);
		}
		quax.setUsedHierarchize(bean.isHierarchizeNeeded());
		quax.setHiers(hiers);
	}

	/** Saves an expression: members by unique name, calls with their hierarchy and arguments. */
	public ExpBean createBeanFromExp(Exp exp) throws OlapException {
		ExpBean bean = new ExpBean();
		if (exp instanceof XMLA_Member) {
			bean.setType(ExpBean.TYPE_MEMBER);
			bean.setName(((XMLA_Member) exp).getUniqueName());
			XMLA_Hierarchy h = ((XMLA_Member) exp).getHierarchy();
			bean.setHierarchyName(h == null ? null : h.getUniqueName());
		} else if (exp instanceof FunCall) {
			FunCall f = (FunCall) exp;
			bean.setType(ExpBean.TYPE_FUNCALL);
			bean.setName(f.getFunction());
			bean.setSyntacticType(f.getSyntacticType());
			bean.setHierarchyName(f.getHierarchy() == null ? null : f.getHierarchy().getUniqueName());
			ExpBean[] args = new ExpBean[f.getArgs().length];
			for (int i = 0; i < args.length; i++)
				args[i] = createBeanFromExp(f.getArgs()[i]);
			bean.setArgs(args);
		} else {
			bean.setType(ExpBean.TYPE_OTHER);
			bean.setName(exp.toMdx());
		}
		return bean;
	}

	public void storeSort(XMLA_SortRank sort, XMLA_Memento memento) {
		memento.setSorting(sort.isSorting());
		memento.setSortMode(sort.getSortMode());
		memento.setQuaxToSort(sort.getQuaxToSort());
		Member[] pos = sort.getSortPosMembers();
		if (pos != null) {
			String[] names = new String[pos.length];
			for (int i = 0; i < names.length; i++)
				names[i] = ((XMLA_Member) pos[i]).getUniqueName();
			memento.setSortPosMembers(names);
		}
		if (sort.getSortHierarchy() != null)
			memento.setSortHierarchy(sort.getSortHierarchy().getUniqueName());
	}

	public void restoreSort(XMLA_SortRank sort, XMLA_Memento memento) {
		sort.setSortMode(memento.getSortMode());
		sort.setQuaxToSort(memento.getQuaxToSort());
		if (memento.getSortPosMembers() != null) {
			Member[] pos = new Member[memento.getSortPosMembers().length];
			for (int i = 0; i < pos.length; i++)
				pos[i] = new MdxExpHelper(this).findMember(memento.getSortPosMembers()[i]);
			sort.setSortPosMembers(pos);
		}
		if (memento.getSortHierarchy() != null)
			sort.setSortHierarchy(lookupHierByUName(memento.getSortHierarchy()));
		sort.setSorting(memento.isSorting());
	}
}
