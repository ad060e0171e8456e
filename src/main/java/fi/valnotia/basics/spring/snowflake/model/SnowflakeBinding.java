/*
 * Plain record pairing a binding type with its string value.
 */
package fi.valnotia.basics.spring.snowflake.model;

public record SnowflakeBinding(

        String type,
        String value

) {
}
