package fi.valnotia.basics.spring.excel.model;

import fi.valnotia.basics.spring.excel.ExcelExportableDataRow;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import tools.jackson.core.JacksonException;
import tools.jackson.databind.json.JsonMapper;

/**
 * Represents a single row of Excel data imported from a spreadsheet.
 * <p>
 * Provides map-like access to cell values by header name.
 * Also supports exporting the row as a JSON string.
 */
public class ExcelImportDataRow implements ExcelExportableDataRow {

    /**
     * Null values are never stored, so a missing key and a null value both read back as null, and
     * ConcurrentHashMap could not hold null anyway.
     */
    private final Map<String, Object> cellMap = new ConcurrentHashMap<>();
    private final List<String> headers;

    /**
     * Creates an {@code ExcelImportDataRow} from raw data.
     *
     * @param headers    column headers (mandatory)
     * @param cellValues values corresponding to each header
     */
    public ExcelImportDataRow(List<String> headers, List<Object> cellValues) {
        for (int i = 0; i < headers.size(); i++) {
            // Rows shorter than the header list leave the trailing columns unset; extra values
            // past the headers are dropped.
            Object value = i < cellValues.size() ? cellValues.get(i) : null;
            if (value != null) {
                cellMap.put(headers.get(i), value);
            }
        }
        // The header list is shared with the sheet and its other rows, not copied.
        this.headers = headers;
    }

    /**
     * Gets the cell value by column header (map-like access).
     * <p>
     * Data in this row is accessible by named keys, e.g.:
     * </p>
     * <pre>
     * Object value = row.getCellValue("Header1");
     * </pre>
     *
     * @param header the column header
     * @return the cell value, or {@code null} if header does not exist
     */
    @Override
    public Object getCellValue(String header) {
        return cellMap.get(header);
    }

    /**
     * Sets the cell value by column header. A {@code null} value clears the cell.
     *
     * @param header the column header
     * @param value  the cell value
     */
    public void setCellValue(String header, Object value) {
        if (value == null) {
            cellMap.remove(header);
            return;
        }
        cellMap.put(header, value);
    }

    /**
     * Exports this row as a pretty-printed JSON string, using headers as keys.
     *
     * @return JSON string representing the row
     * @throws JacksonException if JSON serialization fails
     */
    public String getAsJson() throws JacksonException {
        // Output follows header order and skips unset cells; values stored under keys outside the
        // header list are not exported.
        Map<String, Object> orderedMap = new LinkedHashMap<>();
        for (String header : headers) {
            if (cellMap.containsKey(header)) {
                orderedMap.put(header, cellMap.get(header));
            }
        }
        return new JsonMapper().writerWithDefaultPrettyPrinter().writeValueAsString(orderedMap);
    }
}
