package quararix.freequery.report;

public class ReportParameterBO {
}
