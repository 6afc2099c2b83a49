package quararix.freequery.export;

public class ExportMessage {
}
