package quararix.freequery.client.warningstyle;

public class WarningStyleService {
}
