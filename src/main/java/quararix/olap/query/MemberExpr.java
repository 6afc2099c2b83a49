/*
 * Declares an empty class with no fields, methods or behavior.
 */
package quararix.olap.query;

public class MemberExpr {
}
