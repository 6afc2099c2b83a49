/*
 * Finds hierarchies by dimension, or by cube and name; both delete paths remove the hierarchy's
 * purview filters before the hierarchy row.
 */
package quararix.olap.meta;

import java.util.List;

import quararix.olap.OlapMetadataService;
import quararix.repository.AbstractDAO;

public class DimensionHierarchyDAO extends AbstractDAO<DimensionHierarchy, String> {
	DimensionHierarchyDAO() {
		super(OlapMetadataService.getInstance().getDaoModule());
	}

	public List<DimensionHierarchy> getHierarchiesByDimension(String dimId) {
		return (List<DimensionHierarchy>) findByNamedQuery("DimensionHierarchy.getByDimension", new Object[] { dimId });
	}

	/**
	 * Uses a unique-result query, so a cube should not hold two hierarchies with the same name;
	 * arguments are cube id, then name.
	 */
	public DimensionHierarchy getHierarchyByCubeIdAndName(String cubeId, String hierarchyName) {
		return (DimensionHierarchy) findByNamedQueryUnique("DimensionHierarchy.getByName", new Object[] { cubeId, hierarchyName });
	}

	/**
	 * hier must be non-null and carry its id, since the filters are deleted by that id first.
	 */
	@Override
	public void delete(DimensionHierarchy hier) {
		//删除维度时,同时删除该维度下的所有权限
		OlapDAOFactory.getHierarchyPurviewFilterDAO().deleteByHierarchyID(hier.getId());
		super.delete(hier);
	}

	@Override
	public void deleteById(String id) {
		OlapDAOFactory.getHierarchyPurviewFilterDAO().deleteByHierarchyID(id);
		super.deleteById(id);
	}
}
