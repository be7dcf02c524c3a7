package org.tornenex.genee.application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.Test;
import org.tornenex.genee.filter.FilterRowsAction;
import org.tornenex.genee.gui.actions.AnnotateAction;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.heatmap.menu.CreateComputedVectorAction;
import org.tornenex.genee.io.util.ImageUtil;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.Vector;

/**
 * The heat map's own jobs as a user reaches them: search, sort, filter, annotate, save and draw.
 * Each test opens its own copy of annot.gct (4 genes g1..g4 with a numeric "score" annotation, 3
 * columns c1..c3 with a numeric "dose" annotation).
 */
public class HeatMapJobsTest {

    private final java.util.Set<Window> windowsBefore = java.util.Collections.newSetFromMap(
            new java.util.IdentityHashMap<Window, Boolean>());

    @org.junit.Before
    public void rememberWindows() throws Exception {
        GeneeTestApplication.start();
        windowsBefore.addAll(Arrays.asList(Window.getWindows()));
    }

    /**
     * Closes the windows the test opened but its documents, so that the next document window
     * opened becomes the active one.
     */
    @org.junit.After
    public void closeWindows() throws Exception {
        edt(new Callable<Void>() {
            public Void call() {
                for (Window w : Window.getWindows()) {
                    if (!windowsBefore.contains(w) && w.isShowing() && find(w, HeatMapPanel.class) == null) {
                        w.dispose();
                    }
                }
                return null;
            }
        });
    }

    /**
     * Opens a copy of annot.gct under the given name and returns its heat map.
     */
    private static HeatMapPanel open(String name) throws Exception {
        File annot = GeneeTestApplication.file("annot.gct");
        File copy = new File(annot.getParentFile(), name);
        Files.copy(annot.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Application.open(copy.getPath());
        return (HeatMapPanel) GeneeTestApplication.waitForDocument(name).getDisplayInfo().getComponent();
    }

    private static <T> T edt(final Callable<T> c) throws Exception {
        final AtomicReference<T> result = new AtomicReference<T>();
        final AtomicReference<Exception> error = new AtomicReference<Exception>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    result.set(c.call());
                } catch (Exception e) {
                    error.set(e);
                }
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    private static String[] rowIds(Project project) {
        Dataset d = project.getSortedFilteredDataset();
        String[] ids = new String[d.getRowCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = String.valueOf(d.getRowMetadata().get("id").getValue(i));
        }
        return ids;
    }

    /**
     * The first component of the type in a showing dialog of that title (any dialog but the
     * document windows when null), waited for.
     */
    private static <T extends Component> T waitForComponent(final String title, final Class<T> type) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            T found = edt(new Callable<T>() {
                public T call() {
                    for (Window w : Window.getWindows()) {
                        if (w.isShowing() && w instanceof Dialog
                                && (title == null ? !(w instanceof DefaultWindowManager.WMWindow)
                                || ((Dialog) w).isModal() : ((Dialog) w).getTitle().startsWith(title))) {
                            T c = find(w, type);
                            if (c != null) {
                                return c;
                            }
                        }
                    }
                    return null;
                }
            });
            if (found != null) {
                return found;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with a " + type.getSimpleName());
    }

    private static <T extends Component> T find(Component c, Class<T> type) {
        if (type.isInstance(c) && c.isShowing()) {
            return type.cast(c);
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Answers the file dialog that the program shows with the file.
     */
    private static void chooseFile(final File file) throws Exception {
        final JFileChooser chooser = waitForComponent(null, JFileChooser.class);
        edt(new Callable<Void>() {
            public Void call() {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
                return null;
            }
        });
    }

    /**
     * Clicks the button of that text in the dialog showing it, waited for.
     */
    private static void click(final String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Boolean clicked = edt(new Callable<Boolean>() {
                public Boolean call() {
                    for (Window w : Window.getWindows()) {
                        if (w.isShowing() && w instanceof Dialog) {
                            final AbstractButton b = findButton(w, text);
                            if (b != null) {
                                // later, as the click may open a modal dialog
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        b.doClick();
                                    }
                                });
                                return true;
                            }
                        }
                    }
                    return false;
                }
            });
            if (clicked) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog with a " + text + " button");
    }

    private static AbstractButton findButton(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()) && c.isShowing()) {
            return (AbstractButton) c;
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                AbstractButton found = findButton(child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (edt(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in time");
    }

    @Test
    public void searchHighlightsTheMatchingRows() throws Exception {
        final HeatMapPanel heatMap = open("search.gct");
        int[] highlighted = edt(new Callable<int[]>() {
            public int[] call() {
                heatMap.getQuickRowSearch().applyFilter("Description:three OR four");
                return heatMap.getQuickRowSearch().getHighlightedIndices();
            }
        });
        assertArrayEquals(new int[]{2, 3}, highlighted);
    }

    @Test
    public void clickingAnAnnotationNameSortsTheRows() throws Exception {
        final HeatMapPanel heatMap = open("sort.gct");
        String[] ids = edt(new Callable<String[]>() {
            public String[] call() {
                JTable table = heatMap.getRowTable();
                JTableHeader header = table.getTableHeader();
                // the Description annotation: gene one, two, three, four
                int column = -1;
                for (int j = 0; j < table.getColumnCount(); j++) {
                    if ("Description".equals(table.getColumnName(j))) {
                        column = j;
                    }
                }
                Rectangle r = header.getHeaderRect(column);
                MouseEvent click = new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        r.x + r.width / 2, r.y + r.height / 2, 1, false, MouseEvent.BUTTON1);
                // ascending, then descending
                header.dispatchEvent(click);
                header.dispatchEvent(click);
                return rowIds(heatMap.getProject());
            }
        });
        assertEquals("[g2, g3, g1, g4]", Arrays.toString(ids));
    }

    @Test
    public void filterRowsKeepsTheRowsInRange() throws Exception {
        final HeatMapPanel heatMap = open("filter.gct");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new FilterRowsAction(heatMap).actionPerformed(null);
            }
        });
        final javax.swing.JComboBox fieldChooser = waitForComponent("Filter Rows", javax.swing.JComboBox.class);
        edt(new Callable<Void>() {
            public Void call() {
                fieldChooser.setSelectedItem("score");
                return null;
            }
        });
        final javax.swing.JTextField min = waitForComponent("Filter Rows", javax.swing.JTextField.class);
        String[] ids = edt(new Callable<String[]>() {
            public String[] call() {
                min.setText("1.5");
                min.postActionEvent();
                return rowIds(heatMap.getProject());
            }
        });
        assertEquals("[g1, g3]", Arrays.toString(ids));
    }

    @Test
    public void annotateRowsFromATable() throws Exception {
        final HeatMapPanel heatMap = open("annotate.gct");
        final File pathways = GeneeTestApplication.file("pathways.txt");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new AnnotateAction(true).actionPerformed(null);
            }
        });
        chooseFile(pathways);
        // match the dataset's ids with the file's first column
        final javax.swing.JComboBox datasetField = waitForComponent("Select fields", javax.swing.JComboBox.class);
        edt(new Callable<Void>() {
            public Void call() {
                datasetField.setSelectedItem("id");
                return null;
            }
        });
        click("OK");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return heatMap.getProject().getOriginalDataset().getRowMetadata().get("pathway") != null;
            }
        });
        Vector pathway = heatMap.getProject().getOriginalDataset().getRowMetadata().get("pathway");
        assertEquals("glycolysis", pathway.getValue(0));
        assertEquals(null, pathway.getValue(1));
        assertEquals("apoptosis", pathway.getValue(2));
    }

    @Test
    public void computedAnnotationEvaluatesItsJavaScriptFormula() throws Exception {
        final HeatMapPanel heatMap = open("computed.gct");
        Vector v = edt(new Callable<Vector>() {
            public Vector call() throws Exception {
                CreateComputedVectorAction.createComputedField(heatMap.getProject(), "doubled", "score * 2", true, false);
                return heatMap.getProject().getOriginalDataset().getRowMetadata().get("doubled");
            }
        });
        assertNotNull(v);
        assertEquals(5.0, ((Number) v.getValue(0)).doubleValue(), 1e-6);
        assertEquals(-2.0, ((Number) v.getValue(1)).doubleValue(), 1e-6);
    }

    @Test
    public void saveImageWritesThePictureOfTheHeatMap() throws Exception {
        final HeatMapPanel heatMap = open("image.gct");
        File png = new File(GeneeTestApplication.file("annot.gct").getParentFile(), "heatmap.png");
        png.delete();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                heatMap.getHeatMapEditorKit().getSaveImageAction().actionPerformed(null);
            }
        });
        final javax.swing.JComboBox format = waitForComponent("Save Image", javax.swing.JComboBox.class);
        edt(new Callable<Void>() {
            public Void call() {
                format.setSelectedItem("png");
                return null;
            }
        });
        click("OK");
        chooseFile(png);
        final File written = png;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return written.length() > 0;
            }
        });
        Thread.sleep(500);
        BufferedImage image = ImageUtil.readImage(png);
        java.awt.Dimension size = edt(new Callable<java.awt.Dimension>() {
            public java.awt.Dimension call() {
                return heatMap.getDrawableSize();
            }
        });
        assertEquals(size.width, image.getWidth());
        assertEquals(size.height, image.getHeight());
        assertTrue(Arrays.asList(ImageUtil.getExtensions("tiff")).contains("tif"));
    }

    private static void selectRows(final HeatMapPanel heatMap, final int... rows) throws Exception {
        edt(new Callable<Void>() {
            public Void call() {
                javax.swing.ListSelectionModel m = heatMap.getProject().getRowSelectionModel().getViewSelectionModel();
                m.clearSelection();
                for (int row : rows) {
                    m.addSelectionInterval(row, row);
                }
                return null;
            }
        });
    }

    @Test
    public void tableShowsTheValuesOfTheSelectedRows() throws Exception {
        final HeatMapPanel heatMap = open("table.gct");
        selectRows(heatMap, 1, 2);
        // the table shows the selected rows and columns
        edt(new Callable<Void>() {
            public Void call() {
                heatMap.getProject().getColumnSelectionModel().getViewSelectionModel().setSelectionInterval(0, 2);
                return null;
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                heatMap.getHeatMapEditorKit().getDatasetTableViewAction().actionPerformed(null);
            }
        });
        final JTable table = waitForComponent("Table", JTable.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return table.getRowCount() == 2;
            }
        });
        // g2: 0, 3.25, 1 and g3: -1, 4, 2
        String values = edt(new Callable<String>() {
            public String call() {
                StringBuilder sb = new StringBuilder();
                for (int j = 0; j < table.getColumnCount(); j++) {
                    sb.append(table.getValueAt(1, j)).append(' ');
                }
                return sb.toString();
            }
        });
        assertTrue(values, values.contains("-1") && values.contains("4") && values.contains("2"));
    }

    @Test
    public void newHeatMapFromTheSelectedRows() throws Exception {
        final HeatMapPanel heatMap = open("new.gct");
        selectRows(heatMap, 0, 3);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                heatMap.getHeatMapEditorKit().getNewHeatMapAction().actionPerformed(null);
            }
        });
        click("OK");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Application.getProject() != heatMap.getProject() && Application.getProject() != null;
            }
        });
        Project created = Application.getProject();
        assertEquals("[g1, g4]", Arrays.toString(rowIds(created)));
    }

    @Test
    public void cutTheRowDendrogramIntoClustersAndLoadNodeScores() throws Exception {
        File cdt = GeneeTestApplication.file("tree.cdt");
        GeneeTestApplication.file("tree.gtr");
        Application.open(cdt.getPath());
        final HeatMapPanel heatMap = (HeatMapPanel) GeneeTestApplication.waitForDocument("tree.cdt").getDisplayInfo()
                .getComponent();
        // NODE1X joins r1 and r2, NODE2X joins them with r3
        Vector clusters = edt(new Callable<Vector>() {
            public Vector call() {
                org.tornenex.genee.clustering.hierarchical.Node root = heatMap.getProject().getRowDendrogram().getRootNodes()[0];
                org.tornenex.genee.clustering.hierarchical.Node node1 = root.getLeft().isLeaf() ? root.getRight() : root.getLeft();
                heatMap.getRowDendrogramPanel().cut(node1.getDistance());
                return heatMap.getProject().getOriginalDataset().getRowMetadata().get("Cluster");
            }
        });
        assertEquals(clusters.getValue(0), clusters.getValue(1));
        assertTrue(!clusters.getValue(0).equals(clusters.getValue(2)));

        File scores = new File(cdt.getParentFile(), "scores.txt");
        Files.write(scores.toPath(), "node\tp-value\nNODE1X\t0.01\nNODE2X\t0.5\n".getBytes("UTF-8"));
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new org.tornenex.genee.heatmap.menu.ScoreDendrogramAction(heatMap, true).actionPerformed(null);
            }
        });
        chooseFile(scores);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return heatMap.getRowDendrogramPanel().getNodeScoreSource()
                        == org.tornenex.genee.clustering.hierarchical.AbstractDendrogramPanel.NodeScoreSource.NODE_SCORE_SOURCE_STATIC;
            }
        });
    }

    @Test
    public void saveDatasetWritesAFileThatReadsBack() throws Exception {
        final HeatMapPanel heatMap = open("save.gct");
        File out = new File(GeneeTestApplication.file("annot.gct").getParentFile(), "saved.gct");
        out.delete();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                heatMap.getHeatMapEditorKit().getSaveDatasetAction().actionPerformed(null);
            }
        });
        final javax.swing.JComboBox format = waitForComponent("Save Dataset", javax.swing.JComboBox.class);
        edt(new Callable<Void>() {
            public Void call() {
                for (int i = 0; i < format.getItemCount(); i++) {
                    if ("GCT Version 1.3".equals(String.valueOf(format.getItemAt(i)))) {
                        format.setSelectedIndex(i);
                    }
                }
                return null;
            }
        });
        click("OK");
        chooseFile(out);
        final File written = out;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return written.length() > 0;
            }
        });
        Thread.sleep(500);
        Dataset read = org.tornenex.genee.io.util.ProjectIO.readProject(out.getPath()).getOriginalDataset();
        assertEquals(4, read.getRowCount());
        assertEquals(3.25f, read.getValue(1, 1), 1e-6f);
        assertEquals(4.0, ((Number) read.getRowMetadata().getValue(2, "score")).doubleValue(), 1e-6);
    }

    @Test
    public void optionsChangeTheRowSize() throws Exception {
        final HeatMapPanel heatMap = open("options.gct");
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                heatMap.getHeatMapEditorKit().getPreferencesAction().actionPerformed(null);
            }
        });
        final javax.swing.JTabbedPane tabs = waitForComponent("Options", javax.swing.JTabbedPane.class);
        edt(new Callable<Void>() {
            public Void call() {
                tabs.setSelectedIndex(tabs.indexOfTab("Display"));
                return null;
            }
        });
        final org.tornenex.genee.gui.TimerTextField rowSize = waitForComponent("Options",
                org.tornenex.genee.gui.TimerTextField.class);
        edt(new Callable<Void>() {
            public Void call() {
                rowSize.setText("23");
                return null;
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return heatMap.getRowSize() == 23f;
            }
        });
    }

    @Test
    public void newRowAnnotationFromTheSelectedRowsOfASortedHeatMap() throws Exception {
        final HeatMapPanel heatMap = open("set.gct");
        final org.tornenex.genee.heatmap.CreateSetFromSelectionMenuItem item = edt(
                new Callable<org.tornenex.genee.heatmap.CreateSetFromSelectionMenuItem>() {
                    public org.tornenex.genee.heatmap.CreateSetFromSelectionMenuItem call() {
                        // rows by descending score: g3, g1, g4, g2
                        heatMap.getProject().setRowSortOrder(Arrays.asList(new org.tornenex.genee.heatmap.SortKeys.VectorSortKey(
                                "score", org.tornenex.genee.heatmap.SortOrder.DESCENDING, true)));
                        return new org.tornenex.genee.heatmap.CreateSetFromSelectionMenuItem(true, "New", heatMap);
                    }
                });
        selectRows(heatMap, 0, 1);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                item.doClick();
            }
        });
        click("OK");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return heatMap.getProject().getOriginalDataset().getRowMetadata().get("Annotation 1") != null;
            }
        });
        Vector set = heatMap.getProject().getOriginalDataset().getRowMetadata().get("Annotation 1");
        // g1 and g3 in the file's order
        assertEquals("Set 1", set.getValue(0));
        assertEquals(null, set.getValue(1));
        assertEquals("Set 1", set.getValue(2));
        assertEquals(null, set.getValue(3));
    }

    @Test
    public void copyImagePutsThePictureOnTheClipboard() throws Exception {
        final HeatMapPanel heatMap = open("copy.gct");
        java.awt.Image image = edt(new Callable<java.awt.Image>() {
            public java.awt.Image call() throws Exception {
                org.tornenex.genee.heatmap.menu.CopyImageAction copy = new org.tornenex.genee.heatmap.menu.CopyImageAction();
                copy.setJComponent(heatMap);
                copy.actionPerformed(null);
                return (java.awt.Image) java.awt.Toolkit.getDefaultToolkit().getSystemClipboard()
                        .getData(java.awt.datatransfer.DataFlavor.imageFlavor);
            }
        });
        java.awt.Dimension size = edt(new Callable<java.awt.Dimension>() {
            public java.awt.Dimension call() {
                return heatMap.getDrawableSize();
            }
        });
        assertEquals(size.width, image.getWidth(null));
        assertEquals(size.height, image.getHeight(null));
    }

    @Test
    public void nearestNeighborsOfTheSelectedRow() throws Exception {
        // 5 genes over 6 columns: up1 and up2 rise together, dn1 falls
        GeneeTestApplication.file("markers.gct");
        final HeatMapPanel heatMap = (HeatMapPanel) GeneeTestApplication.open("markers.gct").getDisplayInfo().getComponent();
        selectRows(heatMap, 0);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new org.tornenex.genee.heatmap.menu.analysis.NearestNeighborsAction().actionPerformed(null);
            }
        });
        click("OK");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Application.getProject() != heatMap.getProject() && Application.getProject() != null;
            }
        });
        String[] ids = rowIds(Application.getProject());
        assertEquals("up1", ids[0]);
        assertEquals("up2", ids[1]);
        assertEquals("dn1", ids[ids.length - 1]);
    }

    @Test
    public void saveAnnotationColorsWritesTheColoursOfTheColumnAnnotations() throws Exception {
        final HeatMapPanel heatMap = open("colors.gct");
        File out = new File(GeneeTestApplication.file("annot.gct").getParentFile(), "colors.properties");
        out.delete();
        // dose shown in discrete colours, and the colour of dose 2 as the column colour bar shows it
        final java.awt.Color two = edt(new Callable<java.awt.Color>() {
            public java.awt.Color call() {
                Vector dose = heatMap.getProject().getOriginalDataset().getColumnMetadata().get("dose");
                dose.setProperty(org.tornenex.genee.matrix.MetadataUtil.COLOR_VISIBLE_KEY, true);
                dose.setProperty(org.tornenex.genee.matrix.MetadataUtil.CONTINUOUS_KEY, false);
                heatMap.getProject().fireColumnMetadataChanged();
                return heatMap.getProject().getColumnColorModel().getMappedValue(dose, dose.getValue(1));
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new org.tornenex.genee.heatmap.menu.SaveAnnotationColors().actionPerformed(null);
            }
        });
        click("OK");
        chooseFile(out);
        final File written = out;
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return written.length() > 0;
            }
        });
        Thread.sleep(500);
        java.util.Properties colors = new java.util.Properties();
        try (java.io.InputStream in = new java.io.FileInputStream(out)) {
            colors.load(in);
        }
        String key = null;
        for (String name : colors.stringPropertyNames()) {
            if (name.startsWith("dose.2")) {
                key = name;
            }
        }
        assertNotNull(colors.toString(), key);
        assertEquals(ImageUtil.toString(two), colors.getProperty(key));
    }
}
