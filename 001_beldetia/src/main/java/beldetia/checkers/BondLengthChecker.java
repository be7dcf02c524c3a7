/*
 * Flags bonds in 2D drawings whose length falls outside a fixed window. Too-short and too-long
 * detection are switched separately, through setters, the parameter map or the persistent aliases.
 * check tests each bond in the BondChecker loop and skips coordinate bonds. An over-long bond is
 * excused when it lies in a five-membered SSSR ring and both ring bonds next to it are nearly
 * perpendicular to it.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Map;

/**
 * Detects unpreferred bond lengths in structural formulas.
 */
@CheckerInfo(name = "Bond Length Checker",
        localMenuName = "Bond Length",
        description = "Detects unpreferred bond lengths in structural formulas",
        noErrorMessage = "No wrong bond length found",
        oneErrorMessage = "bond found with wrong length",
        moreErrorMessage = "bonds found with wrong length",
        actionStringToken = "bondlength",
        editorClassName = "beldetia.marvin.sketch.swing.modules.checker.editors.BondLengthCheckerEditor")
public class BondLengthChecker extends BondChecker {

    /**
     * Keys read by the map constructor; the same strings serve as the persistent aliases of the
     * two flags.
     */
    public static final String PROPERTY_KEY_SHORT = "short";
    public static final String PROPERTY_KEY_LONG = "long";
    public static final String PROPERTY_KEY_DETECT_TOO_LONG_BONDS = "detectTooLongBonds";
    public static final String PROPERTY_KEY_DETECT_TOO_SHORT_BONDS = "detectTooShortBonds";

    @Persistent(alias = PROPERTY_KEY_LONG)
    private boolean detectTooLongBonds;

    @Persistent(alias = PROPERTY_KEY_SHORT)
    private boolean detectTooShortBonds;

    /**
     * Sets whether to detect bonds which are too long or not.
     */

    public void setDetectTooLongBonds(boolean detectTooLongBonds){
        this.detectTooLongBonds = detectTooLongBonds;
    }

    /**
     * Sets whether to detect bonds which are too short or not.
     */

    public void setDetectTooShortBonds(boolean detectTooShortBonds){
       this.detectTooShortBonds = detectTooShortBonds;
    }

    /**
     * Returns true if the checker detects bonds which are too long.
     */

    public boolean isDetectTooLongBonds(){
        return detectTooLongBonds;
    }

    /**
     * Returns true if the checker detects bonds which are too short.
     */

    public boolean isDetectTooShortBonds(){
        return detectTooShortBonds;
    }

    /**
     * Creates a bond length checker.
     */
    public BondLengthChecker(){
         super(StructureCheckerErrorType.BOND_LENGTH);
         detectTooLongBonds = true;
         detectTooShortBonds = true;
    }

    /**
     * A missing key gives false through Boolean.parseBoolean(null), so an empty map disables both
     * checks, while the no-argument constructor enables both.
     */
    public BondLengthChecker(Map<String, String> params) {
        super(StructureCheckerErrorType.BOND_LENGTH);
        detectTooShortBonds = Boolean.parseBoolean(params.get(PROPERTY_KEY_SHORT));
        detectTooLongBonds = Boolean.parseBoolean(params.get(PROPERTY_KEY_LONG));
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // Only 2D structures are checked; dimension 0 or 3 yields no result.
        if(molecule.getDim() == 0 || molecule.getDim() == 3){
            return null;
        }
        return super.check1(molecule);
    }

    /**
     * {@inheritDoc}
     */
    @Override
	protected boolean check(Molecule molecule, MolBond bond) {
        // Coordinate bonds are never reported.
        if (bond.getType() == MolBond.COORDINATE){
            return false;
        }

        double length = bond.getLength();

        // The ring exemption is examined only for bonds that would be reported as too long.
        if(detectTooLongBonds && (length > 1.8479999999999999)){
            // The code treats each SSSR entry as atom indices in cyclic order, so an atom's ring
            // neighbours are the adjacent entries, wrapping at both ends.
            final int[][] sssr = molecule.getSSSR();
            boolean containsAtom1 = false;
            int sssrIndexOfAtom1 = -1;
            boolean containsAtom2 = false;
            int sssrIndexOfAtom2 = -1;

            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();

            for (int[] ringAtoms : sssr) {
                // Only five-membered rings can excuse a bond, and the flags are reset for each
                // ring so a hit in an earlier ring does not carry over.
                if (ringAtoms.length != 5){
                    continue;
                }
                containsAtom1 = false;
                sssrIndexOfAtom1 = -1;
                containsAtom2 = false;
                sssrIndexOfAtom2 = -1;
                for (int i = 0; i < ringAtoms.length; i++) {
                    if (molecule.getAtom(ringAtoms[i]) == atom1) {
                        containsAtom1 = true;
                        sssrIndexOfAtom1 = i;
                    } else if (molecule.getAtom(ringAtoms[i]) == atom2) {
                        containsAtom2 = true;
                        sssrIndexOfAtom2 = i;
                    }
                }
                if (containsAtom1 && containsAtom2) {

                    // atom1's ring neighbour other than atom2: the previous entry, or the next
                    // when the previous is atom2. For ring [a,b,c,d,e] with atom1 at 0 and atom2
                    // at 1, this gives e.
                    MolAtom neighbourAtom1 = molecule.getAtom(sssrIndexOfAtom1 == 0
                              ? ringAtoms[ringAtoms.length - 1] : ringAtoms[sssrIndexOfAtom1 - 1]);

                    if (neighbourAtom1.equals(atom2)){
                        neighbourAtom1 = molecule.getAtom(sssrIndexOfAtom1 == ringAtoms.length - 1
                                     ? ringAtoms[0] : ringAtoms[sssrIndexOfAtom1 + 1]);
                    }


                    MolAtom neighbourAtom2 = molecule.getAtom(sssrIndexOfAtom2 == 0
                              ? ringAtoms[ringAtoms.length - 1] : ringAtoms[sssrIndexOfAtom2 - 1]);

                    if (neighbourAtom2.equals(atom1)){
                        neighbourAtom2 = molecule.getAtom(sssrIndexOfAtom2 == ringAtoms.length - 1
                                        ? ringAtoms[0] : ringAtoms[sssrIndexOfAtom2 + 1]);
                    }

                    MolBond neighbourBond1 = atom1.getBondTo(neighbourAtom1);
                    MolBond neighbourBond2 = atom2.getBondTo(neighbourAtom2);

                    // If either end has no bond to its chosen neighbour, this ring is skipped and
                    // the next one tried.
                    if(neighbourBond1 == null || neighbourBond2 == null){
                        continue;
                    }

                    // If both adjacent ring bonds are within |cos| < 0.02 of perpendicular, the
                    // long bond is not reported at all.
                    if (isOrtogonal(bond, neighbourBond1) && isOrtogonal(bond, neighbourBond2)){
                        return false;
                    }
                }

                }
        }

        // Both bounds are strict. Length 2.0 gives false when too-long detection is off, and 1.0
        // gives true when too-short detection is on.
        return (detectTooShortBonds && (length < 1.2320000000000002))
                     || (detectTooLongBonds && (length > 1.8479999999999999));

	}

    /**
     * Uses a fixed 0.02 cosine window that is independent of any tolerance setting.
     */
    private static boolean isOrtogonal(MolBond bond, MolBond bond2) {
        return Math.abs(StructureCheckerHelper.calculateCosAFromScalarMul(bond, bond2)) < 0.02;
    }

}
