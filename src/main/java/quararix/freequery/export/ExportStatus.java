package quararix.freequery.export;

public class ExportStatus {
}
