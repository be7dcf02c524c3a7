/*
 * Assigns polarizability values to single atoms for the pKa model, overriding one per-element hook
 * of AtomPolarizability for each element it handles. Every hook returns a three-element array
 * {alpha, N, (2*alpha)^2/N}, where N is the proton count used for that atom. Alpha comes from the
 * APOL table, picked by the atom's bond count from getBondCount and whether it has an aromatic
 * bond. For S, I, Br, Cl, F and some C cases, alpha is also scaled by the atom's total charge from
 * the shared Charge object.
 */
package beldetia.calculations.pka;

import beldetia.calculations.AtomPolarizability;
import beldetia.calculations.Charge;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * Atom polarizability calculations for pKa estimation.
 */
public class AtomPolarizabilityPKa extends AtomPolarizability {
    
    /**
     * Table of base alpha values, read by index in the hooks below; indices 21 to 23 are not read
     * anywhere in this class.
     */
    protected static final double[] APOL = {
        0.314,  //0 H
        1.294,  //1 C sp3
        1.428,  //2 C sp2
        1.8,    //3 C sp2 aromatic
        1.393,  //4 C sp
        1.435,  //5 N general
        1.262,  //6 N sp
        1.22,   //7 N sp2 aromatic
        1.304,  //8 N sp3 amine
        1.29,   //9 O sp2
        1.216,  //10 O sp3
        1.099,  //11 O sp2 aromatic
        1.046,  //12 F
        1.42,   //13 Cl
        3.077,  //14 Br
        4.820,  //15 I
        3.000,  //16 P
        2.496,  //17 S sp3
        2.982,  //18 S sp2
        2.967,  //19 S sp
        1.800,  //20 O sp3 -1
        4.000,  //21
        3.500,  //22
        1.046   //23
    };
    
    
    protected AtomPolarizabilityPKa(Molecule mol) {
        super(mol);
    }

    /**
     * Takes the molecule from the Charge object and sets the inherited standardizedMolecule,
     * charge and isMolStandardized fields, so the hooks read atoms from that molecule.
     */
    public AtomPolarizabilityPKa(Charge charge) {
        super(charge.getMolecule());
        standardizedMolecule = charge.getMolecule();
        this.charge = charge;
        isMolStandardized = true;
    }
    
    
    /**
     * For objects of MolAtom an array with three elements is needed: { alpha, N, (2*alpha)^2/N}.
     * 
     * @return default polarizability values
     */
    @Override
    protected double[] getDefaultPolarizability(int protonCount) {
        // Fallback for atoms with an unhandled bond count: alpha grows linearly with proton count.
        // For example, protonCount 6 gives 0.5*(0.8958+0.713) = 0.8044, and a third element of
        // 4*0.8044^2/6 ≈ 0.4314.
        double[] result = new double[3];
        result[0] = 0.5 * (0.1493 * protonCount + 0.713);
        result[1] = protonCount;
        // A protonCount of zero yields an infinite value here, because double division does not
        // throw.
        result[2] = 4 * result[0] * result[0] / protonCount;
        return result;
    }
    
    @Override
    protected double[] getSulfurPolarizability(int atomIndex, Charge charge, int protonCount, boolean polCharge) {
        MolAtom atom = standardizedMolecule.getAtom(atomIndex);
        double[] res = new double[]{0.0, protonCount, 0.0};
        int valence = getBondCount(atom);
        switch (valence) {
            case 1:
                // One bond uses the fixed sp sulfur value, which is not scaled by charge.
                res[0] = APOL[19];
                res[2] = 4 * res[0] * res[0] / protonCount;
                break;
            case 2:
                if (atom.hasAromaticBond()) {
                    // Two bonds scale the base value by the atom's charge relative to a reference
                    // charge. For example, a charge of -0.131 against the aromatic reference of
                    // -0.2310 gives a factor of 1+5*(-0.1) = 0.5, so alpha = 0.5*2.982 = 1.491.
                    res[0] = (1 + 5 * (-0.2310 - charge.getTotalCharge(atomIndex))) * APOL[18];
                    res[2] = 4 * res[0] * res[0] / protonCount;
                    break;
                } else {
                    res[0] = (1 + 1.00 * (-0.1968 - charge.getTotalCharge(atomIndex))) * APOL[17];
                    res[2] = 4 * res[0] * res[0] / protonCount;
                    break;
                }
            default:
                // Any other bond count uses the generic formula with the caller's protonCount,
                // replacing the whole array.
                res = getDefaultPolarizability(protonCount);
                break;
        }
        return res;
    }
    
    
    @Override
    protected double[] getNitrogenPolarizability(int atomIndex, Charge charge, int carboxyType) {
        // Nitrogen always uses N = 7, whatever the caller passes in.
        int protonCount = 7;
        final MolAtom atom = standardizedMolecule.getAtom(atomIndex);
        double[] res = {0.0, protonCount, 0.0};
        final int valence = getBondCount(atom);
        switch (valence) {
            case 1:
                res[0] = APOL[8];
                res[2] = 4 * res[0] * res[0] / protonCount;
                return res;
            case 2:
                res[0] = APOL[6];
                res[2] = 4 * res[0] * res[0] / protonCount;
                return res;
            case 3:
                int ind = 0;
                if (atom.hasAromaticBond()) {
                    ind = 7;
                } else {
                    // Non-aromatic three-bond nitrogen with carboxyType 1300 or 100 takes the
                    // value at index 12 (1.046) instead of index 5 (1.435).
                    if (carboxyType == 1300 || carboxyType == 100) {
                        ind = 12;
                    }else ind = 5;
                    
                }

                res[0] = APOL[ind];
                res[2] = 4 * res[0] * res[0] / protonCount;
                return res;
            case 4:
                // Four bonds use a fixed alpha of 0.2 rather than a table value, so the third
                // element is 4*0.04/7 ≈ 0.0229.
                res[0] = 0.2;
                res[2] = 4 * res[0] * res[0] / protonCount;
                return res;
            default:
                res[0] = APOL[5];
                res[2] = 4 * res[0] * res[0] / protonCount;
                return res;
        }
    }

    @Override
    protected double[] getOxigenPolarizability(int atomIndex, Charge charge) {
        int protonCount = 8;
        MolAtom atom = standardizedMolecule.getAtom(atomIndex);
        double[] res = {0.0, protonCount, 0.0};
        int valence = getBondCount(atom);
        switch (valence) {
            case 1:
                // A single-bonded oxygen with formal charge -1 uses index 20 (1.800); a neutral
                // one uses index 10 (1.216).
                res[0] = APOL[atom.getCharge() == -1?20:10];
                res[2] = 4 * res[0] * res[0] / protonCount;
                return res;
            case 2:
                res[0] = APOL[atom.hasAromaticBond()?11:9];
                res[2] = 4 * res[0] * res[0] / protonCount;
                return res;
            default:
                return getDefaultPolarizability(protonCount);
        }
    }

    @Override
    protected double[] getPhosphinePolarizability() {
        double[] result = new double[3];
        result[0] = APOL[16];
        result[1] = 15;
        // This fixed value equals 4*3.0^2/15, so it stays consistent with APOL[16] only while that
        // entry is 3.000.
        result[2] = 2.4;
        return result;
    }

    @Override
    protected double[] getIodinePolarizability(int atomIndex, boolean polCharge, Charge charge) {
        double[] res = new double[3];
        // Halogens share one pattern with a factor of 3 and their own reference charge. For
        // example, iodine with a total charge of -0.19 gives (1+3*0.1)*4.820 = 6.266.
        res[0] = (1 + 3 * (-0.0900 - charge.getTotalCharge(atomIndex))) * APOL[15];
        res[1] = 53;
        res[2] = 4 * res[0] * res[0] / 53;
        return res;
    }

    @Override
    protected double[] getBrominePolarizability(int atomIndex, boolean polCharge, Charge charge) {
        double[] res = new double[3];
        res[0] = (1 + 3 * (-0.0964 - charge.getTotalCharge(atomIndex))) * APOL[14];
        res[1] = 35;
        res[2] = 4 * res[0] * res[0] / 35;
        return res;
    }

    @Override
    protected double[] getChlorPolarizability(int atomIndex, boolean polCharge, Charge charge) {
        double[] res = new double[3];
        res[0] = (1 + 3 * (-0.1303 - charge.getTotalCharge(atomIndex))) * APOL[13];
        res[1] = 17;
        res[2] = 4 * res[0] * res[0] / 17;
        return res;
    }

    @Override
    protected double[] getFluorPolarizability(int atomIndex, boolean polCharge, Charge charge) {
        double[] res = new double[3];
        res[0] = (1 + 3 * (-0.2545 - charge.getTotalCharge(atomIndex))) * APOL[12];
        res[1] = 9;
        res[2] = 4 * res[0] * res[0] / 9;
        return res;
    }

    @Override
    protected double[] getCarbonPolarizability(int atomIndex, Charge charge, boolean polCharge) {
        int protonCount = 6;
        MolAtom atom = standardizedMolecule.getAtom(atomIndex);
        double[] res = {0.0, protonCount, 0.0};
        int valence = getBondCount(atom);
        switch (valence) {
            case 2:
                res[0] = (1 + 3.00 * (-0.1234 - charge.getTotalCharge(atomIndex))) * APOL[4];
                res[2] = 4 * res[0] * res[0] / protonCount;
                return res;
            case 3:
                if (atom.hasAromaticBond()) {
                    // An aromatic carbon with at least three aromatic neighbours gets the fixed
                    // aromatic value; with fewer, it gets the charge-scaled sp2 value.
                    if (getAromaticNeighbourCount(atom) >= 3){
                        res[0] = APOL[3];
                    }else{
                        res[0] = (1 + 3.00 * (-0.0622 - charge.getTotalCharge(atomIndex))) * APOL[2];
                    }
                } else {
                    res[0] = APOL[2];
                }

                res[2] = 4 * res[0] * res[0] / protonCount;
                return res;
            case 4:
                res[0] = APOL[1];
                // The precomputed (2*1.294)^2 = 6.697744 must be updated by hand if APOL[1]
                // changes.
                res[2] = 6.697744 / protonCount; //(1.294*2)^2
                return res;
            default:
                return getDefaultPolarizability(protonCount);
        }
    }

    @Override
    protected double[] getHydrogenPolarizability() {
        double[] res = new double[3];
        res[0] = APOL[0];
        res[1] = 1.0;
        // Precomputed (2*0.314)^2; it is not divided by N because N is 1.
        res[2] = 0.394384; //(0.314*2)^2
        return res;
    }

    @Override
    protected double[] getPolarizabilityParameter(int atomIndex) {
        return super.getPolarizabilityParameter(atomIndex);
    }
}
