package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * Checks of abbreviation groups read from an skc file.
 */
public class SuperatomSgroupUtil {

    /**
     * True if an abbreviation group of the molecule has its atoms stacked on one point (a
     * contracted group stored without a layout of its atoms), so the molecule needs a clean.
     */
    public boolean isNeedCleanMolecule(Molecule mol) {
        for (Sgroup sg : mol.getSgroupArray()) {
            if (!(sg instanceof SuperatomSgroup) || sg.getAtomCount() < 2) {
                continue;
            }
            MolAtom a0 = sg.getAtom(0);
            boolean stacked = true;
            for (int i = 1; i < sg.getAtomCount() && stacked; i++) {
                MolAtom a = sg.getAtom(i);
                stacked = a.getX() == a0.getX() && a.getY() == a0.getY();
            }
            if (stacked) {
                return true;
            }
        }
        return false;
    }
}
