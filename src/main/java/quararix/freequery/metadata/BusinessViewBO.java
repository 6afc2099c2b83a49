package quararix.freequery.metadata;

public class BusinessViewBO {
}
