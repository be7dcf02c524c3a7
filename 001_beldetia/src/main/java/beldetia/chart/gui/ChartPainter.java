package beldetia.chart.gui;

import beldetia.chart.model.Chart;
import beldetia.chart.model.Transformer;
import beldetia.chart.renderer.ChartRenderer;
import beldetia.chart.renderer.RenderOptions;

import java.awt.Graphics;

/**
 * Paints a whole chart: background, grid, entries, scales and axis names.
 */
public interface ChartPainter {

    void paintChart(Graphics g, RenderOptions options, Chart chart, ChartRenderer renderer, Transformer transformer);
}
