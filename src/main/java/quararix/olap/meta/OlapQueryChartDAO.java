/*
 * Persists OlapQueryChart records under the composite key OlapqueryChartKey and lists the charts
 * belonging to one OLAP query.
 */
package quararix.olap.meta;

import java.util.List;

import quararix.olap.OlapMetadataService;
import quararix.repository.AbstractDAO;

public class OlapQueryChartDAO extends AbstractDAO<OlapQueryChart, OlapqueryChartKey>{
	OlapQueryChartDAO() {
		super(OlapMetadataService.getInstance().getDaoModule());
	}

	public List<OlapQueryChart> getByOlapQueryId(String olapQueryId)
    {
		return findByNamedQuery("OlapQueryChart.getByOlapQueryId", olapQueryId);
    }
}
