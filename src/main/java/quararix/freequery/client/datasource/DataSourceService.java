package quararix.freequery.client.datasource;

public class DataSourceService {
}
