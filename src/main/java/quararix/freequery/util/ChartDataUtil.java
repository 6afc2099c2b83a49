package quararix.freequery.util;

public class ChartDataUtil {
}
