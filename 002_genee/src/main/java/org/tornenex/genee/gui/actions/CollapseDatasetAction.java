package org.tornenex.genee.gui.actions;

import java.util.Map;

import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.gui.parameters.ComboBoxParameter;
import org.tornenex.genee.gui.parameters.MetadataCheckBoxListParameter;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.math.stat.CollapseDataset;
import org.tornenex.genee.math.stat.CollapseMethodOption;
import org.tornenex.genee.matrix.Dataset;

/**
 * Collapses rows that share the values of the chosen row annotations into one row, combining
 * their values by the chosen method.
 */
public class CollapseDatasetAction extends AbstractInputAction {

    private static final String COLLAPSE_TO = "Collapse to";

    private static final String METHOD = "Collapse method";

    private final MetadataCheckBoxListParameter collapseToParameter = new MetadataCheckBoxListParameter(true, null);

    public CollapseDatasetAction() {
        super("Collapse");
        addParameter(COLLAPSE_TO, collapseToParameter, true);
        addParameter(METHOD, new ComboBoxParameter(CollapseMethodOption.values(), CollapseMethodOption.MAX), true);
        setShowSelectedAndMasked(true);
    }

    @Override
    public boolean beforeWindowShown() {
        collapseToParameter.init(org.tornenex.genee.application.Application.getProject());
        return true;
    }

    @Override
    protected MutableTreeNode execute(Map<String, Object> map, ProgressNotifier progressNotifier) throws Exception {
        Dataset dataset = (Dataset) map.get(DATASET_KEY);
        String[] fields = (String[]) map.get(COLLAPSE_TO);
        CollapseMethodOption method = (CollapseMethodOption) map.get(METHOD);
        Dataset collapsed = new CollapseDataset(dataset, fields, method).execute();
        History history = getHistory(map);
        Project project = new DefaultProject(collapsed);
        return new GENEEFolderNode((String) map.get(OPERATION_KEY), history, new ProjectGENEEResultTreeNode(project, history));
    }
}
