package beldetia.fixers;

import beldetia.reaction.GroupDefinition;
import beldetia.reaction.GroupList;
import beldetia.reaction.StandardizerException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.util.List;

/**
 * Replaces an atom labelled with a known abbreviation by the contracted abbreviated group.
 */
final class AbbreviationUtil {

    private AbbreviationUtil() {
    }

    /**
     * Returns the default group of the abbreviation (case ignored), or null.
     */
    static GroupDefinition findGroup(String label) throws StandardizerException {
        if (label == null) {
            return null;
        }
        List<GroupDefinition> groups = GroupList.getDefaultAbbrevgroup();
        for (GroupDefinition group : groups) {
            if (group.getAbbreviation().equalsIgnoreCase(label.trim())) {
                return group;
            }
        }
        return null;
    }

    /**
     * Replaces an atom with one ligand by the group: the group atom next to the attachment point
     * takes the atom's place and bond, and the group atoms form a contracted abbreviated group.
     *
     * @return false if the atom has more than one ligand or the group has no attachment point
     */
    static boolean replace(Molecule molecule, MolAtom atom, GroupDefinition definition) {
        if (atom.getBondCount() > 1) {
            return false;
        }
        Molecule group = definition.getGroup().cloneMolecule();
        group.clean(2, null);
        MolAtom star = null;
        for (int i = 0; i < group.getAtomCount(); i++) {
            if (group.getAtom(i).getAtno() == MolAtom.STAR || group.getAtom(i).getAtno() == 0) {
                star = group.getAtom(i);
                break;
            }
        }
        if (star == null || star.getBondCount() != 1) {
            return false;
        }
        MolAtom head = star.getLigand(0);
        double dx = atom.getX() - head.getX();
        double dy = atom.getY() - head.getY();
        group.removeAtom(star);
        for (int i = 0; i < group.getAtomCount(); i++) {
            MolAtom a = group.getAtom(i);
            a.setXY(a.getX() + dx, a.getY() + dy);
        }
        MolAtom[] groupAtoms = group.getAtomArray();
        molecule.fuse(group);
        if (atom.getBondCount() == 1) {
            MolBond bond = atom.getBond(0);
            MolAtom ligand = bond.getOtherAtom(atom);
            molecule.removeBond(bond);
            molecule.add(new MolBond(ligand, head, bond.getType()));
        }
        molecule.removeAtom(atom);
        SuperatomSgroup sgroup = new SuperatomSgroup(molecule, true);
        sgroup.setSubscript(definition.getAbbreviation());
        for (MolAtom a : groupAtoms) {
            sgroup.add(a);
        }
        molecule.addSgroup(sgroup);
        return true;
    }
}
