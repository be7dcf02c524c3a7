/*
 * Test force field that ignores coordinates: a dihedral's energy is the cosine of its angle and
 * its gradient is the negative sine, the derivative of that cosine. Long-range terms are zero and
 * optimize returns null. setDihedrals must be called before either dihedral method.
 */
package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

import java.util.ArrayList;

class FFTest implements ForceFieldInterface{
    ArrayList<Dihedral> dihedrals;

    @Override
    public void init(Molecule m) {

    }

    public void setDihedrals(ArrayList<Dihedral> dihedrals) {
        this.dihedrals = dihedrals;
    }

    @Override
    public double[][] optimize() {
        return null;
    }

    @Override
    public void setCoordinates(double[][] crd) {
    }

    /**
     * Uses the first dihedral whose central nodes nB and nC start with atoms a1 and a2, in that
     * order, and throws when none matches.
     */
    @Override
    public double dihedralEnergy(int a1, int a2) {
        for (int i = 0; i < dihedrals.size(); i++) {
            Dihedral dihedral = dihedrals.get(i);

            if (dihedral.nB.getFirstAtomSeq() == a1 && dihedral.nC.getFirstAtomSeq() == a2) {
                return Math.cos(dihedral.getAngle());
            }
        }
        throw new UnsupportedOperationException();
    }

    @Override
    public double longRangeEnergy(int a1, int a2) {
        return 0.0;
    }

    @Override
    public double dihedralGradient(int a1, int a2) {
        for (int i = 0; i < dihedrals.size(); i++) {
            Dihedral dihedral = dihedrals.get(i);

            if (dihedral.nB.getFirstAtomSeq() == a1 && dihedral.nC.getFirstAtomSeq() == a2) {
                return -Math.sin(dihedral.getAngle());
            }
        }
        throw new UnsupportedOperationException();

    }

    @Override
    public double longRangeGradient(int a1, int a2) {
        return 0.0;
    }
}
