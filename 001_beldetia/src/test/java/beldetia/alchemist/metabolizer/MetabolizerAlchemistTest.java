package beldetia.alchemist.metabolizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.utils.moleculetree.AlchemistTreeNode;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MetabolizerAlchemistTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static RxnMolecule reaction(String smiles, String name, String code) throws Exception {
        RxnMolecule r = (RxnMolecule) MolImporter.importMol(smiles, "smiles");
        r.setProperty("NAME", name);
        r.setProperty("Synthesis Code", code);
        return r;
    }

    private static void waitUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400 && !done.call(); i++) {
            Thread.sleep(25);
        }
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** The window with the substrates S1 (CCO) and S2 (CCCO) and S1 selected. */
    private MetabolizerAlchemist startWithTwoSubstrates() throws Exception {
        File library = folder.newFile("library.mrv");
        MolExporter exporter = new MolExporter(new FileOutputStream(library), "mrv");
        exporter.write(reaction("[CH2:2][OH:3]>>[CH:2]=[O:3]", "Alcohol oxidation", "OX"));
        exporter.write(reaction("[CH:2]=[O:3]>>[C:2](=[O:3])[OH]", "Aldehyde oxidation", "AO"));
        exporter.close();
        final MetabolizerAlchemist[] app = new MetabolizerAlchemist[1];
        SwingUtilities.invokeAndWait(() -> {
            app[0] = new MetabolizerAlchemist();
            app[0].getApplicationState().setProperty(MetabolizerAlchemist.PROPERTY_KEY_REACTION_LIBRARY_PATH, library.getPath());
            app[0].getApplicationState().setProperty(MetabolizerAlchemist.PROPERTY_KEY_AUTOSHOW_NEWPANEL, Boolean.FALSE);
            app[0].show();
        });
        waitUntil(() -> app[0].isInitialized());
        final Molecule[] substrates = {MolImporter.importMol("CCO", "smiles"), MolImporter.importMol("CCCO", "smiles")};
        substrates[0].setProperty("Synthesis Code", "S1");
        substrates[1].setProperty("Synthesis Code", "S2");
        SwingUtilities.invokeAndWait(() -> app[0].createNewMetabolism(substrates));
        final AlchemistTreeNode root = (AlchemistTreeNode) app[0].getTreeView().getModel().getRoot();
        waitUntil(() -> root.getChildCount() == 2);
        final TreePath s1 = path(app[0], 0);
        SwingUtilities.invokeAndWait(() -> tree(app[0]).setSelectionPath(s1));
        SwingUtilities.invokeAndWait(() -> { });
        return app[0];
    }

    private static JTree tree(MetabolizerAlchemist app) {
        return (JTree) (Object) app.getTreeView().getMoleculeTree();
    }

    private static TreePath path(MetabolizerAlchemist app, int substrate) {
        AlchemistTreeNode root = (AlchemistTreeNode) app.getTreeView().getModel().getRoot();
        return new TreePath(((AlchemistTreeNode) root.getChildAt(substrate)).getPath());
    }

    @Test
    public void noSecondBatchWhileOneRuns() throws Exception {
        final MetabolizerAlchemist app = startWithTwoSubstrates();
        final TreePath s1 = path(app, 0);
        final TreePath s2 = path(app, 1);

        final Action batch = app.getGuiModule().getActions().getAction("batchCalc");
        final Action stop = app.getGuiModule().getActions().getAction("stopBatchCalc");
        final boolean[] offeredDuringRun = new boolean[1];
        // S1's batch cannot end before this returns: it adds its nodes on the event thread
        SwingUtilities.invokeAndWait(() -> {
            app.batchModeActionHandler(false);
            app.setBatchCalcActionsEnabled(new TreePath[] {s2});
            offeredDuringRun[0] = batch.isEnabled();
        });
        assertFalse("a second batch would share the running one's metabolizer", offeredDuringRun[0]);

        waitUntil(() -> !stop.isEnabled());
        AlchemistTreeNode ox = (AlchemistTreeNode) ((AlchemistTreeNode) s1.getLastPathComponent()).getChildAt(0);
        assertEquals("S1.OX", ox.getUniqueID());
        assertEquals("S1.OX.AO", ((AlchemistTreeNode) ox.getChildAt(0)).getUniqueID());
        SwingUtilities.invokeAndWait(() -> app.setBatchCalcActionsEnabled(new TreePath[] {s2}));
        assertTrue(batch.isEnabled());
        SwingUtilities.invokeAndWait(() -> app.getApplicationFrame().dispose());
    }

    @Test
    public void batchEndsWhileTheSelectionChanges() throws Exception {
        final MetabolizerAlchemist app = startWithTwoSubstrates();
        final TreePath s1 = path(app, 0);
        final TreePath s2 = path(app, 1);
        final Action stop = app.getGuiModule().getActions().getAction("stopBatchCalc");
        SwingUtilities.invokeAndWait(() -> app.batchModeActionHandler(false));
        waitUntil(() -> ((AlchemistTreeNode) s1.getLastPathComponent()).isLoading() || !stop.isEnabled());
        // the user clicks S2 and S1 in turn while S1's batch runs; each selection change syncs
        // the metabolite lists on the event thread
        for (int i = 0; i < 5000 && stop.isEnabled(); i++) {
            final TreePath p = i % 2 == 0 ? s2 : s1;
            SwingUtilities.invokeLater(() -> tree(app).setSelectionPath(p));
            Thread.sleep(2);
        }
        assertFalse("the batch and the event thread wait for each other", stop.isEnabled());
        AlchemistTreeNode ox = (AlchemistTreeNode) ((AlchemistTreeNode) s1.getLastPathComponent()).getChildAt(0);
        assertEquals("S1.OX.AO", ((AlchemistTreeNode) ox.getChildAt(0)).getUniqueID());
        SwingUtilities.invokeAndWait(() -> app.getApplicationFrame().dispose());
    }

    private static void run(MetabolizerAlchemist app, String id) throws Exception {
        SwingUtilities.invokeAndWait(() -> app.getGuiModule().getActions().getAction(id).actionPerformed(null));
    }

    @Test
    public void substrateIsExcludedHiddenAndIncludedAgain() throws Exception {
        final MetabolizerAlchemist app = startWithTwoSubstrates();
        final TreePath s1 = path(app, 0);
        final AlchemistTreeNode root = (AlchemistTreeNode) app.getTreeView().getModel().getRoot();
        run(app, "excludeNodes");
        assertTrue(((AlchemistTreeNode) s1.getLastPathComponent()).isExcluded());
        run(app, "toggleExcludedNodes");
        assertEquals(1, root.getChildCount());
        run(app, "toggleExcludedNodes");
        SwingUtilities.invokeAndWait(() -> tree(app).setSelectionPath(s1));
        run(app, "includeNodes");
        assertFalse(((AlchemistTreeNode) root.getChildAt(0)).isExcluded());
        SwingUtilities.invokeAndWait(() -> app.getApplicationFrame().dispose());
    }

    @Test
    public void zoomKeepsTheExpandedTreeAndTheSelection() throws Exception {
        final MetabolizerAlchemist app = startWithTwoSubstrates();
        final Action stop = app.getGuiModule().getActions().getAction("stopBatchCalc");
        run(app, "batchCalc");
        waitUntil(() -> !stop.isEnabled());
        SwingUtilities.invokeAndWait(() -> tree(app).expandPath(path(app, 0)));
        // the batch's own expansion of its result ends on another thread
        waitUntil(() -> tree(app).getRowCount() == 3);
        final int rows = tree(app).getRowCount();
        assertEquals(3, rows);
        run(app, "zoomIn");
        assertEquals(rows, tree(app).getRowCount());
        assertEquals(path(app, 0), tree(app).getSelectionPath());
        SwingUtilities.invokeAndWait(() -> app.getApplicationFrame().dispose());
    }

    @Test
    public void openedDocumentIsSavedAgain() throws Exception {
        final MetabolizerAlchemist app = startWithTwoSubstrates();
        final File document = folder.newFile("metabolism.mrv");
        Molecule substrate = MolImporter.importMol("CCO", "smiles");
        substrate.setProperty("Synthesis Code", "S1");
        substrate.setProperty("METABOLIZER_SYNTHESISLEVEL", "0");
        MolExporter exporter = new MolExporter(new FileOutputStream(document), "mrv");
        exporter.write(substrate);
        exporter.close();
        final String written = new String(Files.readAllBytes(document.toPath()));
        SwingUtilities.invokeAndWait(() -> app.openDocumentActionHandler(document.getPath()));
        waitUntil(() -> ((AlchemistTreeNode) app.getTreeView().getModel().getRoot()).getChildCount() == 1);
        // Save writes to the opened file in the format it was opened in
        SwingUtilities.invokeAndWait(() -> app.saveDocumentActionHandler());
        waitUntil(() -> {
            String saved = new String(Files.readAllBytes(document.toPath()));
            return !saved.equals(written) && saved.contains("</cml>");
        });
        assertEquals("S1", new MolImporter(document.getPath()).read().getProperty("Synthesis Code"));
        SwingUtilities.invokeAndWait(() -> app.getApplicationFrame().dispose());
    }

    @Test
    public void exportedSubstrateIsTheProductOfItsReaction() throws Exception {
        // Export Reactions writes the selected substrate S1 as a reaction without reactants
        final MetabolizerAlchemist app = startWithTwoSubstrates();
        final File file = new File(folder.getRoot(), "reactions.rdf");
        SwingUtilities.invokeAndWait(() -> app.getExporter("exportSimpleReaction")
                .export(app.getTreeView(), file, "rdf"));
        RxnMolecule substrate = (RxnMolecule) new MolImporter(file.getPath()).read();
        assertEquals(0, substrate.getAgentCount());
        assertEquals("CCO", substrate.getProduct(0).toFormat("smiles"));
        SwingUtilities.invokeAndWait(() -> app.getApplicationFrame().dispose());
    }
}
