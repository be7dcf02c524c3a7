package beldetia.chart.dataset;

/**
 * A closed interval of values, from min to max.
 *
 * @param <T> the type of the bounds
 */
public class Interval<T> {

    private T min;
    private T max;

    public Interval(T min, T max) {
        this.min = min;
        this.max = max;
    }

    public T getMin() {
        return min;
    }

    public void setMin(T min) {
        this.min = min;
    }

    public T getMax() {
        return max;
    }

    public void setMax(T max) {
        this.max = max;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Interval)) {
            return false;
        }
        Interval<?> i = (Interval<?>) o;
        return (min == null ? i.min == null : min.equals(i.min)) && (max == null ? i.max == null : max.equals(i.max));
    }

    @Override
    public int hashCode() {
        return (min == null ? 0 : min.hashCode()) * 31 + (max == null ? 0 : max.hashCode());
    }

    @Override
    public String toString() {
        return "[" + min + ", " + max + "]";
    }
}
