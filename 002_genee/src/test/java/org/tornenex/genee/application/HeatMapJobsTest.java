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
import org.tornenex.genee.gui.TimerTextField;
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
        return (HeatMapPanel) GeneeTestApplication.open(name).getDisplayInfo().getComponent();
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
    public void moveRightInTheRowAnnotationPopupMovesTheAnnotationRight() throws Exception {
        final HeatMapPanel heatMap = open("move.gct");
        String names = edt(new Callable<String>() {
            public String call() {
                JTable table = heatMap.getRowTable();
                JTableHeader header = table.getTableHeader();
                // the popup of the first annotation shown, id
                Rectangle r = header.getHeaderRect(0);
                header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                        r.x + r.width / 2, r.y + r.height / 2, 1, true, MouseEvent.BUTTON3));
                javax.swing.JPopupMenu popup = (javax.swing.JPopupMenu) javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()[0];
                for (Component c : popup.getComponents()) {
                    if (c instanceof javax.swing.JMenu && "Move".equals(((javax.swing.JMenu) c).getText())) {
                        for (Component item : ((javax.swing.JMenu) c).getMenuComponents()) {
                            if ("Right".equals(((javax.swing.JMenuItem) item).getText())) {
                                ((javax.swing.JMenuItem) item).doClick();
                            }
                        }
                    }
                }
                popup.setVisible(false);
                return table.getColumnName(0) + "," + table.getColumnName(1);
            }
        });
        assertEquals("Description,id", names);
    }

    @Test
    public void dataTypeOfAColumnAnnotationFromItsNamePopup() throws Exception {
        final HeatMapPanel heatMap = open("type.gct");
        Class<?> type = edt(new Callable<Class<?>>() {
            public Class<?> call() {
                // the popup of the numeric "dose" column annotation's name
                for (javax.swing.JLabel label : GuiDriver.findAll(SwingUtilities.getWindowAncestor(heatMap), javax.swing.JLabel.class)) {
                    if ("dose".equals(label.getClientProperty("metadataName"))) {
                        label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0,
                                1, 1, 1, true, MouseEvent.BUTTON3));
                    }
                }
                javax.swing.JPopupMenu popup = (javax.swing.JPopupMenu) javax.swing.MenuSelectionManager.defaultManager().getSelectedPath()[0];
                for (Component c : popup.getComponents()) {
                    if (c instanceof javax.swing.JMenu && "Data Type".equals(((javax.swing.JMenu) c).getText())) {
                        ((javax.swing.JMenuItem) ((javax.swing.JMenu) c).getMenuComponent(0)).doClick();
                    }
                }
                popup.setVisible(false);
                return heatMap.getProject().getOriginalDataset().getColumnMetadata().get("dose").getColumnClass();
            }
        });
        assertEquals(String.class, type);
    }

    /**
     * Opens a copy of annot.gct sorted by Description (gene four, one, three, two), moves the given
     * list positions to the top in Edit Row Annotations > Custom Sort Order and returns the row ids.
     */
    private static String[] moveToTopInCustomSortOrder(String name, final int... selected) throws Exception {
        final Project project = open(name).getProject();
        edt(new Callable<Void>() {
            public Void call() {
                project.setRowSortOrder(Arrays.asList(new org.tornenex.genee.heatmap.SortKeys.VectorSortKey(
                        "Description", org.tornenex.genee.heatmap.SortOrder.ASCENDING, true)));
                return null;
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                org.tornenex.genee.gui.MetadataEditor.showCustomSortOrderDialog(project, true,
                        project.getOriginalDataset().getRowMetadata().get("Description"));
            }
        });
        final Dialog dialog = GuiDriver.waitForDialog("Description custom sort order");
        GuiDriver.click(dialog, "Custom sort order");
        return edt(new Callable<String[]>() {
            public String[] call() {
                find(dialog, javax.swing.JList.class).setSelectedIndices(selected);
                for (AbstractButton b : GuiDriver.findAll(dialog, AbstractButton.class)) {
                    if ("Move the selected items to the top".equals(b.getToolTipText())) {
                        b.doClick();
                    }
                }
                dialog.dispose();
                return rowIds(project);
            }
        });
    }

    @Test
    public void customSortOrderOfAnAnnotationSortsTheRows() throws Exception {
        // gene two (g2) first
        assertEquals("[g2, g4, g1, g3]", Arrays.toString(moveToTopInCustomSortOrder("custom.gct", 3)));
    }

    @Test
    public void customSortOrderMovesSelectedValuesToTheTopInTheirOrder() throws Exception {
        // gene one (g1) and gene two (g2) to the top, one still before two
        assertEquals("[g1, g2, g4, g3]", Arrays.toString(moveToTopInCustomSortOrder("custom2.gct", 1, 3)));
    }

    /**
     * Opens Filter Rows on the heat map and chooses the field to filter by.
     */
    private static void filterRowsBy(final HeatMapPanel heatMap, final String field) throws Exception {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new FilterRowsAction(heatMap).actionPerformed(null);
            }
        });
        final javax.swing.JComboBox fieldChooser = waitForComponent("Filter Rows", javax.swing.JComboBox.class);
        edt(new Callable<Void>() {
            public Void call() {
                fieldChooser.setSelectedItem(field);
                return null;
            }
        });
    }

    @Test
    public void filterRowsKeepsTheRowsInRange() throws Exception {
        final HeatMapPanel heatMap = open("filter.gct");
        filterRowsBy(heatMap, "score");
        final javax.swing.JTextField min = waitForComponent("Filter Rows", javax.swing.JTextField.class);
        // the score's pane is laid out in the showing window, so a minimum can be typed
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return min.getWidth() > 0 && min.getHeight() > 0;
            }
        });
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
    public void filterRowsExcludesTheCheckedValues() throws Exception {
        final HeatMapPanel heatMap = open("exclude.gct");
        filterRowsBy(heatMap, "Description");
        final com.jidesoft.swing.CheckBoxList list = waitForComponent("Filter Rows", com.jidesoft.swing.CheckBoxList.class);
        String[] ids = edt(new Callable<String[]>() {
            public String[] call() {
                for (int i = 0; i < list.getModel().getSize(); i++) {
                    if ("gene one".equals(list.getModel().getElementAt(i))) {
                        list.getCheckBoxListSelectionModel().addSelectionInterval(i, i);
                    }
                }
                for (javax.swing.JCheckBox box : GuiDriver.findAll(SwingUtilities.getWindowAncestor(list), javax.swing.JCheckBox.class)) {
                    if ("Exclude selection".equals(box.getText())) {
                        box.doClick();
                    }
                }
                return rowIds(heatMap.getProject());
            }
        });
        assertEquals("[g2, g3, g4]", Arrays.toString(ids));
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
    public void deletingAnAnnotationBeforeAShownOneKeepsTheEditorAndTheRowTable() throws Exception {
        final HeatMapPanel heatMap = open("showdelete.gct");
        final JTable editor = editRowAnnotations(heatMap);
        // show the score as text beside the rows: id, Description and score are shown
        selectAnnotation(editor, "score");
        click("Text");
        click("Apply");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return heatMap.getRowTable().getColumnCount() == 3;
            }
        });
        selectAnnotation(editor, "Description");
        click("Delete");
        click("OK");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return heatMap.getProject().getOriginalDataset().getRowMetadata().get("Description") == null;
            }
        });
        String[] names = edt(new Callable<String[]>() {
            public String[] call() {
                JTable table = heatMap.getRowTable();
                String[] names = new String[table.getColumnCount()];
                for (int j = 0; j < names.length; j++) {
                    names[j] = table.getColumnName(j);
                }
                return names;
            }
        });
        assertEquals("[id, score]", Arrays.toString(names));
        // the editor lists what is left
        assertEquals(2, (int) edt(new Callable<Integer>() {
            public Integer call() {
                return editor.getRowCount();
            }
        }));
    }

    /**
     * Opens Edit > Edit Row Annotations of the heat map and returns the table of its annotations.
     */
    private static JTable editRowAnnotations(final HeatMapPanel heatMap) throws Exception {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                heatMap.getHeatMapEditorKit().getEditRowAnnotationsAction().actionPerformed(null);
            }
        });
        return waitForComponent("Edit Row Annotations", JTable.class);
    }

    private static void selectAnnotation(final JTable editor, final String name) throws Exception {
        edt(new Callable<Void>() {
            public Void call() {
                for (int i = 0; i < editor.getRowCount(); i++) {
                    if (name.equals(editor.getValueAt(i, 0))) {
                        editor.setRowSelectionInterval(i, i);
                    }
                }
                return null;
            }
        });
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

    /**
     * Saves the heat map's dataset through File > Save Dataset in the named format and waits for
     * the file.
     */
    private static void saveDataset(final HeatMapPanel heatMap, String formatName, final File out)
            throws Exception {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                heatMap.getHeatMapEditorKit().getSaveDatasetAction().actionPerformed(null);
            }
        });
        final javax.swing.JComboBox format = waitForComponent("Save Dataset", javax.swing.JComboBox.class);
        edt(new Callable<Void>() {
            public Void call() {
                for (int i = 0; i < format.getItemCount(); i++) {
                    if (formatName.equals(String.valueOf(format.getItemAt(i)))) {
                        format.setSelectedIndex(i);
                    }
                }
                return null;
            }
        });
        click("OK");
        chooseFile(out);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return out.length() > 0;
            }
        });
        Thread.sleep(500);
    }

    @Test
    public void saveDatasetWritesAFileThatReadsBack() throws Exception {
        final HeatMapPanel heatMap = open("save.gct");
        File out = new File(GeneeTestApplication.file("annot.gct").getParentFile(), "saved.gct");
        out.delete();
        saveDataset(heatMap, "GCT Version 1.3", out);
        Dataset read = org.tornenex.genee.io.util.ProjectIO.readProject(out.getPath()).getOriginalDataset();
        assertEquals(4, read.getRowCount());
        assertEquals(3.25f, read.getValue(1, 1), 1e-6f);
        assertEquals(4.0, ((Number) read.getRowMetadata().getValue(2, "score")).doubleValue(), 1e-6);
    }

    @Test
    public void rankedListSavedFromTheScoreOpensAgain() throws Exception {
        final HeatMapPanel heatMap = open("saverank.gct");
        File out = new File(GeneeTestApplication.file("annot.gct").getParentFile(), "saved.rnk");
        out.delete();
        saveDataset(heatMap, "Ranked List", out);
        // read as File > Open reads a ranked list: one column of the score by gene
        Dataset read = org.tornenex.genee.io.util.ProjectIO.readProject(out.getPath()).getOriginalDataset();
        assertEquals(4, read.getRowCount());
        assertEquals("g3", read.getRowMetadata().getValue(2, "id"));
        assertEquals(4f, read.getValue(2, 0), 1e-6f);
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
    public void optionsKeepTheRowAnnotationOfSeparateColorSchemes() throws Exception {
        final HeatMapPanel heatMap = open("rowschemes.gct");
        final org.tornenex.genee.heatmap.HeatMapColorSchemeSupplier colors =
                (org.tornenex.genee.heatmap.HeatMapColorSchemeSupplier) heatMap.getColorScheme();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                colors.setSeparateColorSchemesForRowMetadataField("score");
                heatMap.getHeatMapEditorKit().getPreferencesAction().actionPerformed(null);
            }
        });
        waitForComponent("Options", javax.swing.JTabbedPane.class);
        assertEquals("score", edt(new Callable<String>() {
            public String call() {
                return colors.getSeparateColorSchemesForRowMetadataField();
            }
        }));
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
    public void nearestNeighborsByADistanceListTheClosestRowsFirst() throws Exception {
        final HeatMapPanel heatMap = (HeatMapPanel) GeneeTestApplication.open("markers.gct").getDisplayInfo().getComponent();
        selectRows(heatMap, 0);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new org.tornenex.genee.heatmap.menu.analysis.NearestNeighborsAction().actionPerformed(null);
            }
        });
        final javax.swing.JComboBox metric = waitForComponent("Nearest Neighbors", javax.swing.JComboBox.class);
        edt(new Callable<Void>() {
            public Void call() {
                metric.setSelectedItem(org.tornenex.genee.heatmap.menu.analysis.NearestNeighborsAction.FUNCTIONS[5]);
                return null;
            }
        });
        click("OK");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Application.getProject() != heatMap.getProject() && Application.getProject() != null;
            }
        });
        // Euclidean distance to up1: up1 0, up2 2.2, ..., dn1 11.7
        String[] ids = rowIds(Application.getProject());
        assertEquals("up1", ids[0]);
        assertEquals("up2", ids[1]);
        assertEquals("dn1", ids[ids.length - 1]);
    }

    @Test
    public void ic50FromTheToolsMenuOpensTheFittedCurves() throws Exception {
        // one curve "A" over 8 doses, logistic with bottom 0, top 100, hill slope 1 and IC50 5
        StringBuilder gct = new StringBuilder("#1.3\n8\t1\t1\t0\nid\tdose\tcell\n");
        for (float dose : new float[]{1, 2, 3, 4, 6, 7, 8, 9}) {
            gct.append("A\t").append(dose).append('\t').append(100 - 100 / (1 + dose / 5)).append('\n');
        }
        Files.write(new File(GeneeTestApplication.file("annot.gct").getParentFile(), "doses.gct").toPath(),
                gct.toString().getBytes("UTF-8"));
        final HeatMapPanel heatMap = (HeatMapPanel) GeneeTestApplication.open("doses.gct").getDisplayInfo().getComponent();
        // the developer build's Tools menu offers it
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new org.tornenex.genee.compound.CurveFittingAction().actionPerformed(null);
            }
        });
        click("OK");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                Project p = Application.getProject();
                return p != null && p != heatMap.getProject() && SwingUtilities.getWindowAncestor(((HeatMapPanel)
                        ((ViewableGENEETreeNode) Application.getWindowManager().getNode()).getDisplayInfo()
                        .getComponent())).isShowing();
            }
        });
        Dataset d = Application.getProject().getOriginalDataset();
        assertEquals(1, d.getRowCount());
        assertEquals(5f, d.getValue(0, 0), 0.1f);
        // the row chart summary, after the id, draws the row's curves
        final JTable rowTable = ((HeatMapPanel) ((ViewableGENEETreeNode) Application.getWindowManager().getNode())
                .getDisplayInfo().getComponent()).getRowTable();
        assertEquals("Row Chart Summary", rowTable.getColumnName(1));
        assertTrue(rowTable.getCellRenderer(0, 1) instanceof org.tornenex.genee.heatmap.CurveTableCellRenderer);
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

    /**
     * The point of the dendrogram panel at which a click selects the node.
     */
    private static java.awt.Point pointOf(final org.tornenex.genee.clustering.hierarchical.AbstractDendrogramPanel panel,
            final org.tornenex.genee.clustering.hierarchical.Node node) throws Exception {
        return edt(new Callable<java.awt.Point>() {
            public java.awt.Point call() {
                for (int x = 0; x < panel.getWidth(); x++) {
                    for (int y = 0; y < panel.getHeight(); y++) {
                        panel.setSelectedNode(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false));
                        if (panel.getSelectedNode() == node) {
                            return new java.awt.Point(x, y);
                        }
                    }
                }
                throw new AssertionError("node not drawn");
            }
        });
    }

    /**
     * Selects the node with a click, opens the dendrogram's popup menu on it and chooses the item.
     */
    private static void chooseFromNodeMenu(final org.tornenex.genee.clustering.hierarchical.AbstractDendrogramPanel panel,
            org.tornenex.genee.clustering.hierarchical.Node node, final String item) throws Exception {
        final java.awt.Point p = pointOf(panel, node);
        final javax.swing.JMenuItem menuItem = edt(new Callable<javax.swing.JMenuItem>() {
            public javax.swing.JMenuItem call() {
                panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        p.x, p.y, 1, false, MouseEvent.BUTTON1));
                panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                        java.awt.event.InputEvent.BUTTON3_DOWN_MASK, p.x, p.y, 1, true, MouseEvent.BUTTON3));
                javax.swing.MenuElement[] path = javax.swing.MenuSelectionManager.defaultManager().getSelectedPath();
                for (javax.swing.MenuElement e : path[0].getSubElements()) {
                    if (e instanceof javax.swing.JMenuItem && ((javax.swing.JMenuItem) e).getText().startsWith(item)) {
                        return (javax.swing.JMenuItem) e;
                    }
                }
                throw new AssertionError("no " + item + " in the dendrogram menu");
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath();
                menuItem.doClick();
            }
        });
    }

    @Test
    public void flipAndColourADendrogramNodeFromItsMenu() throws Exception {
        File dir = GeneeTestApplication.file("tree.cdt").getParentFile();
        Files.copy(GeneeTestApplication.file("tree.cdt").toPath(), new File(dir, "flip.cdt").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        Files.copy(GeneeTestApplication.file("tree.gtr").toPath(), new File(dir, "flip.gtr").toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        final HeatMapPanel heatMap = (HeatMapPanel) GeneeTestApplication.open("flip.cdt").getDisplayInfo().getComponent();
        final org.tornenex.genee.clustering.hierarchical.AbstractDendrogramPanel panel = heatMap.getRowDendrogramPanel();
        // NODE1X joins r1 and r2, the root NODE2X joins them with r3
        final org.tornenex.genee.clustering.hierarchical.Node root = heatMap.getProject().getRowDendrogram().getRootNodes()[0];
        org.tornenex.genee.clustering.hierarchical.Node node1 = root.getLeft().isLeaf() ? root.getRight() : root.getLeft();
        assertEquals("[r1, r2, r3]", Arrays.toString(rowIds(heatMap.getProject())));

        chooseFromNodeMenu(panel, node1, "Flip Node");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "[r2, r1, r3]".equals(Arrays.toString(rowIds(heatMap.getProject())));
            }
        });

        chooseFromNodeMenu(panel, root, "Branch Color");
        final javax.swing.JColorChooser chooser = waitForComponent("Branch Color", javax.swing.JColorChooser.class);
        edt(new Callable<Void>() {
            public Void call() {
                chooser.setColor(new java.awt.Color(0, 180, 0));
                return null;
            }
        });
        click("OK");
        // the branch below the (red) selected root is drawn green
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                BufferedImage image = new BufferedImage(panel.getWidth(), panel.getHeight(), BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics2D g = image.createGraphics();
                panel.paint(g);
                g.dispose();
                for (int x = 0; x < image.getWidth(); x++) {
                    for (int y = 0; y < image.getHeight(); y++) {
                        java.awt.Color c = new java.awt.Color(image.getRGB(x, y));
                        if (c.getGreen() > 120 && c.getRed() < 60 && c.getBlue() < 60) {
                            return true;
                        }
                    }
                }
                return false;
            }
        });
    }

    /**
     * The components of the type in the showing dialog of that title, in layout order.
     */
    private static <T extends Component> java.util.List<T> findAll(final String title, final Class<T> type) throws Exception {
        waitForComponent(title, type);
        return edt(new Callable<java.util.List<T>>() {
            public java.util.List<T> call() {
                java.util.List<T> found = new java.util.ArrayList<T>();
                for (Window w : Window.getWindows()) {
                    if (w.isShowing() && w instanceof Dialog && ((Dialog) w).getTitle().startsWith(title)) {
                        collect(w, type, found);
                    }
                }
                return found;
            }
        });
    }

    private static <T extends Component> void collect(Component c, Class<T> type, java.util.List<T> found) {
        if (type.isInstance(c) && c.isShowing()) {
            found.add(type.cast(c));
        }
        if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                collect(child, type, found);
            }
        }
    }

    /**
     * Runs a tool that pairs the current heat map with the other document, in its dialog: picks
     * that document and matches both on "id" wherever a field is asked for.
     */
    private static void runWithOtherDataset(final javax.swing.Action action, String title, final String other)
            throws Exception {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                action.actionPerformed(null);
            }
        });
        final java.util.List<javax.swing.JComboBox> boxes = findAll(title, javax.swing.JComboBox.class);
        edt(new Callable<Void>() {
            public Void call() {
                javax.swing.JComboBox datasets = boxes.get(0);
                for (int i = 0; i < datasets.getItemCount(); i++) {
                    if (other.equals(String.valueOf(datasets.getItemAt(i)))) {
                        datasets.setSelectedIndex(i);
                    }
                }
                for (javax.swing.JComboBox box : boxes.subList(1, boxes.size())) {
                    box.setSelectedItem("id");
                }
                return null;
            }
        });
        click("OK");
    }

    @Test
    public void linkedHeatMapsSelectTheMatchingRows() throws Exception {
        final HeatMapPanel first = open("link1.gct");
        final HeatMapPanel second = open("link2.gct");
        // the second lists the genes the other way round
        edt(new Callable<Void>() {
            public Void call() {
                second.getProject().setRowSortOrder(Arrays.asList(new org.tornenex.genee.heatmap.SortKeys.VectorSortKey(
                        "id", org.tornenex.genee.heatmap.SortOrder.DESCENDING, true)));
                return null;
            }
        });
        runWithOtherDataset(new org.tornenex.genee.heatmap.LinkToAction(), "Link", "link1.gct");
        // the heat maps are linked in the background, after the dialog closes
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                javax.swing.ListSelectionModel m = second.getProject().getRowSelectionModel().getViewSelectionModel();
                m.clearSelection();
                m.setSelectionInterval(0, 0);
                // g4, the first row shown in the second, is the fourth of the first
                return Arrays.equals(new int[]{3}, first.getProject().getRowSelectionModel().getSelectedModelIndices());
            }
        });
        selectRows(first, 0);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Arrays.equals(new int[]{0}, second.getProject().getRowSelectionModel().getSelectedModelIndices());
            }
        });
    }

    @Test
    public void concatenateRowsMatchesTheColumnsById() throws Exception {
        File dir = GeneeTestApplication.file("annot.gct").getParentFile();
        // two more genes measured in c3 and c1 only
        Files.write(new File(dir, "more.gct").toPath(), ("#1.3\n2\t2\t1\t0\nid\tDescription\tc3\tc1\n"
                + "g5\tgene five\t7\t5\ng6\tgene six\t8\t6\n").getBytes("UTF-8"));
        GeneeTestApplication.open("more.gct");
        final HeatMapPanel heatMap = open("cat.gct");
        runWithOtherDataset(new org.tornenex.genee.gui.actions.ConcatenateAction(true), "Concatenate Rows", "more.gct");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Application.getProject() != heatMap.getProject() && Application.getProject() != null;
            }
        });
        Dataset d = Application.getProject().getOriginalDataset();
        assertEquals(6, d.getRowCount());
        assertEquals(3, d.getColumnCount());
        assertEquals("g5", d.getRowMetadata().getValue(4, "id"));
        assertEquals(5f, d.getValue(4, 0), 0);
        assertTrue(Float.isNaN(d.getValue(4, 1)));
        assertEquals(8f, d.getValue(5, 2), 0);
        assertEquals(3.25f, d.getValue(1, 1), 0);
        assertTrue(!d.getRowMetadata().getValue(0, "Source").equals(d.getRowMetadata().getValue(4, "Source")));
    }

    @Test
    public void similarityAcrossDatasetsCorrelatesTheMatchedRows() throws Exception {
        File dir = GeneeTestApplication.file("annot.gct").getParentFile();
        // the genes and columns of annot.gct the other way round, g4 with its values negated
        Files.write(new File(dir, "reversed.gct").toPath(), ("#1.3\n4\t3\t1\t0\nid\tDescription\tc3\tc2\tc1\n"
                + "g4\tgene four\t3\t1\t-2\ng3\tgene three\t2\t4\t-1\ng2\tgene two\t1\t3.25\t0\n"
                + "g1\tgene one\t0.5\t-2\t1.5\n").getBytes("UTF-8"));
        GeneeTestApplication.open("reversed.gct");
        final HeatMapPanel heatMap = open("similarity.gct");
        runWithOtherDataset(new org.tornenex.genee.gui.actions.CorrelationAcrossDatasetsAction(),
                "Similarity Across Datasets", "reversed.gct");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Application.getProject() != heatMap.getProject() && Application.getProject() != null;
            }
        });
        Vector r = Application.getProject().getOriginalDataset().getRowMetadata().get("Pearson correlation");
        assertNotNull(r);
        assertEquals(1f, ((Number) r.getValue(0)).floatValue(), 1e-5f);
        assertEquals(1f, ((Number) r.getValue(2)).floatValue(), 1e-5f);
        assertEquals(-1f, ((Number) r.getValue(3)).floatValue(), 1e-5f);
    }

    @Test
    public void hypergeometricTestOfTheClustersAgainstAGeneSetFile() throws Exception {
        File dir = GeneeTestApplication.file("annot.gct").getParentFile();
        // clusters A (g1..g3) and B (g4..g6)
        Files.write(new File(dir, "clusters.gct").toPath(), ("#1.3\n6\t1\t1\t0\nid\tcluster\tc1\n"
                + "g1\tA\t1\ng2\tA\t2\ng3\tA\t3\ng4\tB\t4\ng5\tB\t5\ng6\tB\t6\n").getBytes("UTF-8"));
        // refC, restricted to the clustered genes, is {g1, g4}: no p-value of it is small enough
        final File gmt = new File(dir, "reference.gmt");
        Files.write(gmt.toPath(), ("refA\tna\tg1\tg2\tg3\nrefB\tna\tg4\tg5\tg6\tx1\n"
                + "refC\tna\tg1\tg4\tx2\tx3\n").getBytes("UTF-8"));
        final HeatMapPanel heatMap = (HeatMapPanel) GeneeTestApplication.open("clusters.gct").getDisplayInfo().getComponent();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new org.tornenex.genee.gui.actions.HypergeometricAction().actionPerformed(null);
            }
        });
        final org.tornenex.genee.gui.parameters.FileInputParameter file = waitForComponent("Hypergeometric Test",
                org.tornenex.genee.gui.parameters.FileInputParameter.class);
        final java.util.List<javax.swing.JComboBox> boxes = findAll("Hypergeometric Test", javax.swing.JComboBox.class);
        edt(new Callable<Void>() {
            public Void call() {
                find(file, javax.swing.JTextField.class).setText(gmt.getPath());
                boxes.get(0).setSelectedItem("cluster");
                boxes.get(1).setSelectedItem("id");
                return null;
            }
        });
        click("OK");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Application.getProject() != heatMap.getProject() && Application.getProject() != null;
            }
        });
        Dataset d = Application.getProject().getSortedFilteredDataset();
        assertEquals(2, d.getRowCount());
        assertEquals(2, d.getColumnCount());
        int a = "A".equals(String.valueOf(d.getRowMetadata().getValue(0, "Query"))) ? 0 : 1;
        assertEquals("refA", String.valueOf(d.getColumnMetadata().getValue(0, "Reference")));
        assertEquals("refB", String.valueOf(d.getColumnMetadata().getValue(1, "Reference")));
        // P(X >= overlap) of 3 genes drawn from 6, 3 of them in the set: 1/20 for all 3, 1 for none
        assertEquals(0.05f, d.getValue(a, 0), 1e-6f);
        assertEquals(1f, d.getValue(a, 1), 1e-6f);
        assertEquals(1f, d.getValue(1 - a, 0), 1e-6f);
    }

    /**
     * Checks the items of that text in a check box list.
     */
    private static void check(final com.jidesoft.swing.CheckBoxList list, final String... items) throws Exception {
        edt(new Callable<Void>() {
            public Void call() {
                for (String item : items) {
                    for (int i = 0; i < list.getModel().getSize(); i++) {
                        if (item.equals(String.valueOf(list.getModel().getElementAt(i)))) {
                            list.addCheckBoxListSelectedIndex(i);
                        }
                    }
                }
                return null;
            }
        });
    }

    @Test
    public void signatureBrowserShowsTheMarkersOfTheSignatureAgainstTheControl() throws Exception {
        // 5 genes over 6 columns: up1 and up2 higher in a1..a3, dn1 higher in b1..b3
        final HeatMapPanel heatMap = (HeatMapPanel) GeneeTestApplication.open("markers.gct").getDisplayInfo().getComponent();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new org.tornenex.genee.gui.actions.SignatureBrowserAction().actionPerformed(null);
            }
        });
        // the negative control, the annotations and the signatures
        final java.util.List<com.jidesoft.swing.CheckBoxList> lists = findAll("Signature Browser",
                com.jidesoft.swing.CheckBoxList.class);
        check(lists.get(1), "id");
        check(lists.get(0), "a1", "a2", "a3");
        check(lists.get(2), "b1", "b2", "b3");
        // one marker from each end
        final TimerTextField markers = waitForComponent("Signature Browser", TimerTextField.class);
        edt(new Callable<Void>() {
            public Void call() {
                markers.setText("1");
                return null;
            }
        });
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return heatMap.getProject().getSortedFilteredDataset().getRowCount() == 2;
            }
        });
        String[] ids = edt(new Callable<String[]>() {
            public String[] call() {
                return rowIds(heatMap.getProject());
            }
        });
        java.util.Arrays.sort(ids);
        assertEquals("[dn1, up1]", Arrays.toString(ids));
        // the signature's columns first, then the control's
        Dataset d = heatMap.getProject().getSortedFilteredDataset();
        assertEquals(6, d.getColumnCount());
        assertEquals("b", String.valueOf(d.getColumnMetadata().getValue(0, "id")).substring(0, 1));
        assertEquals("a", String.valueOf(d.getColumnMetadata().getValue(5, "id")).substring(0, 1));
    }

    @Test
    public void markerSelectionFromTheToolsMenuRanksTheMarkersOfTheTwoClasses() throws Exception {
        // up1 and up2 higher in a1..a3, dn1 higher in b1..b3
        final HeatMapPanel heatMap = (HeatMapPanel) GeneeTestApplication.open("markers.gct").getDisplayInfo().getComponent();
        GuiDriver.clickLater(GuiDriver.menuItem("Marker Selection\u2026"));
        // class A, the annotations and class B
        final java.util.List<com.jidesoft.swing.CheckBoxList> lists = findAll("Marker Selection",
                com.jidesoft.swing.CheckBoxList.class);
        check(lists.get(1), "id");
        check(lists.get(0), "a1", "a2", "a3");
        check(lists.get(2), "b1", "b2", "b3");
        click("OK");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Application.getProject() != heatMap.getProject() && Application.getProject() != null;
            }
        });
        String[] ids = edt(new Callable<String[]>() {
            public String[] call() {
                return rowIds(Application.getProject());
            }
        });
        // by signal to noise, highest first
        assertEquals("up", ids[0].substring(0, 2));
        assertEquals("dn1", ids[ids.length - 1]);
    }

    @Test
    public void markerSelectionGivesNoPValueToARowItCannotScore() throws Exception {
        File dir = GeneeTestApplication.file("annot.gct").getParentFile();
        // "gap" has no values in class B, so it has no score
        Files.write(new File(dir, "gap.gct").toPath(), ("#1.2\n3\t4\nName\tDescription\ta1\ta2\tb1\tb2\n"
                + "up\tup\t5\t6\t1\t1.5\ndn\tdn\t1\t0.5\t6\t5\ngap\tgap\t2\t3\tNaN\tNaN\n").getBytes("UTF-8"));
        final HeatMapPanel heatMap = (HeatMapPanel) GeneeTestApplication.open("gap.gct").getDisplayInfo().getComponent();
        GuiDriver.clickLater(GuiDriver.menuItem("Marker Selection\u2026"));
        final java.util.List<com.jidesoft.swing.CheckBoxList> lists = findAll("Marker Selection",
                com.jidesoft.swing.CheckBoxList.class);
        check(lists.get(1), "id");
        check(lists.get(0), "a1", "a2");
        check(lists.get(2), "b1", "b2");
        // all rows shown: a row without a score is no marker
        final org.tornenex.genee.gui.parameters.IntegerInputParameter markers = waitForComponent("Marker Selection",
                org.tornenex.genee.gui.parameters.IntegerInputParameter.class);
        edt(new Callable<Void>() {
            public Void call() {
                markers.setText("0");
                return null;
            }
        });
        click("OK");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Application.getProject() != heatMap.getProject() && Application.getProject() != null;
            }
        });
        Dataset d = Application.getProject().getOriginalDataset();
        assertEquals("gap", d.getRowMetadata().getValue(2, "id"));
        assertTrue(Float.isNaN(((Number) d.getRowMetadata().getValue(2, "p-value")).floatValue()));
        // ranked last, it is listed last under the descending score sort
        assertEquals("[up, dn, gap]", Arrays.toString(rowIds(Application.getProject())));
    }

    /**
     * Collapses the rows of the named gct text on "symbol" by the method through Tools > Collapse
     * and returns the new heat map's dataset.
     */
    private static Dataset collapse(String name, String gct, final Object method) throws Exception {
        File dir = GeneeTestApplication.file("annot.gct").getParentFile();
        Files.write(new File(dir, name).toPath(), gct.getBytes("UTF-8"));
        final HeatMapPanel heatMap = (HeatMapPanel) GeneeTestApplication.open(name).getDisplayInfo().getComponent();
        GuiDriver.clickLater(GuiDriver.menuItem("Collapse\u2026"));
        final com.jidesoft.swing.CheckBoxList fields = waitForComponent("Collapse", com.jidesoft.swing.CheckBoxList.class);
        final javax.swing.JComboBox methods = waitForComponent("Collapse", javax.swing.JComboBox.class);
        check(fields, "symbol");
        edt(new Callable<Void>() {
            public Void call() {
                methods.setSelectedItem(method);
                return null;
            }
        });
        click("OK");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return Application.getProject() != heatMap.getProject() && Application.getProject() != null;
            }
        });
        return Application.getProject().getOriginalDataset();
    }

    @Test
    public void collapseByAbsoluteMaximumLeavesAllMissingValuesMissing() throws Exception {
        Dataset d = collapse("absmax.gct", "#1.3\n2\t2\t1\t0\nid\tsymbol\tc1\tc2\nq1\tA\tNaN\t1\nq2\tA\tNaN\t-3\n",
                org.tornenex.genee.math.stat.CollapseMethodOption.MAX_ABS);
        assertEquals(1, d.getRowCount());
        assertTrue(Float.isNaN(d.getValue(0, 0)));
        assertEquals(-3f, d.getValue(0, 1), 0);
    }

    @Test
    public void collapseByMaximumAverageProbeKeepsAGroupWithoutValues() throws Exception {
        Dataset d = collapse("maxprobe.gct", "#1.3\n3\t1\t1\t0\nid\tsymbol\tc1\nq1\tA\t1\nq2\tB\tNaN\nq3\tB\tNaN\n",
                org.tornenex.genee.math.stat.CollapseMethodOption.MAX_AVERAGE_PROBE);
        assertEquals(2, d.getRowCount());
        assertTrue(Float.isNaN(d.getValue("A".equals(d.getRowMetadata().getValue(0, "symbol")) ? 1 : 0, 0)));
    }
}
