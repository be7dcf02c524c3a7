package org.tornenex.genee.heatmap.visualization;

import javax.swing.JMenu;

import org.tornenex.genee.clustering.hierarchical.DendrogramSearchAction;
import org.tornenex.genee.heatmap.HeatMapEditorKit;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.menu.ScoreDendrogramAction;
import org.tornenex.genee.movie.MovieAction;

/**
 * The Visualization menu of a heat map: charts, the ranked list, the table of values, the movie and,
 * when the heat map has dendrograms, searching and scoring their nodes.
 */
public class VisualizationMenu extends JMenu {

    public VisualizationMenu(HeatMapPanel heatMapPanel) {
        super("Visualization");
        HeatMapEditorKit kit = heatMapPanel.getHeatMapEditorKit();
        add(kit.getHistogramAction());
        add(kit.getBoxPlotAction());
        add(kit.getRowProfileAction());
        add(kit.getColumnProfileAction());
        add(kit.getDotPlotAction());
        addSeparator();
        add(kit.getRankedListAction());
        add(kit.getDatasetTableViewAction());
        add(new MovieAction());
        if (heatMapPanel.getRowDendrogramPanel() != null || heatMapPanel.getColumnDendrogramPanel() != null) {
            addSeparator();
        }
        if (heatMapPanel.getRowDendrogramPanel() != null) {
            add(new DendrogramSearchAction(heatMapPanel, true));
            add(new ScoreDendrogramAction(heatMapPanel, true));
        }
        if (heatMapPanel.getColumnDendrogramPanel() != null) {
            add(new DendrogramSearchAction(heatMapPanel, false));
            add(new ScoreDendrogramAction(heatMapPanel, false));
        }
    }
}
