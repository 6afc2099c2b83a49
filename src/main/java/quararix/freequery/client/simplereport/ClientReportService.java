/*
 * Opens simple reports for the client by keeping a SimpleReportBO in the session under a generated
 * client id, which later calls pass back to reach it; closing releases the object and drops the
 * entry.
 */
package quararix.freequery.client.simplereport;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;
import quararix.freequery.report.SimpleReportBO;
import quararix.freequery.repository.FreeQueryDAOFactory;
import quararix.freequery.repository.SimpleReport;
import quararix.oltp.FreeQueryModule;
import quararix.util.UUIDGenerator;

/**
 * Simple reports for the client. An opened report is kept in the session under its client id
 * until closed.
 */
public class ClientReportService {
	private static final ClientReportService instance = new ClientReportService();

	public static ClientReportService getInstance() {
		return instance;
	}

	public ClientReportView openQuery(String reportId) {
		SimpleReport report = FreeQueryDAOFactory.getSimpleReportDAO().load(reportId);
		// A report without a business view is treated as missing, since the opened object needs
		// the view id.
		if (report == null || report.getView() == null)
			throw new QuararixException(FreeQueryErrorCode.REPORT_NOT_EXIST).setDetail(reportId);
		SimpleReportBO bo = new SimpleReportBO();
		bo.setBusinessViewId(report.getView().getId());
		// Each open makes a new id, so opening one report twice gives two separate session
		// entries.
		String clientId = UUIDGenerator.generate();
		FreeQueryModule.getInstance().getStateModule().setSessionAttribute(clientId, bo);
		return new ClientReportView(clientId);
	}

	/**
	 * @deprecated the opened report itself; clients work through the service.
	 */
	@Deprecated
	public SimpleReportBO getReportObject(String clientId) {
		Object bo = FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
		if (!(bo instanceof SimpleReportBO))
			throw new QuararixException(FreeQueryErrorCode.REPORT_NOT_EXIST).setDetail(clientId);
		return (SimpleReportBO) bo;
	}

	public void closeQuery(String clientId) {
		Object bo = FreeQueryModule.getInstance().getStateModule().getSessionAttribute(clientId);
		// A report is closed before its entry is removed; an entry of another type is removed
		// without closing.
		if (bo instanceof SimpleReportBO)
			((SimpleReportBO) bo).close();
		FreeQueryModule.getInstance().getStateModule().removeSessionAttribute(clientId);
	}
}
