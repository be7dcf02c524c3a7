package org.tornenex.genee.gui.parameters;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.SelectionEvent;
import org.tornenex.genee.heatmap.SelectionListener;

/**
 * Enabled only while at least one row is selected in the project, tracked while showing.
 */
public class IncludeSelectedRowsCheckBox extends CheckBoxParameter {

    private Project project;

    private final SelectionListener rowSelectionListener = new SelectionListener() {
        @Override
        public void valueChanged(SelectionEvent e) {
            updateEnabled();
        }
    };

    public IncludeSelectedRowsCheckBox(String text, boolean selected) {
        super(text, selected);
    }

    public void notifyHidden() {
        if (project != null) {
            project.getRowSelectionModel().removeSelectionListener(rowSelectionListener);
        }
    }

    public void notifyShowing() {
        updateEnabled();
        project = Application.getProject();
        if (project != null) {
            project.getRowSelectionModel().addSelectionListener(rowSelectionListener);
        }
    }

    private void updateEnabled() {
        Project project = Application.getProject();
        int count = project == null ? 0 : project.getRowSelectionModel().getSelectionCount();
        setEnabled(count > 0);
    }
}
