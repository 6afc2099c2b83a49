package quararix.freequery.report;

import quararix.freequery.metadata.BusinessViewBO;
import quararix.freequery.metadata.JavaQuery;
import quararix.oltp.FreeQueryModule;
import quararix.param.IParameterPanel;

/**
 * An opened simple report: the rows of one business view, filtered by the report's parameters.
 * The view is the one kept in the session under its id, else the saved view with that id.
 */
public class SimpleReportBO {
	/**
	 * Null until setBusinessViewId is called, and close does nothing while it is null.
	 */
	private BusinessViewBO view;
	private IParameterPanel parameterPanel;

	/**
	 * The panel holding the values of the report's parameters.
	 */
	public void setParameterPanel(IParameterPanel parameterPanel) {
		this.parameterPanel = parameterPanel;
	}

	public void setBusinessViewId(String id) {
		// A view kept in the session under this id is used before the saved one. Any other object
		// under that id is ignored.
		Object bo = FreeQueryModule.getInstance().getStateModule().getSessionAttribute(id);
		view = bo instanceof BusinessViewBO ? (BusinessViewBO) bo : new BusinessViewBO(id, false, false);
	}

	public BusinessViewBO getBusinessView() {
		return view;
	}

	public ReportParameterBO createReportParam() {
		return new ReportParameterBO(this);
	}

	/**
	 * Releases the data its Java query holds.
	 */
	public void close() {
		// Only a Java main query is closed here. Other main queries are left as they are.
		if (view != null && view.getMainQuery() instanceof JavaQuery)
			((JavaQuery) view.getMainQuery()).closeJavaQueryData();
	}
}
