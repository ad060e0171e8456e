/*
 * Mutable holder for a date-time range bound from request values, where a null end leaves that
 * side open. QueryUtils.between turns the set ends into inclusive >= and <= predicates.
 */
package fi.valnotia.basics.spring.util;

import java.time.LocalDateTime;

import org.springframework.format.annotation.DateTimeFormat;

public class RangeT {

    private LocalDateTime min;
    private LocalDateTime max;

    public LocalDateTime getMin() {
        return min;
    }

    /**
     * Besides ISO, min accepts only fallback patterns that include hours and minutes.
     */
    @DateTimeFormat(
            iso = DateTimeFormat.ISO.DATE_TIME,
            fallbackPatterns = {
                    "yyyy-MM-dd H:m[:ss[.SSS]]"
                    , "yyyy-MM-dd H:m:ss.SS"
                    , "yyyy-MM-dd H:m:ss.S"
                    , "d.M.yyyy H:m[:ss[.SSS]"
                    , "d.M.yyyy H:m:ss.SS"
                    , "d.M.yyyy H:m:ss.S"
            })
    public void setMin(LocalDateTime min) {
        this.min = min;
    }

    public LocalDateTime getMax() {
        return max;
    }

    /**
     * For max, the time part of both fallback patterns sits in an optional section, so a date
     * without a time matches the pattern.
     */
    @DateTimeFormat(
            iso = DateTimeFormat.ISO.DATE_TIME,
            fallbackPatterns = {
                    "yyyy-MM-dd[ H:m[:ss[.SSS][.SS][.S]]]"
                    , "d.M.yyyy[ H:m[:ss[.SSS][.SS][.S]]]"
            })
    public void setMax(LocalDateTime max) {
        this.max = max;
    }

    @Override
    public String toString() {
        // A missing end prints as empty, so only min set gives "<min>-" and no ends gives "-".
        return String.format("%s-%s", min != null ? min : "", max != null ? max : "");
    }

}
