/*
 * Shows the project's original dataset, cut down to the row and column indices the project
 * reports, as a plain text table, with a combo box to pick one series when there is more than one
 * choice. Both selection listeners and the combo box funnel into updateTable, which rebuilds the
 * slice and hands it to the table model. Listeners are registered only between notifyShowing and
 * notifyHidden, so a hidden panel does no work on selection changes and is refreshed once it is
 * shown again.
 */
package org.tornenex.genee.table;

import com.jidesoft.grid.TableScrollPane;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;

import org.tornenex.genee.application.GENEEWindowNotifier;
import org.tornenex.genee.gui.FormBuilder;
import org.tornenex.genee.gui.UIUtil;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.SelectionEvent;
import org.tornenex.genee.heatmap.SelectionListener;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetSeriesAdapter;
import org.tornenex.genee.matrix.DatasetUtil;

/**
 * This contains the table that displays the heat map values as text values.
 *
 */
public class DatasetTablePanel extends JPanel implements GENEEWindowNotifier {

    private DatasetValuesTableModel tableModel;
    private Project project;
    private SelectionListener rowSelectionListener;
    private SelectionListener columnSelectionListener;
    private String seriesName;
    private JComboBox datasetComboBox;

    public DatasetTablePanel(Project project) {
        this.project = project;
        // The two listeners are kept in fields so the same instances can be removed again in
        // notifyHidden.
        rowSelectionListener = new SelectionListener() {
            public void valueChanged(final SelectionEvent e) {
                updateTable();
            }
        };
        columnSelectionListener = new SelectionListener() {
            public void valueChanged(final SelectionEvent e) {
                updateTable();
            }
        };


        // Starts with no dataset, so the table has zero rows and columns until updateTable runs.
        tableModel = new DatasetValuesTableModel(null);
        TableScrollPane sp = new TableScrollPane(tableModel);
        TableUtil.setRenderers(sp.getMainTable(), true);

        FormBuilder formBuilder = null;
        datasetComboBox = UIUtil.createComboBox();
        UIUtil.rebuildDatasetCombobox(project, datasetComboBox);
        // The dataset selector is only laid out when there is more than one choice, but its
        // listener is attached either way.
        if (datasetComboBox.getItemCount() > 1) {
            formBuilder = new FormBuilder();
            formBuilder.nextRow();
            formBuilder.addLabel("Dataset:");
            formBuilder.add(datasetComboBox);
        }
        datasetComboBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                seriesName = (String) datasetComboBox.getSelectedItem();
                updateTable();
            }
        });

        setLayout(new BorderLayout());
        if (formBuilder != null) add(formBuilder.getPanel(), BorderLayout.NORTH);
        add(sp, BorderLayout.CENTER);
    }

    private void updateTable() {
        Dataset dataset = DatasetUtil.sliceView(project.getOriginalDataset(),
                project.getModelRowIndices(true, false), project.getModelColumnIndices(true, false));
        // seriesName stays null until the combo box fires, so the sliced dataset is shown
        // unwrapped until then.
        if (seriesName != null) dataset = new DatasetSeriesAdapter(dataset, seriesName);
        tableModel.setDataset(dataset);
    }

    public void notifyHidden() {
        project.getRowSelectionModel().removeSelectionListener(rowSelectionListener);
        project.getColumnSelectionModel().removeSelectionListener(columnSelectionListener);
    }

    public void notifyShowing() {
        project.getRowSelectionModel().addSelectionListener(rowSelectionListener);
        project.getColumnSelectionModel().addSelectionListener(columnSelectionListener);
        updateTable();
    }
}
