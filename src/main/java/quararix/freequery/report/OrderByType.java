/*
 * Sort directions ascending and descending, matching SQL's ASC and DESC keywords.
 */
package quararix.freequery.report;

public enum OrderByType {
	ASC, DESC
}
