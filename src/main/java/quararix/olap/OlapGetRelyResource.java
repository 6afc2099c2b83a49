/*
 * Lists the ids of resources an OLAP report or OLAP parameter depends on; the other three
 * interface methods return null. For a report, it opens the query with a new parameter panel and
 * collects the cube's data source id. It also adds each output parameter's id, or the children of
 * a referenced OutputParameter, and then closes the query. For a parameter, only its cube's data
 * source id is returned.
 */
package quararix.olap;

import java.util.ArrayList;
import java.util.List;

import quararix.catalogtree.IGetRelyResource;
import quararix.freequery.metadata.OutputParameter;
import quararix.freequery.report.ReportParameterBO;
import quararix.olap.meta.OlapParameter;
import quararix.olap.query.OlapQueryBO;
import quararix.param.IParameter;
import quararix.param.IParameterPanel;
import quararix.util.StringUtil;

public class OlapGetRelyResource implements IGetRelyResource {

	public List<String> getAllInteractByPageId(String pageId) {
		return null;
	}

	public List<String> getAllResIdInPage(String pageId) {
		return null;
	}

	public String getBusinessViewId(String id) {
		return null;
	}

	// OLAP_REPORT、 OLAP_PARAM
	public List<String> getReferencedIdsById(String type, String id) {
		// Any other type yields this empty list rather than null.
		List<String> ids = new ArrayList<String>();
		if (StringUtil.equals("OLAP_REPORT", type)) {
			OlapQueryBO olapQuery = new OlapQueryBO();
			IParameterPanel parameterPanel = OlapQueryService.getInstance().getParameterPanelService().openParameterPanel();
			olapQuery.setParameterPanel(parameterPanel);
			olapQuery.open(id);
			ids.add(olapQuery.getCube().getDataSource().getId());
			List<IParameter> params = olapQuery.getQueryStatus().getOutputParameters();
			for (IParameter param : params) {
				if (param instanceof ReportParameterBO) {
					ReportParameterBO paramBO = (ReportParameterBO) param;
					// A report parameter bound to an output parameter contributes that parameter's
					// children instead of its own id.
					if (paramBO.getReferencedParameter() instanceof OutputParameter) {
						OutputParameter outputParam = (OutputParameter) paramBO.getReferencedParameter(); 
						ids.addAll(outputParam.getChildren());
					} else {
						ids.add(param.getId());
					}
				} else {
					ids.add(param.getId());
				}
			}
			// Closed only after the cube and parameters have been read from the open query.
			olapQuery.close();
		} else if (StringUtil.equals("OLAP_PARAM", type)) {
			OlapParameter param = OlapMetadataService.getInstance().openOlapParameter(id);
			ids.add(param.getCube().getDataSource().getId());
		}
		return ids;
	}
}
