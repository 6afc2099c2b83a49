/*
 * Collects the ids of every resource that an OLAP dataset catalog element depends on. These
 * include its cube, SAP variable parameters, output parameters, custom members and named sets
 * along with ids cited in their MDX, axis and dice filters, matching macro resource packs, macro
 * guide targets and warning styles. getResource first checks accept, then loads the dataset and
 * reopens its saved query through an OlapQueryBO bound to a newly opened parameter panel. It then
 * walks that query's state. Ids are appended without duplicate checks. A counter inherited from
 * the superclass clears the composite-module cache after every thousand accepted elements.
 */
package quararix.olap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import quararix.catalogtree.ICatalogElement;
import quararix.freequery.client.warningstyle.WarningStyleService;
import quararix.freequery.repository.WarningStyle;
import quararix.macro.IMacroGuide;
import quararix.macro.IMacroService;
import quararix.macro.IResourcePack;
import quararix.metadata.assist.CategoryResource;
import quararix.metadata.assist.RefResource;
import quararix.net.sf.json.JSONArray;
import quararix.net.sf.json.JSONObject;
import quararix.olap.meta.Cube;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapDataset;
import quararix.olap.meta.OlapQuery;
import quararix.olap.meta.Variable;
import quararix.olap.meta.WarningBO;
import quararix.olap.query.OlapDatasetBO;
import quararix.olap.query.OlapQueryBO;
import quararix.olap.query.QueryStatus;
import quararix.olap.query.WarningHelper;
import quararix.olap.query.querydefine.OlapQueryAxisDefine;
import quararix.olap.query.querydefine.OlapQueryDefine;
import quararix.olap.util.OlapDataSourceType;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.util.CatalogElementType;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class OlapDatasetReference extends OlapQueryReference {

	/**
	 * Maps the type string to CatalogElementType. A name that is not a constant makes valueOf
	 * throw IllegalArgumentException, which is treated as rejection, so only OLAP_DATASET is
	 * accepted.
	 */
	@Override
	public boolean accept(String type) {
		CatalogElementType elementType = null;
		try {
			elementType = CatalogElementType.valueOf(type);
		} catch (IllegalArgumentException e) {
			return false;
		}
		switch (elementType) {
		case OLAP_DATASET:
			return true;
		default:
			return false;
		}
	}

	@Override
	public RefResource getResource(ICatalogElement catalog) {
		// Unaccepted or missing elements return null before the counter is incremented, so only
		// accepted elements count toward the cache-clear cadence.
		if (catalog == null || !this.accept(catalog.getType())) {
			return null;
		}
		count++;
		IMacroService macroService = OlapMetadataService.getInstance().getMacroService();
		CatalogElementType elementType = CatalogElementType.valueOf(catalog.getType());
		String id = catalog.getId();
		String path = OlapMetadataService.getInstance().getCatalogTreeModule().getCatalogElementFullPath(id);
		List<String> refIdList = new ArrayList<String>();

		List<CategoryResource> extResList = new ArrayList<CategoryResource>();
		// content is never assigned here and reaches the RefResource as null.
		String content = null;
		switch (elementType) {
		// 对于有数据集存在的报表资源
		case OLAP_DATASET:

			// If the dataset fails to load, both lists stay empty and the result still carries the
			// catalog path.
			OlapDataset dataset = OlapDatasetBO.loadOlapDataset(id);
			if (dataset != null) {
				// The dataset's configs JSON names the saved OLAP query whose definition is
				// analysed below.
				JSONObject json = JSONObject.fromString(dataset.getConfigs());
				String queryId = json.getString("olapQueryId");
				refIdList.add(dataset.getCubeId());
				Cube cube = OlapMetadataService.getInstance().getCube(dataset.getCubeId());
				// Only SAP data sources are checked for cube variables, and only variables bound
				// to a non-empty parameter id add that id.
				if (cube.getDataSource().getType() == OlapDataSourceType.SAP) {
					List<Variable> variableList = OlapDAOFactory.getVariableDAO().getVariableByCubeId(dataset.getCubeId());
					for (Variable variable : variableList) {
						if (!StringUtil.isNullOrEmpty(variable.getParamId())) {
							refIdList.add(variable.getParamId());
						}
					}
				}
				// A parameter panel is opened for the query so its output parameters can be read;
				// it is closed once the warnings loop is done, and also when any step before that
				// throws.
				OlapDatasetBO datasetBO = new OlapDatasetBO();
				IParameterPanel parameterPanel = OlapQueryService.getInstance().getParameterPanelService()
						.openParameterPanel();
				try {
				OlapQueryBO queryBO = datasetBO.getOlapQueryBO();
				queryBO.setParameterPanel(parameterPanel);
				// The query is opened on queryBO before any of its getters below are read.
				queryBO.openWithoutInit(queryId);
				List<IParameter> pList = queryBO.getOutputParamemters();
				for (IParameter parameter : pList) {
					refIdList.add(parameter.getId());
				}

				// 在用的计算成员
				List<CustomMember> cList = queryBO.getUsedCustomMembers();
				for (CustomMember customMember : cList) {
					refIdList.add(customMember.getId());
				}

				// Every custom member, used or not, is scanned for resource ids referenced inside
				// its MDX definition, through the inherited getIdsFromMdxDefine.
				for (CustomMember customMember : queryBO.getCustomMembers()) {
					// 计算成员mdxDefine中引用的资源
					List<String> cIdList = getIdsFromMdxDefine(customMember.getMdxDefine());
					refIdList.addAll(cIdList);
				}

				// 在用的命名集
				List<NamedSet> nList = queryBO.getUsedNamedSets();
				for (NamedSet nameSet : nList) {
					refIdList.add(nameSet.getId());
				}
				for (NamedSet namedSet : queryBO.getNamedSets()) {
					// 命名集mdxDefine中引用的资源
					List<String> cIdList = getIdsFromMdxDefine(namedSet.getMdxDefine());
					refIdList.addAll(cIdList);
				}
				OlapQuery query = OlapQueryBO.loadOlapQuery(queryId);
				// Rebuilds the query state from the stored XML definition so that each axis and
				// the dice can be turned into CategoryResource filter entries.
				QueryStatus status = new QueryStatus(queryBO, query, XmlUtility.parse(query.getDefine()));
				if (status != null) {
					OlapQueryDefine queryDefine = status.getQueryDefine();
					if (queryDefine != null) {
						if (queryDefine.getAxisList() != null) {
							for (int i = 0; i < queryDefine.getAxisList().size(); i++) {
								OlapQueryAxisDefine axisDefine = (OlapQueryAxisDefine) queryDefine.getAxisList().get(i);
								extResList.addAll(getExtResListFromAxis(axisDefine));
							}
						}
						if (queryDefine.getDice() != null) {
							extResList.addAll(getExtResListFromAxis(queryDefine.getDice()));
						}
					}
				}

				// 过滤器
				for (CategoryResource resource : extResList) {
					refIdList.add(resource.getId());
				}

				String resType = CatalogElementType.OLAP_DATASET.name();
				// resourcePacks is an inherited field that is fetched once and then reused for
				// later elements handled by this reference.
				if (resourcePacks == null) {
					resourcePacks = macroService.getResourcePacksByType(resType);
				}
				if (resourcePacks != null && resourcePacks.size() > 0) {
					Cube cb = queryBO.getCube();
					// Each pack tests itself against REPORTID, DATASOURCEID and CUBEID, built from
					// this element and its cube. The ids of matching packs are added.
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("REPORTID", id);
					map.put("DATASOURCEID", cb.getDataSource().getId());
					map.put("CUBEID", cb.getId());
					for (IResourcePack pack : resourcePacks) {
						if (pack.matches(map)) {
							refIdList.add(pack.getId());
						}
					}
				}
				List<? extends IMacroGuide> guides = macroService.getMacroGuidesByResId(id);
				if (guides != null) {
					for (IMacroGuide guide : guides) {
						String guideContent = guide.getContent();
						try {
							// Each guide's content is XML whose root tresourceid attribute names a
							// target resource. A guide that fails to parse is logged and skipped,
							// so the remaining guides are still counted.
							Document doc = XmlUtility.parse(guideContent);
							Element root = doc.getDocumentElement();
							String tresourceid = root.getAttribute("tresourceid");
							refIdList.add(tresourceid);
						} catch (Exception e) {
							LoggerFactory.getLogger(this.getClass()).error(e.getMessage(), e);
						}
					}
				}
				// 预警
				WarningHelper warningHelper = new WarningHelper();
				// Warnings are loaded by the dataset element id, not by the query id.
				warningHelper.loadWarnings(id);
				List<WarningBO> wbList = warningHelper.getWarnings();
				List<WarningStyle> wsList = WarningStyleService.getInstance().getAllWarningStyle();
				// Each warning's valueSettings is a JSON array. An entry with styleNo resolves to
				// the first warning style with that number. For example, styleNo 3 adds the id of
				// the first style whose getNumber() is 3. An unmatched number adds nothing.
				for (int i = 0; i < wbList.size(); i++) {
					WarningBO warningBO = wbList.get(i);
					String valueSettings = warningBO.getValueSettings();

					// 关联的预警样式
					if(valueSettings!=null) {
						JSONArray jsons = JSONArray.fromString(valueSettings);
						for (int j = 0; j < jsons.length(); j++) {
							JSONObject json2 = jsons.getJSONObject(j);
							if (json2.has("styleNo")) {
								int styleNo = json2.getInt("styleNo");
								for (int k = 0; k < wsList.size(); k++) {
									WarningStyle style = wsList.get(k);
									if (style.getNumber() == styleNo) {
										refIdList.add(style.getId());
										break;
									}
								}
							}
						}
					}
				}
				} finally {
					parameterPanel.close();
				}
			}

			break;
		default:
		}
		// 每解析1000个资源清理一次缓存
		if(count%1000==0) {
			FreeQueryModule.getInstance().getCompositeModule().clearCache();
		}
		// Returned for every accepted element, including one whose dataset could not be loaded.
		return new RefResource(refIdList, content, path, extResList);
	}

}
