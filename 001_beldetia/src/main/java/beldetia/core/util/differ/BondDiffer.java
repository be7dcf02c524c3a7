package beldetia.core.util.differ;

import beldetia.struc.MolBond;

/**
 * Compares two bonds.
 */
public interface BondDiffer {

    /**
     * Returns a description of the first difference of two bonds, or null if
     * they do not differ.
     */
    String diff(MolBond bond1, MolBond bond2);

    /**
     * Tells whether two bonds do not differ.
     */
    boolean equals(MolBond bond1, MolBond bond2);
}
