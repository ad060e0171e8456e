/*
 * Jackson-mapped column descriptor; DataRow uses its name as the map key.
 */
package fi.valnotia.basics.spring.snowflake.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public record RowType(

        String name,
        String type,
        boolean nullable


) {
}
