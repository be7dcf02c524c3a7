package beldetia.enumeration.supergraph;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;

/**
 * The supergraph of a Markush structure: one molecule holding the scaffold
 * and every R-group member, the form Markush structures are searched in.
 * <p>
 * Stand-in for the Markush supergraph engine: the supergraph is the scaffold
 * with the members added as separate fragments; R-group definitions are the
 * only Markush feature it represents.
 */
public class Supergraph extends Molecule {

    private static final long serialVersionUID = 1L;

    /** The Markush structure the supergraph was built from. */
    private Molecule markush;

    /** An empty supergraph, filled by {@link #loadStructure}. */
    public Supergraph() {
    }

    /**
     * Builds the supergraph of a Markush structure.
     *
     * @throws SupergraphException if the structure cannot be represented
     */
    public Supergraph(Molecule markush) throws SupergraphException {
        loadStructure(markush);
    }

    /**
     * Fills the supergraph from a Markush structure.
     *
     * @throws SupergraphException if the structure cannot be represented
     */
    public void loadStructure(Molecule mol) throws SupergraphException {
        String error = errorInSupergraphRepresentation(mol);
        if (error != null) {
            throw new SupergraphException(error);
        }
        clear();
        markush = mol;
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            fuse(rg.getRoot().cloneMolecule(), false);
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    fuse(rg.getRgroupMember(i, j).cloneMolecule(), false);
                }
            }
        } else {
            fuse(mol.cloneMolecule(), false);
        }
        setName(mol.getName());
    }

    /**
     * Returns the Markush structure the supergraph stands for, to be stored.
     *
     * @throws SupergraphException if the supergraph is empty
     */
    public Molecule saveStructure() throws SupergraphException {
        if (markush == null) {
            throw new SupergraphException("Empty supergraph.");
        }
        return markush;
    }

    /**
     * Whether a molecule has Markush features: R-group definitions or
     * link nodes, position variation or repeating unit groups.
     */
    public static boolean isMarkushMolecule(Molecule mol) {
        if (mol == null) {
            return false;
        }
        if (mol instanceof RgMolecule && ((RgMolecule) mol).getRgroupCount() > 0) {
            return true;
        }
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            int t = mol.getSgroup(i).getType();
            if (t == Sgroup.ST_MULTICENTER || t == Sgroup.ST_SRU) {
                return true;
            }
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (mol.getAtom(i).isLinkNode()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the supergraph of the molecule can be built.
     */
    public static boolean canSupergraphCreated(Molecule mol) {
        return errorInSupergraphRepresentation(mol) == null;
    }

    /**
     * Tells why the supergraph of a molecule cannot be built, or returns null
     * if it can: Markush features other than R-groups are not represented,
     * nor are R-atoms without definition.
     */
    public static String errorInSupergraphRepresentation(Molecule mol) {
        if (mol == null) {
            return "No structure.";
        }
        if (mol.isReaction()) {
            return "Reactions have no supergraph.";
        }
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            int t = mol.getSgroup(i).getType();
            if (t == Sgroup.ST_MULTICENTER || t == Sgroup.ST_SRU) {
                return "Position variation and repeating units are not supported.";
            }
        }
        Molecule root = (mol instanceof RgMolecule) ? ((RgMolecule) mol).getRoot() : mol;
        for (int i = 0; i < root.getAtomCount(); i++) {
            MolAtom a = root.getAtom(i);
            if (a.isLinkNode()) {
                return "Link nodes are not supported.";
            }
            if (a.getAtno() == MolAtom.RGROUP && (!(mol instanceof RgMolecule)
                    || ((RgMolecule) mol).findRgroupIndex(a.getRgroup()) < 0)) {
                return "R" + a.getRgroup() + " has no definition.";
            }
        }
        return null;
    }
}
