/*
 * Assembles the Tools menu of a heat map window from analysis, clustering, sorting and
 * data-handling actions, grouped by separators. Some items are taken from the panel's
 * HeatMapEditorKit and others are created here for this menu. Entries gated by
 * Application.isDevVersion appear only in development builds. When the panel's original dataset
 * has no rows, everything is disabled once the menu is complete.
 */
package org.tornenex.genee.heatmap.menu.analysis;

import javax.swing.JMenu;
import javax.swing.JSeparator;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.cmap.query.CustomSignatureQueryAction;
import org.tornenex.genee.compound.CombinationIndexAction;
import org.tornenex.genee.compound.CurveFittingAction;
import org.tornenex.genee.compound.painter.ImportImagesAction;
import org.tornenex.genee.compound.painter.RenameImageFilesAction;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.gui.actions.CCAlgorithmAction;
import org.tornenex.genee.gui.actions.CollapseDatasetAction;
import org.tornenex.genee.gui.actions.ConcatenateAction;
import org.tornenex.genee.gui.actions.CorrelationAcrossDatasetsAction;
import org.tornenex.genee.gui.actions.HypergeometricAction;
import org.tornenex.genee.gui.actions.KMeansAction;
import org.tornenex.genee.gui.actions.SignatureBrowserAction;
import org.tornenex.genee.gui.actions.SynergyAction;
import org.tornenex.genee.gui.actions.TransposeAction;
import org.tornenex.genee.heatmap.HeatMapEditorKit;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.LinkToAction;
import org.tornenex.genee.luminex.PrismPreprocessAction;
import org.tornenex.genee.math.adjust.gui.AdjustDataAlgorithmInput;

public class ToolsMenu extends JMenu {

    /**
     * Items appear in the order they are added, so reordering these calls reorders the menu.
     */
    public ToolsMenu(HeatMapPanel heatMapPanel) {
        super("Tools");

        // Actions from the editor kit are obtained through the panel, whereas items created with
        // new are constructed here for this menu alone.
        add(heatMapPanel.getHeatMapEditorKit().getNewHeatMapAction());
        add(new JSeparator());
        add(heatMapPanel.getHeatMapEditorKit().getFilterRowsAction());
        add(new JSeparator());
        add(new AdjustDataAlgorithmInput());
        add(new JSeparator());
        add(new CollapseDatasetAction());
        add(new JSeparator());
        add(new TransposeAction());
        add(new JSeparator());
        // Development builds place two signature tools just before marker selection.
        if (Application.isDevVersion()) {
            add(new SignatureBrowserAction());
            add(new CustomSignatureQueryAction());
        }
        add(heatMapPanel.getHeatMapEditorKit().getMarkerSelectionAction());
        add(new JSeparator());
        add(heatMapPanel.getHeatMapEditorKit().getColumnCorrelationMatrixAction());
        add(heatMapPanel.getHeatMapEditorKit().getRowCorrelationMatrixAction());
        add(new JSeparator());
        // A fresh instance is built per menu, so its parameter dialog belongs to this menu only.
        add(new NearestNeighborsAction());
        add(new CorrelationAcrossDatasetsAction());
        add(new JSeparator());
        // The clustering items live in a submenu, which is added to this menu as a single item.
        JMenu clusteringMenu = new JMenu("Clustering");
        clusteringMenu.add(new CCAlgorithmAction());
        clusteringMenu.add(heatMapPanel.getHeatMapEditorKit().getHierarchicalClusteringAction());
        clusteringMenu.add(new KMeansAction());
        add(clusteringMenu);
        if (Application.isDevVersion()) {
            add(new JSeparator());
            add(new HypergeometricAction());
        }
        add(new JSeparator());
        HeatMapEditorKit editorKit = heatMapPanel.getHeatMapEditorKit();
        add(editorKit.getSortColumnsAction());
        add(editorKit.getSortRowsAction());
        // The two development-only blocks are separate checks, so each adds its own separator
        // before its items.
        if (Application.isDevVersion()) {
            add(new JSeparator());
            add(new CurveFittingAction());
            add(new CombinationIndexAction());
        }
        if (Application.isDevVersion()) {
            add(new JSeparator());
            add(new PrismPreprocessAction());
        }
        add(new JSeparator());
        add(new SynergyAction());
        add(new JSeparator());
        add(new LinkToAction());
        add(new ConcatenateAction(true)); // Rows
        add(new ConcatenateAction(false)); // Columns

        if(Application.isDevVersion()) {
            add(new JSeparator());
            add(new ImportImagesAction());
            add(new RenameImageFilesAction());
        }

        // Disable entire menu if there is no data
        if (heatMapPanel.getProject().getOriginalDataset().getRowCount() == 0) {
            // Runs after every item, including the Clustering submenu, has been added, so the
            // disabling covers the finished menu.
            UIUtil.setChildrenEnabledRecursively(this, false);
        }
    }
}
