/*
 * Holds one shared instance of each OLAP metadata DAO and hands it out through static getters, so
 * every caller of a getter receives the same object. All instances are created in declaration
 * order when the class is initialized. DAO constructors such as NamedSetDAO's call
 * OlapMetadataService.getInstance().getDaoModule(), so that service must be able to supply its
 * module before any getter here is first called. If a constructor throws during initialization,
 * the class fails to initialize and later uses raise NoClassDefFoundError.
 */
package quararix.olap.meta;

public class OlapDAOFactory {
    /**
     * Private so the class serves only as a static holder.
     */
    private OlapDAOFactory(){
    }

    /**
     * Static final fields are set once during class initialization, which the JVM runs under its
     * initialization lock, so concurrent first callers all see fully built instances.
     */
    private static final OlapDataSourceDAO olapDataSourceDAO = new OlapDataSourceDAO();
    private static final CubeDAO cubeDao = new CubeDAO();
    private static final DimensionDAO dimensionDao = new DimensionDAO();
    private static final DimensionHierarchyDAO dimensionHierarchyDao = new DimensionHierarchyDAO();
    private static final HierarchyPurviewFilterDAO hierarchyPurviewFilterDao = new HierarchyPurviewFilterDAO();
    private static final OlapQueryDAO olapQueryDao = new OlapQueryDAO();
    private static final OlapDatasetDAO olapDatasetDAO = new OlapDatasetDAO();
    private static final OlapParameterDAO olapParameterDAO = new OlapParameterDAO();
    private static final CustomMemberDAO customMemberDao = new CustomMemberDAO();
    private static final NamedSetDAO namedSetDao = new NamedSetDAO();
    private static final CubeFormatterDAO cubeFormatterDao = new CubeFormatterDAO();
    private static final OlapQueryChartDAO olapQueryChartDao = new OlapQueryChartDAO();
    private static final MemberSettingDAO memberSettingDao = new MemberSettingDAO();
    private static final LevelSettingDAO levelSettingDao = new LevelSettingDAO();
    private static final MdxTemplateDAO templateDao = new MdxTemplateDAO();
    private static final VariableDAO variableDao = new VariableDAO();

    public static OlapDataSourceDAO getOlapDataSourceDAO() {
        return olapDataSourceDAO;
    }

    public static CubeDAO getCubeDAO() {
        return cubeDao;
    }

    public static DimensionDAO getDimensionDAO() {
        return dimensionDao;
    }

    public static DimensionHierarchyDAO getDimensionHierarchyDAO() {
        return dimensionHierarchyDao;
    }

    public static HierarchyPurviewFilterDAO getHierarchyPurviewFilterDAO() {
        return hierarchyPurviewFilterDao;
    }

    public static OlapQueryDAO getOlapQueryDAO() {
        return olapQueryDao;
    }

    public static OlapDatasetDAO getOlapDatasetDAO() {
    	return olapDatasetDAO;
    }
    
    public static OlapParameterDAO getOlapParameterDAO(){
    	return olapParameterDAO;
    }

    public static CustomMemberDAO getCustomMemberDAO() {
        return customMemberDao;
    }

    public static NamedSetDAO getNamedSetDAO() {
        return namedSetDao;
    }

    public static CubeFormatterDAO getCubeFormatterDAO() {
        return cubeFormatterDao;
    }

    public static OlapQueryChartDAO getOlapQueryChartDAO() {
        return olapQueryChartDao;
    }
    
    public static MemberSettingDAO getMemberSettingDAO() {
        return memberSettingDao;
    }

    public static LevelSettingDAO getLevelSettingDAO() {
        return levelSettingDao;
    }

    public static MdxTemplateDAO getMdxTemplateDAO() {
        return templateDao;
    }

    public static VariableDAO getVariableDAO() {
        return variableDao;
    }
}
