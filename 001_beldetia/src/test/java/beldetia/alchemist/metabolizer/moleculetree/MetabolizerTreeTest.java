package beldetia.alchemist.metabolizer.moleculetree;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.alchemist.utils.AlchemistProgressMonitor;
import beldetia.alchemist.utils.moleculetree.AlchemistMoleculeTree;
import beldetia.alchemist.utils.moleculetree.AlchemistTreeNode;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

public class MetabolizerTreeTest {

    private static RxnMolecule reaction(String smiles, String name, String code) throws Exception {
        RxnMolecule r = (RxnMolecule) MolImporter.importMol(smiles, "smiles");
        r.setProperty("NAME", name);
        r.setProperty("Synthesis Code", code);
        return r;
    }

    /** Expands a node and waits until its children are loaded. */
    private static void expand(final AlchemistTreeView view, final AlchemistTreeNode node) throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                view.expandPath(new TreePath(node.getPath()));
            }
        });
        waitFor(node, 1);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
    }

    private static void waitFor(AlchemistTreeNode node, int realChildren) throws Exception {
        for (int i = 0; i < 200; i++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
            int n = 0;
            for (int k = 0; k < node.getChildCount(); k++) {
                n += ((AlchemistTreeNode) node.getChildAt(k)).isVirtual() ? 0 : 1;
            }
            if (n >= realChildren && !node.isLoading()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    private static String product(AlchemistTreeNode node) throws Exception {
        return MolExporter.exportToFormat(((AlchemistMoleculeTreeNode) node).getMolecule(), "smiles");
    }

    @Test
    public void metabolitesAreLoadedLevelByLevel() throws Exception {
        RxnMolecule[] library = {
            reaction("[CH2:2][OH:3]>>[CH:2]=[O:3]", "Alcohol oxidation", "OX"),
            reaction("[CH:2]=[O:3]>>[C:2](=[O:3])[OH]", "Aldehyde oxidation", "AO")};
        AlchemistTreeViewInteractiveDataProvider provider = new AlchemistTreeViewInteractiveDataProvider(library);
        provider.setSubstrates(new Molecule[] {MolImporter.importMol("CCO", "smiles")});
        AlchemistTreeView view = new AlchemistTreeView();
        view.setDataProvider(provider);
        AlchemistTreeNode root = (AlchemistTreeNode) view.getModel().getRoot();
        waitFor(root, 1);
        AlchemistTreeNode substrate = (AlchemistTreeNode) root.getChildAt(0);
        assertEquals("S1", substrate.getUniqueID());

        expand(view, substrate);
        // the provider hands the substrate back with its metabolites: it stays a single node
        assertEquals(1, root.getChildCount());
        assertEquals(1, substrate.getChildCount());
        AlchemistTreeNode aldehyde = (AlchemistTreeNode) substrate.getChildAt(0);
        assertEquals("S1.OX", aldehyde.getUniqueID());
        assertEquals("CC=O", product(aldehyde));

        expand(view, aldehyde);
        AlchemistTreeNode acid = (AlchemistTreeNode) aldehyde.getChildAt(0);
        assertEquals("CC(=O)O", product(acid));
        assertEquals(2, ((AlchemistMoleculeTreeNode) acid).getSynthesisLevel());
        // the steps of the route, which the route view names by reaction
        assertArrayEquals(new String[] {"OX", "AO"}, ((AlchemistMoleculeTree) view.getMoleculeTree()).getNodeIDsFromRoot(acid));
    }

    @Test
    public void theMoleculeIteratorEndsWhenTheQueuedChildrenAreExcluded() throws Exception {
        AlchemistTreeNode root = new AlchemistTreeNode("GLOBAL_ROOT");
        AlchemistTreeNode substrate = new AlchemistTreeNode("S1");
        AlchemistTreeNode metabolite = new AlchemistTreeNode("S1.OX");
        root.add(substrate);
        substrate.add(metabolite);
        metabolite.setExcluded(true);
        java.util.Iterator<Molecule> iterator = new IterableDefaultTreeModel(root).moleculeIterator();
        int count = 0;
        while (iterator.hasNext()) {
            iterator.next();
            count++;
        }
        assertEquals(1, count);
    }

    @Test
    public void anEditedSubstrateIsShownOnce() throws Exception {
        AlchemistTreeViewInteractiveDataProvider provider = oxidationOfS1AndS2();
        final AlchemistTreeView view = new AlchemistTreeView();
        view.setDataProvider(provider);
        AlchemistTreeNode root = (AlchemistTreeNode) view.getModel().getRoot();
        waitFor(root, 2);
        final Molecule edited = MolImporter.importMol("CCCCO", "smiles");
        edited.setProperty("Synthesis Code", "S1");
        // Edit Substrate's Accept replaces the first substrate with the structure drawn
        SwingUtilities.invokeAndWait(() -> view.updateSubstrate("S1", edited));
        final javax.swing.JTree tree = (javax.swing.JTree) (Object) view.getMoleculeTree();
        final List<String> rows = new ArrayList<String>();
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < tree.getRowCount(); i++) {
                rows.add(((AlchemistTreeNode) tree.getPathForRow(i).getLastPathComponent()).getUniqueID());
            }
        });
        assertEquals("[S1, S2]", rows.toString());
        assertEquals("CCCCO", product((AlchemistTreeNode) root.getChildAt(0)));
    }

    @Test
    public void theMetaboliteListsFollowLoadingAndExclusion() throws Exception {
        final AlchemistTreeView view = new AlchemistTreeView();
        view.setDataProvider(oxidationOfS1AndS2());
        final AlchemistTreeNode root = (AlchemistTreeNode) view.getModel().getRoot();
        waitFor(root, 2);
        List<Molecule> finals = null;
        for (int i = 0; i < 100 && (finals == null || finals.size() != 2); i++) {
            Thread.sleep(50);
            finals = view.getFinalMetabolitesView().getMoleculeList();
        }
        // the loaded substrates are listed as final metabolites
        assertEquals(2, finals == null ? 0 : finals.size());
        final AlchemistTreeNode s1 = (AlchemistTreeNode) root.getChildAt(0);
        expand(view, s1);
        waitForMajorMetabolites(view, 1);
        assertEquals(1, view.getMajorMetabolites().length);
        // Exclude on S1 drops its aldehyde from the major metabolites
        SwingUtilities.invokeAndWait(() -> {
            ((javax.swing.JTree) (Object) view.getMoleculeTree()).setSelectionPath(new TreePath(s1.getPath()));
            view.excludeSelectedMolecules();
        });
        waitForMajorMetabolites(view, 0);
        assertEquals(0, view.getMajorMetabolites().length);
    }

    private static void waitForMajorMetabolites(AlchemistTreeView view, int count) throws Exception {
        for (int i = 0; i < 100 && view.getMajorMetabolites().length != count; i++) {
            Thread.sleep(50);
        }
    }

    /** An alcohol oxidation library with the substrates ethanol (S1) and propanol (S2). */
    private static AlchemistTreeViewInteractiveDataProvider oxidationOfS1AndS2() throws Exception {
        AlchemistTreeViewInteractiveDataProvider provider = new AlchemistTreeViewInteractiveDataProvider(
                new RxnMolecule[] {reaction("[CH2:2][OH:3]>>[CH:2]=[O:3]", "Alcohol oxidation", "OX")});
        Molecule s1 = MolImporter.importMol("CCO", "smiles");
        s1.setProperty("Synthesis Code", "S1");
        Molecule s2 = MolImporter.importMol("CCCO", "smiles");
        s2.setProperty("Synthesis Code", "S2");
        provider.setSubstrates(new Molecule[] {s1, s2});
        return provider;
    }

    private static List<String> ids(AlchemistTreeNode[] nodes) {
        List<String> ids = new ArrayList<String>();
        for (AlchemistTreeNode node : nodes) {
            ids.add(node.getUniqueID());
        }
        return ids;
    }

    @Test
    public void nodesExpandedTogetherLoadOneAfterTheOther() throws Exception {
        final AlchemistTreeViewInteractiveDataProvider provider = oxidationOfS1AndS2();
        final AlchemistTreeNode[] top = provider.getTreeData(null, null);
        // the tree loads each expanded node on a thread of its own; S1's loading stops at its
        // first progress report for a second, and S2's loading starts meanwhile
        final CountDownLatch s1Reporting = new CountDownLatch(1);
        final AtomicBoolean s1Paused = new AtomicBoolean();
        final AlchemistTreeNode[][] s1Data = new AlchemistTreeNode[1][];
        Thread s1Loader = new Thread(() -> s1Data[0] = provider.getTreeData(top[0], new AlchemistProgressMonitor(100) {
            @Override
            public void setTaskValue(long value) {
                if (s1Reporting.getCount() > 0) {
                    s1Paused.set(true);
                    s1Reporting.countDown();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    s1Paused.set(false);
                }
            }
        }));
        s1Loader.start();
        s1Reporting.await();
        final boolean[] overlapped = new boolean[1];
        List<String> s2Ids = ids(provider.getTreeData(top[2], new AlchemistProgressMonitor(100) {
            @Override
            public void setTaskValue(long value) {
                overlapped[0] |= s1Paused.get();
            }
        }));
        s1Loader.join();
        assertFalse("both loadings ran on the provider's one metabolizer at once", overlapped[0]);
        assertTrue(ids(s1Data[0]).toString(), ids(s1Data[0]).contains("S1.OX"));
        assertTrue(s2Ids.toString(), s2Ids.contains("S2.OX"));
    }
}
