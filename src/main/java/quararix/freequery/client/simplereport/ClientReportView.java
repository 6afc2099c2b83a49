package quararix.freequery.client.simplereport;

public class ClientReportView {
}
