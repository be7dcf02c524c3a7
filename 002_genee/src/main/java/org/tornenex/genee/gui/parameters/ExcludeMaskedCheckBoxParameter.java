/*
 * A check box, labelled for masked rows or masked columns, that is enabled only while the
 * project's view mask for that orientation is non-empty. notifyShowing takes the current project,
 * registers the listener and syncs the enabled state. notifyHidden unregisters the listener from
 * that same stored project, so each notifyShowing needs a matching notifyHidden to remove it.
 */
package org.tornenex.genee.gui.parameters;

import org.tornenex.genee.application.Application;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.ProjectEvent;
import org.tornenex.genee.heatmap.ProjectListener;

public class ExcludeMaskedCheckBoxParameter extends CheckBoxParameter {
    private Project project;

    private boolean rows;

    public ExcludeMaskedCheckBoxParameter(boolean rows) {
        super(rows ? "Masked Rows" : "Masked Columns", false);
        this.rows = rows;
    }


    public void notifyHidden() {
        if (project != null) {
            project.removeProjectListener(projectListener);
        }
    }

    public void notifyShowing() {
        project = Application.getProject();
        project.addProjectListener(projectListener);
        updateEnabled();

    }

    private void updateEnabled() {
        if (rows) {
            setEnabled(project.getViewRowMask().size() > 0);
        } else {
            setEnabled(project.getViewColumnMask().size() > 0);
        }
    }

    private ProjectListener projectListener = new ProjectListener() {
        @Override
        public void projectChanged(ProjectEvent e) {
            // Only mask events for this box's own orientation trigger an update; other project
            // changes are ignored.
            if ( rows && e.getType() == ProjectEvent.ROW_MASK_CHANGED) {
                updateEnabled();
            } else if ( !rows && e.getType() == ProjectEvent.COLUMN_MASK_CHANGED) {
                updateEnabled();
            }
        }
    };

}
