package org.tornenex.genee.math.adjust.gui;

import static org.junit.Assert.assertArrayEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.tornenex.genee.application.ProjectGENEEResultTreeNode;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;

/**
 * Tools > Adjust on the dataset of an open heat map.
 */
public class AdjustDataAlgorithmInputTest {

    @Test
    public void log2GivesANewDatasetAndLeavesTheHeatMapItStartsFrom() throws Exception {
        RowMajorArray2DDataset dataset = new RowMajorArray2DDataset("d", new float[][] { { 1, 4 }, { 8, 0.5f } });
        Project project = new DefaultProject(dataset);
        AdjustDataAlgorithmInput action = new AdjustDataAlgorithmInput();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("dataset", dataset);
        map.put("project", project);
        map.put("Operation", "Adjust");
        map.put(AdjustDataAlgorithmInput.LOG2, true);
        map.put(AdjustDataAlgorithmInput.INVERSE_LOG2, false);
        map.put(AdjustDataAlgorithmInput.QUANTILE_NORMALIZATION, false);
        map.put(AdjustDataAlgorithmInput.RANK_NORMALIZATION, false);
        ProjectGENEEResultTreeNode result = (ProjectGENEEResultTreeNode) action.execute(map, null);
        RowMajorArray2DDataset adjusted = (RowMajorArray2DDataset) result.getProject().getOriginalDataset();
        assertArrayEquals(new float[] { 0, 2 }, adjusted.getArray()[0], 1e-6f);
        assertArrayEquals(new float[] { 3, -1 }, adjusted.getArray()[1], 1e-6f);
        // the heat map's own values stay as they were
        assertArrayEquals(new float[] { 1, 4 }, dataset.getArray()[0], 0);
        assertArrayEquals(new float[] { 8, 0.5f }, dataset.getArray()[1], 0);
    }
}
