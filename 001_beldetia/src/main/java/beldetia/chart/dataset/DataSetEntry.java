package beldetia.chart.dataset;

/**
 * One point of a data set: its place on the domain, its value and an optional piece of
 * information (a label, or the value itself).
 *
 * @param <T> the type of the information
 */
public class DataSetEntry<T> {

    private double location;
    private double value;
    private T info;

    public DataSetEntry() {
    }

    public DataSetEntry(double location, double value, T info) {
        this.location = location;
        this.value = value;
        this.info = info;
    }

    public double getLocation() {
        return location;
    }

    public void setLocation(double location) {
        this.location = location;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public T getInfo() {
        return info;
    }

    public void setInfo(T info) {
        this.info = info;
    }
}
