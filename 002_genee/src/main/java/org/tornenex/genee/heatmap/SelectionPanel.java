/*
 * A Swing status strip with two small labels that track the current project. The left label shows
 * how many rows and columns are visible out of the original dataset's totals, and it is rebuilt on
 * every project event. The right label shows the selection counts from the row and column
 * selection models, and it is rebuilt whenever either model fires. The listeners are registered in
 * the constructor, and the labels are placed in the second and fourth cells of a one-row form
 * layout.
 */
package org.tornenex.genee.heatmap;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class SelectionPanel extends JPanel
{
    private Project project;
    private ProjectListener projectListener;
    private JLabel statusLabel;

    public SelectionPanel(final Project project)
    {
        this.project = project;
        statusLabel = new JLabel();
        // The font is derived from the label's own size minus one, so it stays one size below the
        // look-and-feel default.
        statusLabel.setFont(statusLabel.getFont().deriveFont(statusLabel.getFont().getSize2D() - 1));
        // The label is filled once before the listener is attached, so the text is right even if
        // the project never fires.
        updateLabelText();
        projectListener = new ProjectListener()
        {
            @Override
            public void projectChanged(ProjectEvent e)
            {
                updateLabelText();
            }
        };
        project.addProjectListener(projectListener);
        // The label starts as four spaces and keeps them until the first selection event rewrites
        // it.
        final JLabel selectionLabel = new JLabel("    ");
        selectionLabel.setFont(selectionLabel.getFont().deriveFont(selectionLabel.getFont().getSize2D() - 1));
        // One listener serves both models, and it recounts both on every call, whichever model
        // fired. For 1 row and 3 columns it yields "1 row, 3 columns selected"; with nothing
        // selected it yields an empty string.
        SelectionListener l = new SelectionListener()
        {
            @Override
            public void valueChanged(SelectionEvent e)
            {
                int rowCount = project.getRowSelectionModel().getSelectionCount();
                int columnCount = project.getColumnSelectionModel().getSelectionCount();
                StringBuilder text = new StringBuilder();
                if (rowCount > 0) {
                    text.append(rowCount).append(" ").append(rowCount == 1 ? "row" : "rows");
                    if (columnCount > 0)
                        text.append(", ");
                }
                if (columnCount > 0) {
                    text.append(columnCount).append(" ").append(columnCount == 1 ? "column" : "columns");
                }
                if (rowCount > 0|| columnCount > 0) {
                    text.append(" selected");
                }
                selectionLabel.setText(text.toString());
            }
        };
        project.getRowSelectionModel().addSelectionListener(l);
        project.getColumnSelectionModel().addSelectionListener(l);

        // The columns are a 6px gap, a left-aligned growing cell, a 25px gap, a right-aligned
        // growing cell and a 20px trailing gap.
        setLayout(new FormLayout("6px, left:pref:g, 25px, right:pref:g, 20px", "pref"));
        CellConstraints cc = new CellConstraints();
        add(statusLabel, cc.xy(2, 1));
        add(selectionLabel, cc.xy(4, 1));
    }

    private void updateLabelText()
    {
        int rowCount = project.getViewRowCount();
        int columnCount = project.getViewColumnCount();
        // Without an original dataset the status is blank rather than reporting zero counts.
        if (project.getOriginalDataset() == null)
            statusLabel.setText("");
        else {
            int datasetRowCount = project.getOriginalDataset().getRowCount();
            int datasetColumnCount = project.getOriginalDataset().getColumnCount();
            // The plural word follows the dataset total, not the visible count, so 0 visible of 1
            // reads "Showing 0 out of 1 row".
            statusLabel.setText(new StringBuilder("Showing ").append(rowCount).
                append(" out of ").append(datasetRowCount).append(datasetRowCount == 1 ? " row" : " rows").
                append(", ").append(columnCount).append(" out of ").append(datasetColumnCount).append(" ").
                append(datasetColumnCount == 1 ? "column" : "columns").toString());
        }
    }
}
