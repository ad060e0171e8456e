package fi.valnotia.basics.spring.excel.model;

import fi.valnotia.basics.spring.excel.ExcelExportableDataRow;
import fi.valnotia.basics.spring.excel.ExcelExportableDataSheet;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a single sheet of data imported from an Excel file.
 * <p>
 * Provides access to sheet name, headers, and rows of data.
 */
public class ExcelImportDataSheet implements ExcelExportableDataSheet {

    private final String sheetName;
    private final List<String> headers;
    private final List<ExcelExportableDataRow> rows;

    /**
     * Creates an {@code ExcelImportDataSheet} with the given name, headers, and rows.
     *
     * @param sheetName name of the sheet
     * @param headers   list of column headers
     * @param rows      list of data rows
     */
    public ExcelImportDataSheet(String sheetName, List<String> headers, List<ExcelExportableDataRow> rows) {
        this.sheetName = sheetName;
        // A null header or row list becomes an empty list, so the getters never return null.
        this.headers = headers == null ? new ArrayList<>() : headers;
        this.rows = rows == null ? new ArrayList<>() : rows;
    }

    /**
     * Gets the list of column headers for this sheet.
     *
     * @return list of headers
     */
    @Override
    public List<String> getHeaders() {
        return headers;
    }

    /**
     * Gets the list of data rows for this sheet.
     *
     * @return list of data rows
     */
    @Override
    public List<ExcelExportableDataRow> getRows() {
        return rows;
    }

    /**
     * Gets the list of data rows for this sheet as {@link ExcelImportDataRow} instances.
     *
     * @return list of data rows
     */
    public List<ExcelImportDataRow> getExcelImportDataRows() {
        List<ExcelImportDataRow> dataRows = new ArrayList<>();
        for (ExcelExportableDataRow row : rows) {
            // The cast fails for rows that are not ExcelImportDataRow instances, which can be
            // added through the constructor or the live rows list.
            dataRows.add((ExcelImportDataRow) row);
        }
        return dataRows;
    }

    /**
     * Returns the name of this sheet.
     *
     * @return sheet name
     */
    @Override
    public String getSheetName() {
        return sheetName;
    }



    /**
     * Builds a sheet whose first raw row supplies the headers and whose remaining rows become data
     * rows keyed by those headers.
     */
    public static ExcelImportDataSheet fromRawData(String sheetName, List<List<Object>> rawData) {
        if (rawData == null || rawData.isEmpty()) {
            // Empty sheet, return with empty headers and rows
            return new ExcelImportDataSheet(sheetName, new ArrayList<>(), new ArrayList<>());
        }

        // Use the first row as headers
        List<String> headers = new ArrayList<>();
        List<Object> headerRow = rawData.get(0);
        for (Object h : headerRow) {
            // Duplicate header texts, such as several empty headers, share one key, so a later
            // column overwrites the earlier one in each row.
            headers.add(h == null ? "" : h.toString());
        }

        List<ExcelExportableDataRow> dataRows = new ArrayList<>();

        // Loop rows starting from 1 (skip headers)
        for (int i = 1; i < rawData.size(); i++) {
            List<Object> rowCells = rawData.get(i);
            ExcelImportDataRow row = new ExcelImportDataRow(headers, rowCells);
            dataRows.add(row);
        }

        return new ExcelImportDataSheet(sheetName, headers, dataRows);
    }

}
