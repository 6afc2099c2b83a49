package quararix.freequery.metadata;

public class AbstractQuery {
}
