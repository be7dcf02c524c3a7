/*
 * Loads per-node scores for the row or column dendrogram of the heat map from a spreadsheet and
 * hands them to the matching dendrogram panel. actionPerformed asks for a file. A background task
 * then collects the dendrogram's internal nodes by id through addToMap and reads the sheet,
 * keeping only rows whose first cell names one of those nodes. It then installs the scores, the
 * header names and the static score source on the panel and repaints it. The row flag picks both
 * the dendrogram and the panel throughout.
 */
package org.tornenex.genee.heatmap.menu;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.clustering.hierarchical.AbstractDendrogramPanel;
import org.tornenex.genee.clustering.hierarchical.Dendrogram;
import org.tornenex.genee.clustering.hierarchical.Node;
import org.tornenex.genee.gui.BackgroundTask;
import org.tornenex.genee.gui.FileChooserUtil;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.io.excel.Array2DContentHandler;
import org.tornenex.genee.io.excel.ExcelReader;
import org.tornenex.genee.io.util.IOUtil;
import org.tornenex.genee.io.util.ParserHelper;

public class ScoreDendrogramAction extends AbstractAction {

    /**
     * Fixed in the constructor; true targets the row dendrogram and row panel, false the column
     * ones.
     */
    private boolean row;
    private HeatMapPanel heatMapPanel;

    public ScoreDendrogramAction(HeatMapPanel heatMapPanel, boolean row) {
        super("Load " + (row ? "Row" : "Column") + " Dendrogram Node Data" + "\u2026");
        this.heatMapPanel = heatMapPanel;
        this.row = row;
        // The action is enabled only if the targeted dendrogram panel exists when the action is
        // built; this check is not repeated later.
        setEnabled(row ? heatMapPanel.getRowDendrogramPanel() != null : heatMapPanel.getColumnDendrogramPanel() != null);
    }

    /**
     * Walks the subtree depth-first and records every non-leaf node under its id, so leaves never
     * enter the map and a sheet row naming a leaf is later dropped; a repeated id keeps the node
     * visited last.
     */
    private void addToMap(Node node, Map<String, Node> map) {
        Node left = node.getLeft();
        Node right = node.getRight();
        String id = node.getId();
        map.put(id, node);
        if (left.isLeaf() == false) {
            addToMap(left, map);
        }
        if (right.isLeaf() == false) {
            addToMap(right, map);
        }
    }

    public void actionPerformed(ActionEvent e) {
        final File file = FileChooserUtil.showOpenDialog(UIUtil.getCurrentFrame());
        // A cancelled dialog returns null and nothing else happens.
        if (file != null) {
            BackgroundTask<Void> task = new BackgroundTask<Void>("Opening " + file.getName()) {
                @Override
                protected Void doInBackground() throws Exception {
                    Project p = Application.getProject();
                    Dendrogram dendrogram = row ? p.getRowDendrogram() : p.getColumnDendrogram();
                    // Thrown before any panel state changes, so a missing dendrogram leaves the
                    // panel as it was.
                    if (dendrogram == null) {
                        throw new NullPointerException("No dendrogram loaded.");
                    }
                    Node[] rootNodesArray = dendrogram.getRootNodes();

                    Map<String, Node> map = new HashMap<String, Node>();
                    for (Node node : rootNodesArray) {
                        addToMap(node, map);
                    }
                    
                    // Row 0 of the sheet is the header and column 0 holds node ids; every other
                    // cell is a score.
                    String[][] data = ((Array2DContentHandler) new ExcelReader(IOUtil.getPath(file),
                            new Array2DContentHandler()).getContentHandler()).getData();
                    // Example: a header of Node, A, B gives numPoints 2 and names {A, B}; a row of
                    // n5, 1.5, x then yields scores {1.5, NaN}.
                    int numPoints = data[0].length - 1;
                    Map<String, float[]> nodeIdToScores = new HashMap<String, float[]>();
                    int rows = data.length;
                    for (int i = 1; i < rows; i++) {
                        String nodeId = data[i][0];
                        float[] array = new float[numPoints];
                        for (int j = 0; j < numPoints; j++) {
                            float score = Float.NaN;
                            // Any failure here, including a cell missing from a short row, leaves
                            // NaN in that slot instead of aborting the load.
                            try {
                                score = ParserHelper.parseFloat(data[i][j + 1]);
                            } catch (Exception e) {
                            }
                            array[j] = score;
                        }
                        // Ids not found among the internal nodes are skipped silently; a repeated
                        // id overwrites the earlier scores.
                        Node node = map.get(nodeId);
                        if (node != null) {
                            nodeIdToScores.put(nodeId, array);
                        }
                    }
                    String[] header = data[0];
                    String[] names = new String[header.length - 1];
                    for (int i = 0; i < names.length; i++) {
                        names[i] = header[i + 1];
                    }

                    if (row) {
                        // Scores, names and the static source are all set before the repaint, so
                        // the image is drawn from the new data.
                        heatMapPanel.getRowDendrogramPanel().setNodeIdToScores(false, nodeIdToScores);
                        heatMapPanel.getRowDendrogramPanel().setNodeScoreNames(false, names);
                        heatMapPanel.getRowDendrogramPanel().setNodeScoreSource(AbstractDendrogramPanel.NodeScoreSource.NODE_SCORE_SOURCE_STATIC);
                        heatMapPanel.getRowDendrogramPanel().repaintImage();
                    } else {
                        heatMapPanel.getColumnDendrogramPanel().setNodeIdToScores(false, nodeIdToScores);
                        heatMapPanel.getColumnDendrogramPanel().setNodeScoreNames(false, names);
                        heatMapPanel.getColumnDendrogramPanel().setNodeScoreSource(AbstractDendrogramPanel.NodeScoreSource.NODE_SCORE_SOURCE_STATIC);
                        heatMapPanel.getColumnDendrogramPanel().repaintImage();
                    }

                    return null;
                }
            };
            task.execute();
        }
    }
}
