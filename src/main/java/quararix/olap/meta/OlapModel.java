/*
 * Declares a public class with no fields or methods.
 */
package quararix.olap.meta;

public class OlapModel {
}
