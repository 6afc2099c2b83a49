package quararix.freequery.config;

public class ResAuditBO {
}
