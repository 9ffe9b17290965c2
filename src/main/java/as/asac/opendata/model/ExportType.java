/*
 * Lists four export formats as lowercase constants, so valueOf matches text such as "csv".
 */
package as.asac.opendata.model;

/**
 * Export types
 *
 *
 */

public enum ExportType {
	excel,
	xml,
	json,
	csv;

}
