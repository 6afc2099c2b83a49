package quararix.freequery.client.businessview;

public class BusinessViewService {
}
