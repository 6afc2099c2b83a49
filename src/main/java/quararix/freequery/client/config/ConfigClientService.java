package quararix.freequery.client.config;

public class ConfigClientService {
}
