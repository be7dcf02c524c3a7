package beldetia.marvin.modelling.mm.mmff94.extra;

import beldetia.marvin.modelling.mm.mmff94.FFComponentProvider;
import beldetia.marvin.modelling.mm.mmff94.FFProviderHM;
import beldetia.marvin.modelling.mm.mmff94.MMFFMolecule;
import beldetia.marvin.modelling.mm.mmff94.XMLParser;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;

/**
 * Empirical bond parameters: the reference length is the sum of the covalent radii shortened by
 * the electronegativity difference (Schomaker-Stevenson, c = 0.085 Å, n = 1.4) and by 0.1 Å for
 * each bond order above one; the force constant follows Badger's rule from the C-C single bond
 * (kb = 4.258 md/Å at 1.508 Å, scaled by (1.508 / r0)^6).
 */
public class ExtraBondHashMap extends FFProviderHM {

    public void xmlImport(XMLParser xml) {
    }

    @Override
    public FFComponentProvider getParams(int[] atomIndeces, MMFFMolecule mol) {
        int z1 = mol.getMolecule().getAtom(atomIndeces[0]).getAtno();
        int z2 = mol.getMolecule().getAtom(atomIndeces[1]).getAtno();
        double r0 = PeriodicSystem.getCovalentRadius(z1) + PeriodicSystem.getCovalentRadius(z2);
        double dx = Math.abs(PeriodicSystem.getElectronegativity(z1) - PeriodicSystem.getElectronegativity(z2));
        r0 -= 0.085 * Math.pow(dx, 1.4);
        MolBond b = mol.getMolecule().getAtom(atomIndeces[0]).getBondTo(mol.getMolecule().getAtom(atomIndeces[1]));
        if (b != null && (b.getType() == MolBond.DOUBLE || b.getType() == MolBond.TRIPLE)) {
            r0 -= 0.1 * (b.getType() - 1);
        }
        double kb = 4.258 * Math.pow(1.508 / r0, 6);
        return new ExtraBondParameters(kb, r0);
    }
}
