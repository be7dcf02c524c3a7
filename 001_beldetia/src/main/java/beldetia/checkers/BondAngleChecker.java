/*
 * Flags acyclic bonds in 2D drawings that make a disallowed angle with a neighbouring bond,
 * reporting each one through the BondChecker per-bond loop. check skips ring and coordinate bonds,
 * then treats two ring-substituent cases by symmetry. A non-ring bond on a three-bond ring atom
 * must make equal angles with both ring bonds. The two non-ring bonds on a four-bond ring atom
 * must make matching angles with the ring bonds. Every other bond is tested against each neighbour
 * through badAngle, which picks its table in getAllowedAngles by bond order and by the shared
 * atom's bond count.
 */
package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Detects unpreferred bond angles in structural formulas.
 */
@CheckerInfo(name = "Bond Angle Checker",
        localMenuName = "Bond Angle",
        description = "Detects unpreferred bond angles in structural formulas",
        noErrorMessage = "No bonds found with wrong angle",
        oneErrorMessage = "wrong bond angle found",
        moreErrorMessage = "wrong bond angles found",
        actionStringToken = "bondangle")
public class BondAngleChecker extends BondChecker {
    /**
     * Angle tables in radians, filled once by the static block and shared by all instances; find
     * reads them with remove set to false, so they are never changed. allowedAngles is the
     * fallback when the shared atom has neither three nor four bonds.
     */
    private static List<Double> allowedAngles = new ArrayList<Double>();
    private static List<Double> allowedAnglesForDoubleBond = new ArrayList<Double>();
    private static List<Double> allowedAnglesForTripleBond = new ArrayList<Double>();
    private static List<Double> allowedAnglesForNodeWith3Bonds = new ArrayList<Double>();
    private static List<Double> allowedAnglesForNodeWith4Bonds = new ArrayList<Double>();
    /**
     * Match window for find: it is compared with radians in badAngle, but with cosine values in
     * the ring-substituent cases.
     */
    private final double tolerance;

    static {
        // Holds only 120 degrees (2.094 rad), so with the default tolerance an angle of 118
        // degrees (2.059 rad, off by 0.035) is bad.
        allowedAngles.add(2 * Math.PI / 3);

        allowedAnglesForNodeWith3Bonds.add(2 * Math.PI / 3);

        allowedAnglesForNodeWith4Bonds.add(Math.PI);
        allowedAnglesForNodeWith4Bonds.add(Math.PI / 2);
        allowedAnglesForNodeWith4Bonds.add(Math.PI / 3);
        allowedAnglesForNodeWith4Bonds.add(2 * Math.PI / 3);

        // A double bond in the pair allows 180, 90 or 120 degrees, and a triple bond allows only
        // 180.
        allowedAnglesForDoubleBond.add(Math.PI);
        allowedAnglesForDoubleBond.add(Math.PI / 2);
        allowedAnglesForDoubleBond.add(2 * Math.PI / 3);

        allowedAnglesForTripleBond.add(Math.PI);
    }

    /**
     * Creates checker using default tolerance value = 0.02
     */
    public BondAngleChecker() {
        super(StructureCheckerErrorType.BOND_ANGLE);
        tolerance = 0.02;
    }

    /**
     * Creates checker
     */
    public BondAngleChecker(double tolerance) {
        super(StructureCheckerErrorType.BOND_ANGLE);
        this.tolerance = tolerance;
    }

    @Override
    protected StructureCheckerResult check1(Molecule molecule) {
        // For dimension 0 or 3 no result is produced, so angles are judged only on 2D coordinates.
        if (molecule.getDim() == 3 || molecule.getDim() == 0) {
            return null;
        }
        return super.check1(molecule);
    }

    @Override
    protected boolean check(Molecule molecule, MolBond bond) {
        // Ring bonds and coordinate bonds are never reported by this checker.
        if (molecule.isRingBond(molecule.indexOf(bond)) || bond.getType() == MolBond.COORDINATE) {
            return false;
        }

        // If both ends have four bonds, the first atom is used.
        MolAtom atomWithFourBonds = null;
        if (bond.getAtom1().getBondCount() == 4) {
            atomWithFourBonds = bond.getAtom1();
        } else if (bond.getAtom2().getBondCount() == 4) {
            atomWithFourBonds = bond.getAtom2();
        }

        // The checked bond is non-ring, so when two of the other three bonds are ring bonds, the
        // remaining bond is the second terminal bond.
        if (atomWithFourBonds != null && checkForRingWithTwoTerminalBonds(molecule, bond, atomWithFourBonds)) {
            MolBond nonRingBond = null;
            List<Double> cosAs = new ArrayList<Double>();
            for (int i = 0; i < atomWithFourBonds.getBondCount(); i++) {
                MolBond bond2 = atomWithFourBonds.getBond(i);
                if (bond2.equals(bond) || molecule.isRingBond(molecule.indexOf(bond2))) {
                    if (!bond2.equals(bond)) {
                        cosAs.add(StructureCheckerHelper.calculateCosAFromScalarMul(bond, bond2));
                    }
                } else {
                    nonRingBond = bond2;
                }
            }

            // Each ring bond's cosine with the other terminal bond must match an unmatched cosine
            // of the checked bond, within tolerance; find removes each match so one value cannot
            // serve twice. Cosines {-0.5, -0.5} on both sides pass, while -0.3 against -0.5 is
            // reported.
            for (int i = 0; i < atomWithFourBonds.getBondCount(); i++) {
                MolBond bond2 = atomWithFourBonds.getBond(i);
                double cosA = StructureCheckerHelper.calculateCosAFromScalarMul(nonRingBond, bond2);
                if (!bond2.equals(nonRingBond) && molecule.isRingBond(molecule.indexOf(bond2))
                        && (!find(cosA, cosAs, true))) {
                    return true;
                }
            }
            return false;

        }

        // Reached only when the four-bond case did not apply; the first end wins if both ends have
        // three bonds.
        MolAtom atomWithThreeBonds = null;
        if (bond.getAtom1().getBondCount() == 3) {
            atomWithThreeBonds = bond.getAtom1();
        } else if (bond.getAtom2().getBondCount() == 3) {
            atomWithThreeBonds = bond.getAtom2();
        }

        if (atomWithThreeBonds != null && checkForRingWithOneTerminalBond(molecule, bond, atomWithThreeBonds)) {
            // The second cosine either matches the first within tolerance and removes it, leaving
            // the list empty, or is added beside it. Cosines -0.5 and -0.5 pass; -0.5 and -0.4
            // leave two values and the bond is reported.
            List<Double> cosAs = new ArrayList<Double>();
            for (int i = 0; i < atomWithThreeBonds.getBondCount(); i++) {
                MolBond bond2 = atomWithThreeBonds.getBond(i);
                if (!bond.equals(bond2)) {
                    double cosA = StructureCheckerHelper.calculateCosAFromScalarMul(bond, bond2);
                    if (!find(cosA, cosAs, true)) {
                        cosAs.add(cosA);
                    }

                }
            }

            if (!cosAs.isEmpty()) {
                return true;
            }
            return false;
        }

        // The scan over all bonds keeps only those in neighbourBonds and stops at the first bad
        // pair.
        List<MolBond> neighbourBonds = StructureCheckerHelper.createNeighbourBonds(molecule, bond, true);

        for (int j = 0; j < molecule.getBondCount(); j++) {
            MolBond bond2 = molecule.getBond(j);

            if (!bond.equals(bond2) && neighbourBonds.contains(bond2) && badAngle(bond, bond2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when exactly two of the atom's bonds, other than the given one, are ring bonds.
     */
    private boolean checkForRingWithOneTerminalBond(Molecule molecule, MolBond bond, MolAtom atomWithThreeBonds) {
        int ringBondCount = 0;
        for (int i = 0; i < atomWithThreeBonds.getBondCount(); i++) {
            MolBond bond1 = atomWithThreeBonds.getBond(i);
            if (!bond.equals(bond1) && molecule.isRingBond(molecule.indexOf(bond1))) {
                ringBondCount++;
            }
        }
        return ringBondCount == 2;
    }

    private boolean checkForRingWithTwoTerminalBonds(Molecule molecule, MolBond bond, MolAtom atom) {
        int ringBondCount = 0;
        boolean specialRingCondition;

        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond bond1 = atom.getBond(i);
            if (!bond1.equals(bond) && molecule.isRingBond(molecule.indexOf(bond1))) {
                ringBondCount++;
            }
        }

        specialRingCondition = ringBondCount == 2;

        return specialRingCondition;

    }

    /**
     * @param molecule      chemoaxon Molecule
     * @param bondInQuestion the MolBond that need to find
     * @return index of the SSSR ring containing the bond, or -1 if there is none
     */
    public static int getRingIndex(final Molecule molecule, final MolBond bondInQuestion) {
        // Returns the index of the first SSSR ring whose bond list holds this bond's index, so a
        // bond shared by two rings gives the lower ring index.
        final int index = molecule.indexOf(bondInQuestion);
        final int[][] sssr = molecule.getSSSRBonds();

        for (int i = 0; i < sssr.length; i++) {
            final int[] ringBonds = sssr[i];
            for (int j = 0; j < ringBonds.length; j++) {
                if (ringBonds[j] == index) {
                    return i;
                }
            }
        }
        // not found
        return -1;
    }


    private boolean badAngle(MolBond bond1, MolBond bond2) {
        double cosA = StructureCheckerHelper.calculateCosAFromScalarMul(bond1, bond2);

        // Rounding can push the cosine just past ±1, where Math.acos gives NaN and no angle would
        // match.
        if (cosA < -1.0) {
            cosA = -1.0;
        } else if (cosA > 1.0) {
            cosA = 1.0;
        }

        List<Double> allowedAngles = getAllowedAngles(bond1, bond2);

        if (find(Math.acos(cosA), allowedAngles, false)) {
            return false;
        }
        return true;
    }

    private List<Double> getAllowedAngles(MolBond bond1, MolBond bond2) {
        // Bond order comes first: a triple bond in the pair selects the 180-degree table even at a
        // four-bond atom.
        if (bond1.getType() == MolBond.TRIPLE || bond2.getType() == MolBond.TRIPLE) {
            return allowedAnglesForTripleBond;
        } else if (bond1.getType() == MolBond.DOUBLE || bond2.getType() == MolBond.DOUBLE) {
            return allowedAnglesForDoubleBond;
        }

        MolAtom atom;

        // Finds the shared atom; if bond1's first atom is not on bond2, its second atom is used.
        if (bond1.getAtom1() == bond2.getAtom1() || bond1.getAtom1() == bond2.getAtom2()) {
            atom = bond1.getAtom1();
        } else {
            atom = bond1.getAtom2();
        }

        if (atom.getBondCount() == 3) {
            return allowedAnglesForNodeWith3Bonds;
        }

        if (atom.getBondCount() == 4) {
            return allowedAnglesForNodeWith4Bonds;
        }

        return allowedAngles;
    }

    /**
     * Returns on the first value within tolerance; with remove set, that Double is removed from
     * the list so later calls cannot match it again.
     */
    private boolean find(double rad, List<Double> allowedAngles, boolean remove) {
        for (double allowedRad : allowedAngles) {
            if (Math.abs(rad - allowedRad) < tolerance) {
                if (remove) {
                    allowedAngles.remove(allowedRad);
                }
                return true;
            }
        }
        return false;
    }
}
