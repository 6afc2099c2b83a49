package quararix.freequery.metadata;

public class OutputParameter {
}
