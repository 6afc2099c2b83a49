package quararix.olap.util;

/**
 * Kind of OLAP server a data source points at; stored by name in t_ap_datasource.c_dbtype.
 */
public enum OlapDataSourceType {
	/**
	 * ESSBASE and ESSBASE9 are separate stored names. Renaming either breaks stored c_dbtype
	 * values.
	 */
	MSSQL, SAP, ESSBASE, ESSBASE9, PALO, MONDRIAN
}
