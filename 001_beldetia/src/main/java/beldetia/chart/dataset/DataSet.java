package beldetia.chart.dataset;

import java.util.List;

/**
 * The points of a data source that are drawn, with the way they are drawn.
 *
 * @param <T> the type of the information of the entries
 */
public interface DataSet<T> extends List<DataSetEntry<T>> {

    /**
     * How the entries are drawn: LINE joins them, LINEPEAKS draws a vertical line from the base
     * line to each, POINT marks each, INFO writes the information of each above it.
     */
    public enum ValueType {
        LINE, LINEPEAKS, POINT, INFO
    }

    ValueType getValueType();

    void setValueType(ValueType type);
}
