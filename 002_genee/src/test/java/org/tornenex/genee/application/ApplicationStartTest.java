package org.tornenex.genee.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;

import org.junit.Test;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.matrix.Dataset;

public class ApplicationStartTest {

    @Test
    public void startOpensTheDataFileInAHeatMap() throws Exception {
        GeneeTestApplication.start();
        ProjectGENEEResultTreeNode node = GeneeTestApplication.waitForNavigatorDocument("small.gct");
        HeatMapPanel heatMap = (HeatMapPanel) node.getDisplayInfo().getComponent();
        Dataset data = heatMap.getProject().getOriginalDataset();
        assertEquals(3, heatMap.getProject().getViewRowCount());
        assertEquals(2, heatMap.getProject().getViewColumnCount());
        assertEquals(1.5f, data.getValue(0, 0), 0f);
        assertEquals(3.25f, data.getValue(1, 1), 0f);
        assertEquals("g3", data.getRowMetadata().get(0).getValue(2));
        assertEquals("s2", data.getColumnMetadata().get(0).getValue(1));
        if (!GraphicsEnvironment.isHeadless()) {
            assertTrue(Application.getWindowManager().getWindow().isShowing());
            assertTrue(heatMap.isShowing());
        }
    }
}
