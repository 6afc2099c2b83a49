package quararix.freequery.report;

public class SimpleReportBO {
}
