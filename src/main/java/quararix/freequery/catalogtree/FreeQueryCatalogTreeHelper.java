package quararix.freequery.catalogtree;

public class FreeQueryCatalogTreeHelper {
}
