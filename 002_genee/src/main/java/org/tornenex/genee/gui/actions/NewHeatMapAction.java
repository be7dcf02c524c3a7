package org.tornenex.genee.gui.actions;

import java.util.Map;

import javax.swing.Action;
import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.IconManager;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;

/**
 * A new heat map of the selected rows and columns (all when none are selected, masked ones left
 * out as chosen), keeping the annotation colours of the heat map it was made from.
 */
public class NewHeatMapAction extends AbstractInputAction {

    public NewHeatMapAction() {
        super("New Heat Map");
        putValue(Action.SMALL_ICON, IconManager.loadIcon(IconManager.NEW));
        putValue(Action.SHORT_DESCRIPTION, "New heat map from selection");
        setShowSelectedAndMasked(true);
    }

    @Override
    protected MutableTreeNode execute(Map<String, Object> map, ProgressNotifier progressNotifier) throws Exception {
        Project project = (Project) map.get(PROJECT_KEY);
        Dataset dataset = DatasetUtil.shallowCopy((Dataset) map.get(DATASET_KEY));
        History history = getHistory(map);
        Project newProject = new DefaultProject(dataset, project);
        return new GENEEFolderNode((String) map.get(OPERATION_KEY), history, new ProjectGENEEResultTreeNode(newProject, history));
    }
}
