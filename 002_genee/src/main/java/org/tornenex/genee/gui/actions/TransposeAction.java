package org.tornenex.genee.gui.actions;

import java.util.Map;

import javax.swing.tree.MutableTreeNode;

import org.tornenex.genee.application.GENEEFolderNode;
import org.tornenex.genee.application.History;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.gui.AbstractInputAction;
import org.tornenex.genee.gui.ProgressNotifier;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.DatasetUtil;

/**
 * A new heat map with rows and columns swapped, annotations included.
 */
public class TransposeAction extends AbstractInputAction {

    public TransposeAction() {
        super("Transpose");
        setShowSelectedAndMasked(true);
    }

    @Override
    protected MutableTreeNode execute(Map<String, Object> map, ProgressNotifier progressNotifier) throws Exception {
        Dataset transposed = DatasetUtil.deepCopy(DatasetUtil.transposeView((Dataset) map.get(DATASET_KEY)));
        History history = getHistory(map);
        return new GENEEFolderNode((String) map.get(OPERATION_KEY), history,
                new ProjectGENEEResultTreeNode(new DefaultProject(transposed), history));
    }
}
