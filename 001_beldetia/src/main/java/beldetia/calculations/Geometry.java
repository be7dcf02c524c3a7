package beldetia.calculations;

import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.Molecule;

/**
 * Geometric quantities of a molecule with 3D coordinates: dihedral angles and its DREIDING
 * energy.
 */
public class Geometry {

    private Molecule mol = null;
    private double dreidingEnergy = Double.NaN;

    public void setMolecule(Molecule mol) {
        this.mol = mol;
        dreidingEnergy = Double.NaN;
    }

    /**
     * Computes the DREIDING energy of the current coordinates.
     */
    public void calculateDreidingEnergy() {
        Dreiding d = new Dreiding();
        d.init(mol);
        dreidingEnergy = d.getEnergy();
    }

    /**
     * The DREIDING energy (kcal/mol) computed last.
     */
    public double dreidingEnergy() {
        return dreidingEnergy;
    }

    /**
     * The dihedral a-b-c-d in degrees, −180 to 180.
     */
    public double dihedral(int a, int b, int c, int d) {
        return Math.toDegrees(MolGeom.getDihedral(a, b, c, d, MolGeom.getCoordniates(mol), false));
    }
}
