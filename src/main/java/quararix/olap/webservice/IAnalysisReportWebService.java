/*
 * Exposes a report lifecycle as a JAX-WS service: open a report by id, then set parameters on,
 * execute and close a query by its id.
 */
package quararix.olap.webservice;

import javax.jws.WebService;

import quararix.framework.IModule;

@WebService
public interface IAnalysisReportWebService extends IModule {

	public String openOlapReport(String reportId);

	public void setParamValue(String queryId, String paramId, String value, String displayValue);

	public AnalysisReportData executeQueryWS(String queryId);

	public void closeQuery(String queryId);
}
