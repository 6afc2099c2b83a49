/*
 * Queries NamedSet rows by report (local sets), by cube (global sets), and by cube plus name or
 * alias at report or global level. Each method passes its arguments positionally to a named query
 * declared on NamedSet.
 */
package quararix.olap.meta;

import java.util.List;

import quararix.olap.OlapMetadataService;
import quararix.repository.AbstractDAO;

public class NamedSetDAO extends AbstractDAO<NamedSet, String> {

    NamedSetDAO() {
        super(OlapMetadataService.getInstance().getDaoModule());
    }
    /**
     * Only LOCAL sets match, because the query also requires that type.
     */
    public List<NamedSet> getByReportId(String reportId)
    {
		return findByNamedQuery("NamedSet.getByReportId", reportId);
    }
    
    /**
     * Only GLOBAL sets match, so report-defined sets carrying the same cubeId are excluded.
     */
    public List<NamedSet> getByCubeId(String cubeId)
    {
		return findByNamedQuery("NamedSet.getByCubeId", cubeId);
    }
    
    /**
     * 获取报表级的命名集血缘关系
     */
    public List<NamedSet> getReportByCubeIdAndName(String cubeId, String name)
    {	
    	// Matches on the owning report's cubeId through a join with OlapQuery, not on the set's
    	// own cubeId.
    	return findByNamedQuery("NamedSet.getReportByCubeIdAndName", cubeId, name);
    }
    
    /**
     * 获取全局级的命名集血缘关系
     */
    public List<NamedSet> getGlobalByCubeIdAndName(String cubeId, String name)
    {	    	
    	return findByNamedQuery("NamedSet.getGlobalByCubeIdAndName", cubeId, name);
    }

    /**
     * 获取报表级的命名集血缘关系
     */
    public List<NamedSet> getReportByCubeIdAndAlias(String cubeId, String alias)
    {	    	
        return findByNamedQuery("NamedSet.getReportByCubeIdAndAlias", cubeId, alias);
    }
    
    /**
     * 获取全局级的命名集血缘关系
     */
    public List<NamedSet> getGlobalByCubeIdAndAlias(String cubeId, String alias)
    {          
        return findByNamedQuery("NamedSet.getGlobalByCubeIdAndAlias", cubeId, alias);
    }
}
