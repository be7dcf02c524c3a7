package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.mm.mmff94.extra.AtomTypeProperties;
import beldetia.struc.CDKConverter;
import beldetia.struc.Molecule;

import org.openscience.cdk.aromaticity.Kekulization;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.forcefield.mmff.Mmff;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Assigns MMFF94 atom types, effective formal charges and partial charges with the CDK MMFF
 * atom typer. Implicit hydrogens of the molecule take part in the typing but get no type.
 */
public class FFAtomTypeArray {

    private final AtomTypeProperties props;

    FFAtomTypeArray(AtomTypeProperties props) {
        this.props = props;
    }

    /**
     * Types the molecule and charges it with MMFF's effective formal charges (formal) or partial
     * charges; null when an atom cannot be typed.
     */
    static double[] charges(Molecule m, boolean partial, int[] types, AtomTypeProperties props) {
        IAtomContainer ac = CDKConverter.toCDK(m);
        int n = m.getAtomCount();
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(ac);
        Mmff mmff = new Mmff();
        try {
            Kekulization.kekulize(ac);
        } catch (CDKException e) {
            return null;
        }
        if (!mmff.assignAtomTypes(ac)) {
            return null;
        }
        if (partial) {
            mmff.partialCharges(ac);
        } else {
            mmff.effectiveCharges(ac);
        }
        double[] q = new double[n];
        for (int i = 0; i < n; i++) {
            IAtom a = ac.getAtom(i);
            if (types != null) {
                types[i] = props.getType(a.getAtomTypeName());
            }
            q[i] = a.getCharge() == null ? 0 : a.getCharge();
        }
        return q;
    }

    /**
     * Sets the atom types and effective formal charges of the molecule.
     *
     * @return false if an atom got no MMFF94 type
     */
    public boolean setMoleculeProp(MMFFMolecule mol) {
        int[] types = new int[mol.getMolecule().getAtomCount()];
        double[] q = charges(mol.getMolecule(), false, types, props);
        if (q == null) {
            return false;
        }
        mol.setAtomTypes(types);
        mol.setFormalCharges(q);
        for (int t : types) {
            if (t <= 0 || !props.isKnown(t)) {
                return false;
            }
        }
        return true;
    }
}
