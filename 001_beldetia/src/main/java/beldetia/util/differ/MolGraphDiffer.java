/*
 * Finds the atoms and bonds that differ between two molecule graphs by position rather than by
 * structure matching. Atoms are compared index by index, and atoms beyond the shorter graph's
 * count are reported whole. Bonds of each graph are then checked against the bond between the
 * same-indexed atoms of the other graph. Finally every reported bond gets both end atoms added, so
 * each of the two returned selections is a self-contained fragment.
 */
package beldetia.util.differ;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

public class MolGraphDiffer implements Differ<MoleculeGraph[], MoleculeGraph> {

    @Override
    public MoleculeGraph[] diff(MoleculeGraph o1, MoleculeGraph o2) {
        MoleculeGraph[] result = new MoleculeGraph[] { new SelectionMolecule(), new SelectionMolecule() };
        diffAtoms(result, o1, o2);
        diffBonds(result, o1, o2);
        if (result[0].isEmpty() && result[1].isEmpty()) {
            result = null;
        }
        return result;
    }

    private void diffAtoms(MoleculeGraph[] result, MoleculeGraph o1, MoleculeGraph o2) {
        int count1 = o1.getAtomCount();
        int count2 = o2.getAtomCount();
        // For example 5 atoms against 3: indexes 0 to 2 are compared, and atoms 3 and 4 of o1 go
        // into result[0] by the loop below.
        int count = Math.min(count1, count2);
        for (int i = 0; i < count; i++) {
            MolAtom atom1 = o1.getAtom(i);
            MolAtom atom2 = o2.getAtom(i);
            if (!equal(atom1, atom2)) {
                result[0].add(atom1);
                result[1].add(atom2);
            }
        }
        for (int i = count; i < count1; i++) {
            result[0].add(o1.getAtom(i));
        }
        for (int i = count; i < count2; i++) {
            result[1].add(o2.getAtom(i));
        }
    }

    private void diffBonds(MoleculeGraph result[], MoleculeGraph o1, MoleculeGraph o2) {
        // Run once per direction so bonds present only in o2 are also caught, with each direction
        // filling its own side of the pair.
        diffBonds(result[0], result[1], o1, o2);
        diffBonds(result[1], result[0], o2, o1);
        // Runs after both bond passes, so the membership tests in diffBonds see only atoms that
        // differ by content or lie beyond the common count.
        addMissingBondEndAtoms(result[0]);
        addMissingBondEndAtoms(result[1]);
    }

    private void diffBonds(MoleculeGraph result1, MoleculeGraph result2,
                           MoleculeGraph o1,      MoleculeGraph o2) {
        int count = o1.getBondCount();
        for (int i = 0; i < count; i++) {
            MolBond bond1 = o1.getBond(i);
            MolAtom atom11 = bond1.getAtom1();
            MolAtom atom12 = bond1.getAtom2();
            // An atom already in result1 either differs or has no counterpart, so any bond
            // touching it is reported without looking at o2.
            boolean atom11Differs = result1.indexOf(atom11) != -1;
            boolean atom12Differs = result1.indexOf(atom12) != -1;
            if (atom11Differs || atom12Differs) {
                result1.add(bond1);
            } else {
                // Reached only when both end atoms are within the common atom count (others were
                // added to result1 by diffAtoms), so the o2.getAtom calls stay in range.
                int index1 = o1.indexOf(atom11);
                int index2 = o1.indexOf(atom12);
                MolAtom atom21 = o2.getAtom(index1);
                MolAtom atom22 = o2.getAtom(index2);
                MolBond bond2 = atom21.getBondTo(atom22);
                // A missing counterpart bond and a bond differing in type or set sequence are both
                // reported.
                if (bond2 == null || !equal(bond1, bond2)) {
                    result1.add(bond1);
                }
            }
        }
    }

    /**
     * An atom is added only if absent, so an end atom shared by several reported bonds appears
     * once.
     */
    private static void addMissingBondEndAtoms(MoleculeGraph m) {
        for (int i = m.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = m.getBond(i);
            MolAtom atom1 = bond.getAtom1();
            MolAtom atom2 = bond.getAtom2();
            if (m.indexOf(atom1) == -1) {
                m.add(atom1);
            }
            if (m.indexOf(atom2) == -1) {
                m.add(atom2);
            }
        }
    }

    /**
     * Compares atomic number, set sequence and property set, then one extra field chosen by atom
     * kind: R-group number, metal symbol or alias string.
     */
    public static boolean equal(MolAtom atom1, MolAtom atom2) {
        if (atom1.getAtno() != atom2.getAtno()) {
            return false;
        }
        if (atom1.getSetSeq() != atom2.getSetSeq()) {
            return false;
        }
        // Only atom1's parent decides whether implicit hydrogen counts matter.
        if (atom1.getParent().isValenceCheckEnabled() &&
            atom1.getImplicitHcount() != atom2.getImplicitHcount()) {
            return false;
        }
        if (!atom1.propertySet().equals(atom2.propertySet())) {
            return false;
        }
        switch (atom1.getAtno()) {
        case MolAtom.RGROUP: // compared by R-group number
            if (atom1.getRgroup() != atom2.getRgroup()) {
                return false;
            }
            break;
        case MolAtom.METAL: // compared by symbol
            if (!atom1.getSymbol().equals(atom2.getSymbol())) {
                return false;
            }
            break;
        case MolAtom.PSEUDO: // compared by alias string
            {
                String alias1 = atom1.getAliasstr();
                String alias2 = atom2.getAliasstr();
                // Two null aliases count as equal; one null and one set alias do not.
                if (!(alias1 == null && alias2 == null ||
                      alias1 != null && alias1.equals(alias2))) {
                    return false;
                }
            }
            break;
        }
        return true;
    }

    /**
     * Bonds are equal when set sequence and bond type match; their end atoms are not compared
     * here.
     */
    public static boolean equal(MolBond bond1, MolBond bond2) {
        if (bond1.getSetSeq() != bond2.getSetSeq()) {
            return false;
        }
        return bond1.getType() == bond2.getType();
    }
}
