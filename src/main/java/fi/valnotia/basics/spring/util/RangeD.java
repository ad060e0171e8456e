package fi.valnotia.basics.spring.util;

/**
 * Optional Double range bound from request parameters; a null end means unbounded on that side.
 */
public class RangeD {

    private Double min;
    private Double max;

    public Double getMin() {
        return min;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public Double getMax() {
        return max;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    @Override
    public String toString() {
        // An open end prints as nothing: min 1.5 alone gives "1.5-" and no bounds at all give "-".
        return String.format("%s-%s", min != null ? min : "", max != null ? max : "");
    }

}
