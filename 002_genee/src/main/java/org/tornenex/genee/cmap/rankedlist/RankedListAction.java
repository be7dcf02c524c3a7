/*
 * Opens a Ranked List window built from columns of the project's original dataset. Each run
 * creates ShowNewRankedListView, whose constructor builds one DatasetRankedList per column and
 * wraps them in a controller with the project's colour models. The same constructor then shows the
 * controller in a view window with a toolbar. The window's notifier adds the selection, project
 * and row colour listeners when it shows, removes them when it hides, and disposes the controller
 * at that point. Column selection changes rebuild the lists only while the controller's sync
 * selection is on.
 */
package org.tornenex.genee.cmap.rankedlist;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.application.GENEEWindow;
import org.tornenex.genee.application.GENEEWindowNotifier;
import org.tornenex.genee.category.VectorVisualMapperEvent;
import org.tornenex.genee.category.VectorVisualMapperListener;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectEvent;
import org.tornenex.genee.heatmap.ProjectListener;
import org.tornenex.genee.heatmap.SelectionEvent;
import org.tornenex.genee.heatmap.SelectionListener;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;
import org.tornenex.genee.matrix.MetadataModel;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.rankedlist.DatasetRankedList;
import org.tornenex.genee.matrix.rankedlist.DefaultRankedListCollection;
import org.tornenex.genee.matrix.rankedlist.RankedList;

public class RankedListAction extends AbstractAction {
    public RankedListAction(HeatMapPanel heatMapPanel) {
        super("Ranked List");
        putValue(SHORT_DESCRIPTION, "Ranked list");
        putValue(SMALL_ICON, IconManager.loadIcon("16x16/rankedlist.png"));
    }

    public void actionPerformed(ActionEvent e) {
        // The constructor does all the work, so the new object is not kept.
        new ShowNewRankedListView();
    }

    private static class ShowNewRankedListView {
        private Project project;
        private RankedListController rankedListController;

        private ShowNewRankedListView() {
            project = Application.getProject();

            int[] columnSelection = project.getModelColumnIndices(true, false);
            Dataset dataset = DatasetUtil.sliceView(project.getOriginalDataset(), null, columnSelection);
            RankedList[] rankedLists = new RankedList[dataset.getColumnCount()];
            // The label column is the first text metadata column, otherwise the first column
            // metadata column, otherwise null.
            String labelBy = null;
            MetadataModel textColumns = MetadataUtil.getTextColumns(dataset.getColumnMetadata());
            if (textColumns.getMetadataCount() > 0) {
                labelBy = textColumns.get(0).getName();
            } else if (dataset.getColumnMetadata().getMetadataCount() > 0) {
                labelBy = dataset.getColumnMetadata().getColumnName(0);
            }

            // If any list cannot be built, its message is shown in an error dialog and no window
            // opens.
            try {
                for (int j = 0; j < rankedLists.length; j++) {
                    rankedLists[j] = new DatasetRankedList(dataset, j, labelBy);
                }
            } catch (IllegalArgumentException x) {
                UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), x.getMessage());
                return;
            }

            RankedList prototypeRankedList;

            // With no columns, a slice of column 0 of the original dataset still gives the
            // controller a prototype list.
            if (rankedLists.length > 0) {
                prototypeRankedList = rankedLists[0];
            } else {
                try {
                    prototypeRankedList =
                            new DatasetRankedList(
                                    DatasetUtil.sliceView(project.getOriginalDataset(), null, new int[] {0}),
                                    0, labelBy
                            );
                } catch (IllegalArgumentException x) {
                    UIUtil.showErrorDialog(UIUtil.getCurrentFrame(), x.getMessage());
                    return;
                }
            }

            // These listeners use the controller field, which is set further down. They are
            // registered only in notifyShowing, after the controller exists.
            final SelectionListener selectionListener =
                    new SelectionListener() {
                        public void valueChanged(SelectionEvent e) {
                            syncSelection();
                        }
                    };

            final ProjectListener projectListener =
                    new ProjectListener() {
                        public void projectChanged(ProjectEvent e) {
                            // Only row or column changes refresh the lists; other project events
                            // are ignored.
                            if (e.isRowChanged() || e.isColumnChanged()) {
                                rankedListController.getRankedListCollection().notifyListeners();
                            }
                        }
                    };

            final VectorVisualMapperListener colorModelListener =
                    new VectorVisualMapperListener() {
                        public void mappingChanged(VectorVisualMapperEvent e) {
                            rankedListController.getRankedListCollection().notifyListeners();
                        }
                    };

            rankedListController = new RankedListController(
                    new DefaultRankedListCollection(
                            dataset.getColumnMetadata(),
                            project.getColumnColorModel(),
                            project.getRowColorModel(),
                            rankedLists
                    ),
                    prototypeRankedList,
                    MetadataUtil.getNames(dataset.getColumnMetadata()),
                    labelBy
            );

            // Fills the views once before the window is shown.
            rankedListController.getRankedListCollection().notifyListeners();

            // notifyHidden removes exactly the three listeners that notifyShowing adds, so
            // repeated show and hide cycles do not pile up listeners.
            GENEEWindow window = Application.createViewWindow("Ranked List", new GENEEWindowNotifier() {
                public void notifyHidden() {
                    project.getColumnSelectionModel().removeSelectionListener(selectionListener);
                    project.removeProjectListener(projectListener);
                    project.getRowColorModel().removeVectorVisualMapperListener(colorModelListener);
                    rankedListController.dispose();
                }

                public void notifyShowing() {
                    project.getColumnSelectionModel().addSelectionListener(selectionListener);
                    project.addProjectListener(projectListener);
                    project.getRowColorModel().addVectorVisualMapperListener(colorModelListener);
                }
            });

            Container contentPane = window.getContentPane();
            contentPane.add(rankedListController.getComponent());
            contentPane.add(new RankedListToolBar(rankedListController), BorderLayout.NORTH);
            window.pack();
            // Adds 20 pixels to the packed height, then fits the window to the screen.
            window.setSize(window.getWidth(), window.getHeight() + 20);
            UIUtil.sizeToScreen(window);

            window.setVisible(true);
        }

        private void syncSelection() {
            if (rankedListController.isSyncSelection()) {
                Dataset dataset = project.getOriginalDataset();
                int[] columnSelection = project.getModelColumnIndices(true, false);
                // Unlike the constructor, this path replaces an empty column index array with null
                // before slicing.
                dataset = DatasetUtil.sliceView(dataset, null, columnSelection != null && columnSelection.length == 0 ? null : columnSelection);

                RankedList[] rankedLists = new RankedList[dataset.getColumnCount()];

                // No IllegalArgumentException is caught here, so a failure escapes to the
                // selection event's caller.
                for (int j = 0; j < rankedLists.length; j++) {
                    rankedLists[j] = new DatasetRankedList(dataset, j, rankedListController.getLabelBy());
                }

                // The new lists and their column metadata are replaced together, so the two stay
                // in step.
                rankedListController.getRankedListCollection().setRankedLists(rankedLists, dataset.getColumnMetadata());
            }
        }

    }
}
