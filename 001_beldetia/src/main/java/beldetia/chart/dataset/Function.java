package beldetia.chart.dataset;

/**
 * A data source that has a value at every place of its domain.
 */
public interface Function extends DataSource {

    double getValueAt(double location);
}
