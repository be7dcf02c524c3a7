package beldetia.reaction;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.SuperatomSgroup;

/**
 * An abbreviated group: its abbreviation and structure.
 */
public class GroupDefinition {

    private final String abbreviation;
    private final Molecule group;

    public GroupDefinition(String abbreviation, Molecule group) {
        this.abbreviation = abbreviation;
        this.group = group;
    }

    public String getAbbreviation() {
        return abbreviation;
    }

    public Molecule getGroup() {
        return group;
    }

    /**
     * Replaces an atom with at most one ligand by this group: the group atom next to the
     * attachment point takes the atom's place and bond, and the group atoms form a contracted
     * abbreviated group.
     *
     * @return false if the atom has more than one ligand or the group has no attachment point
     */
    public boolean replace(Molecule molecule, MolAtom atom) {
        if (atom.getBondCount() > 1) {
            return false;
        }
        Molecule g = group.cloneMolecule();
        g.clean(2, null);
        MolAtom star = null;
        for (int i = 0; i < g.getAtomCount() && star == null; i++) {
            int z = g.getAtom(i).getAtno();
            if (z == MolAtom.STAR || z == MolAtom.ANY || z == 0) {
                star = g.getAtom(i);
            }
        }
        if (star == null || star.getBondCount() != 1) {
            return false;
        }
        MolAtom head = star.getLigand(0);
        double dx = atom.getX() - head.getX();
        double dy = atom.getY() - head.getY();
        g.removeAtom(star);
        for (int i = 0; i < g.getAtomCount(); i++) {
            MolAtom a = g.getAtom(i);
            a.setXY(a.getX() + dx, a.getY() + dy);
        }
        MolAtom[] groupAtoms = g.getAtomArray();
        molecule.fuse(g);
        if (atom.getBondCount() == 1) {
            MolBond bond = atom.getBond(0);
            MolAtom ligand = bond.getOtherAtom(atom);
            molecule.removeBond(bond);
            molecule.add(new MolBond(ligand, head, bond.getType()));
        }
        molecule.removeAtom(atom);
        SuperatomSgroup sg = new SuperatomSgroup(molecule, true);
        sg.setSubscript(abbreviation);
        for (MolAtom a : groupAtoms) {
            sg.add(a);
        }
        molecule.addSgroup(sg);
        return true;
    }
}
