/*
 * Reads HierarchyPurviewFilter rows by hierarchy, cube or data-source id through named queries,
 * and deletes a hierarchy's filters in one named statement.
 */
package quararix.olap.meta;

import java.util.List;

import quararix.olap.OlapMetadataService;
import quararix.repository.AbstractDAO;

public class HierarchyPurviewFilterDAO extends AbstractDAO<HierarchyPurviewFilter, String> {

	HierarchyPurviewFilterDAO() {
		super(OlapMetadataService.getInstance().getDaoModule());
	}

	/**
	 * Called by both DimensionHierarchyDAO delete paths before the hierarchy itself is removed;
	 * returns the int from executeNamedQuery.
	 */
	public int deleteByHierarchyID(String hierarchyID) {
		return executeNamedQuery("HierarchyPurviewFilter.deleteByHierarchyID", new Object[] { hierarchyID });
	}

	public List<HierarchyPurviewFilter> getByHierarchyID(String hierarchyID) {
		return (List<HierarchyPurviewFilter>) findByNamedQuery("HierarchyPurviewFilter.getByHierarchyID", new Object[] { hierarchyID });
	}

	public List<HierarchyPurviewFilter> getByCubeID(String cubeId) {
		return findByNamedQuery("HierarchyPurviewFilter.getByCubeID", new Object[] { cubeId });
	}

	public List<HierarchyPurviewFilter> getByDSID(String dsID) {
		return findByNamedQuery("HierarchyPurviewFilter.getByDSID", new Object[] { dsID });
	}
}
