package beldetia.chart.dataset;

import java.util.ArrayList;

/**
 * A data set held in a list.
 *
 * @param <T> the type of the information of the entries
 */
public class DefaultDataSet<T> extends ArrayList<DataSetEntry<T>> implements DataSet<T> {

    private static final long serialVersionUID = 1L;

    private ValueType valueType = ValueType.LINE;

    public ValueType getValueType() {
        return valueType;
    }

    public void setValueType(ValueType type) {
        valueType = type;
    }
}
