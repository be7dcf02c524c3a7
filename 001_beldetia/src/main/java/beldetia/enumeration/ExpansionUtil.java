package beldetia.enumeration;

import beldetia.enumeration.supergraph.Supergraph;
import beldetia.struc.Molecule;

/**
 * Tells what kind of Markush structure a molecule is.
 */
public final class ExpansionUtil {

    private ExpansionUtil() {
    }

    /**
     * Whether the molecule has Markush features.
     */
    public static boolean isMarkushMolecule(Molecule mol) {
        return Supergraph.isMarkushMolecule(mol);
    }

    /**
     * Whether the molecule can be searched and enumerated: plain molecules
     * can, Markush structures when their supergraph can be built.
     */
    public static boolean isSearchable(Molecule mol) {
        return Supergraph.errorInSupergraphRepresentation(mol) == null;
    }
}
