/*
 * Persists OlapQuery reports, removing their custom members, named sets and charts on delete and
 * attaching the charts on load.
 */
package quararix.olap.meta;

import java.util.List;

import quararix.olap.OlapMetadataService;
import quararix.repository.AbstractReportDAO;

public class OlapQueryDAO extends AbstractReportDAO<OlapQuery, String> {
    OlapQueryDAO() {
        super(OlapMetadataService.getInstance().getDaoModule());
    }

    /**
     * Children are removed first and the query row last. Charts are deleted one at a time, and an
     * empty or null chart list skips that loop.
     */
    @Override
    public void deleteById(String resourceId) {
        List<CustomMember> customMembers = OlapDAOFactory.getCustomMemberDAO().getByReportId(resourceId);
        if (customMembers != null){
            OlapDAOFactory.getCustomMemberDAO().deleteAll(customMembers);
        }

        List<NamedSet> namedSets = OlapDAOFactory.getNamedSetDAO().getByReportId(resourceId);
        if (namedSets != null){
            OlapDAOFactory.getNamedSetDAO().deleteAll(namedSets);
        }

        List<OlapQueryChart> charts = OlapDAOFactory.getOlapQueryChartDAO().getByOlapQueryId(resourceId);
        if(charts != null && charts.size() > 0){
			for(OlapQueryChart chart : charts){
				OlapDAOFactory.getOlapQueryChartDAO().delete(chart);
			}
		}
        super.deleteById(resourceId);
    }

    @Override
    public OlapQuery load(String key) {
        OlapQuery obj = super.load(key);
        //把Chart信息读入Report中
        List<OlapQueryChart> charts = OlapDAOFactory.getOlapQueryChartDAO().getByOlapQueryId(key);
        // The chart lookup runs even when no query exists for the key, and a null query is
        // returned as is, without charts.
        if(obj!=null){
        	obj.setCharts(charts);
        }
        return obj;
    }

}
