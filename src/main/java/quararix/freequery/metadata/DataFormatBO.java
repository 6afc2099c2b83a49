package quararix.freequery.metadata;

public class DataFormatBO {
}
