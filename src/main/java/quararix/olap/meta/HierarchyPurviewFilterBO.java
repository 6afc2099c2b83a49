/*
 * Restricts which members of one OLAP hierarchy the current user may see. It does this either by
 * wrapping MDX set expressions in Filter conditions or by building Sum slicer expressions from
 * per-role rules. The static lookups load the hierarchy's rules through the DAO, parse each rule's
 * JSON into a FilterItem keyed by role id, and keep the result in a shared cache keyed by
 * hierarchy id; a null role id marks a rule that applies to everyone, and a sentinel stands for
 * hierarchies with no rules. filterChange evicts an entry so the next lookup rebuilds it.
 * Instances come only from those lookups, which also refresh the static noRoleIsAll flag that
 * filterExpr, getDiceExpr and getMatchedFilterItemsMap read later.
 */
package quararix.olap.meta;

import com.tonbeller.jpivot.olap.mdxparse.Exp;
import com.tonbeller.jpivot.olap.mdxparse.FunCall;
import com.tonbeller.jpivot.olap.mdxparse.Literal;
import com.tonbeller.jpivot.olap.model.Level;
import com.tonbeller.jpivot.olap.model.OlapException;
import com.tonbeller.jpivot.xmla.XMLA_Hierarchy;
import com.tonbeller.jpivot.xmla.XMLA_Level;
import com.tonbeller.jpivot.xmla.XMLA_MemberProp;
import com.tonbeller.jpivot.xmla.XMLA_Model;
import com.tonbeller.jpivot.xmla.XMLA_QuaxUti;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.cache.Cache;
import quararix.cache.CacheBuilderFactory;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.OlapErrorCode;
import quararix.olap.OlapMetadataService;
import quararix.olap.expression.ast.UserPropNode;
import quararix.olap.query.OlapQueryBO;
import quararix.olap.query.navi.ExpParser;
import quararix.olap.util.HierarchyPuviewFilterType;
import quararix.olap.util.HierarchyPuviewFilterType.MappingGroup;
import quararix.olap.util.HierarchyPuviewFilterType.MappingMember;
import quararix.oltp.FreeQueryModule;
import quararix.user.IDepartment;
import quararix.user.IRole;
import quararix.user.IUser;
import quararix.usermanager.IUserManagerModule;
import quararix.util.StringUtil;

public class HierarchyPurviewFilterBO {

    /**
     * Parsed settings of one rule. buildFilterItem fills only the fields for the rule's type:
     * SUBTREE leaves the EXPR and MAPPING fields null and the reverse also holds, and any other
     * type leaves every field except type null.
     */
    public class FilterItem {
        /** 当前对象的权限方式 */
        HierarchyPuviewFilterType type;
        /** 当前对象的排除角色列表，表示排除的角色列表中的用户按All处理 */
        Set<String> excludeRoles;
        /** EXPR的权限方式才用 */
        String rootMDX;
        /**
         * Boolean MDX condition that filterExpr passes through parseMDXDefine and then
         * buildFilterMdx; rootMDX is used instead by getDiceExpr as the body of a Sum slicer.
         */
        String filterMDX;
        /** SUBTREE的权限方式才用，下面两项都可能为空 */
        Set<String> levels;
        /**
         * Unique names of allowed members. They are filled together with levels from the same JSON
         * objects, but the pairing is lost, so buildFilterExpr tests each member against every
         * level.
         */
        Set<String> members;
        /**MAPPING的权限方式才用，下面4项都可能为空或null*/
        String memberPropName;
        /**
         * Given as text to a UserPropNode when group is USER_PROP; that node's MDX string becomes
         * the single mapping value.
         */
        String userPropName;
        /**
         * Selects whether the unique name, the name or memberPropName of a member is compared
         * against the mapping values.
         */
        MappingMember member;
        /**
         * Selects which attribute of the current user's departments, or the user property,
         * supplies the values to match.
         */
        MappingGroup group;
        /** 当前对象的权限方式*/
        public HierarchyPuviewFilterType getType() {
            return type;
        }
        /** 当前对象的排除角色列表，表示排除的角色列表中的用户按All处理*/
        public Set<String> getExcludeRoles() {
            return excludeRoles;
        }
        /** EXPR的权限方式才用 */
        public String getRootMDX() {
            return rootMDX;
        }
        public String getFilterMDX() {
            return filterMDX;
        }
        /** SUBTREE的权限方式才用，下面两项都可能为空*/
        public Set<String> getLevels() {
            return levels;
        }
        public Set<String> getMembers() {
            return members;
        }
        /** member是对应映射的成员的维值。*/
        public MappingMember getMember() {
            return member;
        }
        public MappingGroup getGroup() {
            return group;
        }
    }

    /**
     * Sentinel cached for hierarchies without rules so the DAO is not queried again. It is built
     * with the empty constructor, so its filterItems is null; the lookups return null for it or
     * skip it rather than handing it out.
     */
    private static HierarchyPurviewFilterBO NULL = new HierarchyPurviewFilterBO();
    /**
     * Shared by every caller and keyed by hierarchy id. Each static method recreates it under the
     * class lock when it is null or no longer alive, re-checking inside the lock so only one
     * thread replaces it.
     */
    private static Cache<String, HierarchyPurviewFilterBO> cache = CacheBuilderFactory.createCacheBuilder()
            .createCache("HierarchyPurviewFilterBO");
    private static Logger log = Logger.getLogger(OlapQueryBO.class);
    /**
     * Static and overwritten from the OLAP_PURVIEW_NOROLEISALL setting on each static lookup, so
     * every instance sees the latest value. An unset or empty setting gives true; otherwise the
     * flag is true only for the exact text "true". When true, a user holding any role other than
     * USERS that has no rule here sees the hierarchy unfiltered; when false, only users with no
     * matching rule at all are unfiltered.
     */
    private static boolean noRoleIsAll = true;
    
    /**
     * Reloaded on every cache hit, so a cached instance keeps its parsed rules but refers to a
     * freshly loaded hierarchy. Its name serves as the unique name used to look the hierarchy up
     * in the XMLA model.
     */
    private DimensionHierarchy hierarchy;
    private List<HierarchyPurviewFilter> filters;
    /**
     * One rule per role id, with the null key holding the rule that applies regardless of role.
     */
    private Map<String, FilterItem> filterItems;
    private Cube cube;

    /**
     * Builds items only from filters whose hierarchy id matches, because getFiltersByCubeId passes
     * the whole cube's filter list here. A null list leaves hierarchy and filterItems null.
     */
    private HierarchyPurviewFilterBO(String hierId, List<HierarchyPurviewFilter> filters) {
        this.filters = filters;
        if (this.filters == null)
            return;
        hierarchy = (DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO().load(hierId);
        // just build cube
        hierarchy.getDimension().getCube().getName();
        filterItems = new HashMap<String, FilterItem>(filters.size());
        for (HierarchyPurviewFilter filter : filters) {
            if (filter.getHierarchy().getId().equals(hierId)) {
                // Only one item is kept per role id; a later filter for the same role id
                // overwrites the earlier item.
                filterItems.put(filter.getRoleId(), buildFilterItem(filter));
            }
        }
    }

    private HierarchyPurviewFilterBO() {
    }

    /**
     * Parses filter.getExpr() as JSON whose shape depends on the type. SUBTREE expects an array of
     * objects with level and member keys. EXPR expects an object with excludeRoles, rootMDX and
     * filterMDX. MAPPING expects member and group, plus optional userPropName, memberPropName and
     * excludeRoles. For example, a SUBTREE array of two objects yields two-element levels and
     * members sets, or smaller sets when entries repeat.
     */
    private FilterItem buildFilterItem(HierarchyPurviewFilter filter) {
        FilterItem item = new FilterItem();
        item.type = filter.getType();
        switch (item.type) {
        case SUBTREE: {
            JSONArray jarray = JSONArray.fromString(filter.getExpr());
            item.levels = new HashSet<String>();
            item.members = new HashSet<String>();
            int len = jarray.length();
            for (int i = 0; i < len; ++i) {
                JSONObject jobj = jarray.getJSONObject(i);
                item.levels.add(jobj.getString("level"));
                item.members.add(jobj.getString("member"));
            }
        }
            break;
        case EXPR: {
            JSONObject jobj = JSONObject.fromString(filter.getExpr());
            // For EXPR the excludeRoles key is read unconditionally, while MAPPING reads it only
            // when present.
            JSONArray jarray = jobj.getJSONArray("excludeRoles");
            item.excludeRoles = new HashSet<String>();
            int len = jarray.length();
            for (int i = 0; i < len; ++i) {
                item.excludeRoles.add(jarray.getString(i));
            }
            item.rootMDX = jobj.getString("rootMDX");
            item.filterMDX = jobj.getString("filterMDX");
        }
            break;
        case MAPPING:
            JSONObject jobj = JSONObject.fromString(filter.getExpr());
            // Enum.valueOf throws IllegalArgumentException for a name that is not a MappingMember
            // or MappingGroup constant, so an unknown value fails the whole build.
            item.member = MappingMember.valueOf(jobj.getString("member"));
            item.group = MappingGroup.valueOf(jobj.getString("group"));
            
            if(jobj.has("userPropName")){
                item.userPropName = jobj.getString("userPropName");
            }
            
            if(jobj.has("memberPropName")){
                item.memberPropName = jobj.getString("memberPropName");
            }
            
            if (jobj.has("excludeRoles")) {
                JSONArray jarray = jobj.getJSONArray("excludeRoles");
                item.excludeRoles = new HashSet<String>();
                int len = jarray.length();
                for (int i = 0; i < len; ++i) {
                    item.excludeRoles.add(jarray.getString(i));
                }
            }
            break;
        default:
            break;
        }
        return item;
    }

    /**
     * Returns the rules for one hierarchy, or null when it has none. A cache hit reuses the parsed
     * items. A miss queries the DAO and caches either a new instance or the NULL sentinel, so a
     * hierarchy without rules costs one DAO query until filterChange evicts it.
     */
    public static HierarchyPurviewFilterBO getHierarchyPurviewFilterBO(String hierId) {

        if (cache == null || !cache.isAlive()) {
            synchronized (HierarchyPurviewFilterBO.class) {
                if (cache == null || !cache.isAlive()) {
                    cache = CacheBuilderFactory.createCacheBuilder().createCache("HierarchyPurviewFilterBO");
                }
            }
        }
        // Read before the cache lookup so the flag is refreshed even when the answer comes from
        // the cache.
        String value = FreeQueryModule.getInstance().getSystemConfigService()
                .getValue("OLAP_PURVIEW_NOROLEISALL");
        //未设置时默认为true
        noRoleIsAll = StringUtil.isNullOrEmpty(value) ? true : StringUtil.equals(value, "true");
        HierarchyPurviewFilterBO filterBO = cache.get(hierId);
        // Identity check against the sentinel; callers never receive it.
        if (filterBO == NULL)
            return null;
        if (filterBO != null) {
            filterBO.hierarchy = (DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO().load(hierId);
            // Touching the cube name loads the cube behind the freshly loaded hierarchy, as the
            // constructor does.
            filterBO.hierarchy.getDimension().getCube().getName();
            return filterBO;
        }
        List<HierarchyPurviewFilter> filters = OlapDAOFactory.getHierarchyPurviewFilterDAO().getByHierarchyID(hierId);
        if(filters == null || filters.size() == 0){
            cache.put(hierId, NULL);
            return null;
        }
        filterBO = new HierarchyPurviewFilterBO(hierId, filters);
        cache.put(hierId, filterBO);
        return filterBO;
    }
    /**
     * Returns rule holders keyed by hierarchy name, or null when the cube has no rules at all.
     * Each filter's hierarchy is looked up in the same cache, and a hierarchy cached as NULL is
     * left out of the map. A miss builds an instance from the cube-wide list, which the
     * constructor narrows to that hierarchy; later filters on a hierarchy already cached reuse
     * that entry. Unlike the single lookup, this never stores the sentinel.
     */
    public static Map<String, HierarchyPurviewFilterBO> getFiltersByCubeId(String cubeId) {
        if (cache == null || !cache.isAlive()) {
            synchronized (HierarchyPurviewFilterBO.class) {
                if (cache == null || !cache.isAlive()) {
                    cache = CacheBuilderFactory.createCacheBuilder().createCache("HierarchyPurviewFilterBO");
                }
            }
        }
        String value = FreeQueryModule.getInstance().getSystemConfigService()
                .getValue("OLAP_PURVIEW_NOROLEISALL");
        //未设置时默认为true
        noRoleIsAll = StringUtil.isNullOrEmpty(value) ? true : StringUtil.equals(value, "true");
        List<HierarchyPurviewFilter> filters = OlapDAOFactory.getHierarchyPurviewFilterDAO().getByCubeID(cubeId);
        if(filters == null || filters.size() == 0)
            return null;
        
        Map<String, HierarchyPurviewFilterBO> map = new HashMap<String, HierarchyPurviewFilterBO>();
        for(HierarchyPurviewFilter filter: filters){
            HierarchyPurviewFilterBO filterBO = cache.get(filter.getHierarchy().getId());

            if (filterBO == NULL)
                continue;
            if (filterBO != null) {
                filterBO.hierarchy = (DimensionHierarchy) OlapDAOFactory.getDimensionHierarchyDAO().load(filter.getHierarchy().getId());
                filterBO.hierarchy.getDimension().getCube().getName();
            }else{
                filterBO = new HierarchyPurviewFilterBO(filter.getHierarchy().getId(), filters);
                cache.put(filter.getHierarchy().getId(), filterBO);
            }
            map.put(filter.getHierarchy().getName(), filterBO);
        }
        return map;
    }

    public Cube getCube() {
        return cube;
    }

    public void setCube(Cube cube) {
        this.cube = cube;
    }

    /**
     * Evicts a hierarchy's cached rules or sentinel. Call it after that hierarchy's filters change
     * so the next lookup reloads them from the DAO.
     */
    public static void filterChange(String hierarchyId) {
        if (cache == null || !cache.isAlive()) {
            synchronized (HierarchyPurviewFilterBO.class) {
                if (cache == null || !cache.isAlive()) {
                    cache = CacheBuilderFactory.createCacheBuilder().createCache("HierarchyPurviewFilterBO");
                }
            }
        }
        cache.remove(hierarchyId);
    }

    /**
     * Wraps the set expression expr so that, for a non-admin user, it keeps only the members of
     * this hierarchy the user may see; returning expr unchanged means no restriction. The null-key
     * rule is handled first, and when its type is ALL, MAPPING or EXPR it decides alone. Otherwise
     * the SUBTREE levels and members of the null-key rule and of every role's rule are pooled, and
     * buildFilterExpr builds one Filter from them.
     */
    public Exp filterExpr(XMLA_Model model, Exp expr) throws OlapException {
        IUser user = OlapMetadataService.getInstance().getStateModule().getCurrentUser();
        if(OlapMetadataService.getInstance().getUserManagerModule().isCurrentUserAdmin()){
            return expr;
        }
        List<? extends IRole> roles = OlapMetadataService.getInstance().getUserManagerModule().getAllRolesOfUser(user.getId());
        Set<String> filterMemberList = new HashSet<String>();
        Set<String> filterLevelList = new HashSet<String>();
        // A rule stored with a null role id applies to every user.
        FilterItem item = filterItems.get(null);
        if (item != null) {
            if (item.type == HierarchyPuviewFilterType.ALL) {
                return expr;
            }
            if(item.type == HierarchyPuviewFilterType.MAPPING){
                if(isExcludeItem(item)){
                    return expr;
                }
                return filterMapping(item, model, expr);
            }
            if (item.type == HierarchyPuviewFilterType.EXPR) {
                if(isExcludeItem(item)){
                    return expr;
                }

                OlapQueryBO bo = new OlapQueryBO();
                bo.setCube(this.hierarchy.getDimension().getCube());
                // The filter text first goes through parseMDXDefine on a query object set to this
                // hierarchy's cube.
                return buildFilterMdx(model , expr ,bo.parseMDXDefine(item.filterMDX));
            }
            // Reached only for the remaining types, such as SUBTREE, whose sets buildFilterItem
            // fills.
            filterMemberList.addAll(item.members);
            filterLevelList.addAll(item.levels);
            
        }

        // Tracks whether the user counts as holding an unrestricted role; see noRoleIsAll.
        // Example: role R1 has a SUBTREE rule and role R2 has none. With the flag true, R2 sets
        // this to true and expr comes back unfiltered. With the flag false, R1's rule sets it to
        // false and R1's subtree is applied.
        boolean hasNotMatch = !noRoleIsAll;
        for (IRole role : roles) {
            // A role with id ADMINS bypasses every rule unless an earlier role already returned.
            if (role.getId().equals("ADMINS")) {
                return expr;
            }
            item = filterItems.get(role.getId());
            if (item == null) {
                // USERS without a rule is skipped, so it never marks the user as unrestricted.
                if(role.getId().equals("USERS")){
                    continue;
                }else{
                    hasNotMatch = noRoleIsAll ? true : hasNotMatch;
                }
                continue;
            }
            // A role with a rule clears the flag only when noRoleIsAll is false; when it is true,
            // a role without a rule still wins.
            hasNotMatch = noRoleIsAll ? hasNotMatch : false;
            // ALL on any role lifts the restriction, even if other roles have SUBTREE rules.
            if (item.type == HierarchyPuviewFilterType.ALL) {
                return expr;
            }
            filterMemberList.addAll(item.members);
            filterLevelList.addAll(item.levels);
        }

        
        // No level collected means no SUBTREE entries contributed. If a null-key rule reached this
        // point, it added no levels, and the user gets Filter(expr, 1 = 0), which is always empty.
        // Without a null-key rule, expr is returned unfiltered.
        if (filterLevelList.size() == 0) {
            if(filterItems.containsKey(null)){
                XMLA_QuaxUti util = new XMLA_QuaxUti();
                Object filterFail = util.createFunCall("=",  new Object[]{Literal.create(1), Literal.create(0)}, 4);
                return (Exp)util.createFunCall("Filter",  new Object[]{expr,filterFail}, 0);
            }
            return expr;
        }
        // When a null-key rule exists, the filter is applied even if some role lacks a rule.
        if (hasNotMatch && !filterItems.containsKey(null)) {
            return expr;
        }
        return buildFilterExpr(model, expr, filterLevelList, filterMemberList);
    }
    
    /**
     * Builds the MAPPING filter from the current user's values. getMappingGroupList throws instead
     * of returning an empty list, so a user with no values gets an error rather than an empty
     * result.
     */
    private Exp filterMapping(FilterItem item, XMLA_Model model,Exp expr) throws OlapException{
        List<String> list = getMappingGroupList(item);
        switch (item.getMember()) {
            case MEMBER_KEY:
                return buildFilterExpr2(model, expr,"UniqueName", list);
            case MEMBER_NAME:
                return buildFilterExpr2(model, expr,"Name", list);
            case MEMBER_PROP:
                return buildFilterExpr2(model, expr, item.memberPropName, list);
            default: 
                return expr;
        }
    }
    
    /**
     * Returns the MDX text of a braced set of the hierarchy's top-most members that match the
     * mapping, paged by Subset with from and count. Passing Integer.MAX_VALUE as count returns all
     * matches. Returns null for a member kind other than the three handled.
     */
    public String getMappingExpr(FilterItem item,XMLA_Model m,int from, int count){
        List<String> list = getMappingGroupList(item);
        switch (item.getMember()) {
            case MEMBER_KEY:
                Exp exp = getMappingExpByProp(m, "UniqueName", list, from, count);
                XMLA_QuaxUti util = new XMLA_QuaxUti();                
                exp = (Exp) util.createFunCall("{}",  new Object[]{exp}, 2); 
                return exp.toMdx();
            case MEMBER_NAME:
                exp = getMappingExpByProp(m, "Name", list, from, count);
                util = new XMLA_QuaxUti();                
                exp = (Exp) util.createFunCall("{}",  new Object[]{exp}, 2); 
                return exp.toMdx();
            case MEMBER_PROP:
                exp = getMappingExpByProp(m, item.memberPropName, list, from, count);
                util = new XMLA_QuaxUti();                
                exp = (Exp) util.createFunCall("{}",  new Object[]{exp}, 2); 
                return exp.toMdx();
            default: 
                return null;
        }
    }
    
    /**
     * Builds the set of members whose unique name, name or given property equals one of the
     * values, keeping only those that are not descendants of another match. The values list must
     * be non-empty because the Or chain starts from its first entry; getMappingGroupList ensures
     * this.
     */
    private Exp getMappingExpByProp(XMLA_Model model,String propName,List<String> filterPropValueList, int from, int count) {
        Exp exp = null;
        XMLA_QuaxUti util = new XMLA_QuaxUti();
        XMLA_Hierarchy xmlaHierarchy = model.lookupHierByUName(hierarchy.getName());
        Exp current = new FunCall("CurrentMember", new Exp[] { xmlaHierarchy }, 1);
        
        Exp cond=null;
        // This case-insensitive check sends UniqueName and Name to the member-function form; any
        // other name is read through Properties.
        if(!propName.toUpperCase().equals("UNIQUENAME") && !propName.toUpperCase().equals("NAME")){
            exp = new FunCall("Properties",new Exp[]{ current,Literal.createString("\"" + propName+"\"") },2);
            Exp isError = new FunCall("IsError",new Exp[]{ exp },0);
            Exp condExp = null;
            for(String filterValue : filterPropValueList){
                Exp condExp1 = new FunCall("=",new Exp[]{ exp, Literal.createString("\"" + filterValue + "\"") },3);
                if(condExp == null ){
                    condExp = condExp1;
                }else{
                    condExp = new FunCall("Or",new Exp[]{ condExp,condExp1 },3);
                }
            }
            
            // A match gives 1 and no match gives 0. The outer IIF turns an error from Properties
            // into 0, so Filter skips that member instead of failing.
            Exp isEmpty = new FunCall("IIF",new Exp[]{condExp, Literal.create(1),Literal.create(0)},0);
            
            Exp iifCon = new FunCall("IIF",new Exp[]{ isError, Literal.create(0),isEmpty},0);
            
            cond = new FunCall("=",new Exp[]{ iifCon, Literal.create(1)}, 3);
           
        }else{
            // 有userPropValue 是key name
                exp = new FunCall(propName, new Exp[] { current }, 1);
                Object condExp = null;
                for(String filterValue : filterPropValueList){
                    // Produces a chain like CurrentMember.Name = "v1" Or CurrentMember.Name =
                    // "v2", with each value wrapped in double quotes.
                    Object condExp1 = util.createFunCall("=", new Object[]{exp,Literal.createString("\"" + filterValue + "\"")}, 4);
                    if(condExp == null ){
                        condExp = condExp1;
                    }else{
                        condExp = util.createFunCall("Or", new Object[]{condExp,condExp1}, 4);
                    }
                }
                cond = (Exp)condExp;
        }

        Exp filter = null;
        // Candidates default to every member of the hierarchy. When some levels declare a property
        // whose name equals propName exactly, only those levels' members are searched.
        Exp allMembers = new FunCall("AllMembers",new Exp[]{ xmlaHierarchy },1);
        Level[] levels =  xmlaHierarchy.getLevels();
        List<XMLA_Level> levelsList = new ArrayList<XMLA_Level>();
        for(Level level: levels){
            XMLA_Level xmlaLevel = (XMLA_Level)level;
            Map<String, XMLA_MemberProp> props = xmlaLevel.getProps();
            Iterator<String> it = props.keySet().iterator();
            while(it.hasNext()){
                String key = it.next();
                XMLA_MemberProp prop = props.get(key);
                if(StringUtil.equals(prop.getName(), propName)){
                    levelsList.add(xmlaLevel);
                    break;
                }
            }
        }
        // For UniqueName or Name, this narrowing happens only if some level has a property with
        // that exact name.
        if(levelsList.size() >0){
            Exp[] memberExps = new Exp[levelsList.size()];
            for(int i=0;i<levelsList.size();i++){
                memberExps[i]= new FunCall("AllMembers",new Exp[]{ levelsList.get(i) },1);
            }
            allMembers = new FunCall("{}",memberExps ,5);
        }
        
        // Example: the values match a region and one of its cities. Generate collects the strict
        // descendants of every match (Descendants minus the member itself), which include the
        // city. The final Except then drops the city, leaving only the region.
        filter = new FunCall("Filter",new Exp[]{  allMembers, cond }, 0);
        Exp exceptExp = new FunCall("Descendants",new Exp[]{  current },0);
        exceptExp= new FunCall("Except",new Exp[]{ exceptExp,new FunCall("{}",new Exp[]{ current }, 5)},0);
        exp = new FunCall("Generate",new Exp[]{ filter,exceptExp },0);
        //只保留不是其他匹配成员后代的成员
        exp = new FunCall("Except",new Exp[]{ filter, exp },0);
        // Integer.MAX_VALUE means no paging; getMappingDiceExpr always passes it.
        if(count==Integer.MAX_VALUE){
            return exp;
        }
        return new FunCall("Subset",new Exp[]{ exp, Literal.create(from),Literal.create(count) },0);
    }

    /**
     * Collects the values to match: a chosen attribute of each of the current user's departments,
     * or one value from the user property. Duplicates are kept, and a null user-property value is
     * dropped. An empty result, including a user with no departments, throws with the hierarchy
     * alias in the detail.
     */
    private List<String> getMappingGroupList(FilterItem item) {
        List<String> list = new ArrayList<String>();
        List<? extends IDepartment> groups = null;
        switch (item.getGroup()) {
            case GROUP_ID:
                groups = OlapMetadataService.getInstance().getUserManagerModule().getDepartmentsOfCurrentUser();
                for (IDepartment g : groups) {
                    list.add(g.getDepartmentCode());
                }
            break;
            case GROUP_NAME:
                groups = OlapMetadataService.getInstance().getUserManagerModule().getDepartmentsOfCurrentUser();
                for (IDepartment g : groups) {
                    list.add(g.getName());
                }
                break;
            case GROUP_ALIAS:
                groups = OlapMetadataService.getInstance().getUserManagerModule().getDepartmentsOfCurrentUser();
                for (IDepartment g : groups) {
                    list.add(g.getAlias());
                }
                break;
            case GROUP_DESC:
                groups = OlapMetadataService.getInstance().getUserManagerModule().getDepartmentsOfCurrentUser();
                for (IDepartment g : groups) {
                    list.add(g.getDesc());
                }
                break;
            case USER_PROP:
                UserPropNode node = new UserPropNode();
                node.setText(item.userPropName);
                String value = node.toMdxString();
                if(value!=null){
                    list.add(value);
                }
                break;
            default:
                break;
        }
        if(list.size()==0){
            throw new QuararixException(OlapErrorCode.OLAP_QUERY_PURVIEW_ERROR).setDetail("Hierarchy [" + hierarchy.getAlias() + "] has no purview!");
        }

        return list;
    }

    /**
     * Combines the parsed EXPR condition with a calculated-member test so that calculated members
     * on this hierarchy always pass. The test extracts this hierarchy from {CurrentMember}, strips
     * calculated members and intersects the result with {CurrentMember}; a count of 0 means the
     * current member was calculated.
     */
    private Exp buildFilterMdx(XMLA_Model model, Exp expr, String filterMDX) {
        XMLA_QuaxUti util = new XMLA_QuaxUti();
        Exp filterSecond = new ExpParser().parse(filterMDX);
        XMLA_Hierarchy xmlaHierarchy = model.lookupHierByUName(hierarchy.getName());
        Object current = util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, 1);
        Object current2 = util.createFunCall("{}", new Object[]{current}, 2);
        //当前成员为计算成员时也满足条件
        Object exceptCustom = util.createFunCall("Extract", new Object[]{current2, xmlaHierarchy}, 0);
        exceptCustom = util.createFunCall("StripCalculatedMembers", new Object[]{exceptCustom}, 0);
        exceptCustom = util.createFunCall("Intersect", new Object[]{current2, exceptCustom}, 0);
        exceptCustom = util.createFunCall("Count", new Object[]{exceptCustom}, 0);
        exceptCustom = util.createFunCall("=", new Object[]{exceptCustom, Literal.create(0)}, 4);
        
        filterSecond = (Exp)util.createFunCall("OR", new Object[]{exceptCustom, filterSecond}, 4);
        
        Object filter = util.createFunCall("Filter", new Object[]{expr,filterSecond}, 0);
        return (Exp)filter;
    }

    /**
     * Returns a Sum over the permitted members for use as a slicer, or null when the user is not
     * restricted. EXPR rules sum rootMDX, MAPPING rules sum the matching top-most members, and
     * SUBTREE rules sum the pooled members; levels are gathered, but only members form the result.
     * Admin status comes from isAdmin on the user id, and no ADMINS role check is made.
     */
    public Exp getDiceExpr(XMLA_Model model) throws OlapException {
        IUser user = OlapMetadataService.getInstance().getStateModule().getCurrentUser();
        if(OlapMetadataService.getInstance().getUserManagerModule().isAdmin(user.getId())){
            return null;
        }
        List<? extends IRole> roles = OlapMetadataService.getInstance().getUserManagerModule().getAllRolesOfUser(user.getId());
        Set<String> filterMemberList = new HashSet<String>();
        Set<String> filterLevelList = new HashSet<String>();
        FilterItem item = filterItems.get(null);
        if (item != null) {
            if (item.type == HierarchyPuviewFilterType.ALL) {
                return null;
            }
            if (item.type == HierarchyPuviewFilterType.EXPR) {
                if(isExcludeItem(item)){
                    return null;
                }
                OlapQueryBO bo = new OlapQueryBO();
                String mdx = bo.parseMDXDefine(item.rootMDX);
                // The parsed MDX is wrapped in braces and Sum as text, then resolved against the
                // model's helper instead of being built with createFunCall.
                return new ExpParser().resolve("Sum({" + mdx + "})", model.getMdxExpHelper());
            }
            if (item.type == HierarchyPuviewFilterType.MAPPING) {
                if(isExcludeItem(item)){
                    return null;
                }
                return getMappingDiceExpr( model, item);
            }
            filterMemberList.addAll(item.members);
            filterLevelList.addAll(item.levels);
        }

        boolean hasNotMatch = !noRoleIsAll;
        for (IRole role : roles) {
            item = filterItems.get(role.getId());
            if (item == null) {
                if(role.getId().equals("USERS")){
                    continue;
                }else{
                    hasNotMatch = noRoleIsAll ? true : hasNotMatch;
                }
                continue;
            }

            hasNotMatch = noRoleIsAll ? hasNotMatch : false;
            if (item.type == HierarchyPuviewFilterType.ALL) {
                return null;
            }
            filterMemberList.addAll(item.members);
            filterLevelList.addAll(item.levels);
        }
        // Same unrestricted test as in filterExpr. There is no empty-levels check here, so rules
        // without members yield a Sum over an empty set.
        if (hasNotMatch && !filterItems.containsKey(null)) {
            return null;
        }
        XMLA_QuaxUti util = new XMLA_QuaxUti();
        List<Object> members = new ArrayList<Object>();

        for (String memName : filterMemberList) {
            // A member not yet known to the model is fetched with retrieveMember and looked up
            // again before it is converted to a set entry.
            com.tonbeller.jpivot.olap.model.Member member = model.lookupMemberByUName(memName);
            if (member == null) {
                model.retrieveMember(memName);
                member = model.lookupMemberByUName(memName);
            }
            members.add(util.objForMember(member));
        }

        Object sumBraces = util.createFunCall("{}", members.toArray(), 2);
        Object sum = util.createFunCall("Sum", new Object[]{sumBraces}, 0);
        return (Exp) sum;
    }

    /**
     * MAPPING slicer: the full, unpaged set of matching top-most members wrapped in Sum, or null
     * for an unhandled member kind.
     */
    private Exp getMappingDiceExpr(XMLA_Model model, FilterItem item) {
        List<String> list = getMappingGroupList(item);
        Exp exp = null;
        XMLA_QuaxUti util = null;
        switch (item.getMember()) {
            case MEMBER_KEY:
                exp = getMappingExpByProp(model, "UniqueName", list, 0, Integer.MAX_VALUE);
                util = new XMLA_QuaxUti();                
                exp = (Exp) util.createFunCall("{}",  new Object[]{exp}, 2); 
                exp = (Exp) util.createFunCall("Sum",  new Object[]{exp}, 0); 
                return exp;
            case MEMBER_NAME:
                exp = getMappingExpByProp(model, "Name", list, 0, Integer.MAX_VALUE);
                util = new XMLA_QuaxUti();                
                exp = (Exp) util.createFunCall("{}",  new Object[]{exp}, 2); 
                exp = (Exp) util.createFunCall("Sum",  new Object[]{exp}, 0); 
                return exp;
            case MEMBER_PROP:
                exp = getMappingExpByProp(model, item.memberPropName, list, 0, Integer.MAX_VALUE);
                util = new XMLA_QuaxUti();                
                exp = (Exp) util.createFunCall("{}",  new Object[]{exp}, 2); 
                exp = (Exp) util.createFunCall("Sum",  new Object[]{exp}, 0); 
                return exp;
                
            default:
                return null;
        }
    
    }
    
    /**
     * Keeps a member of expr when its ancestor at any configured level is one of the configured
     * members, or when it is calculated. Example: levels {Country} and members {China}. For a city
     * under China, Ancestor(current, Country) is China, the Intersect has one element, Count 1 >
     * 0, and the city is kept. Throws when no level is given; filterExpr checks for this before
     * calling.
     */
    private Exp buildFilterExpr(XMLA_Model model, Exp expr, Set<String> filterLevelList, Set<String> filterMemberList) throws OlapException {
        XMLA_QuaxUti util = new XMLA_QuaxUti();

        if (filterLevelList.size() == 0) {
            throw new QuararixException(OlapErrorCode.OLAP_QUERY_PURVIEW_ERROR).setDetail("levels' is zero");
        }

        XMLA_Hierarchy xmlaHierarchy = model.lookupHierByUName(hierarchy.getName());
        Object current = util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, 1);
        List<Object> ancestors = new ArrayList<Object>();
        for (String level : filterLevelList) {
            XMLA_Level xmlaLevel = model.lookupLevelByUName(level);
            Object ancestor = util.createFunCall("Ancestor", new Object[]{current, xmlaLevel}, 0);
            ancestors.add(ancestor);
        }

        Object intersectFirst = util.createFunCall("{}", ancestors.toArray(), 2);

        List<Object> members = new ArrayList<Object>();

        // Same lazy member retrieval as in getDiceExpr.
        for (String memName : filterMemberList) {
            com.tonbeller.jpivot.olap.model.Member member = model.lookupMemberByUName(memName);
            if (member == null) {
                model.retrieveMember(memName);
                member = model.lookupMemberByUName(memName);
            }
            members.add(util.objForMember(member));
        }

        Object intersectSecond = util.createFunCall("{}", members.toArray(), 2);
        Object intersect = util.createFunCall("Intersect", new Object[]{intersectFirst, intersectSecond}, 0);
        Object count = util.createFunCall("Count", new Object[]{intersect}, 0);
        Object filterSecond = util.createFunCall(">", new Object[]{count, Literal.create(0)}, 4);

        //当前成员为计算成员时也满足条件
            Object current2 = util.createFunCall("{}", new Object[]{current}, 2);
            // Same calculated-member test as in buildFilterMdx, ORed in front so calculated
            // members always pass.
            Object exceptCustom = util.createFunCall("Extract", new Object[]{current2, xmlaHierarchy}, 0);
            exceptCustom = util.createFunCall("StripCalculatedMembers", new Object[]{exceptCustom}, 0);
            exceptCustom = util.createFunCall("Intersect", new Object[]{current2, exceptCustom}, 0);
            exceptCustom = util.createFunCall("Count", new Object[]{exceptCustom}, 0);
            exceptCustom = util.createFunCall("=", new Object[]{exceptCustom, Literal.create(0)}, 4);
            
            filterSecond = util.createFunCall("OR", new Object[]{exceptCustom, filterSecond}, 4);
            
            Object filter = util.createFunCall("Filter", new Object[]{expr,filterSecond}, 0);
        
        return (Exp) filter;

    }

    /**
     * MAPPING filter for a query: keeps a member when it or any ancestor matches one of the
     * values, so each matched member's whole subtree is visible, and always keeps calculated
     * members. Example: MEMBER_NAME with values {"North"}. For a city under region North,
     * Ascendants(city) contains North, the inner Filter returns one member, Count 1 > 0, and the
     * city stays.
     */
    private Exp buildFilterExpr2(XMLA_Model model, Exp expr,String propName, List<String> filterPropValueList) throws OlapException {
        XMLA_QuaxUti util = new XMLA_QuaxUti();

        XMLA_Hierarchy xmlaHierarchy = model.lookupHierByUName(hierarchy.getName());
        Object current = util.createFunCall("CurrentMember", new Object[]{xmlaHierarchy}, 1);
        Object currentSet = util.createFunCall("{}", new Object[]{current}, 2);
        //当前成员为计算成员时也满足条件
        Object stripCalculatedMembers = util.createFunCall("StripCalculatedMembers", new Object[]{currentSet}, 0);
        Object count = util.createFunCall("Count", new Object[]{stripCalculatedMembers}, 0);
        // StripCalculatedMembers on {CurrentMember} is empty only when the current member is
        // calculated, so this condition holds only for calculated members.
        Object firstCond = util.createFunCall("=", new Object[]{count, Literal.create(0)}, 4);
        
        
        // Ascendants returns the current member and all its ancestors; these are the candidates
        // tested against the values.
        Exp filterSecondExp = new FunCall("Ascendants",new Exp[]{ (Exp)current },0);
        Object filterSecondCond = null;
        if(!propName.toUpperCase().equals("UNIQUENAME") && !propName.toUpperCase().equals("NAME")){
            Exp properties = new FunCall("Properties",
                    new Exp[] { (Exp)current, Literal.createString("\"" + propName + "\"") }, 2);
            Exp isError = new FunCall("IsError", new Exp[] { properties }, 0);
            Object condExp = null;
            for (String filterValue : filterPropValueList) {
                Object condExp1 = util.createFunCall("=", new Object[] { properties, Literal.createString("\"" + filterValue + "\"") },
                        4);
                if (condExp == null) {
                    condExp = condExp1;
                } else {
                    condExp = util.createFunCall("Or", new Object[] { condExp, condExp1 }, 4);
                }
            }
            // The Or chain is parenthesised before it becomes the IIF test. As in
            // getMappingExpByProp, IsError sends a failing property read to 0 rather than raising.
            Exp parenthesesExp = new FunCall("()", new Exp[] { (Exp)condExp }, 5);            
            Exp isEmpty = new FunCall("IIF",
                    new Exp[] { parenthesesExp, Literal.create(1), Literal.create(0) }, 0);
            filterSecondCond = util.createFunCall("IIF", new Object[] { isError, Literal.create(0), isEmpty },
                    0);
            filterSecondCond = util.createFunCall("=", new Object[] { filterSecondCond, Literal.create(1) },
                    4);

        } else {
            // 有userPropValue 是key name
            Exp properties = new FunCall(propName, new Exp[] { (Exp)current }, 1);
            Object condExp = null;
            for (String filterValue : filterPropValueList) {
                Object condExp1 = util.createFunCall("=", new Object[] { properties, Literal.createString("\"" + filterValue + "\"") },
                        4);
                if (condExp == null) {
                    condExp = condExp1;
                } else {
                    condExp = util.createFunCall("Or", new Object[] { condExp, condExp1 }, 4);
                }
            }
            filterSecondCond = condExp;
            //过滤后若有父节点，则满足
        }

        Object filterSecond =  util.createFunCall("Filter", new Object[] { filterSecondExp, filterSecondCond }, 0);        
        Object countSecond = util.createFunCall("Count", new Object[] { filterSecond }, 0);
        Object secondCond = util.createFunCall(">", new Object[] { countSecond, Literal.create(0) }, 4);
        
        Object filterCond = util.createFunCall("Or", new Object[] { firstCond, secondCond }, 4);
        Object filter = util.createFunCall("Filter", new Object[]{expr,filterCond}, 0);
        return (Exp)filter;

    }

    /**
     * Returns the rules that apply to the current user keyed by role id, with the null key for the
     * general rule, or null when the user is unrestricted or no rule applies. A null-key EXPR or
     * MAPPING rule is returned alone unless the user is excluded. A null-key rule of another type
     * is returned together with every role's rule.
     */
    public  Map<String, FilterItem> getMatchedFilterItemsMap() {
        Map<String, FilterItem> result=new HashMap<String,FilterItem>();
        IUser user = OlapMetadataService.getInstance().getStateModule().getCurrentUser();
        List<? extends IRole> roles = OlapMetadataService.getInstance().getUserManagerModule().getAllRolesOfUser(user.getId());
        FilterItem item = filterItems.get(null);
        if (item != null) {
            if (item.type == HierarchyPuviewFilterType.ALL) {
                return null;
            }
            result.put(null, item);
            if (item.type == HierarchyPuviewFilterType.EXPR) {
                if(isExcludeItem(item)){
                    return null;
                }

                return  result;
            }
            if (item.type == HierarchyPuviewFilterType.MAPPING) {
                if(isExcludeItem(item)){
                    return null;
                }
                return result;
            }        }

        boolean hasNotMatch = !noRoleIsAll;
        for (IRole role : roles) {
            if (role.getId().equals("ADMINS")) {
                return null;
            }
            item = filterItems.get(role.getId());
            if (item == null) {
                if(role.getId().equals("USERS")){
                    continue;
                }else{
                    hasNotMatch = noRoleIsAll ? true : hasNotMatch;
                }
                continue;
            }
            hasNotMatch = noRoleIsAll ? hasNotMatch : false;
            if (item.type == HierarchyPuviewFilterType.ALL) {
                return null;
            }
            result.put(role.getId(),item);
        }

        
        
        // Same unrestricted test as in filterExpr.
        if (hasNotMatch  && !filterItems.containsKey(null)) {
            return null;
        }
        if(result.size()==0){
            return null;
        }
        return result;
    }

    /**
     * True when the current user is an admin or holds any role listed in the item's excludeRoles;
     * callers then leave the data unfiltered. An item without excludeRoles, such as SUBTREE or
     * MAPPING without that key, excludes only admins.
     */
    public boolean isExcludeItem(FilterItem item) {
        IUserManagerModule userManagerModule = OlapMetadataService.getInstance().getUserManagerModule();
        List<? extends IRole> roles = userManagerModule.getAllRolesOfUser(userManagerModule.getCurrentUser().getId());
        if(userManagerModule.isCurrentUserAdmin()){
            return true;
        }
        if (item.excludeRoles == null) {
            return false;
        }
        for (IRole role : roles) {
            if(item.excludeRoles.contains(role.getId())){
                return true;
            }
        }
        return false;
    }
}
