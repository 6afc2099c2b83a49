package quararix.freequery.client.simplereport;

public class ClientReportService {
}
