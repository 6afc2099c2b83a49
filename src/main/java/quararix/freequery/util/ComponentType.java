package quararix.freequery.util;

public enum ComponentType {
}
