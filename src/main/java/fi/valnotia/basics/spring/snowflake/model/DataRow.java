/*
 * Turns the positional string rows of a result set into DataRow records keyed by column name,
 * using the names from the metadata's rowType list in order.
 */
package fi.valnotia.basics.spring.snowflake.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public record DataRow(Map<String, String> columns) {

    public String getValue(String columnName) {
        return columns.get(columnName);
    }

    public static List<DataRow> fromData(ResultSetMetadata resultSetMetaData, List<List<String>> data) {
        List<String> columnNames = resultSetMetaData.rowType().stream().map(RowType::name).toList();
        return data.stream().map(row -> new DataRow(createNameValuePairs(columnNames, row))).toList();
    }

    private static Map<String, String> createNameValuePairs(List<String> columnNames, List<String> values) {
        Map<String, String> pairs = new LinkedHashMap<>();
        // The loop runs once per column name, so extra values in a row are dropped and a shorter
        // row throws IndexOutOfBoundsException; LinkedHashMap keeps the column order.
        for (int i = 0; i < columnNames.size(); ++i) {
            pairs.put(columnNames.get(i), values.get(i));
        }
        return pairs;
    }

}
