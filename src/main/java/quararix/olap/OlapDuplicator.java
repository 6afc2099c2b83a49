/*
 * Copies OLAP catalog resources (reports, parameters, warning styles, custom members and named
 * sets) into a target catalog node and returns the new element's id. accept limits the handled
 * types to those five, and duplicate branches on the source type. Reports get a deep copy that
 * includes their charts, named sets and custom members. Parameters and cube-bound members reuse
 * the base class's simple-resource copy with a derived id, and warning styles are cloned through
 * their DAO before the catalog node is duplicated.
 */
package quararix.olap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import quararix.QuararixException;
import quararix.catalogtree.Duplicator;
import quararix.catalogtree.ICatalogElement;
import quararix.chart.IChartBO;
import quararix.chart.IChartService;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.WarningStyle;
import quararix.freequery.repository.WarningStyleDAO;
import quararix.olap.meta.CustomMember;
import quararix.olap.meta.NamedSet;
import quararix.olap.meta.OlapDAOFactory;
import quararix.olap.meta.OlapQuery;
import quararix.olap.meta.OlapQueryChart;
import quararix.util.CommonErrorCode;
import quararix.util.StringUtil;
import quararix.util.UUIDGenerator;

public class OlapDuplicator extends Duplicator {

	/**
	 * Source element types this duplicator handles; accept refuses any other type.
	 */
	private Set<String> acceptTypes = new HashSet<String>(Arrays.asList(new String[]{
			"OLAP_REPORT", "OLAP_PARAM", "OLAP_WARNING_STYLE", "CUSTOMMEMBER", "NAMEDSET"}));
	
	protected OlapDuplicator() {
		super(OlapQueryService.getInstance().getCatalogTreeModule());
	}

	@Override
	public boolean accept(ICatalogElement srcElement) {
		return acceptTypes.contains(srcElement.getType());
	}

	@Override
	public String duplicate(ICatalogElement toElement, ICatalogElement srcElement, String name, String alias, String desc) {
		if (srcElement.getType().equals("OLAP_REPORT")) {
			return duplicateOlapReport(toElement, srcElement, name, alias, desc);
		} else if (srcElement.getType().equals("OLAP_PARAM")) {
			return duplicateParam(toElement, srcElement, name, alias, desc);
		} else if (srcElement.getType().equals("OLAP_WARNING_STYLE")) {
			WarningStyleDAO dao = FreeQueryDAOFactory.getWarningStyleDAO();
			String id = UUIDGenerator.generate();
			// If a newly generated id already loads a style, it is reported as a duplicate name,
			// with the requested name as detail.
			if (dao.load(id) != null) {
				throw new QuararixException(CommonErrorCode.DUPLICATE_NAME).setDetail(name);
			}
			WarningStyle src = (WarningStyle) FreeQueryDAOFactory.getWarningStyleDAO().load(srcElement.getId());
			WarningStyle obj = (WarningStyle) cloneProperties(src, id, name, alias, desc);
			// The copy gets a fresh style number from the DAO instead of keeping the source's
			// number.
			obj.setNumber(FreeQueryDAOFactory.getWarningStyleDAO().getStyleNo());
			
			FreeQueryDAOFactory.getWarningStyleDAO().save(obj);
			
			// The style is already saved at this point; only then is its catalog node copied under
			// the new id.
			try {
				return catalogTreeModule.duplicateCatalogElement(toElement, srcElement, id, name, alias, desc).getId();
			} catch (QuararixException e) {
				// A folder-name clash is rethrown with a detail that gives the source's full
				// catalog path and the target detail; any other error propagates unchanged.
				if (e.getErrorCode().name().equals("CATALOG_DUPLICATE_FOLDER")) {
					throw new QuararixException(e.getErrorCode()).setDetail("\n" 
							+ StringUtil.getLanguageValue("Sourceresource") + ":\n\t"
							+ catalogTreeModule.getCatalogElementFullPath(srcElement.getId()) + "\n\n" 
							+ StringUtil.getLanguageValue("Targetdirectory") + ":" + e.getDetail());
				}
				throw e;
			}
		} else if (srcElement.getType().equals("CUSTOMMEMBER") || srcElement.getType().equals("NAMEDSET")) {
			// The source and the target are each walked up to their nearest CUBE ancestor; a walk
			// ends at null if no cube is found.
			ICatalogElement srcParent = catalogTreeModule.getParentCatalogElement(srcElement.getId());
			while (srcParent != null && !srcParent.getType().equals("CUBE")) {
				srcParent = catalogTreeModule.getParentCatalogElement(srcParent.getId());
			}
			ICatalogElement destParent = catalogTreeModule.getParentCatalogElement(toElement.getId());
			while (destParent != null && !destParent.getType().equals("CUBE")) {
				destParent = catalogTreeModule.getParentCatalogElement(destParent.getId());
			}
			// Copying is allowed only when both cubes were found and the source cube id ends with
			// the target cube id; otherwise COPY_DIFFERENCE_CUBE is thrown.
			if (srcParent != null && destParent != null && srcParent.getId().endsWith(destParent.getId())) {
				return super.duplicateSimpleResource(toElement, srcElement, UUIDGenerator.generate(), name, alias, desc);
			}
			throw new QuararixException(OlapErrorCode.COPY_DIFFERENCE_CUBE).setDetail(srcElement.getId());
		} else {
		// Reached for any type outside the five handled above.
		throw new QuararixException(OlapErrorCode.DUPLICATE_FOLDER)
			.setDetail(srcElement.getId());
		}
	}
	
	/**
	 * Builds the copy's id from the source id up to its third dot plus the new name. For example,
	 * with source "a.b.c.d" and name "p2", the dots sit at 1, 3 and 5, so the id becomes
	 * "a.b.c.p2".
	 */
	private String duplicateParam(ICatalogElement toElement,
			ICatalogElement srcElement, String name, String alias, String desc) {
		String srcId = srcElement.getId();
		int index = srcId.indexOf('.');
		index = srcId.indexOf('.', index + 1);
		index = srcId.indexOf('.', index + 1);
		return this.duplicateSimpleResource(toElement, srcElement,
				srcId.substring(0, index) + "." + name, name, alias, desc);
	}

	private String duplicateOlapReport(ICatalogElement toElement,
			ICatalogElement srcElement, String name, String alias, String desc) {
		OlapQuery query = OlapDAOFactory.getOlapQueryDAO().load(srcElement.getId());
		OlapQuery newQuery = (OlapQuery) cloneProperties(query, UUIDGenerator.generate(), name, alias, desc);
		List<OlapQueryChart> charts = new ArrayList<OlapQueryChart>();
		// The clone starts with an empty chart list, so it holds none of the source's chart
		// objects; charts are attached below through saveAsInner.
		newQuery.setCharts(charts);
		
		IChartService chartService = OlapQueryService.getInstance().getChartService();
		List<String> chartIds = chartService.getChartIdList(srcElement.getId());
		if (chartIds != null) {
			for (String chartId : chartIds) {
				// Each source chart is loaded into a temporary client-side chart object and saved
				// as an inner chart of the new query, then the temporary object is deleted.
				String chartClientId = chartService.createChartBO(chartId);
				IChartBO chartBO = chartService.getChartBO(chartClientId);
				chartBO.saveAsInner(newQuery.getId(), false);
				chartService.deleteChartBO(chartClientId);
			}
		}
		
		List <NamedSet> namedSetList = OlapDAOFactory.getNamedSetDAO().getByReportId(srcElement.getId());
		if (namedSetList != null) {
			for (NamedSet namedSet : namedSetList) {
				NamedSet newNamedSet = (NamedSet) cloneProperties(namedSet, UUIDGenerator.generate(), namedSet.getName(), namedSet.getAlias(), namedSet.getDesc());
				newNamedSet.setReportId(newQuery.getId());
				// The query definition embeds member ids, so each source named set id is replaced
				// with its copy's id and the new report points at its own copies.
				newQuery.setDefine(StringUtil.replace(newQuery.getDefine(), namedSet.getId(), newNamedSet.getId()));
				OlapDAOFactory.getNamedSetDAO().save(newNamedSet);
			}
		}

		List <CustomMember> customMemberList = OlapDAOFactory.getCustomMemberDAO().getByReportId(srcElement.getId());
		if (customMemberList != null) {
			for (CustomMember customMember : customMemberList) {
				CustomMember newCustomMember = (CustomMember) cloneProperties(customMember, UUIDGenerator.generate(), customMember.getName(), customMember.getAlias(), customMember.getDesc());
				newCustomMember.setReportId(newQuery.getId());
				// The same id rewrite is applied for custom members, on the definition already
				// updated for named sets.
				newQuery.setDefine(StringUtil.replace(newQuery.getDefine(), customMember.getId(), newCustomMember.getId()));
				OlapDAOFactory.getCustomMemberDAO().save(newCustomMember);
			}
		}

		// Saved only after both loops so the stored definition holds the rewritten ids; the
		// catalog node is then created for the new query with the source's type.
		OlapDAOFactory.getOlapQueryDAO().save(newQuery);
		return catalogTreeModule.createResourceNode(toElement.getId(), newQuery, srcElement.getType()).getId();
	}
}
