package org.tornenex.genee.heatmap;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.clustering.hierarchical.AbstractDendrogramPanel;
import org.tornenex.genee.cmap.rankedlist.RankedListAction;
import org.tornenex.genee.filter.FilterRowsAction;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.gui.MetadataEditor;
import org.tornenex.genee.gui.PreferencesAction;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.ZoomInAction;
import org.tornenex.genee.gui.ZoomOutAction;
import org.tornenex.genee.gui.actions.ColumnDistanceMatrixAction;
import org.tornenex.genee.gui.actions.HierarchicalClusteringAction;
import org.tornenex.genee.gui.actions.MarkerSelectionAction;
import org.tornenex.genee.gui.actions.NewHeatMapAction;
import org.tornenex.genee.gui.actions.RowDistanceMatrixAction;
import org.tornenex.genee.gui.actions.SaveDatasetAction;
import org.tornenex.genee.heatmap.menu.SaveImageAction;
import org.tornenex.genee.heatmap.visualization.ChartAction;
import org.tornenex.genee.io.util.TrackerUtil;
import org.tornenex.genee.math.stat.function.CoefficientOfVariation;
import org.tornenex.genee.math.stat.function.Count;
import org.tornenex.genee.math.stat.function.FloatListFunction;
import org.tornenex.genee.math.stat.function.Max;
import org.tornenex.genee.math.stat.function.Mean;
import org.tornenex.genee.math.stat.function.Median;
import org.tornenex.genee.math.stat.function.MedianAbsoluteDeviation;
import org.tornenex.genee.math.stat.function.Min;
import org.tornenex.genee.math.stat.function.StandardDeviation;
import org.tornenex.genee.math.stat.function.Sum;
import org.tornenex.genee.math.stat.function.Variance;
import org.tornenex.genee.table.DatasetTablePanel;
import org.tornenex.genee.table.SortRowsDialog;

/**
 * The actions of one heat map, shared by its tool bar and its menus.
 */
public class HeatMapEditorKit {

    /**
     * The row summaries that a row table column can show and sort by, under their names.
     */
    private static final Map<String, FloatListFunction> FUNCTIONS = new LinkedHashMap<String, FloatListFunction>();

    static {
        for (FloatListFunction f : new FloatListFunction[]{new Mean(), new Median(), new Sum(), new Count(), new Max(),
                new Variance(), new CoefficientOfVariation(), new MedianAbsoluteDeviation()}) {
            FUNCTIONS.put(f.toString(), f);
        }
        FUNCTIONS.put("Min", new Min());
        FUNCTIONS.put("Standard deviation", new StandardDeviation());
    }

    /**
     * The row summary of that name (case ignored), or null when there is none.
     */
    public static FloatListFunction getFunction(String name) {
        for (Map.Entry<String, FloatListFunction> e : FUNCTIONS.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    private final HeatMapPanel heatMapPanel;

    private final SaveDatasetAction saveDatasetAction = new SaveDatasetAction();

    private final SaveImageAction saveImageAction = new SaveImageAction();

    private final PreferencesAction preferencesAction = new PreferencesAction();

    private final ZoomInAction zoomInAction = new ZoomInAction();

    private final ZoomOutAction zoomOutAction = new ZoomOutAction();

    private final Action histogramAction;

    private final Action boxPlotAction;

    private final Action rowProfileAction;

    private final Action columnProfileAction;

    private final Action dotPlotAction;

    private final Action rankedListAction;

    private final Action datasetTableViewAction;

    private final Action newHeatMapAction = new NewHeatMapAction();

    private final Action hierarchicalClusteringAction = new HierarchicalClusteringAction();

    private final Action markerSelectionAction = new MarkerSelectionAction();

    private final Action sortRowsAction;

    private final Action sortColumnsAction;

    private final Action filterRowsAction;

    private final Action rowCorrelationMatrixAction = new RowDistanceMatrixAction();

    private final Action columnCorrelationMatrixAction = new ColumnDistanceMatrixAction();

    private final Action rowDendrogramBranchColorAction;

    private final Action columnDendrogramBranchColorAction;

    private final Action cutRowDendrogramAction;

    private final Action cutColumnDendrogramAction;

    private final Action editRowAnnotationsAction = MetadataEditor.createAction(true);

    private final Action editColumnAnnotationsAction = MetadataEditor.createAction(false);

    public HeatMapEditorKit(final HeatMapPanel heatMapPanel) {
        this.heatMapPanel = heatMapPanel;
        saveImageAction.setDrawable(heatMapPanel);
        histogramAction = new ChartAction(heatMapPanel, ChartAction.HISTOGRAM);
        boxPlotAction = new ChartAction(heatMapPanel, ChartAction.BOX_PLOT);
        rowProfileAction = new ChartAction(heatMapPanel, ChartAction.ROW_PROFILE);
        columnProfileAction = new ChartAction(heatMapPanel, ChartAction.COLUMN_PROFILE);
        dotPlotAction = new ChartAction(heatMapPanel, ChartAction.DOT_PLOT);
        rankedListAction = new RankedListAction(heatMapPanel);
        filterRowsAction = new FilterRowsAction(heatMapPanel);

        datasetTableViewAction = new AbstractAction("Table") {
            {
                putValue(SMALL_ICON, IconManager.loadIcon(IconManager.TABLE));
                putValue(SHORT_DESCRIPTION, "Show the values in a table");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                TrackerUtil.trackPageView((String) getValue(NAME));
                DatasetTablePanel panel = new DatasetTablePanel(heatMapPanel.getProject());
                GENEEWindow window = Application.createViewWindow("Table", panel);
                window.getContentPane().add(panel, BorderLayout.CENTER);
                window.pack();
                UIUtil.sizeToScreen(window);
                window.setVisible(true);
            }
        };

        sortRowsAction = new AbstractAction("Sort/Group Rows\u2026") {
            {
                putValue(SMALL_ICON, IconManager.loadIcon(IconManager.SORT_ROWS));
                putValue(SHORT_DESCRIPTION, "Sort or group rows");
                putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_R, UIUtil.getMenuShortcutKeyMask()
                        | KeyEvent.SHIFT_DOWN_MASK));
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                new SortRowsDialog(heatMapPanel).show();
            }
        };

        sortColumnsAction = new AbstractAction("Sort/Group Columns\u2026") {
            {
                putValue(SMALL_ICON, IconManager.loadIcon(IconManager.SORT_COLUMNS));
                putValue(SHORT_DESCRIPTION, "Sort or group columns");
            }

            @Override
            public void actionPerformed(ActionEvent e) {
                new SortColumnsDialog(heatMapPanel).show();
            }
        };

        rowDendrogramBranchColorAction = new BranchColorAction(true);
        columnDendrogramBranchColorAction = new BranchColorAction(false);
        cutRowDendrogramAction = new CutDendrogramAction(true);
        cutColumnDendrogramAction = new CutDendrogramAction(false);
    }

    private AbstractDendrogramPanel getDendrogramPanel(boolean rows) {
        return rows ? heatMapPanel.getRowDendrogramPanel() : heatMapPanel.getColumnDendrogramPanel();
    }

    /**
     * Colours the branch under the selected dendrogram node.
     */
    private class BranchColorAction extends AbstractAction {

        private final boolean rows;

        BranchColorAction(boolean rows) {
            super("Branch Color\u2026");
            this.rows = rows;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            AbstractDendrogramPanel panel = getDendrogramPanel(rows);
            if (panel == null || panel.getSelectedNode() == null) {
                UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), "Please select a dendrogram node first.");
                return;
            }
            Color color = UIUtil.showColorDialog(heatMapPanel, "Branch Color", panel.getColor());
            if (color != null) {
                panel.setBranchColor(panel.getSelectedNode(), color);
            }
        }
    }

    /**
     * Cuts the dendrogram at the distance of the selected node: each subtree below becomes a
     * cluster, recorded in an annotation.
     */
    private class CutDendrogramAction extends AbstractAction {

        private final boolean rows;

        CutDendrogramAction(boolean rows) {
            super("Cut Dendrogram");
            this.rows = rows;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            AbstractDendrogramPanel panel = getDendrogramPanel(rows);
            if (panel == null || panel.getSelectedNode() == null) {
                UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), "Please select a dendrogram node first.");
                return;
            }
            panel.cut(panel.getSelectedNode().getDistance());
        }
    }

    public SaveDatasetAction getSaveDatasetAction() {
        return saveDatasetAction;
    }

    public SaveImageAction getSaveImageAction() {
        return saveImageAction;
    }

    public PreferencesAction getPreferencesAction() {
        return preferencesAction;
    }

    public ZoomInAction getZoomInAction() {
        return zoomInAction;
    }

    public ZoomOutAction getZoomOutAction() {
        return zoomOutAction;
    }

    public Action getHistogramAction() {
        return histogramAction;
    }

    public Action getBoxPlotAction() {
        return boxPlotAction;
    }

    public Action getRowProfileAction() {
        return rowProfileAction;
    }

    public Action getColumnProfileAction() {
        return columnProfileAction;
    }

    public Action getDotPlotAction() {
        return dotPlotAction;
    }

    public Action getRankedListAction() {
        return rankedListAction;
    }

    public Action getDatasetTableViewAction() {
        return datasetTableViewAction;
    }

    public Action getNewHeatMapAction() {
        return newHeatMapAction;
    }

    public Action getHierarchicalClusteringAction() {
        return hierarchicalClusteringAction;
    }

    public Action getMarkerSelectionAction() {
        return markerSelectionAction;
    }

    public Action getSortRowsAction() {
        return sortRowsAction;
    }

    public Action getSortColumnsAction() {
        return sortColumnsAction;
    }

    public Action getFilterRowsAction() {
        return filterRowsAction;
    }

    public Action getRowCorrelationMatrixAction() {
        return rowCorrelationMatrixAction;
    }

    public Action getColumnCorrelationMatrixAction() {
        return columnCorrelationMatrixAction;
    }

    public Action getRowDendrogramBranchColorAction() {
        return rowDendrogramBranchColorAction;
    }

    public Action getColumnDendrogramBranchColorAction() {
        return columnDendrogramBranchColorAction;
    }

    public Action getCutRowDendrogramAction() {
        return cutRowDendrogramAction;
    }

    public Action getCutColumnDendrogramAction() {
        return cutColumnDendrogramAction;
    }

    public Action getEditRowAnnotationsAction() {
        return editRowAnnotationsAction;
    }

    public Action getEditColumnAnnotationsAction() {
        return editColumnAnnotationsAction;
    }
}
