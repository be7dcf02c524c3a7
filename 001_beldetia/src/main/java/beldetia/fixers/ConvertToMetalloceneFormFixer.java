package beldetia.fixers;

import beldetia.checkers.MetalloceneChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.List;

/**
 * Converts metallocenes drawn with covalent bonds to a five-membered ring into the coordinated
 * multicenter form: the bonds are removed, a multicenter atom is placed at the ring's center and
 * bonded to the metal with a coordinate bond.
 */
@FixerInfo(name = "Convert To Metallocene Form Fixer",
        description = "Converts non-standard metallocene representations into coordinated multicenter representation",
        actionStringToken = "converttometalloceneform",
        errorTypes = StructureCheckerErrorType.METALLOCENE)
public class ConvertToMetalloceneFormFixer extends AbstractStructureFixer {

    @Override
    protected boolean fix1(StructureCheckerResult result) {
        Molecule molecule = result.getMolecule();
        boolean fixed = false;
        for (int[] ring : MetalloceneChecker.findRings(molecule)) {
            if (ring.length != 5) {
                continue;
            }
            for (MolAtom metal : result.getAtoms()) {
                if (!PeriodicSystem.isMetal(metal.getAtno()) || !molecule.contains(metal)) {
                    continue;
                }
                List<MolBond> bonds = MetalloceneChecker.findRingBonds(molecule, metal, ring);
                if (bonds.size() < 2) {
                    continue;
                }
                for (MolBond bond : bonds) {
                    molecule.removeBond(bond);
                }
                double x = 0, y = 0;
                MulticenterSgroup sgroup = new MulticenterSgroup(molecule);
                for (int index : ring) {
                    MolAtom atom = molecule.getAtom(index);
                    x += atom.getX() / ring.length;
                    y += atom.getY() / ring.length;
                    sgroup.add(atom);
                }
                MolAtom center = new MolAtom(MolAtom.MULTICENTER, x, y);
                molecule.add(center);
                sgroup.setCentralAtom(center);
                molecule.addSgroup(sgroup);
                molecule.add(new MolBond(metal, center, MolBond.COORDINATE));
                fixed = true;
            }
        }
        return fixed;
    }
}
