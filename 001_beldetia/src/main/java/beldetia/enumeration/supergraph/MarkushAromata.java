package beldetia.enumeration.supergraph;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

/**
 * Aromatizes Markush structures: the scaffold and every R-group member on
 * its own.
 */
public class MarkushAromata {

    public void aromatize(Molecule mol) {
        if (mol instanceof RgMolecule) {
            RgMolecule rg = (RgMolecule) mol;
            rg.getRoot().aromatize();
            for (int i = 0; i < rg.getRgroupCount(); i++) {
                for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                    rg.getRgroupMember(i, j).aromatize();
                }
            }
        } else {
            mol.aromatize();
        }
    }
}
