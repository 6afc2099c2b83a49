/*
 * Declares an empty class with no fields, methods or state.
 */
package quararix.olap.query;

public class HierarchyExpr
{
}
