package quararix.framework;

import javax.jws.WebService;

import quararix.olap.OlapQueryService;

/**
 * The SOAP web service AnalysisReportService: the OLAP query service published through
 * IAnalysisReportWebService only, so its other public methods are not operations. The framework
 * hands the web service runtime this class and OlapQueryService.getInstance() as the object called.
 */
@WebService(serviceName = "AnalysisReportService", targetNamespace = "http://quararix/AnalysisReportService",
		endpointInterface = "quararix.olap.webservice.IAnalysisReportWebService")
public class AnalysisReportService extends OlapQueryService {
}
