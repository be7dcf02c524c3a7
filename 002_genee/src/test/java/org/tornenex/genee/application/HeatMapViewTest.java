package org.tornenex.genee.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.tornenex.genee.heatmap.HeatMapColorScheme;
import org.tornenex.genee.heatmap.HeatMapPanel;

public class HeatMapViewTest {

    @Test
    public void showsValuesInColourWithNamesAndZooms() throws Exception {
        GeneeTestApplication.start();
        final HeatMapPanel heatMap = (HeatMapPanel) GeneeTestApplication.open("small.gct")
                .getDisplayInfo().getComponent();
        final Object[] result = new Object[8];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                HeatMapColorScheme colors = heatMap.getColorScheme();
                // row g1 holds 1.5 and -2
                result[0] = colors.getColor(0, 0, 1.5f);
                result[1] = colors.getColor(0, 1, -2f);
                JTable rowTable = heatMap.getRowTable();
                for (int j = 0; j < rowTable.getColumnCount(); j++) {
                    if ("Description".equals(rowTable.getColumnName(j))) {
                        // the cell is a shared wrapper: read it before the next cell is asked for
                        result[2] = String.valueOf(rowTable.getValueAt(2, j));
                    }
                }
                result[3] = heatMap.getColumnTable().getValueAt(0, 1);
                result[4] = heatMap.getElementPanel().getPreferredSize().width;
                heatMap.zoomIn();
                result[5] = heatMap.getElementPanel().getPreferredSize().width;
                heatMap.zoomOut();
                result[6] = heatMap.getElementPanel().getPreferredSize().width;
            }
        });
        Color high = (Color) result[0];
        Color low = (Color) result[1];
        assertTrue(high.getRed() > high.getBlue());
        assertTrue(low.getBlue() > low.getRed());
        assertEquals("gene three", String.valueOf(result[2]));
        assertEquals("s2", result[3]);
        assertTrue((Integer) result[5] > (Integer) result[4]);
        assertEquals(result[4], result[6]);
    }

    @Test
    public void columnsScaledByAnAnnotationTheDataLacksAreColouredByTheWholeRow() throws Exception {
        GeneeTestApplication.start();
        final HeatMapPanel heatMap = (HeatMapPanel) GeneeTestApplication.open("small.gct")
                .getDisplayInfo().getComponent();
        final Color[] result = new Color[2];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                HeatMapColorScheme colors = heatMap.getColorScheme();
                result[0] = colors.getColor(0, 0, 1.5f);
                colors.setSeparateColorSchemesForColumnMetadataField("batch");
                result[1] = colors.getColor(0, 0, 1.5f);
            }
        });
        assertEquals(result[0], result[1]);
    }
}
