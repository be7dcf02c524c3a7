package org.tornenex.genee.heatmap.menu;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

import org.tornenex.genee.gui.actions.AnnotateAction;
import org.tornenex.genee.heatmap.CreateSetFromSelectionMenuItem;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;

/**
 * The Edit menu of a heat map: selecting, copying, annotating and editing annotations.
 */
public class EditMenu extends JMenu {

    public EditMenu(final HeatMapPanel heatMapPanel) {
        super("Edit");
        add(new AbstractAction("Select All Rows") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Project p = heatMapPanel.getProject();
                if (p.getViewRowCount() > 0) {
                    p.getRowSelectionModel().getViewSelectionModel().setSelectionInterval(0, p.getViewRowCount() - 1);
                }
            }
        });
        add(new AbstractAction("Select All Columns") {
            @Override
            public void actionPerformed(ActionEvent e) {
                Project p = heatMapPanel.getProject();
                if (p.getViewColumnCount() > 0) {
                    p.getColumnSelectionModel().getViewSelectionModel().setSelectionInterval(0, p.getViewColumnCount() - 1);
                }
            }
        });
        add(new AbstractAction("Clear Selection") {
            @Override
            public void actionPerformed(ActionEvent e) {
                heatMapPanel.getProject().getRowSelectionModel().getViewSelectionModel().clearSelection();
                heatMapPanel.getProject().getColumnSelectionModel().getViewSelectionModel().clearSelection();
            }
        });
        addSeparator();
        CopyImageAction copyImageAction = new CopyImageAction();
        copyImageAction.setJComponent(heatMapPanel);
        add(copyImageAction);
        addSeparator();
        add(new AnnotateAction(true));
        add(new AnnotateAction(false));
        add(new CreateComputedVectorAction(true));
        add(new CreateComputedVectorAction(false));
        add(new CreateSetFromSelectionMenuItem(true, "New Row Annotation From Selection\u2026", heatMapPanel));
        add(new CreateSetFromSelectionMenuItem(false, "New Column Annotation From Selection\u2026", heatMapPanel));
        addSeparator();
        add(heatMapPanel.getHeatMapEditorKit().getEditRowAnnotationsAction());
        add(heatMapPanel.getHeatMapEditorKit().getEditColumnAnnotationsAction());
    }
}
