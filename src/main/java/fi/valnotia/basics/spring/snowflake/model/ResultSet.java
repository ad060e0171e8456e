/*
 * Jackson-mapped result set response holding metadata and positional string rows; getNamedData
 * passes both to DataRow.fromData to key every row by column name.
 */
package fi.valnotia.basics.spring.snowflake.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record ResultSet(

        String message,
        Long createdOn,
        ResultSetMetadata resultSetMetaData,
        String statementHandle,
        List<List<String>> data

) {

    public List<DataRow> getNamedData() {
        return DataRow.fromData(resultSetMetaData, data);
    }

}
