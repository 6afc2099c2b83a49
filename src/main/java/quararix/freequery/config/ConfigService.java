package quararix.freequery.config;

public class ConfigService {
}
