/*
 * Jackson-mapped result set metadata: row count, ordered column descriptors and partition entries.
 */
package fi.valnotia.basics.spring.snowflake.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public record ResultSetMetadata(

        Integer numRows,
        List<RowType> rowType,
        List<PartitionInfo> partitionInfo

){}
