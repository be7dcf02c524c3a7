package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Atomic polarizabilities from atom types and partial charges. Each atom gets a parameter triple
 * { alpha, N, (2*alpha)^2/N }, alpha being the polarizability and N the proton count of the atom;
 * the element methods can be overridden by specialized subclasses. Hydrogen atoms that are not
 * explicit count on their heavy atom in the molecular polarizability.
 */
public class AtomPolarizability {

    /**
     * Polarizability constants per atom type.
     */
    protected static final double[] APOL = {
        0.387,  //0 H
        1.061,  //1 C sp3
        1.352,  //2 C sp2
        1.896,  //3 C aromatic
        1.283,  //4 C sp
        1.090,  //5 N sp3
        0.956,  //6 N sp
        1.030,  //7 N aromatic
        1.090,  //8 N terminal
        0.637,  //9 O sp2
        0.569,  //10 O sp3
        0.637,  //11 O aromatic
        0.296,  //12 F
        2.315,  //13 Cl
        3.013,  //14 Br
        5.415,  //15 I
        1.538,  //16 P
        3.000,  //17 S sp3
        3.729,  //18 S sp2
        3.729   //19 S sp
    };

    protected Molecule standardizedMolecule;
    protected Charge charge;
    protected boolean isMolStandardized = false;

    public AtomPolarizability(Molecule mol) {
        standardizedMolecule = mol;
    }

    /**
     * Returns the molecule the polarizabilities refer to: an aromatized clone of the input
     * unless the input was given as standardized.
     */
    protected Molecule getStandardizedMolecule() {
        if (!isMolStandardized) {
            standardizedMolecule = standardizedMolecule.cloneMolecule();
            standardizedMolecule.aromatize();
            isMolStandardized = true;
            charge = null;
        }
        return standardizedMolecule;
    }

    protected Charge getCharge() {
        if (charge == null) {
            charge = new Charge(getStandardizedMolecule());
        }
        return charge;
    }

    /**
     * The polarizability of the atom.
     */
    public double getAtomPolarizability(int atomIndex) {
        return getPolarizabilityParameter(atomIndex)[0];
    }

    /**
     * The sum of the atomic polarizabilities, implicit hydrogens included.
     */
    public double getMolPolarizability() {
        Molecule mol = getStandardizedMolecule();
        double sum = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            sum += getAtomPolarizability(i) + mol.getAtom(i).getImplicitHcount() * getHydrogenPolarizability()[0];
        }
        return sum;
    }

    /**
     * Chooses the element method for the atom.
     */
    protected double[] getPolarizabilityParameter(int atomIndex) {
        Molecule mol = getStandardizedMolecule();
        MolAtom atom = mol.getAtom(atomIndex);
        Charge q = getCharge();
        switch (atom.getAtno()) {
            case 1:
                return getHydrogenPolarizability();
            case 6:
                return getCarbonPolarizability(atomIndex, q, true);
            case 7:
                return getNitrogenPolarizability(atomIndex, q, getCarboxyType(atom));
            case 8:
                return getOxigenPolarizability(atomIndex, q);
            case 9:
                return getFluorPolarizability(atomIndex, true, q);
            case 15:
                return getPhosphinePolarizability();
            case 16:
                return getSulfurPolarizability(atomIndex, q, 16, true);
            case 17:
                return getChlorPolarizability(atomIndex, true, q);
            case 35:
                return getBrominePolarizability(atomIndex, true, q);
            case 53:
                return getIodinePolarizability(atomIndex, true, q);
            default:
                return getDefaultPolarizability(atom.getAtno());
        }
    }

    /**
     * 100 for a nitrogen bonded to a carbonyl carbon (amide), 0 otherwise.
     */
    protected int getCarboxyType(MolAtom n) {
        for (MolAtom c : n.getLigands()) {
            if (c.getAtno() != 6) {
                continue;
            }
            for (MolBond b : c.getBondArray()) {
                if (b.getType() == MolBond.DOUBLE && b.getOtherAtom(c).getAtno() == 8) {
                    return 100;
                }
            }
        }
        return 0;
    }

    /**
     * The number of neighbours, implicit hydrogens included.
     */
    protected int getBondCount(MolAtom atom) {
        return atom.getBondCount() + atom.getImplicitHcount();
    }

    /**
     * The number of neighbours that have an aromatic bond.
     */
    protected int getAromaticNeighbourCount(MolAtom atom) {
        int n = 0;
        for (MolAtom l : atom.getLigands()) {
            if (l.hasAromaticBond()) {
                n++;
            }
        }
        return n;
    }

    private static double[] triple(double alpha, int protonCount) {
        return new double[] {alpha, protonCount, 4 * alpha * alpha / protonCount};
    }

    protected double[] getDefaultPolarizability(int protonCount) {
        return triple(0.5 * (0.1493 * protonCount + 0.713), protonCount);
    }

    protected double[] getHydrogenPolarizability() {
        return triple(APOL[0], 1);
    }

    protected double[] getCarbonPolarizability(int atomIndex, Charge charge, boolean polCharge) {
        MolAtom atom = standardizedMolecule.getAtom(atomIndex);
        if (atom.hasAromaticBond()) {
            return triple(APOL[3], 6);
        }
        switch (getBondCount(atom)) {
            case 2:
                return triple(APOL[4], 6);
            case 3:
                return triple(APOL[2], 6);
            default:
                return triple(APOL[1], 6);
        }
    }

    protected double[] getNitrogenPolarizability(int atomIndex, Charge charge, int carboxyType) {
        MolAtom atom = standardizedMolecule.getAtom(atomIndex);
        if (atom.hasAromaticBond()) {
            return triple(APOL[7], 7);
        }
        return triple(getBondCount(atom) <= 2 ? APOL[6] : APOL[5], 7);
    }

    protected double[] getOxigenPolarizability(int atomIndex, Charge charge) {
        MolAtom atom = standardizedMolecule.getAtom(atomIndex);
        if (atom.hasAromaticBond()) {
            return triple(APOL[11], 8);
        }
        return triple(getBondCount(atom) == 1 ? APOL[9] : APOL[10], 8);
    }

    protected double[] getSulfurPolarizability(int atomIndex, Charge charge, int protonCount, boolean polCharge) {
        MolAtom atom = standardizedMolecule.getAtom(atomIndex);
        return triple(getBondCount(atom) == 1 ? APOL[18] : APOL[17], protonCount);
    }

    protected double[] getPhosphinePolarizability() {
        return triple(APOL[16], 15);
    }

    protected double[] getFluorPolarizability(int atomIndex, boolean polCharge, Charge charge) {
        return triple(APOL[12], 9);
    }

    protected double[] getChlorPolarizability(int atomIndex, boolean polCharge, Charge charge) {
        return triple(APOL[13], 17);
    }

    protected double[] getBrominePolarizability(int atomIndex, boolean polCharge, Charge charge) {
        return triple(APOL[14], 35);
    }

    protected double[] getIodinePolarizability(int atomIndex, boolean polCharge, Charge charge) {
        return triple(APOL[15], 53);
    }
}
