/*
 * Builds an in-memory H2 repository and runs the OLAP upgrade scripts. It registers the persistent
 * classes, installs the module in the OlapMetadataService singleton and saves a small graph of
 * metadata through the OlapDAOFactory DAOs. Tests load that graph to check its relations in both
 * directions and run named queries on the upgraded schema. They also round-trip report settings
 * (filters, grid filters, hidden settings and an output parameter) through XML. Only
 * namedQueriesRunOnUpgradedSchema deletes data: it removes the purview filter, which no other test
 * reads.
 */
package quararix.olap.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.freequery.util.ParamExprType;
import quararix.olap.OlapMetadataService;
import quararix.olap.util.DimensionType;
import quararix.olap.util.FilterType;
import quararix.olap.util.HierarchyPuviewFilterType;
import quararix.olap.util.NamedSetType;
import quararix.olap.util.OlapDataSourceType;
import quararix.repository.DAOModule;
import quararix.repository.UpgradeRunner;
import quararix.util.XmlUtility;

public class OlapMetaTest {
	@BeforeClass
	public static void upgradeAndSave() throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections for the
		// life of the JVM. The name keeps it apart from the databases of the other repository
		// tests.
		DAOModule module = new DAOModule("jdbc:h2:mem:olapmeta;DB_CLOSE_DELAY=-1");
		// The upgrade creates the tables before any class is registered or any row is saved.
		new UpgradeRunner(module).upgrade("quararix.olap.upgrade");
		for (Class<?> type : Arrays.asList(OlapDataSource.class, Cube.class, Dimension.class, DimensionHierarchy.class,
				HierarchyPurviewFilter.class, OlapQuery.class, OlapDataset.class, OlapParameter.class, CustomMember.class,
				NamedSet.class, CubeFormatter.class, OlapQueryChart.class, MemberSetting.class, LevelSetting.class,
				MdxTemplate.class, Variable.class))
			module.addPOJOClass(type);
		OlapMetadataService.getInstance().setDaoModule(module);
		// Objects are saved in reference order: data source, then cube, then dimension, so each
		// save finds the row it points to.
		OlapDataSource ds = new OlapDataSource();
		ds.setId("ds");
		ds.setName("ds");
		ds.setType(OlapDataSourceType.MONDRIAN);
		OlapDAOFactory.getOlapDataSourceDAO().save(ds);
		Cube cube = new Cube();
		cube.setId("cube");
		cube.setName("Sales");
		cube.setDataSource(ds);
		OlapDAOFactory.getCubeDAO().save(cube);
		Dimension dim = new Dimension();
		dim.setId("dim");
		dim.setName("[Time]");
		dim.setDimType(DimensionType.TIME);
		dim.setCube(cube);
		OlapDAOFactory.getDimensionDAO().save(dim);
		DimensionHierarchy hier = new DimensionHierarchy();
		hier.setId("hier");
		hier.setName("[Time].[Year]");
		hier.setDimension(dim);
		// as the cube synchronisation does: the default hierarchy is set before it is saved
		dim.setDefaultHierarchy(hier);
		OlapDAOFactory.getDimensionDAO().update(dim);
		OlapDAOFactory.getDimensionHierarchyDAO().save(hier);
		HierarchyPurviewFilter filter = new HierarchyPurviewFilter();
		filter.setId("filter");
		filter.setType(HierarchyPuviewFilterType.EXPR);
		filter.setHierarchy(hier);
		// An EXPR filter whose definition is JSON with an empty rootMDX.
		filter.setExpr("{\"rootMDX\":\"\"}");
		OlapDAOFactory.getHierarchyPurviewFilterDAO().save(filter);
		MemberSetting memberSetting = new MemberSetting();
		memberSetting.setId("ms");
		memberSetting.setCubeId("cube");
		memberSetting.setName("[Time].[2020]");
		OlapDAOFactory.getMemberSettingDAO().save(memberSetting);
		OlapQueryChart chart = new OlapQueryChart();
		// The chart refers to the report only by the id "report". The load test expects the report
		// to list exactly this one chart.
		chart.setOlapQueryId("report");
		chart.setChartId("chart");
		OlapDAOFactory.getOlapQueryChartDAO().save(chart);
		OlapQuery report = new OlapQuery();
		report.setId("report");
		report.setName("report");
		report.setCubeId("cube");
		// The smallest report content: an empty OlapReportStatus element.
		report.setContent("<OlapReportStatus/>");
		OlapDAOFactory.getOlapQueryDAO().save(report);
		NamedSet set = new NamedSet();
		set.setId("set");
		set.setName("Top");
		set.setType(NamedSetType.LOCAL);
		// This LOCAL set is tied to the report, and no cube id is set on it. The named-query test
		// still finds it by cube "cube" and the name "Top".
		set.setReportId("report");
		set.setMdxDefine("{}");
		OlapDAOFactory.getNamedSetDAO().save(set);
		OlapParameter param = new OlapParameter();
		param.setId("param");
		param.setName("Year");
		param.setCube(cube);
		param.setDisplay(true);
		// The extended JSON carries the drop width, which the loaded parameter returns as 120.
		param.setExtended("{\"dropWidth\":120}");
		param.setDefaultType(ParamExprType.MDX);
		OlapDAOFactory.getOlapParameterDAO().save(param);
	}

	@Test
	public void cubeLoadsWithDataSourceDimensionsAndHierarchies() {
		// The checks follow references both ways. For example, cube to data source back to the
		// data source's cube list, and hierarchy to dimension to cube.
		Cube cube = OlapDAOFactory.getCubeDAO().load("cube");
		assertEquals(OlapDataSourceType.MONDRIAN, cube.getDataSource().getType());
		assertEquals("Sales", cube.getDataSource().getCubes().get(0).getName());
		Dimension dim = cube.getDims().get(0);
		assertEquals(DimensionType.TIME, dim.getDimType());
		assertEquals("[Time].[Year]", dim.getDefaultHierarchy().getName());
		assertEquals("Sales", dim.getHierarchies().get(0).getDimension().getCube().getName());
		OlapParameter param = OlapDAOFactory.getOlapParameterDAO().load("param");
		assertEquals("Sales", param.getCube().getName());
		assertEquals(120, param.getDropWidth());
		assertEquals(ParamExprType.MDX, param.getDefaultType());
		assertEquals(1, OlapDAOFactory.getOlapQueryDAO().load("report").getCharts().size());
	}

	@Test
	public void namedQueriesRunOnUpgradedSchema() {
		HierarchyPurviewFilterDAO filters = OlapDAOFactory.getHierarchyPurviewFilterDAO();
		// The single filter is found by data source id and by cube id, although it stores only its
		// hierarchy.
		assertEquals(1, filters.getByDSID("ds").size());
		assertEquals(1, filters.getByCubeID("cube").size());
		assertEquals("hier", OlapDAOFactory.getDimensionHierarchyDAO().getHierarchyByCubeIdAndName("cube", "[Time].[Year]").getId());
		assertEquals(1, OlapDAOFactory.getDimensionHierarchyDAO().getHierarchiesByDimension("dim").size());
		assertEquals("ms", OlapDAOFactory.getMemberSettingDAO().getByCubeIdAndName("cube", "[Time].[2020]").getId());
		assertEquals(0, OlapDAOFactory.getLevelSettingDAO().getByCubeId("cube").size());
		assertEquals(0, OlapDAOFactory.getVariableDAO().getVariableByCubeId("cube").size());
		// Returns the number of deleted rows, which is 0 because no level setting was saved.
		assertEquals(0, OlapDAOFactory.getLevelSettingDAO().deleteByCubeID("cube", "x"));
		// No formatter was saved for the cube, so the lookup gives null.
		assertNull(OlapDAOFactory.getCubeFormatterDAO().getCubeFormatterByCubeId("cube"));
		assertEquals(1, OlapDAOFactory.getNamedSetDAO().getReportByCubeIdAndName("cube", "Top").size());
		// One row is deleted, and a lookup by the same hierarchy then finds none.
		assertEquals(1, filters.deleteByHierarchyID("hier"));
		assertEquals(0, filters.getByHierarchyID("hier").size());
	}

	@Test
	public void reportSettingsRoundTripThroughXml() {
		Document doc = XmlUtility.newDocument();
		Element root = doc.createElement("OlapReportStatus");
		doc.appendChild(root);
		Filter filter = new Filter();
		filter.setFilterType(FilterType.MANUAL);
		filter.setDefine1("{[Time].[2020]}");
		filter.setEnable(false);
		GridFilter gridFilter = new GridFilter();
		gridFilter.setMemberPath(new String[] { "[Measures].[Sales]", "[Time].[2020]" });
		gridFilter.setOperator1("TOPN");
		HiddenSetting hidden = new HiddenSetting();
		hidden.setAxis("ROW");
		hidden.setMemberPath(new ArrayList<String>(Arrays.asList("[Time].[2020]")));
		// The filter is written under root, saved to text and parsed again. Filter(Element)
		// therefore reads real XML text, not the node just built.
		Element node = (Element) XmlUtility.parse(XmlUtility.save(root.appendChild(filter.toXmlNode(root)))).getDocumentElement();
		Filter read = new Filter(node);
		assertEquals(FilterType.MANUAL, read.getFilterType());
		assertEquals("{[Time].[2020]}", read.getDefine1());
		assertEquals(false, read.isEnable());
		// An operator type that was never set reads back as null.
		assertNull(read.getOperatorType());
		// GridFilter and HiddenSetting are read straight from the node they wrote, without a text
		// round trip.
		GridFilter readGrid = new GridFilter(gridFilter.toXmlNode(root));
		assertEquals(Arrays.asList(gridFilter.getMemberPath()), Arrays.asList(readGrid.getMemberPath()));
		assertEquals("TOPN", readGrid.getOperator1());
		assertEquals(hidden.getMemberPath(), new HiddenSetting(hidden.toXmlNode(root)).getMemberPath());
		// The cast to Object selects the constructor overload that takes an Object.
		OutputOlapParameter param = new OutputOlapParameter((Object) null);
		param.setType("MemberSet");
		// The value is a JSON array of member names, and the display text is "2020,2021".
		param.setValue("[\"[Time].[2020]\",\"[Time].[2021]\"]", "2020,2021");
		OutputOlapParameter readParam = param.clone();
		readParam.setValue(null, null);
		// The clone's value is cleared first, so the list checked below can only have come from
		// the XML.
		readParam.initFrom(param.toXmlNode(doc));
		assertEquals(Arrays.asList("[Time].[2020]", "[Time].[2021]"), readParam.getParamValue().getValue());
	}
}
