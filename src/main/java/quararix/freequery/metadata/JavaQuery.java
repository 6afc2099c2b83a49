package quararix.freequery.metadata;

public class JavaQuery {
}
