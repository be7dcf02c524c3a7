package beldetia.chart.model;

import beldetia.chart.dataset.Interval;

import java.util.ArrayList;
import java.util.List;

/**
 * The entries of a chart and the names of its axes; its domain and range cover every entry.
 */
public class Chart {

    private final List<ChartEntry> entries = new ArrayList<ChartEntry>();
    private String axisXName = "";
    private String axisYName = "";

    /**
     * Adds an entry; null is ignored.
     */
    public void add(ChartEntry entry) {
        if (entry != null) {
            entries.add(entry);
        }
    }

    public List<ChartEntry> getEntries() {
        return entries;
    }

    public String getAxisXName() {
        return axisXName;
    }

    public void setAxisXName(String name) {
        axisXName = name;
    }

    public String getAxisYName() {
        return axisYName;
    }

    public void setAxisYName(String name) {
        axisYName = name;
    }

    public Interval<Double> getDomain() {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (ChartEntry e : entries) {
            Interval<Double> d = e.getSource().getDomain();
            min = Math.min(min, d.getMin());
            max = Math.max(max, d.getMax());
        }
        return min > max ? new Interval<Double>(0.0, 1.0) : new Interval<Double>(min, max);
    }

    public Interval<Double> getRange() {
        double min = Double.POSITIVE_INFINITY;
        double max = Double.NEGATIVE_INFINITY;
        for (ChartEntry e : entries) {
            Interval<Double> r = e.getSource().getRange();
            min = Math.min(min, r.getMin());
            max = Math.max(max, r.getMax());
        }
        return min > max ? new Interval<Double>(0.0, 1.0) : new Interval<Double>(min, max);
    }
}
