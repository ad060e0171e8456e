package fi.valnotia.basics.spring.excel;

/**
 * Represents a row of data in an Excel sheet that can be exported.
 * <p>
 * Provides a method to access the value of a cell based on a given header name.
 * </p>
 */
public interface ExcelExportableDataRow {

    /**
     * Retrieves the value of a cell corresponding to the specified header.
     *
     * @param header The header name of the column for which the cell value is requested.
     * @return The cell's value, or {@code null} if the header does not exist.
     */
    Object getCellValue(String header);
}
