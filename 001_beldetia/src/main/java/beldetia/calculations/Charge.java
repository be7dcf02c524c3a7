package beldetia.calculations;

import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.charges.GasteigerMarsiliPartialCharges;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Partial charges of the atoms of a molecule, computed by the Gasteiger-Marsili method (through
 * CDK). The charge of an atom includes the charges of its implicit hydrogens.
 */
public class Charge {

    private final Molecule molecule;
    private double[] totalCharges;

    public Charge(Molecule mol) {
        this.molecule = mol;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * The partial charge of the atom, in units of the elementary charge.
     */
    public double getTotalCharge(int atomIndex) {
        if (totalCharges == null) {
            totalCharges = calculate();
        }
        return totalCharges[atomIndex];
    }

    private double[] calculate() {
        double[] q = new double[molecule.getAtomCount()];
        try {
            IAtomContainer ac = CDKConverter.toCDK(molecule, false);
            int heavy = ac.getAtomCount();
            Kekulization.kekulize(ac);
            AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(ac);
            AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
            new GasteigerMarsiliPartialCharges().calculateCharges(ac);
            for (int i = 0; i < heavy && i < q.length; i++) {
                Double c = ac.getAtom(i).getCharge();
                q[i] = c == null ? 0.0 : c;
            }
            for (int b = 0; b < ac.getBondCount(); b++) {
                int i = ac.indexOf(ac.getBond(b).getBegin());
                int j = ac.indexOf(ac.getBond(b).getEnd());
                if (i >= heavy && j < heavy && j < q.length && ac.getAtom(i).getCharge() != null) {
                    q[j] += ac.getAtom(i).getCharge();
                } else if (j >= heavy && i < heavy && i < q.length && ac.getAtom(j).getCharge() != null) {
                    q[i] += ac.getAtom(j).getCharge();
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Partial charges cannot be calculated: " + e.getMessage(), e);
        }
        return q;
    }
}
