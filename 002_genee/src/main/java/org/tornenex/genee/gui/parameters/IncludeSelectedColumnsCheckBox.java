/*
 * A check box that is enabled only while at least one column is selected in the current project,
 * kept up to date by a listener on the column selection model. notifyShowing registers the
 * listener on the project it fetches, and notifyHidden removes it from that stored project.
 */
package org.tornenex.genee.gui.parameters;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.SelectionEvent;
import org.tornenex.genee.heatmap.SelectionListener;

public class IncludeSelectedColumnsCheckBox  extends CheckBoxParameter {
    private Project project;

    public IncludeSelectedColumnsCheckBox(String text, boolean selected) {
        super(text, selected);
    }

    public void notifyHidden() {
        if (project != null) {
            project.getColumnSelectionModel().removeSelectionListener(columnSelectionListener);
        }
    }

    public void notifyShowing() {
        updateSelectedColumnsText();
        project = Application.getProject();
        project.getColumnSelectionModel().addSelectionListener(columnSelectionListener);
    }

    private void updateSelectedColumnsText() {
        Project project = Application.getProject();
        // Reads the project afresh instead of using the field, and counts a missing project as
        // zero selected columns, which disables the box.
        int count = project == null ? 0 : project.getColumnSelectionModel().getSelectionCount();
        setEnabled(count > 0);
    }

    private SelectionListener columnSelectionListener = new SelectionListener() {
        @Override
        public void valueChanged(SelectionEvent e) {
            updateSelectedColumnsText();
        }
    };


}
