package beldetia.sss.search.bracket;

import beldetia.struc.Molecule;

/**
 * Matching of polymer structures (structures with repeating unit brackets).
 */
public class PolymerMatcher {

    private PolymerMatcher() {
    }

    /**
     * Returns the general representation of a structure used for screening: every structure that
     * the molecule stands for contains it. A polymer stands for structures that contain its
     * repeating units as drawn at least once, so the molecule as drawn is its general
     * representation.
     */
    public static Molecule getGeneralRepresentation(Molecule mol) {
        return mol;
    }
}
