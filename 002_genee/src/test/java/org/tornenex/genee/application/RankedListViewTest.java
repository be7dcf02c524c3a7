package org.tornenex.genee.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.tornenex.genee.cmap.rankedlist.HighlightTrack;
import org.tornenex.genee.cmap.rankedlist.RankedListComponent;
import org.tornenex.genee.cmap.rankedlist.RankedListController;
import org.tornenex.genee.cmap.rankedlist.RankedListDropComponent;
import org.tornenex.genee.cmap.rankedlist.SavedRankedListSettings;
import org.tornenex.genee.heatmap.DefaultProject;
import org.tornenex.genee.heatmap.HeatMapPanel;
import org.tornenex.genee.heatmap.Project;
import org.tornenex.genee.matrix.Dataset;
import org.tornenex.genee.matrix.MetadataUtil;
import org.tornenex.genee.matrix.RowMajorArray2DDataset;
import org.tornenex.genee.matrix.Vector;
import org.tornenex.genee.matrix.rankedlist.DatasetRankedList;
import org.tornenex.genee.matrix.rankedlist.DefaultRankedListCollection;
import org.tornenex.genee.matrix.rankedlist.RankedList;

public class RankedListViewTest {

    /**
     * Five instances (rows) scored in two signatures (columns), with the compound and dose of each.
     */
    private static Project createProject() {
        Dataset dataset = new RowMajorArray2DDataset("instances", new float[][]{
                {5, -1}, {4, 2}, {-3, 3}, {1, -4}, {-2, 5}});
        Vector id = dataset.getRowMetadata().add("id", String.class);
        Vector name = dataset.getRowMetadata().add("name", String.class);
        Vector dose = MetadataUtil.addRowVector(dataset.getRowMetadata(), "dose", Float.class);
        String[] names = {"drugA", "drugB", "drugA", "drugC", "drugB"};
        for (int i = 0; i < names.length; i++) {
            id.setValue(i, "i" + i);
            name.setValue(i, names[i]);
            dose.setValue(i, (float) i);
        }
        Vector signature = dataset.getColumnMetadata().add("id", String.class);
        signature.setValue(0, "sig1");
        signature.setValue(1, "sig2");
        return new DefaultProject(dataset);
    }

    private static RankedListController createController(Project project) {
        Dataset dataset = project.getOriginalDataset();
        RankedList[] lists = {new DatasetRankedList(dataset, 0, "id"), new DatasetRankedList(dataset, 1, "id")};
        return new RankedListController(new DefaultRankedListCollection(dataset.getColumnMetadata(),
                project.getColumnColorModel(), project.getRowColorModel(), lists), lists[0],
                MetadataUtil.getNames(dataset.getColumnMetadata()), "id");
    }

    private static void find(Container c, Class<?> type, List<Component> found) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(child);
            }
            if (child instanceof Container) {
                find((Container) child, type, found);
            }
        }
    }

    /**
     * A compound filter dropped on the instances marks that compound's instances in every list;
     * the settings saved as XML bring the same filter and coloring back in a new view.
     */
    @Test
    public void filteredInstancesAreMarkedAndSettingsComeBack() throws Exception {
        GeneeTestApplication.start();
        final Project project = createProject();
        final Object[] result = new Object[6];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                RankedListController controller = createController(project);
                RankedListDropComponent drop = controller.getDropComponent();
                HighlightTrack track = controller.getHighlightTrack();
                assertTrue(track.isEmpty());
                drop.getInstancesPanel().programatticDrop(
                        RankedListDropComponent.getFilterAttributeByName(drop.getAttributes(), "name"),
                        Collections.singleton("drugA"));
                drop.getColorByPanel().drop(RankedListDropComponent.getFilterAttributeByName(drop.getAttributes(), "name"), false);
                result[0] = new HashSet<Object>(track.getAllInstanceIds());
                result[1] = drop.getInstancesPanel().getFilterLabel().getText();
                result[2] = track.getColorBy().getName();
                result[3] = track.getColor(0).equals(track.getColor(2));

                String xml = new SavedRankedListSettings("saved", drop.getInstancesPanel(), track).toXML();
                RankedListController other = createController(project);
                RankedListDropComponent otherDrop = other.getDropComponent();
                SavedRankedListSettings.fromXML(xml).load(otherDrop.getGroupRowsByPanel(), otherDrop.getGroupColumnsByPanel(),
                        otherDrop.getSizeByPanel(), otherDrop.getColorByPanel(), otherDrop.getInstancesPanel(),
                        otherDrop.getAttributes());
                result[4] = new HashSet<Object>(other.getHighlightTrack().getAllInstanceIds());
                result[5] = other.getHighlightTrack().getColorBy() != null;
            }
        });
        // the instances are the rows of the dataset: drugA is in rows 0 and 2
        assertEquals(new HashSet<Object>(Arrays.asList(0, 2)), result[0]);
        assertEquals("2 out of 5", result[1]);
        assertEquals("name", result[2]);
        assertEquals(true, result[3]);
        assertEquals(result[0], result[4]);
        assertEquals(true, result[5]);
    }

    /**
     * View > Ranked List opens a window with a drawing of each selected signature.
     */
    @Test
    public void rankedListActionShowsEachList() throws Exception {
        GeneeTestApplication.start();
        final ProjectGENEEResultTreeNode node = new ProjectGENEEResultTreeNode(createProject(), new History("test"));
        Application.add(new GENEEFolderNode("Ranked", new History("test"), node));
        GeneeTestApplication.waitForNewDocument("instances", Collections.<ProjectGENEEResultTreeNode>emptySet());
        final List<Component> found = new ArrayList<Component>();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                node.getProject().setSelectedModelColumnIndices(new int[]{0, 1});
                ((HeatMapPanel) node.getDisplayInfo().getComponent()).getHeatMapEditorKit().getRankedListAction().actionPerformed(null);
                for (Window w : Window.getWindows()) {
                    if (w.isShowing()) {
                        find(w, RankedListComponent.class, found);
                    }
                }
            }
        });
        assertEquals(2, found.size());
        RankedList first = ((RankedListComponent) found.get(0)).getRankedList();
        assertNotNull(first);
        assertEquals(0, first.getId(0));
        assertFalse(first.getScore(0) < first.getScore(4));
    }
}
