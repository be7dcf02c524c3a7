package beldetia.marvin.util;

import java.util.ArrayList;
import java.util.List;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

/**
 * R-group attachment points of R-group members: explicit attachment atoms
 * ({@link MolAtom#RGROUP_ATTACHMENT}) bonded to the member.
 */
public final class MolImportUtil {

    private MolImportUtil() {
    }

    /**
     * Returns the attachment atoms of a member, sorted by their order.
     */
    public static MolAtom[] getAttachments(MoleculeGraph member) {
        List<MolAtom> l = new ArrayList<MolAtom>();
        for (int i = 0; i < member.getAtomCount(); i++) {
            MolAtom a = member.getAtom(i);
            if (a.getAtno() == MolAtom.RGROUP_ATTACHMENT) {
                l.add(a);
            }
        }
        l.sort((x, y) -> Integer.compare(x.getRgroupAttachmentPointOrder(), y.getRgroupAttachmentPointOrder()));
        return l.toArray(new MolAtom[l.size()]);
    }

    /**
     * Returns the number of attachment atoms of a member.
     */
    public static int countAttachments(MoleculeGraph member) {
        return getAttachments(member).length;
    }

    /**
     * Adds an attachment atom of the given order to an atom, placed next to it.
     *
     * @return the attachment atom
     */
    public static MolAtom addCleanedRgroupAttachmentPoint(MolAtom atom, int order, int bondType) {
        MolAtom ap = atom.addRgroupAttachmentPoint(order, bondType);
        CleanUtil.setBestLigandPosition(atom, ap);
        return ap;
    }

    /**
     * Turns the attachment bits of R-group member atoms (as read from molfiles) into attachment
     * atoms.
     */
    public static void convertRgroupAttachments(Molecule mol) {
        if (!(mol instanceof RgMolecule)) {
            return;
        }
        RgMolecule rg = (RgMolecule) mol;
        for (int i = 0; i < rg.getRgroupCount(); i++) {
            for (int j = 0; j < rg.getRgroupMemberCount(i); j++) {
                Molecule m = rg.getRgroupMember(i, j);
                for (MolAtom a : m.getAtomArray()) {
                    int att = a.getAttach();
                    if (att == 0) {
                        continue;
                    }
                    a.setAttach(0);
                    for (int order = 1; order <= 2; order++) {
                        if ((att & (1 << (order - 1))) != 0) {
                            addCleanedRgroupAttachmentPoint(a, order, MolBond.SINGLE);
                        }
                    }
                    a.setAttach(0);
                }
            }
        }
    }
}
