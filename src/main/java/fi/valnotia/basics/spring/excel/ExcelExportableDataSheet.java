package fi.valnotia.basics.spring.excel;

import java.util.List;

/**
 * Represents a sheet of data in an Excel workbook that can be exported.
 * <p>
 * Provides methods to access the headers, rows, and name of the sheet.
 * </p>
 */
public interface ExcelExportableDataSheet {

    /**
     * Retrieves the headers (column names) of the sheet.
     *
     * @return A list of header names.
     */
    List<String> getHeaders();

    /**
     * Retrieves all rows of data in the sheet.
     *
     * @return A list of rows, where each row implements {@link ExcelExportableDataRow}.
     */
    List<ExcelExportableDataRow> getRows();

    /**
     * Retrieves the name of the sheet.
     *
     * @return The name of the sheet.
     */
    String getSheetName();
}
