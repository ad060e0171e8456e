/*
 * Jackson-mapped partition entry that keeps only its row count.
 */
package fi.valnotia.basics.spring.snowflake.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record PartitionInfo(

        Integer rowCount

) {
}
