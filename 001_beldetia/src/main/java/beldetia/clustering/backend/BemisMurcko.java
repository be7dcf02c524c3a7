package beldetia.clustering.backend;

import beldetia.clustering.backend.oa.ChemFormatFactory;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

/**
 * Bemis-Murcko framework clustering: structures with the same framework (ring
 * systems and the chains linking them, side chains removed) form a cluster
 * of level 1, and frameworks with the same generic framework (every atom
 * carbon, every bond single) a cluster of level 2. Structures without rings
 * have the empty framework. Clusters are formed as the structures are read.
 */
public class BemisMurcko extends Clustor {

    private final Map<String, ClusterNode> frameworks = new HashMap<String, ClusterNode>();
    private final Map<String, ClusterNode> generics = new HashMap<String, ClusterNode>();

    public BemisMurcko(ChemFormatFactory cff) {
        super(cff);
    }

    public String getShortName() {
        return "BM";
    }

    @Override
    protected void leafAdded(Leaf leaf) {
        Molecule framework = getFramework(leaf.getMolecule());
        String key = smiles(framework);
        ClusterNode node = frameworks.get(key);
        if (node == null) {
            Molecule generic = getGenericFramework(framework);
            String gkey = smiles(generic);
            ClusterNode gnode = generics.get(gkey);
            if (gnode == null) {
                gnode = hc.createCluster(2, generic);
                generics.put(gkey, gnode);
            }
            node = hc.createCluster(1, framework);
            frameworks.put(key, node);
            gnode.addChild(node);
        }
        node.addLeaf(leaf);
    }

    @Override
    protected void allImportFinished() {
        hc.attachTopLevel();
    }

    private static String smiles(Molecule m) {
        return m.getAtomCount() == 0 ? "" : m.toFormat("smiles:u");
    }

    /**
     * Returns the framework of a structure: hydrogens and side chains (atoms
     * outside rings with at most one neighbour, repeatedly) removed; the
     * largest fragment is kept when rings are in several fragments. The
     * framework is aromatized, so that the Kekule forms of a structure give
     * the same framework.
     */
    public static Molecule getFramework(Molecule mol) {
        Molecule m = mol.cloneMolecule();
        m.implicitizeHydrogens(0);
        boolean removed = true;
        while (removed) {
            removed = false;
            for (int i = m.getAtomCount() - 1; i >= 0; i--) {
                if (!m.isRingAtom(i) && m.getAtom(i).getBondCount() <= 1) {
                    m.removeAtom(i);
                    removed = true;
                }
            }
        }
        Molecule[] frags = m.getAtomCount() == 0 ? new Molecule[0] : m.convertToFrags();
        Molecule best = new Molecule();
        for (Molecule f : frags) {
            if (f.getAtomCount() > best.getAtomCount()) {
                best = f;
            }
        }
        best.setName(null);
        best.clearProperties();
        best.aromatize();
        return best;
    }

    /**
     * Returns the generic form of a framework: every atom a neutral carbon,
     * every bond single.
     */
    public static Molecule getGenericFramework(Molecule framework) {
        Molecule g = framework.cloneMolecule();
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            a.setAtno(6);
            a.setCharge(0);
        }
        for (int i = 0; i < g.getBondCount(); i++) {
            g.getBond(i).setType(MolBond.SINGLE);
        }
        return g;
    }
}
