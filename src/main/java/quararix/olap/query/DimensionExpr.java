package quararix.olap.query;

/**
 * 维度表达式
 */
public class DimensionExpr
{
}
