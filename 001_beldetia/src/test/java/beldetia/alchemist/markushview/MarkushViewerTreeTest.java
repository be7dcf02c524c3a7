package beldetia.alchemist.markushview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import beldetia.alchemist.utils.moleculetree.AlchemistTreeNode;
import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.Test;

public class MarkushViewerTreeTest {

    private static Molecule member(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles, "smiles");
        m.getAtom(0).addRgroupAttachmentPoint(1, MolBond.SINGLE);
        return m;
    }

    private static void rAtom(Molecule root, int atomIndex, int rgroup) {
        MolAtom r = new MolAtom(MolAtom.RGROUP);
        r.setRgroup(rgroup);
        root.add(r);
        root.add(new MolBond(root.getAtom(atomIndex), r, MolBond.SINGLE));
    }

    private static void flush() throws Exception {
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                }
            });
        }
    }

    /** Tells the check's answer, read on the event thread, which changes the tree. */
    private static boolean onEventThread(Callable<Boolean> check) throws Exception {
        FutureTask<Boolean> task = new FutureTask<Boolean>(check);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    @Test
    public void rgroupTreeUnderScaffold() throws Exception {
        // benzoic acid with R1 (three members, the last holding R2) and R2 (two members)
        RgMolecule markush = new RgMolecule();
        Molecule root = MolImporter.importMol("c1ccccc1C(=O)O", "smiles");
        rAtom(root, 0, 1);
        markush.setRoot(root);
        markush.addRgroup(1, member("C"));
        markush.addRgroup(1, member("CC"));
        Molecule nested = member("CC");
        rAtom(nested, 1, 2);
        markush.addRgroup(1, nested);
        markush.addRgroup(2, member("O"));
        markush.addRgroup(2, member("N"));
        Molecule plain = MolImporter.importMol("CCO", "smiles");

        final MarkushViewerComponent viewer = new MarkushViewerComponent();
        List<Molecule> molecules = new ArrayList<Molecule>();
        molecules.add(markush);
        molecules.add(plain);
        viewer.setMolecules(molecules);
        flush();

        TreeModel model = viewer.getMoleculeTree().getModel();
        AlchemistTreeNode top = (AlchemistTreeNode) model.getRoot();
        assertEquals(2, top.getChildCount());
        AlchemistTreeNode scaffold = (AlchemistTreeNode) top.getChildAt(0);
        assertEquals(1, scaffold.getChildCount());
        AlchemistTreeNode r1 = (AlchemistTreeNode) scaffold.getChildAt(0);
        assertEquals("0;1", r1.getUniqueID());
        assertEquals("R1 [3]", r1.getProperty("DefaultNodeCaption"));

        // the viewer's expand action runs on the event thread
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                viewer.expandTree();
            }
        });
        for (int i = 0; i < 100 && onEventThread(() -> r1.getChildCount() == 0 || ((AlchemistTreeNode) r1.getChildAt(0)).isVirtual()); i++) {
            Thread.sleep(50);
            flush();
        }
        AlchemistTreeNode r2 = (AlchemistTreeNode) r1.getChildAt(0);
        assertEquals("0;1;2", r2.getUniqueID());
        assertEquals("R2 [2]", r2.getProperty("DefaultNodeCaption"));
        // a molecule without R-groups is a leaf
        assertEquals(0, ((AlchemistTreeNode) top.getChildAt(1)).getChildCount());
    }

    @Test
    public void showingFragmentsKeepsTheMarkushStructure() throws Exception {
        // the fragment panes and the nesting view draw copies of the scaffold and the members
        RgMolecule markush = new RgMolecule();
        Molecule root = MolImporter.importMol("c1ccccc1C(=O)O", "smiles");
        rAtom(root, 0, 1);
        markush.setRoot(root);
        Molecule nested = member("CC");
        rAtom(nested, 1, 2);
        markush.addRgroup(1, nested);
        markush.addRgroup(2, member("O"));
        markush.addRgroup(2, member("N"));
        markush.clean(2, null);

        final MarkushViewerComponent viewer = new MarkushViewerComponent();
        List<Molecule> molecules = new ArrayList<Molecule>();
        molecules.add(markush);
        viewer.setMolecules(molecules);
        flush();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                viewer.expandTree();
            }
        });
        // row 2 is first a placeholder until the member it stands for is loaded
        for (int i = 0; i < 400 && onEventThread(() -> viewer.getMoleculeTree().getRowCount() < 3 || ((AlchemistTreeNode) viewer
                .getMoleculeTree().getPathForRow(2).getLastPathComponent()).isVirtual()); i++) {
            Thread.sleep(50);
            flush();
        }
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                viewer.getMoleculeTree().setSelectionRow(2);
            }
        });
        flush();
        assertEquals(10, markush.getRoot().getAtomCount());
        assertEquals(4, markush.getRgroupMember(0, 0).getAtomCount());
        assertEquals(2, markush.getRgroupMember(1, 1).getAtomCount());
    }

    @Test
    public void windowSetupAndFileThreadShareOneViewer() throws Exception {
        // main builds the window on the event thread; its queued setup and the thread that reads
        // the command line's file ask for the viewer at the same moment here
        final Method getter = MarkushViewAlchemist.class.getDeclaredMethod("getMarkushViewerComponent");
        getter.setAccessible(true);
        final MarkushViewAlchemist[] app = new MarkushViewAlchemist[1];
        final Object[] viewers = new Object[2];
        final AtomicInteger ready = new AtomicInteger();
        Thread fileThread = new Thread() {
            public void run() {
                try {
                    ready.incrementAndGet();
                    while (ready.get() < 2) {
                        // both start together, neither parked
                    }
                    viewers[0] = getter.invoke(app[0]);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        fileThread.start();
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    app[0] = new MarkushViewAlchemist();
                    ready.incrementAndGet();
                    while (ready.get() < 2) {
                        // both start together, neither parked
                    }
                    viewers[1] = getter.invoke(app[0]);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        fileThread.join();
        flush();
        assertSame(viewers[1], viewers[0]);
        app[0].getApplicationFrame().dispose();
    }

    @Test
    public void moleculesInTreeResizeTheRows() throws Exception {
        // View > Molecules in Tree: the rows are measured again for the structures shown or hidden
        final MarkushViewerComponent viewer = new MarkushViewerComponent();
        List<Molecule> molecules = new ArrayList<Molecule>();
        molecules.add(MolImporter.importMol("c1ccccc1CCO", "smiles"));
        viewer.setMolecules(molecules);
        flush();
        final int[] heights = new int[2];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                heights[0] = viewer.getMoleculeTree().getRowBounds(0).height;
                viewer.setNodeMoleculeVisible(!viewer.isNodeMoleculeVisible());
                heights[1] = viewer.getMoleculeTree().getRowBounds(0).height;
            }
        });
        assertNotEquals(heights[0], heights[1]);
    }
}
