package beldetia.chart.model;

import beldetia.chart.dataset.DataSource;

import java.awt.Color;

/**
 * A data source of a chart with its colour; only highlightable entries answer clicks.
 */
public class ChartEntry {

    private final DataSource source;
    private final boolean highlightable;
    private final Color color;

    public ChartEntry(DataSource source, boolean highlightable, Color color) {
        this.source = source;
        this.highlightable = highlightable;
        this.color = color;
    }

    public DataSource getSource() {
        return source;
    }

    public boolean isHighlightable() {
        return highlightable;
    }

    public Color getColor() {
        return color;
    }
}
