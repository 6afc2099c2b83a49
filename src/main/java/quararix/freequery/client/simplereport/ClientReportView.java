package quararix.freequery.client.simplereport;

/**
 * What the client gets when it opens a simple report: the id the opened report is kept under.
 */
public class ClientReportView {
	private final String clientId;

	public ClientReportView(String clientId) {
		this.clientId = clientId;
	}

	public String getClientId() {
		return clientId;
	}
}
