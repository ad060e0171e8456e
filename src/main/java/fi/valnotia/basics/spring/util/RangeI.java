package fi.valnotia.basics.spring.util;

/**
 * Optional Integer range bound from request parameters; a null end means unbounded on that side.
 */
public class RangeI {

    private Integer min;
    private Integer max;

    public Integer getMin() {
        return min;
    }

    public void setMin(Integer min) {
        this.min = min;
    }

    public Integer getMax() {
        return max;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    @Override
    public String toString() {
        // An open end prints as nothing: min 3 and max 7 give "3-7", and max 7 alone gives "-7".
        return String.format("%s-%s", min != null ? min : "", max != null ? max : "");
    }

}
